package inet.db.bongda.wait;

import inet.util.StringTool;

import java.util.Vector;

/**
 * A football request parsed: the command (first word when it is a keyword) and the code after it.
 * Text that starts with no keyword asks for results (KQ) with the whole text as the code; empty
 * text is COMMAND_UNKOWN.
 */
public class BDMessage {
    public static final int COMMAND_UNKOWN = 0;
    public static final int COMMAND_KQ = 1;
    public static final int COMMAND_CHO = 2;
    public static final int COMMAND_STOP = 3;
    public static final int COMMAND_LIVE = 4;
    public static final int COMMAND_TODAY = 5;
    public static final int COMMAND_LTD = 6;
    public static final int COMMAND_TL = 7;
    public static final int COMMAND_BXH = 8;
    public static final int COMMAND_PD = 9;
    public static final int COMMAND_DD = 10;
    public static final int COMMAND_TT = 11;
    public static final int COMMAND_WL = 12;
    public static final int COMMAND_W = 13;
    public static final int COMMAND_DH = 14;
    public static final int COMMAND_TV = 15;
    public static final int COMMAND_TIP = 16;
    public static final int COMMAND_G = 17;
    public static final int COMMAND_TAI = 18;
    public static final int COMMAND_XIU = 19;
    public static final int COMMAND_LC = 20;

    /** Keywords, at the index of their command. */
    private static final String[] KEYWORDS = {null, "KQ", "CHO", "STOP", "LIVE", "24H", "LTD", "TL", "BXH", "PD",
            "DD", "TT", "WL", "W", "DH", "TV", "TIP", "G", "TAI", "XIU", "LC"};

    private int command;
    private String code;

    private BDMessage(int command, String code) {
        this.command = command;
        this.code = code;
    }

    public int getCommand() {
        return command;
    }

    /** The code after the keyword, upper case, words joined (DD keeps them apart); never null. */
    public String getCode() {
        return code;
    }

    public static BDMessage parseMessage(String text) {
        // Upper-cased so keywords match in any case.
        Vector words = StringTool.parseStringEx(text == null ? null : text.toUpperCase());
        if (words.isEmpty()) return new BDMessage(COMMAND_UNKOWN, "");
        // Text whose first word is no keyword is KQ, and that word stays in the code.
        int command = COMMAND_KQ;
        for (int i = 1; i < KEYWORDS.length; i++) {
            // Words are compared whole: "KQMU" is no keyword, so it gives KQ with code "KQMU".
            if (KEYWORDS[i].equals(words.get(0))) {
                command = i;
                words.remove(0);
                break;
            }
        }
        // Words join with no space, e.g. "BXH PREMIER LEAGUE" gives code "PREMIERLEAGUE". DD keeps
        // the spaces so layDoiDau can split two club codes.
        return new BDMessage(command, String.join(command == COMMAND_DD ? " " : "", words));
    }
}
