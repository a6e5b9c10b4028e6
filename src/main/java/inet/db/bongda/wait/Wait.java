package inet.db.bongda.wait;

import java.math.BigDecimal;

/** A subscription to the results of a championship or a club (table WAIT). */
public class Wait {
    private BigDecimal id;
    private String serviceNumber;
    private String mobileNumber;
    private String commandCode;
    private String regCode;
    private int regCounter;

    /**
     * regCounter is the value read when the row was loaded. WaitDAO changes the table, not this
     * object.
     */
    public Wait(BigDecimal id, String serviceNumber, String mobileNumber, String commandCode, String regCode,
            int regCounter) {
        this.id = id;
        this.serviceNumber = serviceNumber;
        this.mobileNumber = mobileNumber;
        this.commandCode = commandCode;
        this.regCode = regCode;
        this.regCounter = regCounter;
    }

    public BigDecimal getId() { return id; }
    public String getServiceNumber() { return serviceNumber; }
    public String getMobileNumber() { return mobileNumber; }
    public String getCommandCode() { return commandCode; }
    /** SMS code of the championship or club. */
    public String getRegCode() { return regCode; }
    /** Messages left to send. */
    public int getRegCounter() { return regCounter; }
}
