package sms.pdu;

import java.io.Serializable;

/**
 * A message of the gateway protocol. On the wire each PDU is one Java-serialised object over the
 * TCP stream. Every request has a sequence number that its ACK repeats.
 */
public abstract class PDU implements Serializable {
    public static final int BIND = 0x00000001;
    public static final int SUBMIT = 0x00000004;
    public static final int SUBMIT_MULTI = 0x00000021;
    /**
     * DELIVER is SUBMIT with the top bit set.
     */
    public static final int DELIVER = 0x80000004;
    /**
     * This is the command id only; isACK checks the class, not this value.
     */
    public static final int ACK = 0x40000000;

    /**
     * Static, so it is not serialised, and one counter serves every session in the JVM. It starts
     * again at 1 on restart, giving sequences such as prefix + "1", prefix + "2".
     */
    private static int nextSequence = 1;

    /**
     * The fields here and in subclasses make up the serialised form, so the peer must hold
     * matching classes.
     */
    private final int commandId;
    private int status = 0;
    private String sequence;

    protected PDU(int commandId) {
        this.commandId = commandId;
    }

    public int getCommandId() {
        return commandId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    /** Gives the PDU a new sequence number, prefix + counter. */
    public void assignSequence(String prefix) {
        // Locked on the class because all instances and threads share the counter.
        synchronized (PDU.class) {
            sequence = prefix + (nextSequence++);
        }
    }

    public boolean isACK() {
        return this instanceof ACK;
    }

    public boolean isRequest() {
        return !isACK();
    }

    /** The ACK that answers this request, status 0. */
    public PDU getACK() {
        return new ACK(this, 0);
    }
}
