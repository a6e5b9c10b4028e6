/*
 * Keeps one ConnectionPool per name in a shared table and creates each on first use. A name not
 * listed by DBPoolXData still gets a pool, which opens connections on demand.
 */
package inet.db.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/** Named pools, one a database (DBPoolXName); settings: the NAME.* keys of ./conf/database.conf. */
public class DBPoolX {
    private static final Map pools = new Hashtable();

    /**
     * The lookup and the insert sit under one lock, so two threads asking for a new name get the
     * same pool.
     */
    private static ConnectionPool pool(String name) {
        synchronized (pools) {
            ConnectionPool p = (ConnectionPool) pools.get(name);
            if (p == null) {
                p = new ConnectionPool(name);
                pools.put(name, p);
            }
            return p;
        }
    }

    /**
     * Walks DBPoolXData.names, which is empty until DBPoolXData.loadData has run; until then this
     * loads nothing.
     */
    public static void load() {
        for (Iterator it = DBPoolXData.names.iterator(); it.hasNext();) {
            pool((String) it.next()).load();
        }
    }

    /**
     * Closes only the connections sitting free. Borrowed ones are untouched and refill their pool
     * when put back.
     */
    public static void releaseAll() {
        synchronized (pools) {
            for (Iterator it = pools.values().iterator(); it.hasNext();) {
                ((ConnectionPool) it.next()).release();
            }
        }
    }

    public static Connection getConnection(String name) throws SQLException {
        return pool(name).getConnection();
    }

    public static void putConnection(String name, Connection c) {
        pool(name).putConnection(c);
    }
}
