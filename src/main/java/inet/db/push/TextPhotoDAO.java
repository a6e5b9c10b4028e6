package inet.db.push;

import inet.db.common.BaseDAO;

/** Pictures made from user texts (table TEXT_PHOTO), fetched by the push server by id. */
public class TextPhotoDAO extends BaseDAO {

    /** Stores the GIF; returns its new id. */
    public String insertRow(String receiver, String sender, byte[] content) {
        // RETURNING gives the new id as text in the same statement, so no second query is needed.
        return (String) queryOne("INSERT INTO text_photo (receiver, sender, content) VALUES (?, ?, ?) RETURNING id::text",
                rs -> rs.getString(1), receiver, sender, content);
    }
}
