/*
 * Immutable LTD row that LtdDAO.findAvailableByCode builds for each subscription under a year old;
 * the id lets LtdDAO count each schedule sent.
 */
package inet.db.bongda.wait;

import java.math.BigDecimal;

/** A subscription to the daily schedule of a championship (table LTD). */
public class Ltd {
    /**
     * Key passed to LtdDAO.increaseCounter and deleteRow.
     */
    private BigDecimal id;
    private String serviceNumber;
    private String mobileNumber;
    private String commandCode;

    public Ltd(BigDecimal id, String serviceNumber, String mobileNumber, String commandCode) {
        this.id = id;
        this.serviceNumber = serviceNumber;
        this.mobileNumber = mobileNumber;
        this.commandCode = commandCode;
    }

    public BigDecimal getId() { return id; }
    public String getServiceNumber() { return serviceNumber; }
    public String getMobileNumber() { return mobileNumber; }
    public String getCommandCode() { return commandCode; }
}
