/*
 * Wraps one static ConnectionPool under the db prefix and forwards each call to it, so every
 * caller shares one free list.
 */
package inet.db.pool;

import java.sql.Connection;
import java.sql.SQLException;

/** The main pool of the service tables. Settings: the db.* keys of ./conf/database.conf. */
public class DBPool {
    private static final ConnectionPool pool = new ConnectionPool("db");

    public static void load() {
        pool.load();
    }

    public static void build(int count) {
        pool.build(count);
    }

    public static void release() {
        pool.release();
    }

    public static Connection makeDBConnection() throws SQLException {
        return pool.makeDBConnection();
    }

    /**
     * When no open connection is free, this still returns a fresh one, even before load or after
     * release.
     */
    public static Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    public static void putConnection(Connection c) {
        pool.putConnection(c);
    }
}
