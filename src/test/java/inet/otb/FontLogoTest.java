package inet.otb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The OTA bitmap the logos are sent as, and the font ids. */
public class FontLogoTest {

    private static void assertLogo(String hex) {
        assertEquals(260, hex.length());
        assertTrue(hex.startsWith("00480E01"));
        assertTrue(hex.substring(8).matches(".*[1-9A-F].*"));
    }

    @Test
    public void everyFontGivesA72x14BitmapWithItsHeader() throws Exception {
        OTBImage otb = new OTBImage(72, 14);
        otb.drawString("HET TIEN", 0, 0);
        assertLogo(otb.getHexOTB());
        for (int id = 1; id <= 25; id++) {
            FontLogo logo = new FontLogo();
            logo.drawString("Em Yeu", id);
            assertLogo(logo.getHexOTB());
        }
    }

    @Test
    public void fontIdsOutsideOneTo25Throw() {
        for (int id : new int[] {0, 26}) {
            try {
                new FontLogo().drawString("abc", id);
                fail("font " + id);
            } catch (FontIdNotFoundException e) {
            }
        }
    }
}
