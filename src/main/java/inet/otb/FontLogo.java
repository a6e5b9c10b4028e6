package inet.otb;

import java.awt.Font;

/**
 * A 72x14 operator logo drawn in one of 25 fonts: ids 1-5 plain, 6-10 bold, 11-15 italic, 16-20
 * bold italic and 21-25 bold white on black, each over the JDK's five logical font families.
 */
public class FontLogo extends OTBImage {
    private static final String[] FAMILIES = {
        Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED, Font.DIALOG, Font.DIALOG_INPUT };
    private static final int[] STYLES = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC, Font.BOLD };

    public FontLogo() {
        super(72, 14);
    }

    public void drawString(String text, int fontId) throws FontIdNotFoundException {
        // Valid ids run 1 to 25: five families times five styles.
        if (fontId < 1 || fontId > FAMILIES.length * STYLES.length) throw new FontIdNotFoundException(fontId);
        // The family changes fastest. Id 7 gives style group 1 (bold) and family index 1 (SERIF).
        int style = (fontId - 1) / FAMILIES.length;
        Font font = new Font(FAMILIES[(fontId - 1) % FAMILIES.length], STYLES[style], 14);
        // The last group (ids 21-25) reuses BOLD and is the only one drawn inverted.
        drawString(text, 0, 0, font, style == STYLES.length - 1);
    }
}
