package inet.util;

import java.util.Vector;

/** Mobile number helpers for the Vietnamese networks. */
public class SMSTool {
    /**
     * First match wins. No prefix here starts another one, so the order does not change results.
     * Lookup is done on the normalized 84 form.
     */
    private static final String[][] PREFIXES = {
        {"8490", "VMS"}, {"8493", "VMS"}, {"84120", "VMS"}, {"84122", "VMS"}, {"84126", "VMS"}, {"84121", "VMS"}, {"84128", "VMS"},
        {"8494", "GPC"}, {"8491", "GPC"}, {"84124", "GPC"}, {"84123", "GPC"}, {"84125", "GPC"}, {"84127", "GPC"}, {"84129", "GPC"},
        {"8498", "VIETEL"}, {"8497", "VIETEL"}, {"84168", "VIETEL"}, {"84169", "VIETEL"}, {"84166", "VIETEL"},
        {"84167", "VIETEL"}, {"84165", "VIETEL"}, {"84164", "VIETEL"}, {"84163", "VIETEL"}, {"84162", "VIETEL"},
        {"8495", "SFONE"}, {"8496", "EVN"}, {"8492", "HNT"}, {"84188", "HNT"}, {"84186", "HNT"},
        {"84199", "BEELINE"}, {"84993", "BEELINE"}, {"84994", "BEELINE"}, {"84995", "BEELINE"}, {"84996", "BEELINE"},
    };

    /** Brings 09x, 01xx and 9x/1xx forms to 84...; other text is returned unchanged. */
    static String normalize(String msisdn) {
        // Precondition: msisdn is not null.
        String n = msisdn.trim();
        if (n.startsWith("+")) n = n.substring(1);
        // For example, "0912345678" gives "84912345678" and "01234567890" gives "841234567890".
        if (n.startsWith("0")) return "84" + n.substring(1);
        // For example, "912345678" gives "84912345678". Text already in 84 form is left as it is.
        if (!n.startsWith("84") && (n.startsWith("9") || n.startsWith("1"))) return "84" + n;
        return n;
    }

    /** Operator of a number by its prefix, GPC when no prefix matches. */
    public static String buildMobileOperator(String msisdn) {
        // Null and numbers that match no prefix, such as fixed lines, both give GPC.
        if (msisdn == null) return "GPC";
        String n = normalize(msisdn);
        for (int i = 0; i < PREFIXES.length; i++) {
            if (n.startsWith(PREFIXES[i][0])) return PREFIXES[i][1];
        }
        return "GPC";
    }

    /** 84 + 9 digits (84 9x...) or 84 + 10 digits (84 1xx...), in any of the accepted forms. */
    public static boolean isValidMobileNumber(String msisdn) {
        // The digit check runs before normalize, so a leading '+' makes the number invalid here.
        if (msisdn == null || !StringTool.isNumberic(msisdn.trim())) return false;
        String n = normalize(msisdn);
        if (!n.startsWith("84")) return false;
        // For example, "84912345678" is 11 long with '9' third, and "841234567890" is 12 long with
        // '1' third.
        return (n.length() == 11 && n.charAt(2) == '9') || (n.length() == 12 && n.charAt(2) == '1');
    }

    /**
     * Finds a mobile number among the words of info; returns {number in 84 form, info without that
     * word}, or null when there is none.
     */
    public static String[] extractMobileNumber(String info) {
        if (info == null) return null;
        // Commas, tabs and newlines split words too.
        Vector words = StringTool.parseStringEx(info);
        for (int i = 0; i < words.size(); i++) {
            String word = (String) words.get(i);
            if (isValidMobileNumber(word)) {
                StringBuffer rest = new StringBuffer();
                for (int j = 0; j < words.size(); j++) {
                    // The other words are rejoined with single spaces, so the original separators
                    // are lost: "KQ,0912345678  MB" gives {"84912345678", "KQ MB"}.
                    if (j == i) continue;
                    if (rest.length() > 0) rest.append(' ');
                    rest.append(words.get(j));
                }
                return new String[] {normalize(word), rest.toString()};
            }
        }
        return null;
    }

    /** Makes a reply safe for a plain SMS: accents removed. */
    public static String filterInfo(String info) {
        // Null passes through as null.
        return UTF8Tool.coDau2KoDau(info);
    }
}
