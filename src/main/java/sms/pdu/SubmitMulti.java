/*
 * A Submit addressed to a list of receivers. Its command id is SUBMIT_MULTI and its single
 * receiver number is null.
 */
package sms.pdu;

import java.util.ArrayList;
import java.util.List;

/** One MT to several receivers. */
public class SubmitMulti extends Submit {
    private final List receiverList;

    public SubmitMulti(String commandCode, String serviceNumber, String senderNumber, List receiverList,
            int messageType, int contentType, String requestId, String info, int totalParts) {
        super(SUBMIT_MULTI, commandCode, serviceNumber, senderNumber, null, messageType, contentType, requestId, info, totalParts);
        // The list is copied, so later changes to the caller's list do not alter this PDU.
        this.receiverList = new ArrayList(receiverList);
    }

    public List getReceiverList() {
        return receiverList;
    }
}
