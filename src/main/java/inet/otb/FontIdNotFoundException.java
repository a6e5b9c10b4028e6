package inet.otb;

/** Thrown for a font id that FontLogo does not have. */
public class FontIdNotFoundException extends Exception {
    /**
     * The message carries the id, e.g. "Font id not found: 26".
     */
    public FontIdNotFoundException(int fontId) {
        super("Font id not found: " + fontId);
    }
}
