package sms.network;

import sms.pdu.ACK;

/** What a Session tells its owner. pduReceived returns the ACK to send back, or null. */
public interface PDUListener {
    void connectionBindFailed(PDUEvent event);
    void connectionBindSucceeded(PDUEvent event);
    void connectionEstablished(PDUEvent event);
    void connectionFailed(PDUEvent event);
    void invalidPDUPrepared(PDUEvent event);
    void invalidPDUReceived(PDUEvent event);
    /**
     * Called from the sender thread, after the PDU was written.
     */
    void pduSent(PDUEvent event);
    void sessionBindFailed(PDUEvent event);
    void sessionStatusChanged(PDUEvent event);
    /**
     * Called on the session's reading thread. A non-null ACK goes on the ack-send queue; null
     * sends nothing.
     */
    ACK pduReceived(PDUEvent event);
}
