package inet.otb;

import inet.util.HexaTool;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;

/**
 * One-bit picture message (OTA bitmap, OTB): a header of info field, width, height and depth, then
 * the pixels row by row, eight to a byte, most significant bit first, 1 = black.
 */
public class OTBImage {
    private static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 14);

    private final BufferedImage image;

    public OTBImage(int width, int height) {
        // TYPE_BYTE_BINARY holds one bit per pixel, so everything drawn ends up black or white.
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        clear(Color.WHITE);
    }

    /** Draws the text in the largest size that fits the area right and below (x, y), centred. */
    public void drawString(String text, int x, int y) {
        drawString(text, x, y, DEFAULT_FONT, false);
    }

    /** As drawString(text, x, y) in the given font; inverted gives white text on black. */
    protected void drawString(String text, int x, int y, Font font, boolean inverted) {
        int w = image.getWidth() - x, h = image.getHeight() - y;
        clear(inverted ? Color.BLACK : Color.WHITE);
        Graphics2D g = image.createGraphics();
        // Antialiasing is off because grey edge pixels have no place in a one-bit picture.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        FontRenderContext frc = g.getFontRenderContext();
        GlyphVector glyphs = null;
        Rectangle bounds = null;
        // Longer texts get smaller sizes, down to 6 points; what still does not fit is clipped.
        for (float size = h * 1.6f; size >= 6; size -= 0.5f) {
            // For a 14-pixel area the sizes tried are 22.4, 21.9, and so on down to 6.4.
            glyphs = font.deriveFont(size).createGlyphVector(frc, text);
            bounds = glyphs.getPixelBounds(frc, 0, 0);
            if (bounds.width <= w && bounds.height <= h) break;
        }
        g.setColor(inverted ? Color.WHITE : Color.BLACK);
        // Subtracting bounds.x and bounds.y moves the drawing origin so the inked pixels, not the
        // baseline, are centred in the area.
        g.drawGlyphVector(glyphs, x + (w - bounds.width) / 2 - bounds.x, y + (h - bounds.height) / 2 - bounds.y);
        g.dispose();
    }

    private void clear(Color color) {
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
    }

    /** The picture as OTB bytes in upper-case hex: 00, width, height, 01, then the pixel rows. */
    public String getHexOTB() {
        int w = image.getWidth(), h = image.getHeight();
        // Four header bytes, then the bits rounded up to whole bytes: 72x14 is 1008 bits, 126
        // bytes, 130 in all.
        byte[] otb = new byte[4 + (w * h + 7) / 8];
        // Each side must be at most 255 to fit its header byte.
        otb[1] = (byte) w;
        otb[2] = (byte) h;
        otb[3] = 1;
        for (int i = 0; i < w * h; i++) {
            // Pixel i is at row i / w and column i % w, and only black (RGB 0) sets a bit. Rows
            // are not padded, so the bits run on across row ends.
            if ((image.getRGB(i % w, i / w) & 0xFFFFFF) == 0) otb[4 + i / 8] |= 0x80 >> (i % 8);
        }
        return HexaTool.toHexString(otb);
    }
}
