/*
 * Recomputes a season's standing from scratch: the match's championship and season rows are
 * deleted, then one row per team is inserted from its ended (status 5) matches. Each match counts
 * twice, once from each side, so every team gets its own goals for and against.
 */
package inet.db.bongda.tool;

import inet.db.bongda.FootballMatch;
import inet.db.common.BaseDAO;

/** Builds the standings of a championship season from its ended matches. */
public class StandingTool {

    private static class StandingDAO extends BaseDAO {
        void rebuild(String championCode, int seasonId) {
            update("DELETE FROM football_standing WHERE champion_code = ? AND season_id = ?", championCode, seasonId);
            // The insert writes columns in table order, so its ten values must keep matching
            // football_standing's columns; a 2-1 win adds 3 points, a draw 1, a loss 0.
            update("INSERT INTO football_standing SELECT ?, ?, team, count(*), sum(CASE WHEN gf > ga THEN 1 ELSE 0 END),"
                    + " sum(CASE WHEN gf = ga THEN 1 ELSE 0 END), sum(CASE WHEN gf < ga THEN 1 ELSE 0 END),"
                    + " sum(gf), sum(ga), sum(CASE WHEN gf > ga THEN 3 WHEN gf = ga THEN 1 ELSE 0 END) FROM ("
                    + " SELECT first_team_code team, first_team_goals gf, second_team_goals ga FROM football_match"
                    + " WHERE status = 5 AND champion_code = ? AND season_id = ? UNION ALL"
                    + " SELECT second_team_code, second_team_goals, first_team_goals FROM football_match"
                    + " WHERE status = 5 AND champion_code = ? AND season_id = ?) t GROUP BY team",
                    championCode, seasonId, championCode, seasonId, championCode, seasonId);
        }
    }

    /** Rebuilds the standing of the match's championship and season. */
    public static void rebuildStanding(FootballMatch match) {
        new StandingDAO().rebuild(match.getChampionCode(), match.getSeasonId());
    }
}
