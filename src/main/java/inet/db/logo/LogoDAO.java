package inet.db.logo;

import inet.db.common.BaseDAO;

import java.math.BigDecimal;

/** Stored operator logos (table LOGO): id and the OTA bitmap. */
public class LogoDAO extends BaseDAO {

    /** The OTA bytes of logo id, or null. */
    public byte[] getContentOta(BigDecimal id) {
        // A missing row and a NULL content_ota both come back as null.
        return (byte[]) queryOne("SELECT content_ota FROM logo WHERE id = ?", rs -> rs.getBytes(1), id);
    }

    /** The highest logo id, or null when there is none. */
    public BigDecimal getMaxId() {
        // max() over an empty table still yields one row, holding NULL, hence the null.
        return (BigDecimal) queryOne("SELECT max(id) FROM logo", rs -> rs.getBigDecimal(1));
    }
}
