package inet.db.servicedaily;

/** A row of SERVICE_DAILY: the day's text (two SMS parts) of a daily service. */
public class ServiceDaily {
    private final String info;
    private final String info2;

    /**
     * Only ServiceDailyDAO makes these; either part is null when its column is NULL.
     */
    ServiceDaily(String info, String info2) {
        this.info = info;
        this.info2 = info2;
    }

    public String getInfo() {
        return info;
    }

    public String getInfo2() {
        return info2;
    }
}
