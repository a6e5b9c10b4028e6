package inet.db.bongda.wait;

import inet.db.bongda.FootballChampion;
import inet.db.bongda.FootballMatch;
import inet.db.bongda.FootballMatchDAO;
import inet.db.bongda.FootballTeam;
import inet.db.bongda.buffer.CodeBuffer;
import inet.db.bongda.buffer.Info;
import inet.db.common.BaseDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.DateTime;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Builds the football replies from the football tables. Texts name the command as BET, which the
 * processors replace with the code the user sent.
 */
public class WaitTool {
    /** Matches of a championship's current round to put in its results. */
    public static final int FILTER_MATCH_ALL_ROUND = 0;
    /** Matches kicking off within 24 hours either side of now. */
    public static final int FILTER_MATCH_WHEN_REGISTER = 1;
    /** Matches started within the last 24 hours. */
    public static final int FILTER_MATCH_WHEN_LIVESCORE = 2;
    /** Every match of the round, the final results. */
    public static final int FILTER_MATCH_CHAMP_FINISHED = 3;

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Indexed by match status: 1 H1, 2 HT, 3 H2, 4 HP, 5 KT, 6 PEN, 7 TAM DUNG, 8 HOAN; 0 gives
     * "". A status above 8 throws.
     */
    private static final String[] STATUS = {"", "H1", "HT", "H2", "HP", "KT", "PEN", "TAM DUNG", "HOAN"};
    /**
     * Used when football_help has no row for the key.
     */
    private static final String HELP = "Tin nhan sai ma! KQ bong da, soan: BET MaGiai gui 8285";

    /**
     * One DAO shared by all the static methods.
     */
    private static FootballMatchDAO matchDao = new FootballMatchDAO();

    private static class ToolDAO extends BaseDAO {
        String help(String code) {
            return (String) queryOne("SELECT info FROM football_help WHERE code = ?", rs -> rs.getString(1), code);
        }

        void question(SMSRequest r, String note) {
            update("INSERT INTO football_question (mobile_number, service_number, command_code, info, note)"
                    + " VALUES (?,?,?,?,?)", r.getSenderNumber(), r.getServiceNumber(), r.getCommandCode(), r.getInfo(), note);
        }

        List standing(String championCode, int seasonId) {
            // Teams level on points are ordered by goal difference, then by goals scored.
            return query("SELECT team_code, points, played FROM football_standing WHERE champion_code = ?"
                    + " AND season_id = ? ORDER BY points DESC, goals_for - goals_against DESC, goals_for DESC",
                    rs -> new Object[] {rs.getString(1), rs.getInt(2), rs.getInt(3)}, championCode, seasonId);
        }

        List tv() {
            // At most 8 shows, by time.
            return query("SELECT show_time, channel, title FROM football_tv WHERE show_time BETWEEN now()"
                    + " AND now() + interval '24 hours' ORDER BY show_time LIMIT 8",
                    rs -> new Object[] {rs.getTimestamp(1), rs.getString(2), rs.getString(3)});
        }
    }

    /** Unknown requests are answered at once with the help; they are only kept for reading. */
    public static boolean isInvalidAnswerManual() {
        return false;
    }

    /** Keeps a request the service could not answer, with a note (the reply or why there is none). */
    public static void putInvalidQuestion(SMSRequest request, String note) {
        new ToolDAO().question(request, note);
    }

    /** The help text of a key (table football_help). */
    public static String getHelp(String key) {
        String help = new ToolDAO().help(key);
        return help == null ? HELP : help;
    }

    /** Points the "BD ..." commands of a text at the command code the user sent. */
    public static String filterInfo(String info, String commandCode) {
        // replaceAll reads its replacement specially, so commandCode must not contain "$" or "\".
        // For example, "Soan BD MU" with code "BET" gives "Soan BET MU".
        return info.replaceAll("BD ", commandCode + " ");
    }

    private static SMSResponse reply(SMSRequest request, String info, int messageType) {
        SMSResponse response = request.getResponse();
        response.setInfo(info);
        response.setMessageType(messageType);
        return response;
    }

    private static Collection one(SMSRequest request, String info) {
        Vector v = new Vector();
        v.add(reply(request, info, 1));
        return v;
    }

    private static Collection help(SMSRequest request) {
        Vector v = new Vector();
        // Unknown codes get the BD_CHO help text with type 2.
        v.add(reply(request, getHelp("BD_CHO"), 2));
        return v;
    }

    private static Collection parts(SMSRequest request, Info info) {
        Vector v = new Vector();
        for (Object part : info.getInfo8xxx()) v.add(reply(request, (String) part, 1));
        return v;
    }

    /**
     * Turns an internal team code into its SMS code; an unknown code is shown as stored.
     */
    private static String teamCode(String code) {
        FootballTeam team = CodeBuffer.getTeamFromCode(code);
        return team == null ? code : team.getCodeSMS();
    }

    /**
     * SMS code or alias first, then the internal code, in the same order as getTeamCodeSMS.
     */
    private static FootballTeam team(String code) {
        FootballTeam team = CodeBuffer.getTeamFromCodeSMSorExt(code);
        return team != null ? team : CodeBuffer.getTeamFromCode(code);
    }

    private static String time(FootballMatch match) {
        DateTime t = DateTime.getInstance(match.getMatchDate());
        // Only the minutes are zero-padded, e.g. "9h05 3/8".
        return t.getHour() + "h" + (t.getMinute() < 10 ? "0" : "") + t.getMinute() + " " + t.getDay() + "/" + t.getMonth();
    }

    /** "MU 2-1 ARS H2" once started, "19h30 12/8 MU-ARS" before. */
    private static String line(FootballMatch match) {
        String first = teamCode(match.getFirstTeamCode());
        String second = teamCode(match.getSecondTeamCode());
        // Status 0 shows the kickoff, 8 shows HOAN with no score, and any other status shows the
        // score and its STATUS label.
        if (match.getStatus() == 0) return time(match) + " " + first + "-" + second;
        if (match.getStatus() == 8) return first + "-" + second + " HOAN";
        return first + " " + match.getFirstTeamGoals() + "-" + match.getSecondTeamGoals() + " " + second + " "
                + STATUS[match.getStatus()];
    }

    /** The match on one line, with its championship's SMS code. */
    public static String buildInfosOfMatch(FootballMatch match) {
        FootballChampion champion = CodeBuffer.getChampionFromCode(match.getChampionCode());
        // An uncached championship gives the line without the suffix.
        return line(match) + (champion == null ? "" : " (" + champion.getCodeSMS() + ")");
    }

    /**
     * The texts of a match: its score (naming the scoring team when given, with the notice of the
     * coming results when register is set), then its live report if there is one. Empty when the
     * match is not found.
     */
    public static Collection buildInfosOfMatch(BigDecimal id, String scoringCode, boolean register) {
        Vector v = new Vector();
        FootballMatch match = matchDao.getMatch(id);
        // An unknown id gives an empty collection, so the caller sends nothing.
        if (match == null) return v;
        v.add((scoringCode != null ? "VAO! " + scoringCode + " ghi ban\n" : "") + buildInfosOfMatch(match)
                + (register ? "\nBan se nhan duoc KQ khi tran dau thay doi ti so." : ""));
        // An empty report is treated like a missing one.
        if (match.getReport() != null && match.getReport().length() > 0) v.add(match.getReport());
        return v;
    }

    /**
     * The results of the championship's current round as the filter picks them, the match of the
     * scoring team first; null when the championship is unknown.
     */
    public static Info buildInfoOfChampionFromCode(String scoringCode, String code1, int filter) {
        FootballChampion champion = CodeBuffer.getChampionFromCode(code1);
        if (champion == null) return null;
        long now = System.currentTimeMillis();
        Vector lines = new Vector();
        for (Object o : matchDao.findMatchesOfRound(code1, champion.getRound(), champion.getSeasonId())) {
            FootballMatch m = (FootballMatch) o;
            // match_date must not be null.
            long kickoff = m.getMatchDate().getTime();
            // For example, at 20:00 this keeps kickoffs from 20:00 yesterday to 20:00 tomorrow.
            if (filter == FILTER_MATCH_WHEN_REGISTER && Math.abs(kickoff - now) > DAY) continue;
            // Drops matches not started, postponed, or kicked off more than a day ago.
            if (filter == FILTER_MATCH_WHEN_LIVESCORE
                    && (m.getStatus() == 0 || m.getStatus() == 8 || kickoff < now - DAY)) continue;
            String line = line(m);
            // scoringCode is compared with SMS codes. Its match lines go to the front, each new
            // one ahead of the earlier ones.
            if (scoringCode != null && (teamCode(m.getFirstTeamCode()).equals(scoringCode)
                    || teamCode(m.getSecondTeamCode()).equals(scoringCode))) lines.add(0, line);
            else lines.add(line);
        }
        // So the Info always has at least one part.
        if (lines.isEmpty()) lines.add("Chua co tran dau nao.");
        // The header looks like "KQ X V12:" or "KQ chung cuoc X V12:".
        return new Info((filter == FILTER_MATCH_CHAMP_FINISHED ? "KQ chung cuoc " : "KQ ") + champion.getCodeSMS()
                + " V" + champion.getRound() + ":", lines);
    }

    /** Results: of a championship (its round) or of a club (its last match). */
    public static Collection layKetQua(SMSRequest request, BDMessage message) {
        // A code that names both a championship and a club is read as the championship.
        if (CodeBuffer.lookupChampion(message.getCode()) != null)
            return layKetQuaGiai(request, message, message.getCode());
        FootballTeam team = team(message.getCode());
        if (team == null) return help(request);
        // The latest match kicked off before now, which may still be in play.
        FootballMatch match = matchDao.getMatchPlayBeforeNow(team.getCode());
        if (match == null) return one(request, "Doi " + team.getName() + " chua co ket qua. Cac giai dau trong 24h toi: BET 24H gui 8285");
        return one(request, buildInfosOfMatch(match));
    }

    /** The championship's results: the round for KQ, the matches around now for CHO. */
    public static Collection layKetQuaGiai(SMSRequest request, BDMessage message, String code) {
        FootballChampion champion = CodeBuffer.lookupChampion(code);
        if (champion == null) return help(request);
        // CHO keeps only the kickoffs within a day of now; KQ keeps the whole current round.
        return parts(request, buildInfoOfChampionFromCode(null, champion.getCode1(),
                message.getCommand() == BDMessage.COMMAND_CHO ? FILTER_MATCH_WHEN_REGISTER : FILTER_MATCH_ALL_ROUND));
    }

    /** The matches being played. */
    public static Collection layLive(SMSRequest request) {
        Vector lines = new Vector();
        // Each line carries its championship's SMS code, in championship then kickoff order.
        for (Object o : matchDao.findLiveMatches()) lines.add(buildInfosOfMatch((FootballMatch) o));
        if (lines.isEmpty()) return one(request, "Hien khong co tran dau nao dang dien ra. Cac giai dau trong 24h toi, soan: BET 24H gui 8285");
        return parts(request, new Info("Dang dien ra:", lines));
    }

    /** The championships with matches in the next 24 hours. */
    public static Collection layCacGiaiDauTrong24H(SMSRequest request) {
        Vector lines = new Vector();
        for (Object code : matchDao.findChampionCodeNext24h()) {
            FootballChampion c = CodeBuffer.getChampionFromCode((String) code);
            // Codes not in the cache are skipped.
            if (c == null) continue;
            List matches = (List) matchDao.findMatchesIn24H(c.getCode1());
            // The first match of the kickoff-ordered list gives the earliest time.
            lines.add(c.getCodeSMS() + " (" + c.getName() + "): " + matches.size() + " tran, tu " + time((FootballMatch) matches.get(0)));
        }
        if (lines.isEmpty()) return one(request, "Khong co giai dau nao trong 24h toi.");
        // Added only when at least one championship is listed.
        lines.add("KQ: BET MaGiai gui 8285");
        return parts(request, new Info("Cac giai dau trong 24h toi:", lines));
    }

    /** The championship's next matches. */
    public static Collection layLichThiDau(SMSRequest request, String code) {
        FootballChampion champion = CodeBuffer.lookupChampion(code);
        if (champion == null) return help(request);
        Vector lines = new Vector();
        for (Object o : matchDao.findNextMatches(champion.getCode1())) lines.add(line((FootballMatch) o));
        if (lines.isEmpty()) return one(request, "Giai " + champion.getName() + " chua co lich thi dau moi.");
        return parts(request, new Info("LTD " + champion.getName() + ":", lines));
    }

    /** The odds of the championship's next matches. */
    public static Collection layTiLe(SMSRequest request, String code) {
        FootballChampion champion = CodeBuffer.lookupChampion(code);
        if (champion == null) return help(request);
        Vector lines = new Vector();
        for (Object o : matchDao.findNextMatches(champion.getCode1())) {
            FootballMatch m = (FootballMatch) o;
            // Matches without odds are left out, so fewer than the 10 fetched may be shown.
            if (m.getRatio() != null) lines.add(line(m) + ": " + m.getRatio());
        }
        if (lines.isEmpty()) return one(request, "Chua co ti le cac tran sap toi cua giai " + champion.getName());
        return parts(request, new Info("Ti le " + champion.getCodeSMS() + ":", lines));
    }

    /** The championship's standing. */
    public static Collection layBangXepHang(SMSRequest request, String code) {
        FootballChampion champion = CodeBuffer.lookupChampion(code);
        if (champion == null) return help(request);
        Vector lines = new Vector();
        for (Object o : new ToolDAO().standing(champion.getCode1(), champion.getSeasonId())) {
            Object[] row = (Object[]) o;
            // The rank is the position in the sorted list, so teams level on every key still get
            // different ranks, e.g. "1.MU 30d/12tr".
            lines.add((lines.size() + 1) + "." + teamCode((String) row[0]) + " " + row[1] + "d/" + row[2] + "tr");
        }
        if (lines.isEmpty()) return one(request, "Giai " + champion.getName() + " chua co bang xep hang.");
        return parts(request, new Info("BXH " + champion.getCodeSMS() + ":", lines));
    }

    /** The club's last five results. */
    public static Collection layPhongDo(SMSRequest request, String code) {
        FootballTeam team = team(code);
        if (team == null) return help(request);
        // Passing no second team lists all the club's ended matches.
        return ended(request, "Phong do " + team.getName() + ":", matchDao.findEndedMatches(team.getCode(), null, 5));
    }

    /** The last five meetings of two clubs ("MU ARS"). */
    public static Collection layDoiDau(SMSRequest request, String code) {
        // The code keeps its spaces only for DD, so "MU ARS" gives two codes. A single code gets
        // the help text.
        String[] codes = code.split(" ");
        FootballTeam first = team(codes[0]);
        FootballTeam second = codes.length > 1 ? team(codes[1]) : null;
        if (first == null || second == null) return help(request);
        return ended(request, first.getCodeSMS() + "-" + second.getCodeSMS() + " doi dau:",
                matchDao.findEndedMatches(first.getCode(), second.getCode(), 5));
    }

    private static Collection ended(SMSRequest request, String header, List matches) {
        Vector lines = new Vector();
        for (Object o : matches) {
            FootballMatch m = (FootballMatch) o;
            DateTime t = DateTime.getInstance(m.getMatchDate());
            // Two-digit year: 2024 % 100 gives 24, and a year ending in 05 prints as 5.
            lines.add(t.getDay() + "/" + t.getMonth() + "/" + t.getYear() % 100 + " " + teamCode(m.getFirstTeamCode())
                    + " " + m.getFirstTeamGoals() + "-" + m.getSecondTeamGoals() + " " + teamCode(m.getSecondTeamCode()));
        }
        if (lines.isEmpty()) lines.add("Chua co tran dau nao.");
        return parts(request, new Info(header, lines));
    }

    /** The club's match being played, else its next one, else its last one. */
    private static FootballMatch match(FootballTeam team) {
        FootballMatch match = matchDao.getMatchPlayNowOrLater(team.getCode());
        // Falls back to the last started match when there is no current or next one.
        return match != null ? match : matchDao.getMatchPlayBeforeNow(team.getCode());
    }

    /** The report of the club's current match: score, then live report. */
    public static Collection layTuongthuat(SMSRequest request, String code, boolean register) {
        FootballTeam team = team(code);
        if (team == null) return help(request);
        FootballMatch match = match(team);
        if (match == null) return one(request, "Doi " + team.getName() + " chua co tran dau nao.");
        Vector v = new Vector();
        // register adds the results notice to the score text only.
        for (Object info : buildInfosOfMatch(match.getId(), null, register)) v.add(reply(request, (String) info, 1));
        return v;
    }

    /** Expert opinion on the matches being played, of the club or championship when a code is given. */
    public static Collection layWLive(SMSRequest request, String code) {
        // An empty code means every live match that has a comment.
        FootballTeam team = code.length() > 0 ? team(code) : null;
        FootballChampion champion = code.length() > 0 ? CodeBuffer.lookupChampion(code) : null;
        if (code.length() > 0 && team == null && champion == null) return help(request);
        Vector lines = new Vector();
        for (Object o : matchDao.findLiveMatches()) {
            FootballMatch m = (FootballMatch) o;
            // && binds before ||. The match is skipped when it has no comment, or a club is given
            // and plays in neither side, or only a championship is given and the match is
            // elsewhere. When the code names both, the club filter wins.
            if (m.getComment() == null || team != null && !team.getCode().equals(m.getFirstTeamCode())
                    && !team.getCode().equals(m.getSecondTeamCode())
                    || team == null && champion != null && !champion.getCode1().equals(m.getChampionCode())) continue;
            lines.add(line(m) + ": " + m.getComment());
        }
        if (lines.isEmpty()) return one(request, "Chua co binh luan cho tran dau dang dien ra.");
        return parts(request, new Info("Binh luan truc tiep:", lines));
    }

    /** Expert opinion on the club's current or next match. */
    public static Collection layYKienChuyenGia(SMSRequest request, String code) {
        FootballTeam team = team(code);
        if (team == null) return help(request);
        FootballMatch match = match(team);
        if (match == null || match.getComment() == null)
            return one(request, "Chua co y kien chuyen gia cho tran dau cua " + team.getName());
        return one(request, line(match) + ": " + match.getComment());
    }

    /** The lineups of the club's current or next match. */
    public static Collection layDoiHinh(SMSRequest request, String code) {
        FootballTeam team = team(code);
        if (team == null) return help(request);
        FootballMatch match = match(team);
        if (match == null || match.getLineup() == null)
            return one(request, "Chua co doi hinh ra san tran dau cua " + team.getName());
        return one(request, line(match) + "\n" + match.getLineup());
    }

    /** The TV schedule of the next 24 hours. */
    public static SMSResponse layLichTivi(SMSRequest request) {
        StringBuffer info = new StringBuffer("Lich TV 24h toi:");
        for (Object o : new ToolDAO().tv()) {
            Object[] row = (Object[]) o;
            DateTime t = DateTime.getInstance((java.util.Date) row[0]);
            info.append("\n").append(t.getHour()).append("h").append(t.getMinute() < 10 ? "0" : "").append(t.getMinute())
                    .append(" ").append(row[1]).append(": ").append(row[2]);
        }
        // No newline means no show was appended.
        if (info.indexOf("\n") < 0) info.append(" chua co chuong trinh nao.");
        return reply(request, info.toString(), 1);
    }
}
