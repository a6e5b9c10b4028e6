/*
 * Renders text onto a copy of a background picture and encodes the result as GIF bytes. reset
 * loads the background and stores the alignments and colour. drawString wraps the text to the
 * picture's width minus margins and draws it line by line. getBytes encodes the result. reset must
 * run first, since image starts null.
 */
package inet.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Draws a text on a background picture, wrapped to the picture's width, and gives the result as a
 * GIF. Alignments: horizontal LEFT, CENTER, RIGHT; vertical TOP, MIDDLE, BOTTOM.
 */
public class Text2Image {
    public static final int LEFT = 0, CENTER = 1, RIGHT = 2;
    public static final int TOP = 0, MIDDLE = 1, BOTTOM = 2;

    private BufferedImage image = null;
    private int hAlign = CENTER;
    private int vAlign = MIDDLE;
    private Color textColor = Color.BLACK;

    /** Starts a new picture on the background (any format ImageIO reads); textColor is 0xRRGGBB. */
    public void reset(byte[] background, int hAlign, int vAlign, int textColor) throws IOException {
        BufferedImage bg = ImageIO.read(new ByteArrayInputStream(background));
        if (bg == null) throw new IOException("Unknown picture format");
        // Copying onto a new RGB canvas lets text be drawn in any colour, whatever the
        // background's own pixel type.
        image = new BufferedImage(bg.getWidth(), bg.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(bg, 0, 0, null);
        g.dispose();
        this.hAlign = hAlign;
        this.vAlign = vAlign;
        this.textColor = new Color(textColor);
    }

    public void drawString(String text) {
        // The margin is a twentieth of the width, at least 2 pixels: a 200-pixel-wide picture gets
        // 10, leaving 180 pixels for text.
        int w = image.getWidth(), h = image.getHeight(), margin = Math.max(2, w / 20);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The font size is a tenth of the height, at least 10 points: a 150-pixel-high picture
        // gets 15.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 10)));
        g.setColor(textColor);
        FontMetrics fm = g.getFontMetrics();
        List<String> lines = wrap(text, fm, w - 2 * margin);
        int lineHeight = fm.getHeight();
        // y is the top of the text block. MIDDLE centres it: a height of 150 with three 18-pixel
        // lines gives (150 - 54) / 2 = 48.
        int y = vAlign == TOP ? margin
                : vAlign == BOTTOM ? h - margin - lines.size() * lineHeight
                : (h - lines.size() * lineHeight) / 2;
        for (String line : lines) {
            int lw = fm.stringWidth(line);
            int x = hAlign == LEFT ? margin : hAlign == RIGHT ? w - margin - lw : (w - lw) / 2;
            // Graphics.drawString takes the baseline, so the ascent is added to the line's top.
            g.drawString(line, x, y + fm.getAscent());
            y += lineHeight;
        }
        g.dispose();
    }

    /**
     * Greedy wrap: words join the current line until the next word would exceed the width. A
     * single word wider than the width still gets a line of its own. Blank text yields one empty
     * line.
     */
    private static List<String> wrap(String text, FontMetrics fm, int width) {
        List<String> lines = new ArrayList<String>();
        String line = "";
        for (String word : text.trim().split("\\s+")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && fm.stringWidth(next) > width) {
                lines.add(line);
                next = word;
            }
            line = next;
        }
        lines.add(line);
        return lines;
    }

    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }
}
