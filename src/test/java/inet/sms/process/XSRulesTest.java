/*
 * Calls the lottery processors directly, building an SMSRequest and reading the text of the last
 * SMSResponse, so no gateway or MT queue is involved. The shared program is still started, and a
 * Ho Chi Minh result for 12 May of the current year is inserted for the date tests.
 */
package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.MOQueue;
import inet.util.MTQueue;
import inet.util.Today;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** How the lottery processors read codes and dates. */
public class XSRulesTest {
    /**
     * Fixed when the class loads, so a run across New Year would compare against the old year.
     */
    static final int YEAR = Today.getInstance().getYear();

    @BeforeClass
    public static void start() throws Exception {
        Program.start();
        // The same row as LotteryTest inserts; ON CONFLICT lets either class go first.
        Program.sql("INSERT INTO lottery_result (code, open_date, db, g8) VALUES ('XSHCM', to_date(?, 'DD/MM/YYYY'),"
                + " '123456', '07') ON CONFLICT DO NOTHING", "12/05/" + YEAR);
    }

    /**
     * Picks the request method for each processor type: processRequestALL for XS and KQ,
     * processRequest for the DK ones.
     */
    static String reply(Processor p, String command, String text) {
        SMSRequest r = new SMSRequest();
        r.setSenderNumber("84910000099");
        r.setServiceNumber("8185");
        r.setCommandCode(command);
        r.setInfo(text);
        r.setRequestId(BigDecimal.ZERO);
        Vector replies = new Vector(p instanceof XSProcessor ? ((XSProcessor) p).processRequestALL(r)
                : p instanceof XSALLProcessor ? ((XSALLProcessor) p).processRequestALL(r)
                : p instanceof XSDKProcessor ? ((XSDKProcessor) p).processRequest(r) : ((XSDKALLProcessor) p).processRequest(r));
        // Only the last reply is compared; earlier ones are ignored.
        return ((SMSResponse) replies.lastElement()).getInfo();
    }

    @Test
    public void codesAliasesAndNamesFindTheSameDraw() {
        XSProcessor xs = new XSProcessor(new MOQueue("xs_rules_in"), new MTQueue("xs_rules_out"));
        String hcm = "XoSo Ho Chi Minh 12/05/" + YEAR + "\nDB: 123456";
        // The code, its alias, a spelled-out name in lower case and a dotted form all reach the
        // same draw, with the date split by spaces, a slash or dashes.
        assertTrue(reply(xs, "XSHCM", "XSHCM 12 5").startsWith(hcm));
        assertTrue(reply(xs, "XSTP", "XSTP 12/5").startsWith(hcm));
        assertTrue(reply(xs, "XS", "xs ho chi minh 12-05-" + YEAR).startsWith(hcm));
        assertTrue(reply(xs, "XS", "XS.HCM 12 5").startsWith(hcm));
        // no processor of the southern list is registered: the code is unknown here
        assertTrue(reply(xs, "XS", "XS MN").matches("(?s)(Ban nhan sai ma tinh|Lay KQ XoSo).*"));
        assertTrue(reply(new XSALLProcessor(new MOQueue("kq_rules_in"), new MTQueue("kq_rules_out")), "KQ",
                "KQ HCM 12 5").startsWith(hcm));
    }

    @Test
    public void subscriptionsOnProcessorsMadeWithQueuesKnowTheCompanyCodes() {
        // XSCT is known from LOTTERY_COMPANY alone
        assertTrue(reply(new XSDKProcessor(new MOQueue("dk_rules_in"), new MTQueue("dk_rules_out")), "XS", "XSCT")
                .contains("kq XoSo Can Tho"));
        assertTrue(reply(new XSDKALLProcessor(new MOQueue("dk_rules_in"), new MTQueue("dk_rules_out")), "DK", "DK XSCT")
                .contains("kq XoSo Can Tho"));
    }

    @Test
    public void datesReadOAsZeroAndWidenShortYears() {
        XSProcessor xs = new XSProcessor(new MOQueue("xs_rules_in"), new MTQueue("xs_rules_out"));
        // 10/05/2025 is a Saturday, a draw day of Ho Chi Minh
        String none = "Ho Chi Minh ngay 10/05/2025 chua co ket qua XoSo.";
        // "1o" is read as 10, and the year 25 becomes 2025.
        assertTrue(reply(xs, "XSHCM", "XSHCM 1o 5 25").startsWith(none));
        // The same date written in full gets the hint to wait with XSHCM CHO.
        assertTrue(reply(xs, "XSHCM", "XSHCM 10 05 2025").contains("soan:\nXSHCM CHO"));
        // on KQ the hints name the KQ code
        String kq = reply(new XSALLProcessor(new MOQueue("kq_rules_in"), new MTQueue("kq_rules_out")), "KQ",
                "KQ HCM 14 5 2025");
        assertTrue(kq, kq.startsWith("Thu 4, 14/05/2025 ko co Kq XoSo Ho Chi Minh.") && kq.contains("KQHCM CHO"));
    }
}
