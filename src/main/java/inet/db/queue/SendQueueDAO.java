package inet.db.queue;

import java.math.BigDecimal;

/** SEND_QUEUE: the same rows as MT_QUEUE, in a table of their own. */
public class SendQueueDAO extends MTQueueDAO {

    protected String table() {
        return "send_queue";
    }

    protected MTQueue newRow() {
        return new SendQueue();
    }

    /**
     * The cast holds only when the parent returns a SendQueue; any other MTQueue here throws
     * ClassCastException.
     */
    public SendQueue removeRow(BigDecimal id) {
        return (SendQueue) super.removeRow(id);
    }
}
