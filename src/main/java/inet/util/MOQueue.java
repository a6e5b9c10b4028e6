package inet.util;

/** Queue of incoming requests (SMSRequest). */
public class MOQueue extends Queue {
    public MOQueue(String name) {
        // Adds only a type to Queue; the name is passed on unchanged.
        super(name);
    }
}
