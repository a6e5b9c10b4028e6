package inet.db.tdav;

import inet.db.common.BaseDAO;

import java.util.Collection;

/** The dictionary (TDAV): words are stored upper-case. */
public class TdavDAO extends BaseDAO {

    /** The entries of the word, as Tdav; empty when it is unknown. */
    public Collection findByWord(String word) {
        // Exact match, so callers must upper-case the word first.
        return query("SELECT meaning FROM tdav WHERE word = ?", rs -> new Tdav(rs.getString(1)), word);
    }
}
