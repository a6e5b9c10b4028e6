package inet.db.bongda;

/** Subscription (WAIT) types: to a championship or to a club. */
public class FootballConstants {
    /**
     * Values of a WAIT subscription's type; the two must stay distinct.
     */
    public static final int WAIT_TYPE_GIAI = 1;
    public static final int WAIT_TYPE_CLB = 2;
}
