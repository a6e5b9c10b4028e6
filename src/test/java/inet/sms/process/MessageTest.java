/*
 * Checks the message and fortune services end to end, from an MO sent through Program to each MT
 * read back in order with next(). Because MTs are read one by one, each reply's number of MTs
 * matters: one left unread would be taken by the next check. Each test uses its own sender number,
 * so the help log and the hourly gift limit of one test do not reach another. The stored texts
 * come from the fixture rows that Program loads.
 */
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
        // Program.start does nothing after its first call, so this class shares the program with
        // the other test classes.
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
        // The failure message shows the MT's text, or "no MT" after awaitMT's 10 s wait.
        assertTrue(mt == null ? "no MT" : mt.getInfo(), mt != null && mt.getInfo().startsWith(text));
    }

    @Test
    public void storedMessagesByCodeTopicAndNumber() throws Exception {
        String s = "84912400001";
        ask(s, "8185", "TC TINHYEU 1", "TC:1\nTruyen cuoi tinh yeu mot");
        ask(s, "8185", "TRUYENCUOI TY 2", "TC:2\nTruyen cuoi tinh yeu hai");
        // A long item goes out as a second MT, read here.
        next(s, "Phan hai cua truyen cuoi");
        ask(s, "8185", "DN HANHPHUC", "DN:1\nDanh ngon hanh phuc");
        ask(s, "8185", "VUI 2", "VUI:2\nCau noi vui hai");
        ask(s, "8185", "ATM VCB 04 2", "2/2\nVCB Ha Noi: 2 Hang Bai");
        // Without an item number the reply hints at the area codes the bank has machines in.
        ask(s, "8185", "ATM VCB 08", "VCB dat may ATM tai cac tinh/TP co ma vung [04]");
        ask(s, "8185", "LH TINHYEU 1", "LH:1\nLoi hay tinh yeu");
        ask(s, "8185", "TAU HN HCM", "Tau HN-HCM: SE1 19h, SE3 23h");
        // a miss gets the help of the code and is logged for the number
        ask(s, "8185", "TC XYZ", "Lay TruyenCuoi, soan:");
        // Both misses, ATM VCB 08 and TC XYZ, were logged in order, joined by a comma.
        assertEquals("ATM,TC", Program.value("SELECT service_code FROM mobile_log WHERE mobile = ?", s));
    }

    @Test
    public void giftGoesToTheOtherNumberUpToTheHourlyLimit() throws Exception {
        String s = "84912400002", r = "84912400003";
        // The trailing number 0912400003 is a receiver; its leading 0 becomes 84.
        Program.mo(s, "8185", "TC TINHYEU 1 0912400003");
        next(r, "TC:1\nTruyen cuoi tinh yeu mot");
        // Nine gifts to one receiver within the hour.
        for (int n = 11; n <= 19; n++) Program.mo(s, "8185", "LH " + n + " 0912400004");
        // five go out, the sixth gets the apology
        for (int n = 11; n <= 15; n++) next("84912400004", "LH:");
        next(s, "Xin loi ban! Ban chi co the gui tang cho SDT khac toi da 05 tin nhan moi gio");
        // A null here costs the full 10 s wait.
        assertNull(Program.awaitMT("84912400004"));
    }

    @Test
    public void helpOfACodeGoesOutOncePerNumber() throws Exception {
        String s = "84912400005";
        ask(s, "8185", "DN", "DN:1");
        // The first use of DN brings a second MT with the code's help.
        next(s, "Cam on ban da dung DanhNgon");
        ask(s, "8185", "DN", "DN:1");
        // The second DN gets no help, so no further MT arrives.
        assertNull(Program.awaitMT(s));
        assertEquals("DN", Program.value("SELECT service_code FROM mobile_log WHERE mobile = ?", s));
    }

    @Test
    public void twoBirthDatesAndTwoNames() throws Exception {
        String s = "84912400006";
        // 3/12 is Nhan Ma (I), 10/8 Su Tu (E)
        ask(s, "8185", "NS2N 0312 1008", "Nhan Ma va Su Tu: hop nhau");
        ask(s, "8185", "NSH 0312 1008", "Nhan Ma va Su Tu: hop nhau");
        // H8 O6 A1 + T2 U3 A1 N5 = 26 -> 8
        ask(s, "8185", "TEN2N Hoa Tuan", "So 8: hai ban rat hop nhau");
        // A single date is not enough and gets the help.
        ask(s, "8185", "NS2N 0312", "Muon biet ban va nguoi ay?");
        // A day of 35 is refused in the same way.
        ask(s, "8185", "NSH 3512 1008", "Muon biet ban va nguoi ay?");
    }

    @Test
    public void helpPricesPlacesAndDailyTexts() throws Exception {
        String s = "84912400007";
        ask(s, "8185", "HELP XS", "XoSo: soan XS MaTinh");
        // HELP XS comes in two MTs.
        next(s, "Vidu: XS HN");
        ask(s, "8185", "DD NOKIA 6610", "Nokia 6610: 1.200.000d");
        next(s, "Man hinh mau, FM radio");
        ask(s, "8185", "DD XYZ", "Gia DT DiDong,soan:\nDD <HangSx>\nHangSx:NOKIA,SAMSUNG");
        ask(s, "8185", "DL DIADANH 04", "Ha Noi: Van Mieu, Ho Guom");
        // The unknown place is echoed back in upper case.
        ask(s, "8185", "DL DIADANH VanMieu", "Dia danh VANMIEU khong co");
        ask(s, "8185", "TG", "Ty gia hom nay: USD 25.400");
        ask(s, "8185", "VANG", "Gia vang hom nay: 82,5 trieu");
        ask(s, "8185", "BAY HN HCM 5 6", "Bay HN-HCM 5/6: VN201 6h");
        next(s, "VN205 10h, VN207 12h");
        ask(s, "8185", "BAY HN HUE 5 6", "De biet lich bay");
        ask(s, "8185", "VS", "Noi dung ban yeu cau khong co hoac chua duoc cap nhat");
    }

    @Test
    public void fortunesOfDatesNumbersNamesAndSigns() throws Exception {
        String s = "84912400008";
        // 1+0+0+9+1+9+8+5 = 33 -> 6
        ask(s, "8185", "NSA 10 09 1985", "So 6: ban la nguoi chu dao");
        next(s, "Ban yeu gia dinh va ban be");
        next(s, "Nghe hop: giao vien");
        ask(s, "8185", "NSA 11 09 1985", "Ban muon biet NgaySinh");
        ask(s, "8185", "NS 01 10 TINHYEU", "Sinh 1/10, tinh yeu: chung thuy");
        // The same text on 8785 gets a different reply than on 8185.
        ask(s, "8785", "NS 01 10 TINHYEU", "Sinh 1/10: can than, chu dao");
        // day and month run together: 58 is 5/8
        ask(s, "8785", "NS 58", "Sinh 5/8: vui ve");
        // An unknown topic gets the help.
        ask(s, "8185", "NS 01 10 ABC", "De xem thong tin chi tiet ve ngay sinh");
        // the number is a gift receiver to the program: its last digit 8 is THO, 1985 is MOC
        ask(s, "8185", "SDT 0912345678 1985", "So THO, tuoi MOC: khong hop lam");
        ask(s, "8185", "SDT 1985", "De biet SoDienThoai co hop voi Tuoi");
        // L1 Y4 D3 U0 C2 = 10 -> 1
        ask(s, "8185", "TEN Ly Duc", "Ten so 1: nguoi lanh dao");
        ask(s, "8185", "TEN D", "Chu D: nguoi kien tri");
        ask(s, "8185", "TEN", "Thong tin ve TEN cua ban");
        ask(s, "8185", "TUOI RONG", "Tuoi Rong: manh me, tu tin");
        next(s, "Hop voi tuoi Ty, Than");
        // MEO gets the help on the twelve animals.
        ask(s, "8185", "TUOI MEO", "Xem y nghia 12 con giap");
    }

    @Test
    public void lunarCalendar() throws Exception {
        String s = "84912400009";
        // Only the header is checked, since the dates are today's.
        ask(s, "8185", "LICH", "LICH VAN NIEN\nDL ");
        ask(s, "8185", "LICH DA 1 1 2024",
                "LICH VAN NIEN\nDL 1/1/2024\nAL 20/11/2023\nThu hai\nNgay Giap Ty, thang Giap Ty, nam Quy Mao");
        // AD reads the date as lunar: 1/1/2024 lunar is 10/2/2024.
        ask(s, "8185", "LICH AD 1 1 2024",
                "LICH VAN NIEN\nDL 10/2/2024\nAL 1/1/2024\nThu bay\nNgay Giap Thin, thang Binh Dan, nam Giap Thin");
        // DUONG LICH answers the same way as LICH DA.
        ask(s, "8185", "DUONG LICH 1 6 2006",
                "LICH VAN NIEN\nDL 1/6/2006\nAL 6/5/2006\nThu nam\nNgay Tan Dau, thang Giap Ngo, nam Binh Tuat");
        ask(s, "8185", "LICH XX", "Soan tin:\nLICH: lay ngay hien tai");
    }

    @Test
    public void topicsAndNumbersOfTheStoredMessages() throws Exception {
        String s = "84912400010";
        ask(s, "8185", "DN HP", "DN:1\nDanh ngon hanh phuc");
        ask(s, "8185", "DANHNGON HANHPHUC", "DN:1\nDanh ngon hanh phuc");
        // an unknown number falls back to the newest item of the code
        ask(s, "8185", "TC 99", "TC:2\nTruyen cuoi tinh yeu hai");
        next(s, "Phan hai");
    }

    @Test
    public void randomPickReachesEveryItem() throws Exception {
        String s = "84912400011";
        java.util.Set<String> seen = new java.util.HashSet<String>();
        // Up to 16 picks, stopping once two items are seen; if each pick were even between two
        // items, all 16 would match the first with chance (1/2)^15, 1 in 32768.
        for (int i = 0; i < 16 && seen.size() < 2; i++) {
            Program.mo(s, "8185", "VUI");
            // The first five characters, such as VUI:1 and VUI:2, tell the items apart.
            seen.add(Program.awaitMT(s).getInfo().substring(0, 5));
        }
        assertEquals(2, seen.size());
    }
}
