/*
 * Carries one outgoing message to one or more receivers. The first entry of receiverList is the
 * main receiver, which getReceiverNumber and setReceiverNumber work on. The other entries come
 * from addReceiverNumber and addReceiverNumbers. clone gives a copy with its own receiver list, so
 * the copy can be readdressed without touching the original.
 */
package inet.pdu;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

/**
 * An outgoing message (MT). Content type: 0 text, 2 logo hex, 8 "title:url" push, 9 settings,
 * 15 long text.
 */
public class SMSResponse implements Serializable, Cloneable {
    /**
     * Holds receiver numbers as Strings. getReceiverList returns this live list, so changes made
     * through it alter the message.
     */
    private Vector receiverList = new Vector();
    private String senderNumber;
    private String serviceNumber;
    private String commandCode;
    private String subCode;
    private String info;
    private int contentType = 0;
    private int messageType = 0;
    private String mobileOperator;
    /**
     * Stays zero unless a request id is set.
     */
    private BigDecimal requestId = BigDecimal.ZERO;
    private boolean localTest = false;

    public List getReceiverList() { return receiverList; }

    public void addReceiverNumber(String number) {
        receiverList.add(number);
    }

    /**
     * Appends every number of the given vector after the current receivers. Later changes to that
     * vector do not reach this list.
     */
    public void addReceiverNumbers(Vector numbers) {
        receiverList.addAll(numbers);
    }

    /** The first receiver, or null. */
    public String getReceiverNumber() {
        return receiverList.isEmpty() ? null : (String) receiverList.get(0);
    }

    /** Makes number the first receiver (replacing the first one, if any). */
    public void setReceiverNumber(String number) {
        // On an empty list the number is added. Otherwise only entry 0 is replaced, so the other
        // receivers stay.
        if (receiverList.isEmpty()) receiverList.add(number);
        else receiverList.set(0, number);
    }

    public String getSenderNumber() { return senderNumber; }
    public void setSenderNumber(String senderNumber) { this.senderNumber = senderNumber; }
    public String getServiceNumber() { return serviceNumber; }
    public void setServiceNumber(String serviceNumber) { this.serviceNumber = serviceNumber; }
    public String getCommandCode() { return commandCode; }
    public void setCommandCode(String commandCode) { this.commandCode = commandCode; }
    public String getSubCode() { return subCode; }
    public void setSubCode(String subCode) { this.subCode = subCode; }
    public String getInfo() { return info; }
    public void setInfo(String info) { this.info = info; }
    public int getContentType() { return contentType; }
    public void setContentType(int contentType) { this.contentType = contentType; }
    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
    public String getMobileOperator() { return mobileOperator; }
    public void setMobileOperator(String mobileOperator) { this.mobileOperator = mobileOperator; }
    public BigDecimal getRequestId() { return requestId; }
    public void setRequestId(BigDecimal requestId) { this.requestId = requestId; }
    public boolean isLocalTest() { return localTest; }
    public void setLocalTest(boolean localTest) { this.localTest = localTest; }

    public Object clone() {
        try {
            SMSResponse copy = (SMSResponse) super.clone();
            // super.clone shares the field values, so the list is copied. The strings and the
            // BigDecimal are immutable and can be shared.
            copy.receiverList = new Vector(receiverList);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new InternalError(e);
        }
    }
}
