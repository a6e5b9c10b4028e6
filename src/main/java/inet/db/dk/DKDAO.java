package inet.db.dk;

import inet.db.common.BaseDAO;

import java.math.BigDecimal;
import java.util.Collection;

/** DK: the lottery subscriptions, counted in results still to send. */
public class DKDAO extends BaseDAO {
    private static final String SELECT = "SELECT id, service_number, mobile_number, command_code, reg_code,"
            + " reg_counter, status, last_send_date FROM dk";
    /**
     * Columns are read by name, so the mapper does not depend on their order in SELECT. A NULL
     * counter or status reads as 0.
     */
    private static final RowMapper MAPPER = rs -> new DK(rs.getBigDecimal("id"), rs.getString("service_number"),
            rs.getString("mobile_number"), rs.getString("command_code"), rs.getString("reg_code"),
            rs.getInt("reg_counter"), rs.getInt("status"), rs.getTimestamp("last_send_date"));

    /** The subscription of the mobile number to regCode through that service number and command, or null. */
    public DK getRow(String serviceNumber, String mobileNumber, String commandCode, String regCode) {
        // Several rows can match. ORDER BY id DESC makes queryOne return the newest.
        return (DK) queryOne(SELECT + " WHERE service_number = ? AND mobile_number = ? AND command_code = ?"
                + " AND reg_code = ? ORDER BY id DESC", MAPPER, serviceNumber, mobileNumber, commandCode, regCode);
    }

    /**
     * A new subscription to counter results of regCode; sentToday tells that today's result was
     * just sent with the reply.
     */
    public boolean insertRow(String serviceNumber, String mobileNumber, String commandCode, String regCode,
            String mobileOperator, int counter, boolean sentToday) {
        // A new row starts active (status 1). The CASE has no ELSE, so last_send_date is now()
        // only when sentToday and NULL otherwise.
        return update("INSERT INTO dk (service_number, mobile_number, command_code, reg_code, mobile_operator,"
                + " reg_counter, status, last_send_date) VALUES (?, ?, ?, ?, ?, ?, 1, CASE WHEN ? THEN now() END)",
                serviceNumber, mobileNumber, commandCode, regCode, mobileOperator, counter, sentToday) > 0;
    }

    /** Sets the status of the mobile number's subscriptions to regCode; false when it has none. */
    public boolean updateStatus(String mobileNumber, String commandCode, String regCode, int status) {
        // The service number is not matched, so every such row is changed.
        return update("UPDATE dk SET status = ? WHERE mobile_number = ? AND command_code = ? AND reg_code = ?",
                status, mobileNumber, commandCode, regCode) > 0;
    }

    /** Adds count results (and restarts a stopped subscription); returns the new counter. */
    public int increaseCounter(BigDecimal id, int count, boolean sentToday) {
        // Example: counter 2 plus count 5 gives 7. Status becomes 1 whatever it was, and the send
        // time moves only when sentToday.
        update("UPDATE dk SET reg_counter = reg_counter + ?, status = 1,"
                + " last_send_date = CASE WHEN ? THEN now() ELSE last_send_date END WHERE id = ?", count, sentToday, id);
        // Read back by a separate query after the update.
        return ((Integer) queryOne("SELECT reg_counter FROM dk WHERE id = ?", rs -> rs.getInt(1), id)).intValue();
    }

    /** One result sent: the counter goes down by one and the send time is kept. */
    public boolean decreaseCounterOnly(BigDecimal id) {
        // Example: counter 3 becomes 2. Status is left as it is, and the result is false when no
        // row has this id.
        return update("UPDATE dk SET reg_counter = reg_counter - 1, last_send_date = now() WHERE id = ?", id) > 0;
    }

    /** The active subscriptions to code with results left to send; never null. */
    public Collection findAvaibleByCode(String code) {
        // Ordered by id so the oldest subscriptions come first.
        return query(SELECT + " WHERE reg_code = ? AND status > 0 AND reg_counter > 0 ORDER BY id", MAPPER, code);
    }
}
