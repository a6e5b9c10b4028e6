package inet.db.lottery;

/** A lottery company: its code (XSHCM), accented name and draw weekdays ("2-7", "CN"). */
public class LotteryCompany {
    private final String code;
    private final String name;
    /**
     * Codes may carry padding; LotteryTool trims them before comparing.
     */
    private final String open_days;

    public LotteryCompany(String code, String name, String open_days) {
        this.code = code;
        this.name = name;
        this.open_days = open_days;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getOpen_days() {
        return open_days;
    }
}
