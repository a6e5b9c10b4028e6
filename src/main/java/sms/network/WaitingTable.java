package sms.network;

import java.util.Hashtable;
import java.util.Map;

import sms.pdu.ACK;
import sms.pdu.PDU;

/** Sent PDUs waiting for their ACK, by sequence number. */
public class WaitingTable {
    /**
     * A Hashtable is synchronized and rejects null keys, so a PDU must have a sequence before put.
     */
    private final Map data = new Hashtable();

    public void put(PDU pdu) {
        data.put(pdu.getSequence(), pdu);
    }

    /** Removes and returns the PDU that the ACK answers, or null. */
    public PDU checkWaiting(ACK ack) {
        // The null check is needed because Hashtable.remove(null) throws.
        return ack.getSequence() == null ? null : (PDU) data.remove(ack.getSequence());
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map getData() {
        return data;
    }
}
