/*
 * Sends LG requests through the running program and compares each logo MT with the hex that
 * FontLogo draws locally for the same font and text, so any change in the drawing shows up as a
 * mismatch.
 */
package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inet.otb.FontLogo;

import org.junit.BeforeClass;
import org.junit.Test;

import sms.pdu.Submit;

/** LG: logos drawn in a chosen font, through the program. */
public class LGTest {

    @BeforeClass
    public static void start() throws Exception {
        Program.start();
    }

    /**
     * Draws the text in the given font id and returns its hex form, which is the expected MT body.
     */
    private static String font(int id, String text) throws Exception {
        FontLogo logo = new FontLogo();
        logo.drawString(text, id);
        return logo.getHexOTB();
    }

    @Test
    public void fontsWrongFontAndBlank() throws Exception {
        Program.mo("84912600001", "8185", "LG 16 Em Yeu");
        Submit mt = Program.awaitMT("84912600001");
        assertEquals(2, mt.getContentType());
        assertEquals(font(16, "Em Yeu"), mt.getInfo());
        Program.mo("84912600001", "8185", "LG Em Yeu");
        // Without a font number, the text is expected in font 9.
        assertEquals(font(9, "Em Yeu"), Program.awaitMT("84912600001").getInfo());
        Program.mo("84912600001", "8185", "LG 30 abc");
        assertTrue(Program.awaitMT("84912600001").getInfo().startsWith("Sai ma chu!"));
        Program.mo("84912600001", "8185", "LG XOA");
        // XOA yields the blank logo: the fixed header followed by 252 zero digits.
        assertEquals("00480E01" + "0".repeat(252), Program.awaitMT("84912600001").getInfo());
    }

    @Test
    public void giftGoesToTheOtherNumberWithNotices() throws Exception {
        // The trailing number names the receiver and comes back in 84 form, and after the logo
        // both sides get a notice.
        Program.mo("84912600002", "8585", "LG 12 abc 0912600003");
        Submit logo = Program.awaitMT("84912600003");
        assertEquals(font(12, "abc"), logo.getInfo());
        // The gift MT carries message type 11.
        assertEquals(11, logo.getMessageType());
        assertTrue(Program.awaitMT("84912600002").getInfo().startsWith("Logo ban yeu cau da duoc gui den so 84912600003."));
        assertTrue(Program.awaitMT("84912600003").getInfo().startsWith("So DT 84912600002 tang ban Logo nay (LG 12 abc)."));
    }

    @Test
    public void giftOfACodeJoinedToItsTextKeepsTheText() throws Exception {
        // The font code joined to the keyword, as in lg16, is still split off, and the text before
        // the receiver is kept whole.
        Program.mo("84912600005", "8185", "lg16 Em Yeu 0912600006");
        assertEquals(font(16, "Em Yeu"), Program.awaitMT("84912600006").getInfo());
    }

    @Test
    public void allLgIsForwarded() throws Exception {
        Program.mo("84912600004", "8185", "ALL LG 12 abc");
        Submit mt = Program.awaitMT("84912600004");
        assertEquals("ALLLG", mt.getCommandCode());
        assertEquals(font(12, "abc"), mt.getInfo());
    }
}
