package inet.db.common;

/** A database failure, thrown by the DAOs. */
public class DBException extends RuntimeException {
    public DBException(String message) {
        super(message);
    }

    /**
     * Takes the cause's message as its own, so the SQL error text shows directly.
     */
    public DBException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
