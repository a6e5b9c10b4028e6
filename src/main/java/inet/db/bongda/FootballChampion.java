/*
 * Immutable championship record that CodeBuffer's loader builds from each football_champion row
 * and searches by code1, codeSMS or the codeExt aliases, ignoring case.
 */
package inet.db.bongda;

/** A championship: internal code, SMS code, name, and its current round and season. */
public class FootballChampion {
    private String code1;
    private String codeSMS;
    private String codeExt;
    private String name;
    /**
     * With seasonId, picks the matches that WaitTool lists as the championship's current round.
     */
    private int round;
    private int seasonId;

    public FootballChampion(String code1, String codeSMS, String codeExt, String name, int round, int seasonId) {
        this.code1 = code1;
        this.codeSMS = codeSMS;
        this.codeExt = codeExt;
        this.name = name;
        this.round = round;
        this.seasonId = seasonId;
    }

    public String getCode1() { return code1; }
    public String getCodeSMS() { return codeSMS; }
    /** Aliases, comma separated, or null. */
    public String getCodeExt() { return codeExt; }
    public String getName() { return name; }
    public int getRound() { return round; }
    public int getSeasonId() { return seasonId; }

    /**
     * Prints the SMS code, the form users send.
     */
    public String toString() {
        return codeSMS;
    }
}
