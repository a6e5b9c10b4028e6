package inet.db.queue;

/** A row of SEND_QUEUE: an MT put there by another program, waiting to be sent. */
public class SendQueue extends MTQueue {
}
