/*
 * Carries one MT_QUEUE row as MTQueueDAO.removeRow returns it.
 */
package inet.db.queue;

import java.math.BigDecimal;

/** A row of MT_QUEUE: an MT waiting to be sent. */
public class MTQueue {
    /**
     * Fields are package-private and no constructor sets them, so MTQueueDAO.map fills them in
     * place after newRow. A row built elsewhere keeps nulls and zeros.
     */
    BigDecimal id;
    /**
     * Read from user_id. receiverNumber comes from receiver_id and serviceNumber from service_id.
     */
    String senderNumber;
    String receiverNumber;
    String serviceNumber;
    String commandCode;
    int contentType;
    int messageType;
    String info;
    BigDecimal requestId;

    public BigDecimal getId() { return id; }
    public String getSenderNumber() { return senderNumber; }
    public String getReceiverNumber() { return receiverNumber; }
    public String getServiceNumber() { return serviceNumber; }
    public String getCommandCode() { return commandCode; }
    public int getContentType() { return contentType; }
    public int getMessageType() { return messageType; }
    public String getInfo() { return info; }
    public BigDecimal getRequestId() { return requestId; }
}
