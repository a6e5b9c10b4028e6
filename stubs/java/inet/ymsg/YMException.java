package inet.ymsg;

/**
 * Part of the messenger service's stand-in (YMSender): a failed session; the caller logs in again
 * and retries.
 */
public class YMException extends RuntimeException {
    public YMException(String message) {
        super(message);
    }
}
