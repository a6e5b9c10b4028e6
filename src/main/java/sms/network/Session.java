package sms.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import sms.pdu.ACK;
import sms.pdu.Bind;
import sms.pdu.PDU;
import sms.util.PDUQueue;

/**
 * The client side of the gateway connection over TCP. bindAsClient() starts a thread that
 * connects, binds with the user name and MD5 password, then, while bound, sends the ACKs and the
 * data PDUs put on the send queues (entering each data PDU in the WaitingTable) and reads what
 * comes in: ACKs go to the ack-receive queue, data PDUs to the listener, whose ACK is sent back.
 * With auto-rebind on, a dropped or refused connection is tried again every few seconds.
 */
public class Session {
    /**
     * The pause between connection attempts when auto-rebind is on.
     */
    private static final long RETRY_MILLIS = 5000L;

    private final String user;
    private final String md5Password;
    private final String host;
    private final int port;
    private final PDUListener listener;
    private PDUQueue dataReceive;
    private PDUQueue dataSend;
    private PDUQueue ackSend;
    private PDUQueue ackReceive;
    private WaitingTable waitingTable;
    /**
     * Checked after each connection ends. When it is false, the thread stops after its current
     * connection.
     */
    private boolean autoReBind = false;
    private String transIdPrefix = "";
    /**
     * Volatile because the reading thread writes it while the sender loop and isBound callers read
     * it.
     */
    private volatile boolean bound = false;

    public Session(String user, String md5Password, String host, int port, PDUListener listener) {
        this.user = user;
        this.md5Password = md5Password;
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    /**
     * Must be called before bindAsClient, because the session threads use these queues and the
     * table without null checks.
     */
    public void initParams(PDUQueue dataReceive, PDUQueue dataSend, PDUQueue ackSend, PDUQueue ackReceive,
            WaitingTable waitingTable) {
        this.dataReceive = dataReceive;
        this.dataSend = dataSend;
        this.ackSend = ackSend;
        this.ackReceive = ackReceive;
        this.waitingTable = waitingTable;
    }

    // One TCP connection carries both ways, sending as PDUs come: the async flag, the mode and
    // the connection counts change nothing here.
    public void setAsync(boolean async) { }
    public void setMode(int mode) { }
    public void setNumConnection(int send, int receive) { }
    public void setAutoReBind(boolean autoReBind) { this.autoReBind = autoReBind; }
    public void setTransIdPrefix(String prefix) { this.transIdPrefix = prefix; }

    public boolean isBound() {
        return bound;
    }

    public void addReceiveData(PDU pdu) {
        dataReceive.enqueue(pdu);
    }

    public void bindAsClient() {
        Thread t = new Thread("session " + user + "@" + host + ":" + port) {
            public void run() {
                // Runs only once when auto-rebind is off.
                do {
                    connectAndServe();
                    if (autoReBind) {
                        try {
                            Thread.sleep(RETRY_MILLIS);
                        } catch (InterruptedException e) {
                            // An interrupt during the pause ends the thread.
                            return;
                        }
                    }
                } while (autoReBind);
            }
        };
        // A daemon thread, so it does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    private void connectAndServe() {
        // try-with-resources closes the socket on every exit, including a refused bind.
        try (Socket socket = new Socket(host, port)) {
            listener.connectionEstablished(new PDUEvent(this, "connected to " + host + ":" + port, 0, null));
            // The output stream is created first because its constructor writes the stream header,
            // and the ObjectInputStream constructor blocks until the peer's header arrives.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            Bind bind = new Bind(user, md5Password);
            // The bind takes its sequence from the same counter as data PDUs.
            bind.assignSequence(transIdPrefix);
            write(out, bind);
            PDU answer = (PDU) in.readObject();
            // Anything but an ACK with status 0 counts as refused. The socket then closes and,
            // with auto-rebind, the bind is tried again later.
            if (!answer.isACK() || answer.getStatus() != 0) {
                listener.sessionBindFailed(new PDUEvent(this, "bind refused", answer.getStatus(), answer));
                return;
            }
            // Set before the sender starts, because the sender's loop ends as soon as bound is
            // false.
            bound = true;
            listener.connectionBindSucceeded(new PDUEvent(this, "bound as " + user, 0, answer));
            listener.sessionStatusChanged(new PDUEvent(this, "session", 0, null));
            Thread sender = startSender(socket, out);
            try {
                // Ends only by an exception, for example when the peer closes the socket or when
                // the sender closes it after a failed write.
                while (true) {
                    PDU pdu = (PDU) in.readObject();
                    if (pdu.isACK()) {
                        ackReceive.enqueue(pdu);
                    } else {
                        ACK ack = listener.pduReceived(new PDUEvent(this, "received", 0, pdu));
                        // The reply is sent by the sender thread, not written here.
                        if (ack != null) ackSend.enqueue(ack);
                    }
                }
            } finally {
                // Clearing bound and interrupting the sender stops it whether it is sleeping or
                // about to loop. The exception then reaches the catch below, which reports
                // connectionFailed.
                bound = false;
                sender.interrupt();
                listener.sessionStatusChanged(new PDUEvent(this, "session", 1, null));
            }
        } catch (IOException | ClassNotFoundException e) {
            bound = false;
            listener.connectionFailed(new PDUEvent(this, host + ":" + port + ": " + e.getMessage(), 1, null));
        }
    }

    /** The thread that sends the ACKs, then the data PDUs, while the session is bound. */
    private Thread startSender(final Socket socket, final ObjectOutputStream out) {
        Thread t = new Thread("session sender") {
            public void run() {
                PDU pdu = null;
                try {
                    while (bound) {
                        // ACKs come first; a data PDU is taken only when no ACK is waiting. Both
                        // dequeues return null at once when their queue is empty.
                        if ((pdu = (PDU) ackSend.dequeue()) == null && (pdu = (PDU) dataSend.dequeue()) != null) {
                            // The sequence is given at send time, and the PDU enters the
                            // WaitingTable before it is written, so an ACK that comes back quickly
                            // still finds it.
                            pdu.assignSequence(transIdPrefix);
                            waitingTable.put(pdu);
                        }
                        if (pdu == null) {
                            // Polls every 50 ms because these queues never block.
                            Thread.sleep(50);
                            continue;
                        }
                        write(out, pdu);
                        listener.pduSent(new PDUEvent(Session.this, "sent", 0, pdu));
                        // Cleared so that only a PDU whose write failed is handled below.
                        pdu = null;
                    }
                } catch (InterruptedException e) {
                } catch (IOException e) {
                    listener.connectionFailed(new PDUEvent(Session.this, e.getMessage(), 1, pdu));
                    try {
                        // Closing the socket makes the reading loop fail, which ends the session.
                        socket.close();
                    } catch (IOException ex) {
                    }
                }
                // a data PDU that could not be written is sent after the next bind
                if (pdu != null && pdu.isRequest()) dataSend.enqueue(pdu);
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void write(ObjectOutputStream out, PDU pdu) throws IOException {
        // Locks the stream so that writers never interleave objects.
        synchronized (out) {
            out.writeObject(pdu);
            // reset drops the stream's record of written objects. Without it, an object written
            // again would go out as a back-reference with its old field values, and the record
            // would grow with every PDU.
            out.reset();
            out.flush();
        }
    }
}
