/*
 * Reads lottery companies from the lottery pool, either all of them or those whose open_days text
 * contains today's weekday. One shared mapper turns each row into a LotteryCompany.
 */
package inet.db.lottery;

import inet.db.common.BaseDAO;
import inet.db.pool.LotteryDBPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;

/** LOTTERY_COMPANY on the lottery pool. */
public class LotteryCompanyDAO extends BaseDAO {
    private static final String SELECT = "SELECT code, name, open_days FROM lottery_company";
    private static final RowMapper MAPPER =
            rs -> new LotteryCompany(rs.getString("code"), rs.getString("name"), rs.getString("open_days"));

    /**
     * Both hooks are overridden, so every query of this class borrows from and returns to
     * LotteryDBPool.
     */
    protected Connection getConnection() throws SQLException {
        return LotteryDBPool.getConnection();
    }

    protected void putConnection(Connection c) {
        LotteryDBPool.putConnection(c);
    }

    public Collection findAll() {
        return query(SELECT + " ORDER BY code", MAPPER);
    }

    /** The companies whose open days hold today's weekday ("2".."7", "CN"). */
    public Collection findCompaniesOpenToday() {
        // Calendar numbers Sunday 1 and Monday to Saturday 2 to 7, so weekdays map straight to
        // "2".."7" and Sunday becomes "CN". On a Tuesday, dow is 3 and the pattern is "%3%". The
        // default time zone of the JVM decides the day.
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String weekday = dow == Calendar.SUNDAY ? "CN" : String.valueOf(dow);
        return query(SELECT + " WHERE open_days LIKE ? ORDER BY code", MAPPER, "%" + weekday + "%");
    }
}
