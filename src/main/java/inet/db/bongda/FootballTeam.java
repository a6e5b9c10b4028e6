/*
 * Immutable club record that CodeBuffer loads from football_team and finds by code, or by codeSMS
 * and the comma separated codeExt aliases, ignoring case.
 */
package inet.db.bongda;

/** A club: internal code, SMS code, aliases and name. */
public class FootballTeam {
    /**
     * Internal code, the one football_match rows use.
     */
    private String code;
    private String codeSMS;
    private String codeExt;
    private String name;

    public FootballTeam(String code, String codeSMS, String codeExt, String name) {
        this.code = code;
        this.codeSMS = codeSMS;
        this.codeExt = codeExt;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getCodeSMS() { return codeSMS; }
    public String getCodeExt() { return codeExt; }
    public String getName() { return name; }
}
