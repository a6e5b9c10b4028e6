/*
 * Holds one incoming message as its reader set it. From it the class derives the number a reply
 * goes to, the price tier of the service number, and a prefilled SMSResponse. A gift receiver,
 * when set, replaces the sender as the reply's target.
 */
package inet.pdu;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/** An incoming message (MO). */
public class SMSRequest implements Serializable {
    private String senderNumber;
    private String serviceNumber;
    private String commandCode;
    private String info;
    private String mobileOperator;
    private String receiverNumber;
    private BigDecimal requestId;
    private Timestamp timeReceived;
    private boolean localTest = false;
    /**
     * Flags are kept as set, and only localTest is passed on to the reply.
     */
    private boolean tangBanBe = false;

    public String getSenderNumber() { return senderNumber; }
    public void setSenderNumber(String senderNumber) { this.senderNumber = senderNumber; }
    public String getServiceNumber() { return serviceNumber; }
    public void setServiceNumber(String serviceNumber) { this.serviceNumber = serviceNumber; }
    public String getCommandCode() { return commandCode; }
    public void setCommandCode(String commandCode) { this.commandCode = commandCode; }
    public String getInfo() { return info; }
    public void setInfo(String info) { this.info = info; }
    public String getMobileOperator() { return mobileOperator; }
    public void setMobileOperator(String mobileOperator) { this.mobileOperator = mobileOperator; }
    public void setReceiverNumber(String receiverNumber) { this.receiverNumber = receiverNumber; }
    public BigDecimal getRequestId() { return requestId; }
    public void setRequestId(BigDecimal requestId) { this.requestId = requestId; }
    public void setTimeReceived(Timestamp timeReceived) { this.timeReceived = timeReceived; }
    public boolean isLocalTest() { return localTest; }
    public void setLocalTest(boolean localTest) { this.localTest = localTest; }
    public boolean isTangBanBe() { return tangBanBe; }
    public void setTangBanBe(boolean tangBanBe) { this.tangBanBe = tangBanBe; }

    /** The gift receiver when one was set, else the sender. */
    public String getReceiverNumber() {
        return receiverNumber != null ? receiverNumber : senderNumber;
    }

    /** The price digit of the service number: x of 8x85, 6x54 or 8x41; -1 for other numbers. */
    private int priceDigit() {
        // Only four-character numbers shaped 8?85, 8?41 or 6?54 count. 8785 gives 7, 6054 gives 0,
        // and 8A85 gives -1 because Character.digit rejects the letter.
        String n = serviceNumber;
        if (n != null && n.length() == 4 && ((n.startsWith("8") && (n.endsWith("85") || n.endsWith("41")))
                || (n.startsWith("6") && n.endsWith("54")))) {
            return Character.digit(n.charAt(1), 10);
        }
        return -1;
    }

    public boolean isiNETShortcode() {
        // True for any matching shortcode, since a matching number yields a digit from 0 to 9.
        return priceDigit() >= 0;
    }

    public boolean is1000orLess() {
        int x = priceDigit();
        // Price digits 0 and 1, as in 8085 or 6154.
        return x == 0 || x == 1;
    }

    public boolean is5000orMore() {
        int x = priceDigit();
        // Price digits 5 to 7, as in 8585 or 8741. Digits 8 and 9 fall in neither tier.
        return x >= 5 && x <= 7;
    }

    /** A new reply filled from this request, addressed to getReceiverNumber(). */
    public SMSResponse getResponse() {
        SMSResponse response = new SMSResponse();
        response.setServiceNumber(serviceNumber);
        response.setCommandCode(commandCode);
        response.setRequestId(requestId);
        response.setMobileOperator(mobileOperator);
        response.setLocalTest(localTest);
        response.setSenderNumber(senderNumber);
        // The reply goes to the gift receiver when one was set, while the original sender stays as
        // its sender number. Info and content type are left at the response's defaults.
        response.setReceiverNumber(getReceiverNumber());
        return response;
    }
}
