package inet.db.media;

import inet.db.common.BaseDAO;

import java.util.Collection;

/** Media groups (table MEDIA); a group's code leads the picture codes users send. */
public class MediaDAO extends BaseDAO {

    /** Codes of all groups, as strings; never null. */
    public Collection findAllCodes() {
        // Sorted by the database's collation for strings.
        return query("SELECT code FROM media ORDER BY code", rs -> rs.getString(1));
    }
}
