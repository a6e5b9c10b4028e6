package inet.ymsg;

/** A failed messenger session: the caller logs in again and retries. */
public class YMException extends RuntimeException {
    public YMException(String message) {
        super(message);
    }
}
