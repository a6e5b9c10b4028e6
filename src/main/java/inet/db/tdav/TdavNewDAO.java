package inet.db.tdav;

import inet.db.common.BaseDAO;

/** Words asked for but missing from the dictionary (TDAV_NEW), to be added later. */
public class TdavNewDAO extends BaseDAO {

    /**
     * One row per call; nothing here checks whether the word is already there.
     */
    public void insertRow(String word) {
        update("INSERT INTO tdav_new (word) VALUES (?)", word);
    }
}
