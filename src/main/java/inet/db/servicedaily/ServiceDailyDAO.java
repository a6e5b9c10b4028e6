package inet.db.servicedaily;

import inet.db.common.BaseDAO;

import java.util.Collection;

/**
 * The SERVICE_DAILY table: texts of the daily services (TG exchange rates, VANG gold, VS, TT
 * weather, PHIM, BAY flights ...) by code, region, city and day.
 */
public class ServiceDailyDAO extends BaseDAO {

    /**
     * The rows of the code on that day (year, month, day as digits); a null region or city matches
     * only rows without one.
     */
    public Collection findByCodeOnDate(String code, String region, String city, String year, String month, String day) {
        // IS NOT DISTINCT FROM lets a null parameter match a NULL column, which plain = never
        // does. Integer.valueOf throws NumberFormatException on a non-digit year, month or day
        // before the query runs. ORDER BY id keeps the rows in a fixed order.
        return query("SELECT info, info2 FROM service_daily WHERE code = ? AND region IS NOT DISTINCT FROM ?"
                + " AND city IS NOT DISTINCT FROM ? AND info_date = make_date(?, ?, ?) ORDER BY id",
                rs -> new ServiceDaily(rs.getString("info"), rs.getString("info2")),
                code, region, city, Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day));
    }
}
