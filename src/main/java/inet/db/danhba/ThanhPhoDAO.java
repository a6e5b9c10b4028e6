package inet.db.danhba;

import inet.db.common.BaseDAO;

import java.util.Collection;

/** The provinces (THANHPHO) and their area codes. */
public class ThanhPhoDAO extends BaseDAO {

    /**
     * Every province. There is no ORDER BY, so the order is whatever the database returns.
     */
    public Collection findAll() {
        return query("SELECT code, name FROM thanhpho", rs -> new ThanhPho(rs.getString(1), rs.getString(2)));
    }
}
