package inet.db.lottery;

import inet.util.UTF8Tool;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

/** Texts of the lottery service: request clean-up, code and name look-ups, the result SMS. */
public class LotteryTool {
    private static final String[] PRIZE_NAMES = {"DB", "G1", "G2", "G3", "G4", "G5", "G6", "G7", "G8"};
    private static Collection companies = null;

    private static synchronized Collection getCompanies() {
        if (companies == null || companies.isEmpty()) companies = new LotteryCompanyDAO().findAll();
        return companies;
    }

    /** Letters and digits of the text, upper-case, without accents. */
    private static String letters(String text) {
        return UTF8Tool.coDau2KoDau(text).toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    /**
     * The request text upper-case, without accents or signs, words separated by one space; the
     * leading words are joined so that "XS HCM 12 5" gives "XSHCM 12 5".
     */
    public static String filterRequestInfo(String info) {
        if (info == null) return "";
        String[] words = UTF8Tool.coDau2KoDau(info).toUpperCase().replaceAll("[^A-Z0-9]+", " ").trim().split(" ");
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < words.length && words[i].matches("[A-Z]+")) sb.append(words[i++]);
        for (; i < words.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(words[i]);
        }
        return sb.toString();
    }

    /**
     * The code of the company whose name (without accents or spaces) the text holds, the longest
     * such name winning ("XSHOCHIMINH" gives XSHCM); null when none.
     */
    public static String getCodeByName(String text) {
        if (text == null) return null;
        String s = letters(text);
        String code = null;
        int longest = 0;
        for (Iterator it = getCompanies().iterator(); it.hasNext(); ) {
            LotteryCompany c = (LotteryCompany) it.next();
            String name = letters(c.getName());
            if (name.length() > longest && s.indexOf(name) >= 0) {
                code = c.getCode().trim();
                longest = name.length();
            }
        }
        return code;
    }

    /** The name of the company of code, without accents ("TP Ho Chi Minh"); "" for null. */
    public static String buildFullName(String code) {
        if (code == null) return "";
        if ("XSMB".equals(code)) code = "XSTD";
        for (Iterator it = getCompanies().iterator(); it.hasNext(); ) {
            LotteryCompany c = (LotteryCompany) it.next();
            if (c.getCode().trim().equalsIgnoreCase(code)) return UTF8Tool.coDau2KoDau(c.getName());
        }
        return code.startsWith("XS") ? code.substring(2) : code;
    }

    /**
     * The result SMS: company name and date, then one line per prize drawn so far, e.g.
     * "XoSo Mien Bac 12/05/2024\nDB: 12345\nG1: 67890\n...".
     */
    public static String buildResponseInfo(LotteryResult result) {
        StringBuffer sb = new StringBuffer();
        sb.append("XoSo ").append(buildFullName(result.getCode())).append(' ')
                .append(new SimpleDateFormat("dd/MM/yyyy").format(result.getOpen_date()));
        String[] prizes = result.getPrizes();
        for (int i = 0; i < result.getPrizeCount(); i++) {
            if (prizes[i] != null && prizes[i].trim().length() > 0) {
                sb.append('\n').append(PRIZE_NAMES[i]).append(": ").append(prizes[i].trim());
            }
        }
        return sb.toString();
    }
}
