package inet.db.media;

import inet.db.common.BaseDAO;

/** Daily download counts (table MEDIA_THONGKE) by command code, media type and media code. */
public class ThongKeDAO extends BaseDAO {

    public void increaseDownloadCounter(String commandCode, String mediaType, String mediaCode) {
        // Needs a unique key on (stat_date, command_code, media_type, media_code); stat_date takes
        // its column default, so each day counts separately.
        update("INSERT INTO media_thongke (command_code, media_type, media_code) VALUES (?, ?, ?) "
                + "ON CONFLICT (stat_date, command_code, media_type, media_code) "
                + "DO UPDATE SET counter = media_thongke.counter + 1", commandCode, mediaType, mediaCode);
    }
}
