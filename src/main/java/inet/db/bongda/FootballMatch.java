/*
 * Match row that FootballMatchDAO's row mapper fills by setting the package-private fields
 * directly; WaitTool turns it into reply lines and StandingTool rebuilds standings from it. Team
 * codes are internal codes, resolved to teams through CodeBuffer's cache.
 */
package inet.db.bongda;

import inet.db.bongda.buffer.CodeBuffer;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * A match row. Status: 0 not started, 1 first half, 2 half time, 3 second half, 4 extra time,
 * 6 penalties, 7 interrupted, 5 ended, 8 postponed.
 */
public class FootballMatch {
    BigDecimal id;
    String championCode;
    int round;
    int seasonId;
    String firstTeamCode;
    String secondTeamCode;
    int firstTeamGoals;
    int secondTeamGoals;
    Timestamp matchDate;
    /**
     * WaitTool.line indexes its STATUS labels by this value, so it must stay within 0 to 8.
     */
    int status;
    String channel;
    String ratio;
    String lineup;
    String report;
    String comment;

    public BigDecimal getId() { return id; }
    public String getChampionCode() { return championCode; }
    public int getRound() { return round; }
    public int getSeasonId() { return seasonId; }
    public String getFirstTeamCode() { return firstTeamCode; }
    public String getSecondTeamCode() { return secondTeamCode; }
    public int getFirstTeamGoals() { return firstTeamGoals; }
    public int getSecondTeamGoals() { return secondTeamGoals; }
    /**
     * Sum of both scores, e.g. 2-1 gives 3.
     */
    public int getTotalGoals() { return firstTeamGoals + secondTeamGoals; }
    public Timestamp getMatchDate() { return matchDate; }
    public int getStatus() { return status; }
    /** TV channel, or null. */
    public String getChannel() { return channel; }
    /** Odds, or null. */
    public String getRatio() { return ratio; }
    public String getLineup() { return lineup; }
    /** Live report, or null. */
    public String getReport() { return report; }
    /** Expert opinion, or null. */
    public String getComment() { return comment; }

    /**
     * Null when the code is not in CodeBuffer's cache; the first call may load that cache from the
     * database.
     */
    public FootballTeam getFirstTeam() {
        return CodeBuffer.getTeamFromCode(firstTeamCode);
    }

    public FootballTeam getSecondTeam() {
        return CodeBuffer.getTeamFromCode(secondTeamCode);
    }

    /**
     * Debug form, e.g. "7 MU 2-1 ARS [3]", with internal team codes.
     */
    public String toString() {
        return id + " " + firstTeamCode + " " + firstTeamGoals + "-" + secondTeamGoals + " " + secondTeamCode
                + " [" + status + "]";
    }
}
