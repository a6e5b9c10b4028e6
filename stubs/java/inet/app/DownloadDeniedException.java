package inet.app;

/** Part of the directory web site's stand-in (DanhBaVDCReader): the directory could not be read. */
public class DownloadDeniedException extends Exception {
    public DownloadDeniedException(String message) {
        super(message);
    }
}
