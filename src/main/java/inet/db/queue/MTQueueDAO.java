/*
 * Puts MTs into MT_QUEUE and takes them out again, on the Smpp pool. findAllIDs lists the waiting
 * ids, and removeRow takes one by id, deleting it and reading its columns in a single statement. A
 * row already taken therefore yields null rather than a second copy. table and newRow are the
 * points a subclass can change to reuse this code for another table of the same columns.
 */
package inet.db.queue;

import inet.db.common.BaseDAO;
import inet.db.pool.SmppDBPool;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/** MT_QUEUE, on the Smpp pool. */
public class MTQueueDAO extends BaseDAO {

    protected Connection getConnection() throws SQLException {
        return SmppDBPool.getConnection();
    }

    protected void putConnection(Connection c) {
        SmppDBPool.putConnection(c);
    }

    protected String table() {
        return "mt_queue";
    }

    protected MTQueue newRow() {
        return new MTQueue();
    }

    public void insertRow(String senderNumber, String receiverNumber, String serviceNumber, String mobileOperator,
            String commandCode, int contentType, int messageType, String info, BigDecimal requestId) {
        // mobileOperator is stored, but removeRow does not read it back, and MTQueue has no field
        // for it.
        update("INSERT INTO " + table() + " (user_id, receiver_id, service_id, mobile_operator, command_code,"
                + " content_type, message_type, info, request_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", senderNumber,
                receiverNumber, serviceNumber, mobileOperator, commandCode, contentType, messageType, info, requestId);
    }

    /** The ids of the waiting rows, oldest first; never null. */
    public Collection findAllIDs() {
        return query("SELECT id FROM " + table() + " ORDER BY id", rs -> rs.getBigDecimal(1));
    }

    /** Deletes the row and returns it, or null when it is already gone. */
    public MTQueue removeRow(BigDecimal id) {
        // The order of the RETURNING columns must match the indexes that map reads, 1 for id
        // through 9 for request_id.
        return (MTQueue) queryOne("DELETE FROM " + table() + " WHERE id = ? RETURNING id, user_id, receiver_id,"
                + " service_id, command_code, content_type, message_type, info, request_id", this::map, id);
    }

    private MTQueue map(ResultSet rs) throws SQLException {
        // Calling newRow rather than the constructor lets an override return an MTQueue subtype,
        // filled the same way.
        MTQueue row = newRow();
        row.id = rs.getBigDecimal(1);
        row.senderNumber = rs.getString(2);
        row.receiverNumber = rs.getString(3);
        row.serviceNumber = rs.getString(4);
        row.commandCode = rs.getString(5);
        // getInt gives 0 for a NULL content_type or message_type, so NULL and 0 look the same
        // here.
        row.contentType = rs.getInt(6);
        row.messageType = rs.getInt(7);
        row.info = rs.getString(8);
        row.requestId = rs.getBigDecimal(9);
        return row;
    }
}
