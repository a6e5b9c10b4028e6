/*
 * An immutable incoming message: the sender's number, the service number it was sent to, a service
 * code, the text and a request id, all fixed at construction. Its command id is DELIVER and it is
 * not an ACK, so isRequest is true and Session passes it to the listener rather than to the
 * ACK-receive queue.
 */
package sms.pdu;

/** An MO from the gateway. */
public class Deliver extends PDU {
    private final String senderNumber;
    private final String serviceNumber;
    private final String serviceCode;
    private final String info;
    private final String requestId;

    public Deliver(String senderNumber, String serviceNumber, String serviceCode, String info, String requestId) {
        super(DELIVER);
        this.senderNumber = senderNumber;
        this.serviceNumber = serviceNumber;
        this.serviceCode = serviceCode;
        this.info = info;
        this.requestId = requestId;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getInfo() {
        return info;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The service code and request id are left out of this text.
     */
    public String toString() {
        return "Deliver[" + senderNumber + " -> " + serviceNumber + ": " + info + "]";
    }
}
