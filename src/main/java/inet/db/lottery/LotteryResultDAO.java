package inet.db.lottery;

import inet.db.common.BaseDAO;
import inet.db.pool.LotteryDBPool;

import java.sql.Connection;
import java.sql.SQLException;

/** LOTTERY_RESULT on the lottery pool; dates are given as "dd/MM/yyyy". */
public class LotteryResultDAO extends BaseDAO {
    private static final String SELECT =
            "SELECT code, open_date, db, g1, g2, g3, g4, g5, g6, g7, g8 FROM lottery_result WHERE code = ?";
    /**
     * The array is always 9 long, XSTD included.
     */
    private static final RowMapper MAPPER = rs -> {
        String[] prizes = new String[9];
        // Prize columns start at the third column, after code and open_date, so prizes[0] is db
        // and prizes[8] is g8.
        for (int i = 0; i < prizes.length; i++) prizes[i] = rs.getString(3 + i);
        return new LotteryResult(rs.getString("code"), rs.getDate("open_date"), prizes);
    };

    protected Connection getConnection() throws SQLException {
        return LotteryDBPool.getConnection();
    }

    protected void putConnection(Connection c) {
        LotteryDBPool.putConnection(c);
    }

    /** The latest northern result. */
    public LotteryResult getRowByXSTDOnLastestDate() {
        // Null when there is no XSTD result.
        return getRowByCodeOnLastestDate("XSTD");
    }

    /** The latest result of the code, or null. */
    public LotteryResult getRowByCodeOnLastestDate(String code) {
        // SELECT ends in WHERE code = ?, so the clauses appended here follow the code filter;
        // LIMIT 1 keeps only the newest date.
        return (LotteryResult) queryOne(SELECT + " ORDER BY open_date DESC LIMIT 1", MAPPER, code);
    }

    public LotteryResult getRowByXSTDOnDate(String date) {
        return getRowByCodeOnDate("XSTD", date);
    }

    /** The result of the code on the date "dd/MM/yyyy", or null. */
    public LotteryResult getRowByCodeOnDate(String code, String date) {
        // The date string is parsed by the database with DD/MM/YYYY, e.g. "12/05/2024", and bound
        // after code.
        return (LotteryResult) queryOne(SELECT + " AND open_date = to_date(?, 'DD/MM/YYYY')", MAPPER, code, date);
    }
}
