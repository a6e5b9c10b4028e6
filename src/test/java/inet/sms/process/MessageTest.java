package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import sms.pdu.Submit;

/** Messages and fortunes through the program: stored texts, daily texts, the lunar calendar. */
public class MessageTest {

    @BeforeClass
    public static void start() throws Exception {
        Program.start();
    }

    /** Sends the MO and checks that the next MT back to the sender starts with the reply. */
    private static void ask(String sender, String serviceNumber, String text, String reply) throws Exception {
        Program.mo(sender, serviceNumber, text);
        next(sender, reply);
    }

    /** Checks that the next MT to the receiver starts with the text (short ones get a promo line). */
    private static void next(String receiver, String text) throws Exception {
        Submit mt = Program.awaitMT(receiver);
        assertTrue(mt == null ? "no MT" : mt.getInfo(), mt != null && mt.getInfo().startsWith(text));
    }

    @Test
    public void storedMessagesByCodeTopicAndNumber() throws Exception {
        String s = "84912400001";
        ask(s, "8185", "TC TINHYEU 1", "TC:1\nTruyen cuoi tinh yeu mot");
        ask(s, "8185", "TRUYENCUOI TY 2", "TC:2\nTruyen cuoi tinh yeu hai");
        next(s, "Phan hai cua truyen cuoi");
        ask(s, "8185", "DN HANHPHUC", "DN:1\nDanh ngon hanh phuc");
        ask(s, "8185", "VUI 2", "VUI:2\nCau noi vui hai");
        ask(s, "8185", "ATM VCB 04 2", "2/2\nVCB Ha Noi: 2 Hang Bai");
        ask(s, "8185", "ATM VCB 08", "VCB dat may ATM tai cac tinh/TP co ma vung [04]");
        ask(s, "8185", "LH TINHYEU 1", "LH:1\nLoi hay tinh yeu");
        ask(s, "8185", "TAU HN HCM", "Tau HN-HCM: SE1 19h, SE3 23h");
        // a miss gets the help of the code and is logged for the number
        ask(s, "8185", "TC XYZ", "Lay TruyenCuoi, soan:");
        assertEquals("ATM,TC", Program.value("SELECT service_code FROM mobile_log WHERE mobile = ?", s));
    }

    @Test
    public void giftGoesToTheOtherNumberUpToTheHourlyLimit() throws Exception {
        String s = "84912400002", r = "84912400003";
        Program.mo(s, "8185", "TC TINHYEU 1 0912400003");
        next(r, "TC:1\nTruyen cuoi tinh yeu mot");
        for (int n = 11; n <= 19; n++) Program.mo(s, "8185", "LH " + n + " 0912400004");
        // counted from the second gift of the hour: seven go out, the eighth gets the apology
        for (int n = 11; n <= 17; n++) next("84912400004", "LH:");
        next(s, "Xin loi ban! Ban chi co the gui tang cho SDT khac toi da 05 tin nhan moi gio");
    }

    @Test
    public void helpOfACodeGoesOutOncePerNumber() throws Exception {
        String s = "84912400005";
        ask(s, "8185", "DN", "DN:1");
        next(s, "Cam on ban da dung DanhNgon");
        ask(s, "8185", "DN", "DN:1");
        assertNull(Program.awaitMT(s));
        assertEquals("DN", Program.value("SELECT service_code FROM mobile_log WHERE mobile = ?", s));
    }
}
