/*
 * Adds, lists and deletes waiting requests in LOTTERY_QUEUE on the lottery pool. A request is
 * stored under a code, read back with the others of that code in id order, and deleted one by one
 * by id.
 */
package inet.db.lottery;

import inet.db.common.BaseDAO;
import inet.db.pool.LotteryDBPool;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

/** LOTTERY_QUEUE on the lottery pool. */
public class LotteryQueueDAO extends BaseDAO {

    protected Connection getConnection() throws SQLException {
        return LotteryDBPool.getConnection();
    }

    protected void putConnection(Connection c) {
        LotteryDBPool.putConnection(c);
    }

    /** Queues the sender for the next result of code, answered on serviceId under commandCode. */
    public boolean insertRow(String userId, String serviceId, String code, String commandCode, BigDecimal requestId) {
        // Returns true only when the update count is positive. code is stored as the filter that
        // findByCode uses; it is not part of LotteryQueue.
        return update("INSERT INTO lottery_queue (user_id, service_id, code, command_code, request_id)"
                + " VALUES (?, ?, ?, ?, ?)", userId, serviceId, code, commandCode, requestId) > 0;
    }

    public Collection findByCode(String code) {
        return query("SELECT id, user_id, service_id, command_code FROM lottery_queue WHERE code = ? ORDER BY id",
                rs -> new LotteryQueue(rs.getBigDecimal("id"), rs.getString("user_id"), rs.getString("service_id"),
                        rs.getString("command_code")), code);
    }

    public boolean deleteRow(BigDecimal id) {
        // Returns false when no row has that id, for example one already deleted.
        return update("DELETE FROM lottery_queue WHERE id = ?", id) > 0;
    }
}
