package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inet.app.thongke.SMSThongkeDaily;
import inet.app.thongke.SMSThongkeTelco;
import inet.db.lottery.LotteryCompany;
import inet.db.lottery.LotteryCompanyDAO;
import inet.util.Today;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.TimeZone;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import sms.pdu.Submit;

/** The lottery jobs through the whole program and the gateway stand-in. */
public class LotteryTest {
    /**
     * The outer quotes come from the INSERT in northToday, so this fills eight columns: db 12345,
     * g1 67890, g2 11111-22222, and so on to g7 12-34-56-78.
     */
    static final String NORTH = "12345', '67890', '11111-22222', '33333-44444-55555-66666-77777-88888', "
            + "'1234-2345-3456-4567', '1111-2222-3333-4444-5555-6666', '123-456-789', '12-34-56-78";

    @BeforeClass
    public static void start() throws Exception {
        // Program.start returns at once after its first call, so every test class can call it and
        // all of them share one program.
        Program.start();
    }

    /** Today's full northern result, or none at all when full is false. */
    static void northToday(boolean full) throws Exception {
        // Deletes every XSTD row, not only today's, so the date of the result is never in doubt.
        Program.sql("DELETE FROM lottery_result WHERE code = 'XSTD'");
        if (full) Program.sql("INSERT INTO lottery_result (code, open_date, db, g1, g2, g3, g4, g5, g6, g7)"
                + " VALUES ('XSTD', current_date, '" + NORTH + "')");
        // XSBuffer is cleared after the northern rows change; xsmbChoQueuesTheSender also clears
        // it before asking to wait.
        XSBuffer.clear();
    }

    /** The next MT of the receiver that holds the text. */
    static Submit mt(String receiver, String text) throws Exception {
        // MTs to the receiver that lack the text, such as promo lines, are consumed and dropped;
        // each awaitMT gives null after 10 s of silence, which ends the loop.
        for (Submit s; (s = Program.awaitMT(receiver)) != null; ) {
            if (s.getInfo().contains(text)) return s;
        }
        throw new AssertionError("no MT to " + receiver + " with " + text);
    }

    @Test
    public void xsmbGivesTodaysResultOrNone() throws Exception {
        northToday(true);
        Program.mo("84910000001", "8185", "XSMB");
        Submit s = mt("84910000001", "XoSo Mien Bac");
        assertTrue(s.getInfo(), s.getInfo().contains("DB: 12345\nG1: 67890\nG2: 11111-22222"));
        assertTrue(s.getInfo().contains("G7: 12-34-56-78"));

        // With no XSTD row, the same request gets the "no result yet" reply.
        northToday(false);
        Program.mo("84910000002", "8185", "XSMB");
        mt("84910000002", "chua co ket qua XoSo");
        // Restores the full result for the tests that come after.
        northToday(true);
    }

    @Test
    public void xshcmOnDateOrNoDrawThatDay() throws Exception {
        int year = Today.getInstance().getYear();
        // ON CONFLICT DO NOTHING lets XSRulesTest insert the same row first without failing this
        // one.
        Program.sql("INSERT INTO lottery_result (code, open_date, db, g8) VALUES ('XSHCM', to_date(?, 'DD/MM/YYYY'),"
                + " '123456', '07') ON CONFLICT DO NOTHING", "12/05/" + year);
        // No year is given, so the reply names the current year, as checked below.
        Program.mo("84910000003", "8185", "XSHCM 12 5");
        Submit s = mt("84910000003", "XoSo Ho Chi Minh 12/05/" + year);
        assertTrue(s.getInfo(), s.getInfo().contains("DB: 123456") && s.getInfo().contains("G8: 07"));

        // 14/05/2025 is a Wednesday; TP HCM draws on Monday and Saturday
        Program.mo("84910000003", "8185", "XSHCM 14 5 2025");
        s = mt("84910000003", "ko co Kq XoSo");
        assertTrue(s.getInfo(), s.getInfo().startsWith("Thu 4, 14/05/2025 ko co Kq XoSo Ho Chi Minh."));
        // The draw days quoted come from the company's open_days '2-7', which
        // eveningPushSendsHcmToXstpWaitersOfAPaddedCompanyCode restores.
        assertTrue(s.getInfo().contains("mo thuong cac ngay thu 2,7 hang tuan"));
    }

    @Test
    public void xsmbChoQueuesTheSender() throws Exception {
        XSBuffer.clear();
        Program.mo("84910000004", "8185", "XSMB CHO");
        mt("84910000004", "se duoc gui den ban ngay khi he thong co kq chinh thuc");
        // count(*) always yields a row, so value() returns at once; the wait for the MT above is
        // what ensures the queue row is written.
        assertEquals("1", Program.value("SELECT count(*) FROM lottery_queue WHERE user_id = '84910000004'"
                + " AND code = 'XSTD' AND service_id = '8185'"));
    }

    @Test
    public void dkSubscribeAndStop() throws Exception {
        // Removes earlier rows so that the counter check below sees only this subscription.
        Program.sql("DELETE FROM dk WHERE mobile_number = '84910000005'");
        Program.mo("84910000005", "8585", "XSMB");
        mt("84910000005", "lan quay tiep theo");
        assertEquals("1", Program.value("SELECT count(*) FROM dk WHERE mobile_number = '84910000005' AND reg_code = 'XSTD'"
                + " AND status = 1 AND reg_counter BETWEEN 7 AND 8"));
        Program.mo("84910000005", "8585", "XSMB STOP");
        mt("84910000005", "Ban da yeu cau ngung nhan ket qua XoSo Mien Bac");
        // A count of 1 shows STOP updates the row to status 0 rather than adding a row.
        assertEquals("1", Program.value("SELECT count(*) FROM dk WHERE mobile_number = '84910000005' AND status = 0"));
    }

    @Test
    public void kqAndAllXsAnswerTheNorthernResult() throws Exception {
        northToday(true);
        Program.mo("84910000006", "8185", "KQ MB");
        mt("84910000006", "DB: 12345");
        Program.mo("84910000007", "8185", "ALL XS MB");
        mt("84910000007", "DB: 12345");
    }

    /** Today's full results of every company that draws today, so that the evening pollers find them at once. */
    static void resultsToday() throws Exception {
        // the pollers quit the program between 0h and 2h
        Assume.assumeTrue(Today.getInstance().getHour() > 1);
        northToday(true);
        // Codes are trimmed because a company code may carry padding, as the HCM test below sets
        // up.
        for (Iterator it = new LotteryCompanyDAO().findCompaniesOpenToday().iterator(); it.hasNext(); ) {
            String code = ((LotteryCompany) it.next()).getCode().trim();
            // Every prize is '1'; ON CONFLICT keeps any row already there, such as XSTD from
            // northToday when the north draws today.
            Program.sql("INSERT INTO lottery_result (code, open_date, db, g1, g2, g3, g4, g5, g6, g7, g8)"
                    + " VALUES (?, current_date, '1', '1', '1', '1', '1', '1', '1', '1', '1') ON CONFLICT DO NOTHING", code);
        }
    }

    @Test
    public void eveningPushSendsTodaysResultAndUpdatesRows() throws Exception {
        resultsToday();
        // Clears the number's subscriptions so that the new row with reg_counter 3 is its only
        // one.
        Program.sql("DELETE FROM dk WHERE mobile_number = '84910000009'");
        Program.sql("INSERT INTO lottery_queue (user_id, service_id, code, command_code) VALUES ('84910000008', '8185', 'XSTD', 'XSMB')");
        Program.sql("INSERT INTO dk (service_number, mobile_number, command_code, reg_code, reg_counter)"
                + " VALUES ('8585', '84910000009', 'XSTD', 'XSTD', 3)");
        // (between 16h and 19h the Timer's own push may send them first)
        new XSDKnCHOSender().run();
        mt("84910000008", "DB: 12345");
        mt("84910000009", "DB: 12345");
        // The waiter's queue row is gone once the result is sent.
        assertEquals("0", Program.value("SELECT count(*) FROM lottery_queue WHERE user_id = '84910000008'"));
        // After the push the counter drops below 3 and last_send_date is set.
        assertEquals("1", Program.value("SELECT count(*) FROM dk WHERE mobile_number = '84910000009' AND reg_counter < 3"
                + " AND last_send_date IS NOT NULL"));
    }

    @Test
    public void eveningPushSendsHcmToXstpWaitersOfAPaddedCompanyCode() throws Exception {
        // Pads the code with a trailing space and opens HCM every day, so it draws today on any
        // weekday; the finally block undoes both.
        Program.sql("UPDATE lottery_company SET code = 'XSHCM ', open_days = '2-3-4-5-6-7-CN' WHERE code = 'XSHCM'");
        try {
            resultsToday();
            // The waiter asks by the XSTP alias, yet gets the Ho Chi Minh result.
            Program.sql("INSERT INTO lottery_queue (user_id, service_id, code, command_code) VALUES ('84910000011', '8185', 'XSTP', 'XSTP')");
            new XSDKnCHOSender().run();
            mt("84910000011", "XoSo Ho Chi Minh");
        } finally {
            Program.sql("UPDATE lottery_company SET code = 'XSHCM', open_days = '2-7' WHERE code = 'XSHCM '");
        }
    }

    @Test
    public void eveningSubscriptionsOnNumbersThatBuyNoDaysCountNone() throws Exception {
        // a program of its own whose local hour is 17, with today's result in (its MTs go by MT_QUEUE);
        // 8185 and 8199 buy no days
        int zone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000 + 17 - Today.getInstance().getHour();
        // Real offsets lie within 14 hours of GMT; otherwise the test is skipped.
        Assume.assumeTrue(Math.abs(zone) <= 14);
        northToday(true);
        Program.sql("DELETE FROM dk WHERE mobile_number IN ('84910000012', '84910000013')");
        File dir = InstanceTest.folder();
        // Appends lines mapping XS and DK to processors to the child program's conf/service.conf.
        Files.write(new File(dir, "conf/service.conf").toPath(), "XS=inet.sms.process.XSProcessor\nDK=inet.sms.process.XSDKALLProcessor\n"
                .getBytes(), StandardOpenOption.APPEND);
        // The child runs Server with the same classpath in the chosen timezone; its output is
        // discarded, so only MTs show what it did.
        Process p = new ProcessBuilder("java", "-Duser.timezone=GMT" + (zone < 0 ? "" : "+") + zone, "-cp",
                System.getProperty("java.class.path"), "inet.sms.process.Server").directory(dir)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Types two MOs at the child's console, each as the lines T, sender, service number
            // and text.
            p.getOutputStream().write("T\n84910000012\n8185\nDK XSMB\nT\n84910000013\n8199\nXSMB\n".getBytes());
            p.getOutputStream().flush();
            assertTrue(mt("84910000012", "lan quay tiep theo").getInfo().contains(" cua 0 lan"));
            assertTrue(mt("84910000013", "lan quay tiep theo").getInfo().contains(" cua 0 lan"));
        } finally {
            // Destroys the child even when an assertion fails, so that it does not outlive the
            // test.
            p.destroy();
        }
    }

    @Test
    public void dailyStatisticsCountYesterdaysPartnerLogs() throws Exception {
        // A SQL expression, not a literal: yesterday at 10:00.
        String yesterday = "current_date - 1 + time '10:00'";
        // Removes earlier SFONE rows so the counts below are exact.
        Program.sql("DELETE FROM mo_partner WHERE mobile_operator = 'SFONE'");
        Program.sql("DELETE FROM mt_partner WHERE mobile_operator = 'SFONE'");
        // One MO is yesterday and one is now; only yesterday's is counted, so mo_count is 1.
        Program.sql("INSERT INTO mo_partner (service_id, user_id, command_code, mobile_operator, receive_date)"
                + " VALUES ('8199', '84910000010', 'XSMB', 'SFONE', " + yesterday + "), ('8199', '84910000010', 'XSMB', 'SFONE', now())");
        Program.sql("INSERT INTO mt_partner (service_id, user_id, command_code, mobile_operator, submit_date)"
                + " VALUES ('8199', '84910000010', 'XSMB', 'SFONE', " + yesterday + ")");
        // Both statistics jobs are run directly rather than waiting for their schedule.
        SMSThongkeDaily.doThongke();
        SMSThongkeTelco.doThongke();
        assertEquals("1", Program.value("SELECT count(*) FROM thongke_daily WHERE stat_date = current_date - 1"
                + " AND service_id = '8199' AND command_code = 'XSMB' AND mo_count = 1 AND mt_count = 1"));
        assertEquals("1", Program.value("SELECT count(*) FROM thongke_telco WHERE stat_date = current_date - 1"
                + " AND mobile_operator = 'SFONE' AND mo_count = 1 AND mt_count = 1"));
    }
}
