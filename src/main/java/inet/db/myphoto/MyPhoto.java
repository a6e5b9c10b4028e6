package inet.db.myphoto;

/** A background picture for user texts: where the text goes (Text2Image alignments) and its colour. */
public class MyPhoto {
    private int hAlign;
    private int vAlign;
    private int textColor;

    /**
     * Filled from h_align, v_align and text_color of MY_PHOTO; a NULL column reads as 0.
     */
    public MyPhoto(int hAlign, int vAlign, int textColor) {
        this.hAlign = hAlign;
        this.vAlign = vAlign;
        this.textColor = textColor;
    }

    public int getHAlign() { return hAlign; }
    public int getVAlign() { return vAlign; }
    /** 0xRRGGBB */
    public int getTextColor() { return textColor; }
}
