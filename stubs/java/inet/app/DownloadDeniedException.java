package inet.app;

/** The directory could not be read. */
public class DownloadDeniedException extends Exception {
    public DownloadDeniedException(String message) {
        super(message);
    }
}
