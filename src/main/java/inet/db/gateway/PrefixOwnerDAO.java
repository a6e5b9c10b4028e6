package inet.db.gateway;

import java.util.Collection;

public class PrefixOwnerDAO extends GatewayDAO {
    public PrefixOwnerDAO(String database) {
        super(database);
    }

    /** The owners at a location (2: their traffic is logged in MO_PARTNER / MT_PARTNER). */
    public Collection findByLocation(int location) {
        // Returns every owner at that location, in no set order, since the query has no ORDER BY.
        return query("SELECT id, username FROM prefix_owner WHERE location = ?",
                rs -> new PrefixOwner(rs.getBigDecimal(1), rs.getString(2)), location);
    }
}
