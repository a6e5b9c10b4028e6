package inet.util;

import java.util.StringTokenizer;
import java.util.Vector;

/** Small string helpers for parsing message texts. */
public class StringTool {

    /** Splits on spaces and commas; null or empty text gives an empty Vector. */
    public static Vector parseStringEx(String text) {
        Vector tokens = new Vector();
        if (text == null) return tokens;
        // A run of delimiters gives no empty tokens.
        StringTokenizer st = new StringTokenizer(text, " ,\t\r\n");
        while (st.hasMoreTokens()) tokens.add(st.nextToken());
        return tokens;
    }

    /** True when the text is made of digits only. */
    public static boolean isNumberic(String text) {
        if (text == null || text.length() == 0) return false;
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits.
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }

    /** Drops the characters before the first letter or digit. */
    public static String removeSpecialCharsInFront(String text) {
        if (text == null) return null;
        int i = 0;
        while (i < text.length() && !Character.isLetterOrDigit(text.charAt(i))) i++;
        return text.substring(i);
    }

    /** Keeps only letters and digits (spaces are dropped too). */
    public static String removeSpecialCharsInString(String text) {
        if (text == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    public static String removeChar(String text, char c) {
        if (text == null) return null;
        // Removes every occurrence of c.
        return text.replace(String.valueOf(c), "");
    }

    /** Inserts s into text at position pos. */
    public static String appendString(String text, int pos, String s) {
        // pos must be in 0..text.length(), otherwise substring throws
        // StringIndexOutOfBoundsException. A null s is inserted as "null".
        return text.substring(0, pos) + s + text.substring(pos);
    }
}
