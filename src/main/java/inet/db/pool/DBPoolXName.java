package inet.db.pool;

/** Names of the named pools of DBPoolX. */
public class DBPoolXName {
    /**
     * Each name is both the pool's key in DBPoolX and the prefix of its settings.
     */
    public static final String SMS_8x85 = "sms_8x85";
    public static final String SMS_8x41 = "sms_8x41";
}
