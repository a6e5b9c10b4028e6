package inet.db.extra;

import inet.db.common.BaseDAO;

/** The MOBILE_LOG table: per mobile number, the comma-joined codes it has been sent help for. */
public class MobileLogDAO extends BaseDAO {

    /** The number's logged codes, or null when the number has no row. */
    public String getServiceCode(String mobile) {
        // Null both when the number has no row and when its service_code is NULL.
        return (String) queryOne("SELECT service_code FROM mobile_log WHERE mobile = ?", rs -> rs.getString(1), mobile);
    }

    public void updateServiceCode(String mobile, String serviceCode) {
        // Changes nothing when the number has no row, so insertRow must come first.
        update("UPDATE mobile_log SET service_code = ?, last_update = now() WHERE mobile = ?", serviceCode, mobile);
    }

    public void insertRow(String mobile, String serviceCode) {
        // last_update is not set by this insert, only by updateServiceCode.
        update("INSERT INTO mobile_log (mobile, service_code) VALUES (?, ?)", mobile, serviceCode);
    }
}
