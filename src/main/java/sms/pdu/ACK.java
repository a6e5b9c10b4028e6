package sms.pdu;

/** The answer to a request: its sequence number and a status (0 = OK). */
public class ACK extends PDU {
    private final int requestCommandId;

    public ACK(PDU request, int status) {
        super(ACK);
        this.requestCommandId = request.getCommandId();
        setSequence(request.getSequence());
        setStatus(status);
    }

    public int getRequestCommandId() {
        return requestCommandId;
    }

    public String toString() {
        return "ACK[" + getSequence() + ", status " + getStatus() + "]";
    }
}
