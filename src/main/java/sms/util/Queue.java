package sms.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The family of PDU queues of the gateway connection: stored and shown apart from the others. */
public class Queue extends inet.util.Queue {
    /**
     * Its own registry, so inet.util.Queue.storeAllQueueData leaves these queues alone. Files
     * still go to ./queue/NAME.dat, so names must differ from those in the other family.
     */
    private static final List<inet.util.Queue> queues = new CopyOnWriteArrayList<inet.util.Queue>();

    public Queue(String name) {
        super(name, queues);
    }

    /**
     * Hides, rather than overrides, the inet.util static. The class named in the call decides
     * which family is stored.
     */
    public static void storeAllQueueData() {
        storeAll(queues);
    }

    public static String showQueueNotEmpty() {
        return showNotEmpty(queues);
    }
}
