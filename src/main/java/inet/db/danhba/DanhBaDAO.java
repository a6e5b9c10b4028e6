/*
 * Reads and adds directory rows through BaseDAO's pooled query and update helpers, mapping columns
 * by position into DanhBa.
 */
package inet.db.danhba;

import inet.db.common.BaseDAO;

import java.util.Collection;

/** The telephone directory (DANHBA), keyed by area code and number. */
public class DanhBaDAO extends BaseDAO {

    /**
     * Every DanhBa matching both area code and number; an empty list, never null, when none match.
     */
    public Collection findByMaTinhAndSoMay(String maTinh, String soMay) {
        return query("SELECT ma_tinh, so_may, ten_tb, dia_chi FROM danhba WHERE ma_tinh = ? AND so_may = ?",
                rs -> new DanhBa(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)),
                maTinh, soMay);
    }

    public void insertRow(String maTinh, String soMay, String tenTB, String diaChi) {
        update("INSERT INTO danhba (ma_tinh, so_may, ten_tb, dia_chi) VALUES (?, ?, ?, ?)",
                maTinh, soMay, tenTB, diaChi);
    }
}
