/*
 * Groups receiver numbers that share one operator, service number and command code, so a single
 * SMSResponse can reach them all. The constructor seeds the block with its first number.
 */
package inet.util;

import inet.pdu.SMSResponse;

import java.util.Vector;

/** Numbers of one operator, service number and command code, sent one message together. */
public class MobileBlock {
    /**
     * Numbers in the order added, with duplicates kept.
     */
    private final Vector mobileNumbers = new Vector();
    private final String operator;
    private final String serviceNumber;
    private final String commandCode;

    public MobileBlock(String mobile, String operator, String serviceNumber, String commandCode) {
        this.operator = operator;
        this.serviceNumber = serviceNumber;
        this.commandCode = commandCode;
        addMobileNumber(mobile);
    }

    public void addMobileNumber(String mobile) {
        mobileNumbers.add(mobile);
    }

    public int getSize() {
        return mobileNumbers.size();
    }

    public void clearMobileNumbers() {
        mobileNumbers.clear();
    }

    public Vector getMobileNumbers() {
        return mobileNumbers;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public String getCommandCode() {
        return commandCode;
    }

    /** One message with info to every number of the block. */
    public SMSResponse getSMSResponse(String info) {
        SMSResponse response = new SMSResponse();
        // The numbers are copied into the response's list, so clearing the block afterwards does
        // not empty it.
        response.addReceiverNumbers(mobileNumbers);
        // The block's first number becomes the sender. An empty block, as after
        // clearMobileNumbers, makes this get(0) throw.
        response.setSenderNumber(getMobileNumbers().get(0).toString());
        response.setServiceNumber(serviceNumber);
        response.setCommandCode(commandCode);
        response.setMobileOperator(operator);
        response.setContentType(0);
        response.setInfo(info);
        return response;
    }
}
