package inet.db.message;

import inet.db.common.BaseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The MESSAGE table: texts by code (TC, DN, NS, HELP ...) and up to three options. Id lists come
 * ordered by seq_num, then id, as BigDecimal.
 */
public class MessageDAO extends BaseDAO {
    private static final RowMapper ID = rs -> rs.getBigDecimal(1);
    private static final RowMapper TEXT = rs -> rs.getString(1);
    private static final RowMapper MESSAGE = rs -> new Message(rs.getString("info1"), rs.getString("info2"),
            rs.getString("info3"), rs.getInt("seq_num"));

    /**
     * Appends the option filters to sql and their values to params. A null option matches any value,
     * or only NULL when nullMeansNull.
     */
    private static String where(String sql, List params, boolean nullMeansNull, String... options) {
        // Options map by position to option1..option3; e.g. ("A", null, "C") without nullMeansNull
        // gives "AND option1 = ? AND option3 = ?" and adds A, C to params.
        StringBuilder s = new StringBuilder(sql);
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                s.append(" AND option").append(i + 1).append(" = ?");
                params.add(options[i]);
            } else if (nullMeansNull) {
                s.append(" AND option").append(i + 1).append(" IS NULL");
            }
        }
        return s.toString();
    }

    private Collection select(String columns, RowMapper mapper, String code, boolean nullMeansNull, String... options) {
        List params = new ArrayList();
        // code must be the first parameter, because its ? comes before the option ones in the SQL.
        params.add(code);
        String sql = where("SELECT " + columns + " FROM message WHERE code = ?", params, nullMeansNull, options);
        // Ordering by id after seq_num keeps the order stable when seq_num ties.
        return query(sql + " ORDER BY seq_num, id", mapper, params.toArray());
    }

    /** The distinct option1 values of the code (brands of DD, signs of TUOI); never null. */
    public Collection getListOfOption1(String code) {
        // NULL option1 rows are left out of the list.
        return query("SELECT DISTINCT option1 FROM message WHERE code = ? AND option1 IS NOT NULL ORDER BY option1",
                TEXT, code);
    }

    /** The distinct option2 values under the code and option1 (area codes of a bank); never null. */
    public Collection getListOfOption2(String code, String option1) {
        return query("SELECT DISTINCT option2 FROM message WHERE code = ? AND option1 = ? AND option2 IS NOT NULL"
                + " ORDER BY option2", TEXT, code, option1);
    }

    /** Ids of the code's items with that sequence number. */
    public Collection findIDByCode(String code, int seqNum) {
        return query("SELECT id FROM message WHERE code = ? AND seq_num = ? ORDER BY id", ID, code, seqNum);
    }

    /** Ids of the code's items matching the given options; a null option matches any value. */
    public Collection findIDByCode(String code, String option1, String option2, String option3) {
        return select("id", ID, code, false, option1, option2, option3);
    }

    /** Ids of the code's items matching the options, where a null option must be NULL. */
    public Collection findIDByCodeWithOptionIsNULL(String code, String option1, String option2, String option3) {
        return select("id", ID, code, true, option1, option2, option3);
    }

    /** The newest item of the code: a list of its one id, or empty. */
    public Collection findMaxIdOfCode(String code) {
        return findMaxIdOfCode(code, null);
    }

    /** The newest item of the code with that option1 (any when null): a list of its one id, or empty. */
    public Collection findMaxIdOfCode(String code, String option1) {
        List params = new ArrayList();
        params.add(code);
        // Only option1 filters here; a null option1 adds no condition.
        String sql = where("SELECT max(id) FROM message WHERE code = ?", params, false, option1);
        // max(id) always gives one row, NULL when nothing matches.
        Collection ids = query(sql, ID, params.toArray());
        // Removing that NULL turns "no items" into an empty collection.
        ids.remove(null);
        return ids;
    }

    /** The message with that id, or null. */
    public Message getRow(java.math.BigDecimal id) {
        // seq_num is included so Message can show the item's number.
        return (Message) queryOne("SELECT info1, info2, info3, seq_num FROM message WHERE id = ?", MESSAGE, id);
    }

    /** The code's messages with that option1. */
    public Collection findByCode(String code, String option1) {
        // A null option1 matches any value, so findByCode(code, null) returns every message of the
        // code.
        return select("info1, info2, info3, seq_num", MESSAGE, code, false, option1);
    }

    /** The code's messages with those option1 and option2. */
    public Collection findByCode(String code, String option1, String option2) {
        // Either option may be null to leave it unconstrained.
        return select("info1, info2, info3, seq_num", MESSAGE, code, false, option1, option2);
    }
}
