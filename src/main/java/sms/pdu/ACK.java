package sms.pdu;

/** The answer to a request: its sequence number and a status (0 = OK). */
public class ACK extends PDU {
    public ACK(PDU request, int status) {
        super(ACK);
        // Repeats the request's sequence so that WaitingTable.checkWaiting can find the request.
        setSequence(request.getSequence());
        setStatus(status);
    }

    public String toString() {
        return "ACK[" + getSequence() + ", status " + getStatus() + "]";
    }
}
