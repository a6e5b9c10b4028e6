/*
 * Writes one row per incoming or outgoing partner message, using the update helper it inherits
 * through GatewayDAO, whose constructor is given the database name.
 */
package inet.db.ems;

import inet.db.gateway.GatewayDAO;

/** The logs of partner-owned traffic: MO_PARTNER and MT_PARTNER. */
public class PartnerDAO extends GatewayDAO {
    public PartnerDAO(String database) {
        super(database);
    }

    /**
     * The sender becomes user_id and the service number becomes service_id; the count of rows
     * written is not returned.
     */
    public void add2MOPartner(String serviceNumber, String senderNumber, String commandCode, String mobileOperator,
            String info, String username) {
        update("INSERT INTO mo_partner (service_id, user_id, command_code, mobile_operator, info, username)"
                + " VALUES (?, ?, ?, ?, ?, ?)", serviceNumber, senderNumber, commandCode, mobileOperator, info, username);
    }

    /**
     * Same column mapping as add2MOPartner, with receiverNumber as user_id, plus sub_code and
     * content_type.
     */
    public void add2MTPartner(String serviceNumber, String receiverNumber, String commandCode, String mobileOperator,
            String subCode, String info, int contentType, String username) {
        update("INSERT INTO mt_partner (service_id, user_id, command_code, mobile_operator, sub_code, info,"
                + " content_type, username) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", serviceNumber, receiverNumber,
                commandCode, mobileOperator, subCode, info, contentType, username);
    }
}
