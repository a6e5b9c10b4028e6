/*
 * An outgoing message to one receiver. Every field is final except the mobile operator, which
 * stays null until it is set. The public constructor always uses SUBMIT as the command id. The
 * protected one lets a subclass pass its own id and fields.
 */
package sms.pdu;

/** An MT to one receiver. */
public class Submit extends PDU {
    private final String commandCode;
    private final String serviceNumber;
    private final String senderNumber;
    private final String receiverNumber;
    private final int messageType;
    private final int contentType;
    private final String requestId;
    private final String info;
    private String mobileOperator;

    public Submit(String commandCode, String serviceNumber, String senderNumber, String receiverNumber,
            int messageType, int contentType, String requestId, String info, int totalParts) {
        // The command id is fixed to SUBMIT here, so every PDU built through this constructor
        // reports that id.
        this(SUBMIT, commandCode, serviceNumber, senderNumber, receiverNumber, messageType, contentType, requestId, info, totalParts);
    }

    /**
     * SubmitMulti calls this constructor with SUBMIT_MULTI and a null receiver number.
     */
    protected Submit(int commandId, String commandCode, String serviceNumber, String senderNumber, String receiverNumber,
            int messageType, int contentType, String requestId, String info, int totalParts) {
        super(commandId);
        this.commandCode = commandCode;
        this.serviceNumber = serviceNumber;
        this.senderNumber = senderNumber;
        this.receiverNumber = receiverNumber;
        this.messageType = messageType;
        this.contentType = contentType;
        this.requestId = requestId;
        this.info = info;
    }

    public String getCommandCode() { return commandCode; }
    public String getServiceNumber() { return serviceNumber; }
    public String getSenderNumber() { return senderNumber; }
    /**
     * This returns null for a SubmitMulti, whose receivers are held in its list instead.
     */
    public String getReceiverNumber() { return receiverNumber; }
    public int getMessageType() { return messageType; }
    public int getContentType() { return contentType; }
    public String getRequestId() { return requestId; }
    public String getInfo() { return info; }
    public String getMobileOperator() { return mobileOperator; }
    public void setMobileOperator(String mobileOperator) { this.mobileOperator = mobileOperator; }
}
