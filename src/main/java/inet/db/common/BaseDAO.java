package inet.db.common;

import inet.db.pool.DBPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC plumbing of the DAOs: parameterised queries and updates on a pooled connection. A failure
 * throws DBException. The main pool (DBPool) serves unless a subclass names another.
 */
public abstract class BaseDAO {

    /**
     * Maps the row the cursor is on. query moves the cursor itself, so a mapper must not call
     * next.
     */
    public interface RowMapper {
        Object map(ResultSet rs) throws SQLException;
    }

    protected Connection getConnection() throws SQLException {
        return DBPool.getConnection();
    }

    protected void putConnection(Connection c) {
        DBPool.putConnection(c);
    }

    private PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC placeholders count from 1, so params[i] binds to the (i + 1)th question mark. No
        // params gives an empty array and binds nothing.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /**
     * A connection that failed is closed, not pooled. A failure to close is ignored so the
     * DBException carries the first error.
     */
    private void close(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
        }
    }

    /** Every row of the query, mapped; never null. */
    protected List query(String sql, RowMapper mapper, Object... params) {
        Connection c = null;
        try {
            c = getConnection();
            List rows = new ArrayList();
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(mapper.map(rs));
            }
            // Only reached after the try has closed the result set and statement, so the pool gets
            // back a connection with nothing open.
            putConnection(c);
            return rows;
        } catch (SQLException e) {
            // c is still null when getConnection itself failed.
            if (c != null) close(c);
            throw new DBException(e);
        }
    }

    /** The first row of the query, mapped, or null. */
    protected Object queryOne(String sql, RowMapper mapper, Object... params) {
        // Every matching row is read and only the first is kept, so the query's ORDER BY decides
        // which one.
        List rows = query(sql, mapper, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Runs an INSERT, UPDATE or DELETE; returns the count of rows it touched. */
    protected int update(String sql, Object... params) {
        Connection c = null;
        try {
            c = getConnection();
            int count;
            try (PreparedStatement ps = prepare(c, sql, params)) {
                count = ps.executeUpdate();
            }
            putConnection(c);
            return count;
        } catch (SQLException e) {
            if (c != null) close(c);
            throw new DBException(e);
        }
    }
}
