package inet.db.bongda.wait;

import inet.db.common.BaseDAO;

import java.math.BigDecimal;
import java.util.Collection;

/** The LTD table: subscriptions to a championship's daily schedule, valid one year. */
public class LtdDAO extends BaseDAO {

    /** Id of the sender's subscription to the code on this service number, or null. */
    public BigDecimal isExisted(String mobileNumber, String serviceNumber, String regCode) {
        // The service number is part of the match, so one sender may hold the same code on two
        // service numbers.
        return (BigDecimal) queryOne("SELECT id FROM ltd WHERE mobile_number = ? AND service_number = ?"
                + " AND reg_code = ?", rs -> rs.getBigDecimal(1), mobileNumber, serviceNumber, regCode);
    }

    public void insertRow(String serviceNumber, String mobileNumber, String commandCode, String regCode) {
        // reg_date and counter are not set here.
        update("INSERT INTO ltd (service_number, mobile_number, command_code, reg_code) VALUES (?,?,?,?)",
                serviceNumber, mobileNumber, commandCode, regCode);
    }

    public void deleteRow(BigDecimal id) {
        update("DELETE FROM ltd WHERE id = ?", id);
    }

    /** The code's subscriptions made within the last year. */
    public Collection findAvailableByCode(String regCode) {
        // Rows older than a year stay in the table but are no longer returned.
        return query("SELECT id, service_number, mobile_number, command_code FROM ltd WHERE reg_code = ?"
                + " AND reg_date > now() - interval '1 year' ORDER BY id",
                rs -> new Ltd(rs.getBigDecimal(1), rs.getString(2), rs.getString(3), rs.getString(4)), regCode);
    }

    /** Counts one more schedule sent. */
    public void increaseCounter(BigDecimal id) {
        // Incremented in SQL, so concurrent sends each count.
        update("UPDATE ltd SET counter = counter + 1 WHERE id = ?", id);
    }
}
