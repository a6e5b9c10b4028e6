package inet.db.bongda;

import inet.db.common.BaseDAO;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/** Reads the football_match table. Lists are never null. */
public class FootballMatchDAO extends BaseDAO {

    /**
     * MATCH reads the columns by name, so the table must keep these column names.
     */
    private static final String SELECT = "SELECT * FROM football_match ";
    /** Statuses of a match being played. */
    private static final String PLAYING = "status IN (1,2,3,4,6,7)";

    /**
     * Integer columns read as 0 when NULL, as getInt does.
     */
    private static final RowMapper MATCH = new RowMapper() {
        public Object map(ResultSet rs) throws SQLException {
            FootballMatch m = new FootballMatch();
            m.id = rs.getBigDecimal("id");
            m.championCode = rs.getString("champion_code");
            m.round = rs.getInt("round");
            m.seasonId = rs.getInt("season_id");
            m.firstTeamCode = rs.getString("first_team_code");
            m.secondTeamCode = rs.getString("second_team_code");
            m.firstTeamGoals = rs.getInt("first_team_goals");
            m.secondTeamGoals = rs.getInt("second_team_goals");
            m.matchDate = rs.getTimestamp("match_date");
            m.status = rs.getInt("status");
            m.channel = rs.getString("channel");
            m.ratio = rs.getString("ratio");
            m.lineup = rs.getString("lineup");
            m.report = rs.getString("report");
            m.comment = rs.getString("comment");
            return m;
        }
    };

    public FootballMatch getMatch(BigDecimal id) {
        return (FootballMatch) queryOne(SELECT + "WHERE id = ?", MATCH, id);
    }

    /** The team's match being played, or else its next one (a kickoff up to 3 hours ago counts). */
    public FootballMatch getMatchPlayNowOrLater(String teamCode) {
        // Ordered by kickoff, so the earliest qualifying match comes first. A match that kicked
        // off at 19:00 and is not marked ended still qualifies until 22:00.
        return (FootballMatch) queryOne(SELECT + "WHERE (first_team_code = ? OR second_team_code = ?)"
                + " AND status NOT IN (5,8) AND match_date > now() - interval '3 hours' ORDER BY match_date",
                MATCH, teamCode, teamCode);
    }

    /** The team's last match that kicked off before now. */
    public FootballMatch getMatchPlayBeforeNow(String teamCode) {
        // Live and ended matches both qualify; only postponed ones are left out.
        return (FootballMatch) queryOne(SELECT + "WHERE (first_team_code = ? OR second_team_code = ?)"
                + " AND status <> 8 AND match_date < now() ORDER BY match_date DESC", MATCH, teamCode, teamCode);
    }

    /** Matches not ended that kick off between afterMinutes ago and beforeMinutes from now. */
    public Collection findMatchesAroundNow(int afterMinutes, int beforeMinutes) {
        // Each bound is minutes times a one-minute interval. For example, 30 and 60 cover kickoffs
        // from 30 minutes ago to an hour ahead.
        return query(SELECT + "WHERE status NOT IN (5,8) AND match_date BETWEEN now() - ? * interval '1 minute'"
                + " AND now() + ? * interval '1 minute' ORDER BY match_date", MATCH, afterMinutes, beforeMinutes);
    }

    /** Ids of the round's matches neither ended nor postponed. */
    public Collection findIDsOfMatchesNotEnd(String championCode, int round, int seasonId) {
        // Rows map to the id alone.
        return query("SELECT id FROM football_match WHERE champion_code = ? AND round = ? AND season_id = ?"
                + " AND status NOT IN (5,8)", rs -> rs.getBigDecimal(1), championCode, round, seasonId);
    }

    /** Codes of the championships with a match in the next 24 hours. */
    public Collection findChampionCodeNext24h() {
        // Every status counts here, postponed and ended ones included.
        return query("SELECT DISTINCT champion_code FROM football_match"
                + " WHERE match_date BETWEEN now() AND now() + interval '24 hours'", rs -> rs.getString(1));
    }

    /** The championship's matches in the next 24 hours, by kickoff. */
    public Collection findMatchesIn24H(String championCode) {
        return query(SELECT + "WHERE champion_code = ? AND match_date BETWEEN now() AND now() + interval '24 hours'"
                + " ORDER BY match_date", MATCH, championCode);
    }

    /** The matches of a round, by kickoff. */
    public List findMatchesOfRound(String championCode, int round, int seasonId) {
        // id breaks ties between matches with the same kickoff, so the order stays fixed.
        return query(SELECT + "WHERE champion_code = ? AND round = ? AND season_id = ? ORDER BY match_date, id",
                MATCH, championCode, round, seasonId);
    }

    /** The championship's next matches not started yet (at most 10). */
    public List findNextMatches(String championCode) {
        return query(SELECT + "WHERE champion_code = ? AND status = 0 AND match_date > now()"
                + " ORDER BY match_date LIMIT 10", MATCH, championCode);
    }

    /** Matches being played, by championship and kickoff. */
    public List findLiveMatches() {
        return query(SELECT + "WHERE " + PLAYING + " ORDER BY champion_code, match_date", MATCH);
    }

    /** The team's last ended matches, latest first; with a second team, only their meetings. */
    public List findEndedMatches(String teamCode, String otherTeamCode, int limit) {
        // Without a second team, both placeholders get the team's own code, so the second test
        // holds for each of its matches.
        return query(SELECT + "WHERE status = 5 AND ? IN (first_team_code, second_team_code)"
                + " AND ? IN (first_team_code, second_team_code) ORDER BY match_date DESC LIMIT ?", MATCH,
                teamCode, otherTeamCode == null ? teamCode : otherTeamCode, limit);
    }
}
