package inet.util;

import java.text.Normalizer;

/** Vietnamese text helpers. */
public class UTF8Tool {
    /** Removes the accents of a Vietnamese text ("Hà Nội" gives "Ha Noi"). */
    public static String coDau2KoDau(String text) {
        if (text == null) return null;
        // NFD splits each accented letter into a base letter and combining marks, which \p{M}
        // removes.
        String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // đ and Đ do not decompose under NFD, so they are mapped by hand.
        return s.replace('đ', 'd').replace('Đ', 'D');
    }
}
