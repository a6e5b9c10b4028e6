package inet.db.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * A simple JDBC pool whose settings are the keys PREFIX.url, PREFIX.user and PREFIX.password of
 * DBConfig (the plain url, user and password keys when a prefixed key is absent). A connection
 * asked for while the pool is empty, or before it was loaded, is made on the spot.
 */
public class ConnectionPool {
    private final String prefix;
    /**
     * Holds only idle connections; a connection handed out is not tracked until it is put back.
     */
    private final LinkedList<Connection> free = new LinkedList<Connection>();

    public ConnectionPool(String prefix) {
        this.prefix = prefix;
    }

    public Connection makeDBConnection() throws SQLException {
        return DriverManager.getConnection(DBConfig.get(prefix, "url"), DBConfig.get(prefix, "user"),
                DBConfig.get(prefix, "password"));
    }

    /** Builds the pool with its configured size (PREFIX.size, default 2). */
    public void load() {
        // A size that is not a number throws NumberFormatException here.
        build(Integer.parseInt(DBConfig.get(prefix, "size", "2")));
    }

    /** Adds count new connections to the pool. */
    public void build(int count) {
        for (int i = 0; i < count; i++) {
            try {
                // A failed connection is logged and skipped, so the pool may end up with fewer
                // than count.
                putConnection(makeDBConnection());
            } catch (SQLException e) {
                System.out.println("Pool " + prefix + ": " + e.getMessage());
            }
        }
    }

    public Connection getConnection() throws SQLException {
        synchronized (free) {
            // Closed connections are dropped on the way; the lock is released before a new one is
            // made, so a slow connect blocks no other caller.
            while (!free.isEmpty()) {
                Connection c = free.removeFirst();
                if (!c.isClosed()) return c;
            }
        }
        return makeDBConnection();
    }

    public void putConnection(Connection c) {
        // Null is ignored, so callers may give back whatever they got, even on failure.
        if (c == null) return;
        synchronized (free) {
            // addLast with removeFirst hands out the longest-idle connection first.
            free.addLast(c);
        }
    }

    public void release() {
        synchronized (free) {
            // Only idle connections are closed; those in use are kept once they come back.
            for (Connection c : free) {
                try {
                    c.close();
                } catch (SQLException e) {
                }
            }
            free.clear();
        }
    }
}
