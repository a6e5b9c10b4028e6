package inet.util;

/** Queue of outgoing responses (SMSResponse). */
public class MTQueue extends Queue {
    public MTQueue(String name) {
        // Adds only a type to Queue; the name is passed on unchanged.
        super(name);
    }
}
