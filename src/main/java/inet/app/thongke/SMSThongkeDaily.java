package inet.app.thongke;

import inet.db.common.BaseDAO;

/** Yesterday's MO/MT counts of the partner logs per service number and command code (THONGKE_DAILY). */
public class SMSThongkeDaily extends BaseDAO {

    public static void doThongke() {
        store("thongke_daily", "service_id, command_code");
    }

    /** Replaces yesterday's rows of the table by the MO/MT counts grouped by the key columns. */
    static void store(String table, String keys) {
        SMSThongkeDaily dao = new SMSThongkeDaily();
        // Yesterday's rows are deleted first, so running the job twice on one day does not double
        // the counts.
        dao.update("DELETE FROM " + table + " WHERE stat_date = current_date - 1");
        // Each MO row adds (1, 0) and each MT row adds (0, 1) to its key group, so a key seen only
        // in MT gets mo_count 0. The window runs from yesterday's midnight up to, but not
        // including, today's.
        int rows = dao.update("INSERT INTO " + table + " (stat_date, " + keys + ", mo_count, mt_count)"
                + " SELECT current_date - 1, " + keys + ", sum(mo), sum(mt) FROM ("
                + " SELECT " + keys + ", 1 AS mo, 0 AS mt FROM mo_partner"
                + " WHERE receive_date >= current_date - 1 AND receive_date < current_date"
                + " UNION ALL SELECT " + keys + ", 0, 1 FROM mt_partner"
                + " WHERE submit_date >= current_date - 1 AND submit_date < current_date) t"
                + " GROUP BY " + keys);
        System.out.println(table + ": " + rows + " rows");
    }
}
