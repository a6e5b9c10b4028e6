/*
 * Holds one PREFIX_OWNER row as PrefixOwnerDAO maps it: the numeric id and the user name, both
 * fixed at construction.
 */
package inet.db.gateway;

import java.math.BigDecimal;

/** An owner of command codes (PREFIX_OWNER). */
public class PrefixOwner {
    private final BigDecimal id;
    private final String username;

    public PrefixOwner(BigDecimal id, String username) {
        this.id = id;
        this.username = username;
    }

    public BigDecimal getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
