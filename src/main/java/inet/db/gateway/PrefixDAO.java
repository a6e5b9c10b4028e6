/*
 * Reads the PREFIX rows of one named database that have an owner into a map from command code to
 * owner id.
 */
package inet.db.gateway;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class PrefixDAO extends GatewayDAO {
    public PrefixDAO(String database) {
        super(database);
    }

    /** Command code -> owner id, for the codes that have an owner. */
    public Map findMapNameAndOwnerId() {
        // The SQL drops rows with a null owner_id, which a Hashtable could not hold as a value.
        // When two rows share a name, the later row read overwrites the earlier one.
        Map map = new Hashtable();
        for (Iterator it = query("SELECT name, owner_id FROM prefix WHERE owner_id IS NOT NULL",
                rs -> new Object[] {rs.getString(1), rs.getBigDecimal(2)}).iterator(); it.hasNext();) {
            Object[] row = (Object[]) it.next();
            map.put(row[0], row[1]);
        }
        return map;
    }
}
