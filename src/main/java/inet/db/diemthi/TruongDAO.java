package inet.db.diemthi;

import inet.db.common.BaseDAO;

import java.util.Collection;

/** Schools whose scores are loaded (TRUONG), by region: HN, HCM, DN, CT. */
public class TruongDAO extends BaseDAO {
    /**
     * Shared by every query here. Each one appends its own WHERE, so this must end without one.
     */
    private static final String COLUMNS = "SELECT code, name, diem_chuan FROM truong";
    private static final RowMapper MAPPER = rs -> new Truong(rs.getString(1), rs.getString(2), rs.getString(3));

    /** The school, as Truong, or null when its scores are not loaded. */
    public Object getRow(String code) {
        // The caller casts to Truong. The code must match exactly.
        return queryOne(COLUMNS + " WHERE code = ?", MAPPER, code);
    }

    public Collection findByKhuVuc(String khuVuc) {
        // Sorted by code so the list comes in a stable order.
        return query(COLUMNS + " WHERE khu_vuc = ? ORDER BY code", MAPPER, khuVuc);
    }

    public Collection findTruongDaCoDiemChuan(String khuVuc) {
        return query(COLUMNS + " WHERE khu_vuc = ? AND diem_chuan IS NOT NULL ORDER BY code", MAPPER, khuVuc);
    }
}
