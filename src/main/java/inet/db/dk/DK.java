/*
 * Holds one row of the dk table as DKDAO's mapper reads it; every field is final, so a changed
 * counter or status needs a fresh read through DKDAO.
 */
package inet.db.dk;

import java.math.BigDecimal;
import java.util.Date;

/** A subscription: regCounter results of regCode still to send to the mobile number. */
public class DK {
    private final BigDecimal id;
    private final String serviceNumber;
    private final String mobileNumber;
    private final String commandCode;
    private final String regCode;
    /**
     * Results still to send; DKDAO's findAvaibleByCode picks only rows where both this and status
     * are above zero.
     */
    private final int regCounter;
    private final int status;
    /**
     * Read from a timestamp column; DKDAO's insertRow leaves it null unless sentToday is true.
     */
    private final Date lastSendDate;

    public DK(BigDecimal id, String serviceNumber, String mobileNumber, String commandCode, String regCode,
            int regCounter, int status, Date lastSendDate) {
        this.id = id;
        this.serviceNumber = serviceNumber;
        this.mobileNumber = mobileNumber;
        this.commandCode = commandCode;
        this.regCode = regCode;
        this.regCounter = regCounter;
        this.status = status;
        this.lastSendDate = lastSendDate;
    }

    public BigDecimal getId() {
        return id;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getCommandCode() {
        return commandCode;
    }

    public String getRegCode() {
        return regCode;
    }

    public int getRegCounter() {
        return regCounter;
    }

    /** 0 when stopped. */
    public int getStatus() {
        return status;
    }

    /** When a result was last sent, or null. */
    public Date getLastSendDate() {
        return lastSendDate;
    }
}
