package inet.db.pool;

import java.sql.Connection;
import java.sql.SQLException;

/** The pool of the lottery tables. Settings: the lottery.* keys of ./conf/database.conf. */
public class LotteryDBPool {
    /**
     * lottery.* keys fall back to the bare url, user and password when absent.
     */
    private static final ConnectionPool pool = new ConnectionPool("lottery");

    public static void load() {
        pool.load();
    }

    public static Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    public static void putConnection(Connection c) {
        pool.putConnection(c);
    }
}
