package inet.db.bongda.wait;

import inet.db.common.BaseDAO;

import java.math.BigDecimal;
import java.util.Collection;

/** The WAIT table: subscriptions with a counter of the messages left; status 1 active, 0 paused. */
public class WaitDAO extends BaseDAO {

    /** Id of the sender's subscription to the code on any service number, or null. */
    public BigDecimal isExisted(String mobileNumber, String commandCode, String regCode, int regType) {
        // Without a service number, the oldest matching row on any number is returned.
        return (BigDecimal) queryOne("SELECT id FROM wait WHERE mobile_number = ? AND command_code = ?"
                + " AND reg_code = ? AND reg_type = ? ORDER BY id", rs -> rs.getBigDecimal(1),
                mobileNumber, commandCode, regCode, regType);
    }

    /** Id of the sender's subscription to the code on this service number, or null. */
    public BigDecimal isExisted(String serviceNumber, String mobileNumber, String commandCode, String regCode,
            int regType) {
        return (BigDecimal) queryOne("SELECT id FROM wait WHERE service_number = ? AND mobile_number = ?"
                + " AND command_code = ? AND reg_code = ? AND reg_type = ? ORDER BY id", rs -> rs.getBigDecimal(1),
                serviceNumber, mobileNumber, commandCode, regCode, regType);
    }

    /** A new active subscription; its id, or null when the row could not be written. */
    public BigDecimal insertRow(String serviceNumber, String mobileNumber, String commandCode, String regCode,
            int regType, int counter) {
        // Any runtime failure of the insert is printed and turned into null, so callers must check
        // for null.
        try {
            return (BigDecimal) queryOne("INSERT INTO wait (service_number, mobile_number, command_code, reg_code,"
                    + " reg_type, reg_counter) VALUES (?,?,?,?,?,?) RETURNING id", rs -> rs.getBigDecimal(1),
                    serviceNumber, mobileNumber, commandCode, regCode, regType, counter);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void updateStatus(BigDecimal id, int status) {
        update("UPDATE wait SET status = ? WHERE id = ?", status, id);
    }

    /** Sets the status of the sender's subscriptions to the code; false when there is none. */
    public boolean updateStatus(String mobileNumber, String regCode, int status) {
        // Changes every row of the sender and code, whatever the service number, command or type.
        return update("UPDATE wait SET status = ? WHERE mobile_number = ? AND reg_code = ?",
                status, mobileNumber, regCode) > 0;
    }

    /** Adds to the counter and makes the subscription active again; returns the new counter. */
    public int increaseCounter(BigDecimal id, int count) {
        // Returns the counter after the addition: 3 left plus 5 gives 8. Also sets status to 1 and
        // reg_date to now. No row with that id gives 0.
        Integer counter = (Integer) queryOne("UPDATE wait SET reg_counter = reg_counter + ?, status = 1,"
                + " reg_date = now() WHERE id = ? RETURNING reg_counter", rs -> rs.getInt(1), count, id);
        return counter == null ? 0 : counter;
    }

    /** Takes count off the counter, not below 0. */
    public void decreaseCounter(BigDecimal id, int count) {
        // greatest keeps the counter from going negative: 2 left minus 5 gives 0.
        update("UPDATE wait SET reg_counter = greatest(reg_counter - ?, 0) WHERE id = ?", count, id);
    }

    /** The active subscriptions of this type to the code with messages left. */
    public Collection findByCodeAndTypeToSend(String regCode, int regType) {
        // Paused rows and rows at 0 are skipped; the oldest come first.
        return query("SELECT id, service_number, mobile_number, command_code, reg_code, reg_counter FROM wait"
                + " WHERE reg_code = ? AND reg_type = ? AND status = 1 AND reg_counter > 0 ORDER BY id",
                rs -> new Wait(rs.getBigDecimal(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getInt(6)), regCode, regType);
    }

    public void deleteByCodeSMS(String regCode) {
        // Removes every sender and every type for the code.
        update("DELETE FROM wait WHERE reg_code = ?", regCode);
    }

    /** Sets the counters of the code's subscriptions to 0: the round they were taken for is over. */
    public void resetCounter(String regCode) {
        // The rows stay with their status unchanged; increaseCounter makes them active again.
        update("UPDATE wait SET reg_counter = 0 WHERE reg_code = ?", regCode);
    }
}
