/*
 * Exercises the look-up and messaging keywords against local servers started once for the class.
 * These are a GreenMail SMTP server on a free port and a ZoneServer answering from a zone file on
 * port 53, both running before Program.start. Each test sends an MO to 8185, strips any appended
 * advert from the reply and compares the rest. Some tests also check the database rows left
 * behind, the mail received, or the file YMSender writes.
 */
package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import inet.dns.ZoneServer;
import inet.ymsg.YMSender;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sms.pdu.Submit;

/**
 * Look-ups and messaging through the whole program: TDAV, DB, DT/DC, EMAIL, YM, DNS. Mail goes to a
 * GreenMail SMTP server (the mail host names map to 127.0.0.1 in /etc/hosts), DNS to the zone
 * stand-in on 127.0.0.1:53.
 */
public class LookupTest {
    /**
     * Shared SMTP server, started in servers() and stopped in stop() after all tests.
     */
    private static GreenMail mail;


    @BeforeClass
    public static void servers() throws Exception {
        int port;
        // A free port from the OS, released when the block ends so GreenMail can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        // Authentication is off, so mail is accepted without a login.
        mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        // The port is published as the mail.smtp.port system property before Program.start runs.
        System.setProperty("mail.smtp.port", "" + port);
        Thread dns = new Thread(new ZoneServer("dichvu.example.", "stubs/dichvu.example.zone", 53));
        // A daemon thread, so the DNS server doesn't keep the JVM alive after the tests.
        dns.setDaemon(true);
        dns.start();
        // The program starts last, after mail and DNS are listening.
        Program.start();
    }

    @AfterClass
    public static void stop() {
        mail.stop();
    }

    /** The reply to the MO, without the advert the program may append. */
    private static String reply(String sender, String text) throws Exception {
        Program.mo(sender, "8185", text);
        Submit mt = Program.awaitMT(sender);
        assertNotNull(text, mt);
        // The advert starts at a blank line followed by a -- line; everything from there on is
        // cut, and a reply without it is returned whole.
        int ad = mt.getInfo().indexOf("\n\n--\n");
        return ad < 0 ? mt.getInfo() : mt.getInfo().substring(0, ad);
    }

    @Test
    public void tdavGivesTheStoredMeaning() throws Exception {
        // The word is stored in capitals, and the lower-case query must still match it.
        Program.sql("INSERT INTO tdav (word, meaning) VALUES ('HOUSE', 'HOUSE: ngoi nha')");
        assertEquals("HOUSE: ngoi nha", reply("84900006001", "TDAV house"));
    }

    @Test
    public void tdavRecordsUnknownWordsAndHelps() throws Exception {
        // Only the part before > is looked up and recorded, in capitals, in tdav_new.
        assertTrue(reply("84900006002", "TDAV qwertyx>abc").contains("QWERTYX ko co trong tu dien"));
        assertEquals(1, count("SELECT count(*) FROM tdav_new WHERE word = 'QWERTYX'"));
        assertTrue(reply("84900006002", "TDAV").startsWith("De tim y nghia"));
    }

    @Test
    public void dbAnswersFromTheTable() throws Exception {
        Program.sql("INSERT INTO danhba VALUES ('04', '2345678', 'Le Van Tam', '3 Hue')");
        // The number splits into area code 04 and the rest; the reply names the area Ha Noi.
        assertEquals("042345678 (Ha Noi)\nLe Van Tam\nD/C: 3 Hue", reply("84900006011", "DB 042345678"));
        // A spaced form with a leading zero on the local part finds the same row.
        assertTrue(reply("84900006011", "DB 04 02345678").contains("Le Van Tam"));
    }

    @Test
    public void dbAsksTheDirectoryThenCachesOrRefuses() throws Exception {
        // A number not in danhba is answered from elsewhere and then stored, so the count finds
        // one cached row.
        assertTrue(reply("84900006012", "DB 088123456").contains("Cong ty Mau"));
        assertEquals(1, count("SELECT count(*) FROM danhba WHERE ma_tinh = '08' AND so_may = '8123456'"));
        assertTrue(reply("84900006012", "DB 049999998").contains("049999998 khong dang ky"));
        Program.mo("84900006012", "8185", "DB 12ab");
        Submit mt = Program.awaitMT("84900006012");
        // A malformed number is tagged with command code DB.INV and gets the usage text.
        assertEquals("DB.INV", mt.getCommandCode());
        assertTrue(mt.getInfo().startsWith("Tra cuu DanhBa"));
    }

    @Test
    public void dtGivesTheScores() throws Exception {
        Program.sql("INSERT INTO truong VALUES ('KSA', 'Dai hoc Kinh te', 'DN', NULL)");
        Program.sql("INSERT INTO diemthi VALUES ('KSA', 'D1', '2041', 'Pham Thi Hoa', '7', '8', '9', '24')");
        // The SBD is built from school KSA, block D1 and number 2041, with the leading zeros of
        // 002041 dropped.
        assertEquals("SBD:KSAD12041\nPham Thi Hoa\nMon1:7\nMon2:8\nMon3:9\nTong:24",
                reply("84900006021", "DT KSAD1 002041"));
    }

    @Test
    public void dtAndDcBranches() throws Exception {
        Program.sql("INSERT INTO truong VALUES ('TCT', 'Dai hoc Can Tho', 'CT', 'Khoi A: 15')");
        String s = "84900006022";
        // School TCT exists without score rows, so a number, no number or a bare block letter each
        // gets the no-score answer with the SBD as typed.
        assertTrue(reply(s, "DT TCT 999").contains("chua co diem cua Thi Sinh co SBD: TCT999"));
        assertTrue(reply(s, "DT TCT").contains("chua co diem cua Thi Sinh co SBD: TCT\n"));
        assertTrue(reply(s, "DT TCTD").contains("chua co diem cua Thi Sinh co SBD: TCTD\n"));
        // An unknown school gets its own answer, and the request is queued in dtqueue for that
        // sender.
        assertTrue(reply(s, "DT NTH123").startsWith("He thong chua co diem cua truong NTH"));
        assertEquals(1, count("SELECT count(*) FROM dtqueue WHERE user_id = ? AND truong = 'NTH'", s));
        assertTrue(reply(s, "DT XYZ1").startsWith("SoBaoDanh khong dung"));
        // DS lists the schools of a region code, with CT shown as CanTho.
        assertEquals("Cac truong tai CanTho da co diem:\nTCT\n", reply(s, "DT DS CT"));
        // DC prints the school name and its stored cut-off text; a region whose schools have none,
        // or an unknown region code, gets its own answer.
        assertEquals("Truong:Dai hoc Can Tho\nKhoi A: 15", reply(s, "DC TCT"));
        assertTrue(reply(s, "DC DS DN").startsWith("Chua co truong nao tai DN co diem chuan"));
        assertTrue(reply(s, "DC DS XX").startsWith("De lay danh sach truong da co diem chuan"));
    }

    @Test
    public void emailIsDelivered() throws Exception {
        assertTrue(reply("84900006031", "EMAIL ban@abc.example#Xin chao tu 6031")
                .startsWith("Tin nhan cua ban da duoc gui den dia chi email ban@abc.example"));
        MimeMessage[] got = mail.getReceivedMessages();
        assertTrue(got.length > 0);
        // The newest message received must carry the text.
        assertTrue(GreenMailUtil.getBody(got[got.length - 1]).contains("Xin chao tu 6031"));
        // sent once, through the first server that takes it
        assertEquals(1, Arrays.stream(got).filter(m -> GreenMailUtil.getBody(m).contains("Xin chao tu 6031")).count());
    }

    @Test
    public void emailBadAddressOrSyntaxGetsHelp() throws Exception {
        // An address without @ and a MAIL form without # both get the usage text.
        assertTrue(reply("84900006032", "EMAIL banabc.example#Xin chao").startsWith("Gui tin nhan den dia chi email"));
        assertTrue(reply("84900006032", "MAIL ban@abc.example Xin chao").startsWith("Gui tin nhan den dia chi email"));
    }

    @Test
    public void ymIsDeliveredToTheNick() throws Exception {
        // The nick between YM. and : comes back in capitals.
        assertTrue(reply("84900006041", "YM.banbe:Chao ban 6041").contains("nick BANBE"));
        // YMSender.FILE holds what was sent, read as UTF-8 because the header line has Vietnamese
        // letters.
        String inbox = new String(Files.readAllBytes(Paths.get(YMSender.FILE)), "UTF-8");
        assertTrue(inbox.contains("to banbe:\n<b>Bạn có tin nhắn từ số 84900006041</b>:\nChao ban 6041"));
        // YM.ab:c gets the usage text instead of a delivery notice.
        assertTrue(reply("84900006041", "YM.ab:c").startsWith("Nhan tin den Yahoo Messenger"));
    }

    @Test
    public void dnsAnswersNameServers() throws Exception {
        // The part after / is ignored, and the name servers come from the zone file.
        String ns = reply("84900006051", "DNS dichvu.example/x");
        assertTrue(ns.startsWith("DICHVU.EXAMPLE da duoc dang ky tren cac may chu:\n"));
        assertTrue(ns.contains("\nns1.dichvu.example.") && ns.contains("\nns2.dichvu.example."));
    }

    @Test
    public void dnsFallsBackToAddressThenAliasOrNotFound() throws Exception {
        String s = "84900006052";
        // A name with only an address gets the address; mail.dichvu.example gets its target host
        // in the name-server form.
        assertEquals("WWW.DICHVU.EXAMPLE da duoc dang ky voi dia chi:\n127.0.0.1", reply(s, "DNS www.dichvu.example"));
        assertEquals("MAIL.DICHVU.EXAMPLE da duoc dang ky tren cac may chu:\nmail.hosting.example.",
                reply(s, "DNS mail.dichvu.example"));
        // A name outside the zone is reported as not existing, and DNS with no name gets the usage
        // text.
        assertTrue(reply(s, "DNS khongco.example").contains("chua ton tai"));
        assertTrue(reply(s, "DNS").startsWith("De tra cuu xem ten mien"));
    }

    /**
     * Runs a query with any parameters and parses its single value as an int.
     */
    static int count(String sql, Object... params) throws Exception {
        return Integer.parseInt(Program.value(sql, params));
    }
}
