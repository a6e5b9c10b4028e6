package inet.db.myphoto;

import inet.db.common.BaseDAO;

import java.math.BigDecimal;

/** Background pictures (table MY_PHOTO). */
public class MyPhotoDAO extends BaseDAO {

    /** The picture's bytes, or null. */
    public byte[] getContentOta(BigDecimal id) {
        // Reads column content; a missing row and a NULL content both give null.
        return (byte[]) queryOne("SELECT content FROM my_photo WHERE id = ?", rs -> rs.getBytes(1), id);
    }

    /** The picture's text settings, or null. */
    public MyPhoto getRow(BigDecimal id) {
        // NULL alignment or colour columns come back as 0 through getInt.
        return (MyPhoto) queryOne("SELECT h_align, v_align, text_color FROM my_photo WHERE id = ?",
                rs -> new MyPhoto(rs.getInt(1), rs.getInt(2), rs.getInt(3)), id);
    }
}
