package inet.db.bongda.buffer;

import inet.db.bongda.FootballChampion;
import inet.db.bongda.FootballTeam;
import inet.db.common.BaseDAO;
import inet.util.StringTool;

import java.util.List;

/**
 * Cache of the championships and teams, loaded on first use and reloaded by whoever sees it timed
 * out (isTimeout). Codes are compared without regard to case.
 */
public class CodeBuffer {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long TIMEOUT = 30 * 60 * 1000L;
    private static List champions = null;
    private static List teams = null;
    /**
     * Starting at 0 makes isTimeout true until the first load.
     */
    private static long loadedAt = 0;

    /**
     * Extends BaseDAO only to reach query from static code.
     */
    private static class Loader extends BaseDAO {
        List champions() {
            return query("SELECT code1, code_sms, code_ext, name, round, season_id FROM football_champion",
                    rs -> new FootballChampion(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                            rs.getInt(5), rs.getInt(6)));
        }

        List teams() {
            return query("SELECT code, code_sms, code_ext, name FROM football_team",
                    rs -> new FootballTeam(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
        }
    }

    /** True when the cache is older than 30 minutes. */
    public static boolean isTimeout() {
        // Nothing here reloads on timeout; the caller checks this and calls loadChampionAndTeam.
        return System.currentTimeMillis() - loadedAt > TIMEOUT;
    }

    /** Reads the championships and teams from the database again. */
    public static synchronized void loadChampionAndTeam() {
        // Each list is replaced as a whole, so a loop already running keeps the list it started
        // with.
        Loader loader = new Loader();
        champions = loader.champions();
        teams = loader.teams();
        // Set only after both lists are read.
        loadedAt = System.currentTimeMillis();
    }

    private static List champions() {
        // Checked outside the lock: two threads seeing null may both load, and the later load's
        // lists stay.
        if (champions == null) loadChampionAndTeam();
        return champions;
    }

    private static List teams() {
        if (teams == null) loadChampionAndTeam();
        return teams;
    }

    private static boolean isAlias(String code, String aliases) {
        // Case is ignored by upper-casing both sides. The code must equal a whole alias word, not
        // part of one.
        return aliases != null && StringTool.parseStringEx(aliases.toUpperCase()).contains(code.toUpperCase());
    }

    /** The championship of an internal code, or null. */
    public static FootballChampion getChampionFromCode(String code) {
        for (Object o : champions()) {
            FootballChampion c = (FootballChampion) o;
            // A null code matches nothing and gives null.
            if (c.getCode1().equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    /** The championship whose SMS code or alias is the code, or null. */
    public static FootballChampion getChampionFromCodeSMSorExt(String code) {
        // Guarded because isAlias upper-cases the code.
        if (code == null) return null;
        for (Object o : champions()) {
            FootballChampion c = (FootballChampion) o;
            if (c.getCodeSMS().equalsIgnoreCase(code) || isAlias(code, c.getCodeExt())) return c;
        }
        return null;
    }

    /** The championship of an SMS code, alias or internal code, or null. */
    public static FootballChampion lookupChampion(String code) {
        // SMS codes and aliases are tried first. If an SMS code equals another championship's
        // internal code, the SMS match wins.
        FootballChampion c = getChampionFromCodeSMSorExt(code);
        return c != null ? c : getChampionFromCode(code);
    }

    /** The SMS code of the championship that lookupChampion finds, or null. */
    public static String getChampionCodeSMS(String code) {
        FootballChampion c = lookupChampion(code);
        return c == null ? null : c.getCodeSMS();
    }

    /** The team of an internal code, or null. */
    public static FootballTeam getTeamFromCode(String code) {
        for (Object o : teams()) {
            FootballTeam t = (FootballTeam) o;
            if (t.getCode().equalsIgnoreCase(code)) return t;
        }
        return null;
    }

    /** The team whose SMS code or alias is the code, or null. */
    public static FootballTeam getTeamFromCodeSMSorExt(String code) {
        if (code == null) return null;
        for (Object o : teams()) {
            FootballTeam t = (FootballTeam) o;
            if (t.getCodeSMS().equalsIgnoreCase(code) || isAlias(code, t.getCodeExt())) return t;
        }
        return null;
    }

    /** The SMS code of the team of an SMS code, alias or internal code, or null. */
    public static String getTeamCodeSMS(String code) {
        FootballTeam t = getTeamFromCodeSMSorExt(code);
        // Same order as lookupChampion: SMS code and aliases first, then the internal code.
        if (t == null) t = getTeamFromCode(code);
        return t == null ? null : t.getCodeSMS();
    }
}
