package sms.util;

/** Queue of PDUs; dequeue() returns null at once when the queue is empty. */
public class PDUQueue extends Queue {
    /**
     * Registered in the sms.util.Queue family.
     */
    public PDUQueue(String name) {
        super(name);
    }

    /**
     * Never blocks: Session's sender polls ackSend and then dataSend, and needs null when a queue
     * is empty.
     */
    public synchronized Object dequeue() {
        return items.isEmpty() ? null : items.removeFirst();
    }
}
