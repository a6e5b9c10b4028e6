package inet.db.danhba;

/** A province: its telephone area code and its name. */
public class ThanhPho {
    private String code;
    private String name;

    /**
     * Both values are kept as read, null included.
     */
    public ThanhPho(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
