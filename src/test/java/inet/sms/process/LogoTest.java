/*
 * Runs LOGO, MP and GPRS requests through the program against rows the setup writes to logo and,
 * in one test, my_photo. Each answer is checked by content type, length and leading text. Logo
 * answers are 260 hex digits behind a fixed header, the too-long text refusal is type 0, the MP
 * link is type 8 and the GPRS settings are type 9.
 */
package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import sms.pdu.Submit;

/** LOGO, MP and GPRS through the program. */
public class LogoTest {
    /**
     * The blank logo: 8 header digits and 252 zeros, 260 in all, the length logo() checks.
     */
    private static final String BLANK = "00480E01" + "0".repeat(252);

    @BeforeClass
    public static void start() throws Exception {
        Program.start();
        Program.sql("DELETE FROM logo");
        // Logo 12 is the header plus 126 bytes of F0, which is 252 hex digits, and logo 40 is the
        // blank one; after the delete no other id has a row.
        Program.sql("INSERT INTO logo VALUES (12, decode('00480E01' || repeat('F0', 126), 'hex')), (40, decode(?, 'hex'))", BLANK);
    }

    /**
     * Checks that an MT is a logo (content type 2, 260 hex digits, header first) and hands it back
     * for further checks.
     */
    private static Submit logo(Submit mt) {
        assertEquals(2, mt.getContentType());
        assertEquals(260, mt.getInfo().length());
        assertTrue(mt.getInfo().startsWith("00480E01"));
        return mt;
    }

    @Test
    public void logoByIdAndUnknownId() throws Exception {
        Program.mo("84912500001", "8185", "LOGO 12");
        assertEquals("00480E01" + "F0".repeat(126), logo(Program.awaitMT("84912500001")).getInfo());
        Program.mo("84912500001", "8185", "LOGO 99");
        // An id without a row, 99 here, gets the usage text instead of a logo.
        assertTrue(Program.awaitMT("84912500001").getInfo().startsWith("Tai logo theo MaSo, soan: LOGO maSo; MaSo=1,2,..40\n"));
    }

    @Test
    public void logoOfTextBlankAndHelp() throws Exception {
        Program.mo("84912500002", "8185", "LOGO HET TIEN");
        String hex = logo(Program.awaitMT("84912500002")).getInfo();
        // Drawn text must set some bit after the header, so at least one digit past it is
        // non-zero.
        assertTrue(hex.substring(8).matches(".*[1-9A-F].*"));
        Program.mo("84912500002", "8185", "LOGO XOA");
        assertEquals(BLANK, logo(Program.awaitMT("84912500002")).getInfo());
        Program.mo("84912500002", "8185", "LOGO HELP");
        assertTrue(Program.awaitMT("84912500002").getInfo().startsWith("Xo'a logo ma.ng,soan tin:\nLOGO XOA"));
    }

    @Test
    public void textOfFourteenIsDrawnFifteenGetsTheLimit() throws Exception {
        // Fourteen letters still fit; a fifteenth turns the answer into a plain-text refusal of
        // type 0.
        Program.mo("84912500003", "8185", "LOGO ABCDEFGHIJKLMN");
        logo(Program.awaitMT("84912500003"));
        Program.mo("84912500003", "8185", "LOGO ABCDEFGHIJKLMNO");
        Submit mt = Program.awaitMT("84912500003");
        assertEquals(0, mt.getContentType());
        assertTrue(mt.getInfo().startsWith("Noi dung Logo phai < 15 ky tu"));
    }

    @Test
    public void giftsToOneNumberStopWithinTheHour() throws Exception {
        // Nine gifts are sent from one number to another; only five logos should reach the
        // receiver, and the sender is told of the limit.
        for (int i = 0; i < 9; i++) Program.mo("84912500004", "8185", "LOGO 12 0912500005");
        int logos = 0;
        while (Program.awaitMT("84912500005") != null) logos++;
        assertEquals(5, logos);
        assertTrue(Program.awaitMT("84912500004").getInfo().startsWith("Rat tiec! Ban chi co the gui tang SDT khac toi da 5 logo"));
    }

    @Test
    public void textOnPictureAndUsage() throws Exception {
        BufferedImage bg = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(bg, "png", png);
        // A 120x90 PNG is stored as photo 345; the conflict clause lets the insert pass on a
        // rerun.
        Program.sql("INSERT INTO my_photo VALUES (345, ?, 1, 2, 16777215) ON CONFLICT DO NOTHING", png.toByteArray());
        Program.mo("84912500006", "8585", "MP 12345 Chuc mung");
        Submit mt = Program.awaitMT("84912500006");
        assertEquals(8, mt.getContentType());
        String prefix = "MP 12345 Chuc mung:" + DAConfig.PUSH_SERVER_URL + "/textimage/345.gif?id=";
        assertTrue(mt.getInfo().startsWith(prefix));
        // The number after id= picks the text_photo row, whose first six bytes must be the GIF89a
        // signature.
        long id = Long.parseLong(mt.getInfo().substring(prefix.length()));
        assertEquals("GIF89a", Program.value("SELECT encode(substring(content from 1 for 6), 'escape') FROM text_photo WHERE id = ?", id));
        Program.mo("84912500006", "8585", "MP 1");
        assertTrue(Program.awaitMT("84912500006").getInfo().startsWith("Them chu vao hinh nen co san,soan:\nMP MaHinh NoiDung"));
    }

    @Test
    public void gprsSettingsByOperator() throws Exception {
        Program.mo("84912500007", "8185", "GPRS");
        assertTrue(Program.awaitMT("84912500007").getInfo().startsWith("De cai dat GPRS tu dong, soan: GPRS gui 8785."));
        // Three senders with different prefixes each get a notice, a settings MT of type 9 and a
        // type 8 MT, in that order; the fourth prefix below gets the unsupported-network answer.
        for (String sender : new String[] {"84902500008", "84912500008", "84982500008"}) {
            Program.mo(sender, "8785", "GPRS");
            assertTrue(Program.awaitMT(sender).getInfo().startsWith("Khi nhan duoc cau hinh GPRS"));
            Submit settings = Program.awaitMT(sender);
            assertEquals(9, settings.getContentType());
            assertTrue(settings.getInfo().startsWith("01062F1F2DB6918192"));
            assertEquals(8, Program.awaitMT(sender).getContentType());
        }
        Program.mo("84952500009", "8785", "GPRS");
        assertTrue(Program.awaitMT("84952500009").getInfo().startsWith("Mang cua ban khong ho tro GPRS."));
    }
}
