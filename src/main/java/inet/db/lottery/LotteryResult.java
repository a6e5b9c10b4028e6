package inet.db.lottery;

import java.util.Date;

/**
 * The result of one draw. Each prize holds its numbers joined by "-"; the northern draw (XSTD)
 * has the special prize (DB) and G1..G7, the others DB and G1..G8.
 */
public class LotteryResult {
    private final String code;
    private final Date open_date;
    /** DB, G1 .. G8; null where not drawn yet. */
    private final String[] prizes;

    public LotteryResult(String code, Date open_date, String[] prizes) {
        this.code = code;
        this.open_date = open_date;
        this.prizes = prizes;
    }

    public String getCode() {
        return code;
    }

    public Date getOpen_date() {
        return open_date;
    }

    /** The prizes DB, G1 .. G8 (G8 null in the north). */
    String[] getPrizes() {
        return prizes;
    }

    /** Count of prizes the draw of this code has: 8 in the north, 9 elsewhere. */
    int getPrizeCount() {
        // The count includes DB: DB plus G1..G7 makes 8 in the north, DB plus G1..G8 makes 9
        // elsewhere.
        return "XSTD".equals(code) ? 8 : 9;
    }

    /**
     * True when every prize from index from up to getPrizeCount() - 1 is non-blank; in the north
     * G8 at index 8 is never checked.
     */
    private boolean hasPrizes(int from) {
        for (int i = from; i < getPrizeCount(); i++) {
            if (prizes[i] == null || prizes[i].trim().length() == 0) return false;
        }
        return true;
    }

    public boolean hasFullResult() {
        return hasPrizes(0);
    }

    /** Every prize is there but the special one (DB). */
    public boolean hasFullResultButSpecial() {
        // G1 onward are all in and only DB is missing or blank.
        return hasPrizes(1) && !hasFullResult();
    }
}
