package inet.db.diemthi;

import inet.db.common.BaseDAO;

import java.util.Collection;

/** Exam scores (DIEMTHI), keyed by school code and candidate number without leading zeros. */
public class DiemThiDAO extends BaseDAO {

    /**
     * The match is exact text, so soBaoDanh must come without leading zeros. No rows gives an
     * empty collection.
     */
    public Collection findByTruongAndSoBaoDanh(String truong, String soBaoDanh) {
        return query("SELECT truong, khoi, so_bao_danh, ho_ten, mon1, mon2, mon3, tong FROM diemthi"
                + " WHERE truong = ? AND so_bao_danh = ?",
                rs -> new DiemThi(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8)),
                truong, soBaoDanh);
    }
}
