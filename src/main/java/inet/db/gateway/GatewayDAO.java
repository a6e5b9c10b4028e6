/*
 * Points BaseDAO's connection hooks at one named pool of DBPoolX. Subclasses then borrow and
 * return connections of the database named at construction.
 */
package inet.db.gateway;

import inet.db.common.BaseDAO;
import inet.db.pool.DBPoolX;

import java.sql.Connection;
import java.sql.SQLException;

/** A DAO on one of the named pools of DBPoolX. */
public abstract class GatewayDAO extends BaseDAO {
    private final String database;

    protected GatewayDAO(String database) {
        this.database = database;
    }

    protected Connection getConnection() throws SQLException {
        return DBPoolX.getConnection(database);
    }

    protected void putConnection(Connection c) {
        DBPoolX.putConnection(database, c);
    }
}
