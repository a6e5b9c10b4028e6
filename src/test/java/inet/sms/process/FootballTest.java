/*
 * Drives the football service end to end through the running program. A one-off setup empties the
 * football, wait and ltd tables. It then loads one championship with six teams, a finished, a live
 * and a coming match, a standing and a tip, and reloads the code buffer. Each test sends MOs with
 * Program.mo and reads answers with Program.awaitMT, checking the text and, for subscriptions, the
 * counters left in the wait and ltd tables. The tests share that one data set and each uses its
 * own sender, so rows added for one number don't disturb another test's checks.
 */
package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import inet.db.bongda.buffer.CodeBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

import sms.pdu.Submit;

/**
 * The football jobs through the program: championship ANHA (round 1) with MU 2-1 ARS ended
 * yesterday, CHE 0-0 LIV playing and TOT-NEW in 5 hours.
 */
public class FootballTest {



    @BeforeClass
    public static void data() throws Exception {
        // Everything that may refer to teams or the championship is cleared first; football_team
        // and football_champion are deleted last.
        for (String table : new String[] {"wait", "ltd", "football_tip", "football_standing", "football_match"})
            Program.sql("DELETE FROM " + table);
        Program.sql("DELETE FROM football_team");
        Program.sql("DELETE FROM football_champion");
        Program.sql("INSERT INTO football_champion VALUES ('ENG','ANHA','EPL','Ngoai hang Anh',1,1)");
        // Each team's code is its short name with a T in front, so MU is stored as TMU and the
        // matches below refer to it that way.
        for (String t : new String[] {"MU", "ARS", "CHE", "LIV", "TOT", "NEW"})
            Program.sql("INSERT INTO football_team VALUES (?,?,NULL,?)", "T" + t, t, "Club " + t);
        // The finished match: MU beat ARS 2-1 a day ago with status 5, which BD ANHA is expected
        // to show as KT.
        Program.sql("INSERT INTO football_match (champion_code, first_team_code, second_team_code, first_team_goals,"
                + " second_team_goals, status, match_date) VALUES ('ENG','TMU','TARS',2,1,5, now() - interval '1 day')");
        // The live match began twenty minutes ago with status 1 and no goals set, so it reads 0-0
        // H1; its report is the second MT of BD TT CHE.
        Program.sql("INSERT INTO football_match (champion_code, first_team_code, second_team_code, status, match_date,"
                + " report) VALUES ('ENG','TCHE','TLIV',1, now() - interval '20 minutes', 'Phut 15: CHE ep san')");
        // Only the coming match has a ratio, which is what BD TL ANHA prints for TOT-NEW.
        Program.sql("INSERT INTO football_match (champion_code, first_team_code, second_team_code, match_date, ratio)"
                + " VALUES ('ENG','TTOT','TNEW', now() + interval '5 hours', '0:1/2')");
        Program.sql("INSERT INTO football_standing VALUES ('ENG',1,'TMU',1,1,0,0,2,1,3), ('ENG',1,'TARS',1,0,0,1,1,2,0)");
        Program.sql("INSERT INTO football_tip (tip_type, info) VALUES ('TIP','Nhan dinh: TOT thang NEW')");
        // Reloads the buffered championship and team codes after the inserts so the keywords can
        // resolve ANHA and the new team names.
        CodeBuffer.loadChampionAndTeam();
    }

    /**
     * Sends one MO and returns the text of the next MT for the same number, failing with the MO
     * text as the message when none arrives.
     */
    static String reply(String sender, String service, String text) throws Exception {
        Program.mo(sender, service, text);
        Submit mt = Program.awaitMT(sender);
        assertNotNull(text, mt);
        return mt.getInfo();
    }

    @Test
    public void bdAnswersEachKeywordFromTheData() throws Exception {
        assertTrue(reply("84910000001", "8285", "BD ANHA").contains("MU 2-1 ARS KT"));
        assertTrue(reply("84910000001", "8285", "BD LTD ANHA").contains("TOT-NEW"));
        assertTrue(reply("84910000001", "8285", "BD BXH ANHA").contains("1.MU 3d/1tr"));
        assertTrue(reply("84910000001", "8285", "BD TL ANHA").contains("TOT-NEW: 0:1/2"));
        assertTrue(reply("84910000001", "8285", "BD TT CHE").contains("CHE 0-0 LIV H1 (ANHA)"));
        // BD TT sends the match report as a separate second MT, read here without sending another
        // MO.
        assertTrue(Program.awaitMT("84910000001").getInfo().startsWith("Phut 15: CHE ep san"));
        assertTrue(reply("84910000001", "8285", "BD LIVE").contains("CHE 0-0 LIV H1"));
        assertTrue(reply("84910000001", "8285", "BD 24H").contains("ANHA (Ngoai hang Anh): 1 tran"));
        assertTrue(reply("84910000001", "8285", "BD XYZ").startsWith("Tin nhan sai ma! KQ bong da: BD MaGiai"));
        // An ALL prefix before KQ gives the same result list as BD ANHA.
        assertTrue(reply("84910000001", "8285", "ALL KQ ANHA").contains("MU 2-1 ARS KT"));
    }

    @Test
    public void tipAnswersTheTipOfTheDay() throws Exception {
        assertTrue(reply("84910000002", "8785", "TIP").startsWith("Nhan dinh: TOT thang NEW\n\nDT: 1900000000"));
        assertTrue(reply("84910000002", "8785", "TIP G").startsWith("Hien chua co nhan dinh G"));
    }

    @Test
    public void choSubscribesAndStopPauses() throws Exception {
        String sender = "84910000003";
        assertTrue(reply(sender, "8785", "BD CHO ANHA").startsWith("KQ ANHA V1:\nCHE 0-0 LIV H1"));
        // A CHO registration is expected to leave 18 - 1 = 17 on the counter, because the result
        // sent at once uses one message.
        assertEquals(18 - 1, count("SELECT reg_counter FROM wait WHERE mobile_number = ?", sender));
        reply(sender, "8785", "BD CHO ANHA");
        // Registering again adds another 18 and uses one more: 17 + 18 - 1 = 34.
        assertEquals(2 * 18 - 2, count("SELECT reg_counter FROM wait WHERE mobile_number = ?", sender));
        assertTrue(reply(sender, "8785", "BD STOP ANHA").startsWith("Ban vua yeu cau tam ngung nhan ket qua giai Ngoai hang Anh"));
        // STOP pauses by setting status to 0 and keeps the row, so the query still returns a
        // value.
        assertEquals(0, count("SELECT status FROM wait WHERE mobile_number = ?", sender));
    }

    @Test
    public void ltdRegistersStopsAndShowsTheSchedule() throws Exception {
        String sender = "84910000004";
        assertTrue(reply(sender, "8785", "LTD ANHA").startsWith("Lich Thi Dau giai Ngoai hang Anh se duoc gui"));
        assertEquals(1, count("SELECT count(*) FROM ltd WHERE mobile_number = ?", sender));
        assertTrue(reply(sender, "8785", "LTD STOP ANHA").startsWith("Ban vua yeu cau ngung dang ky nhan LichThiDau"));
        assertEquals(0, count("SELECT count(*) FROM ltd WHERE mobile_number = ?", sender));
        assertTrue(reply(sender, "8785", "LTD XYZ").startsWith("Tin nhan sai ma!"));
        assertTrue(reply(sender, "8285", "LTD ANHA").startsWith("LTD Ngoai hang Anh:"));
    }

    @Test
    public void aGoalIsPushedToClubAndChampionshipSubscribers() throws Exception {
        String club = "84910000005", champ = "84910000006";
        reply(club, "8785", "BD TT CHE");
        reply(champ, "8785", "BD CHO ANHA");
        // Leaves the championship subscriber a single message, so the goal push uses it and the MT
        // carries the out-of-messages notice.
        Program.sql("UPDATE wait SET reg_counter = 1 WHERE mobile_number = ?", champ);
        // The test starts the scanner itself, with a null first argument and the server's response
        // queue, and the sleep lets it run before the score changes.
        new BDScanProcessor(null, Server.getResponseQueue()).start();
        Thread.sleep(2000);
        // This score change is what the scanner has to notice; the club and championship
        // subscribers should each get a push.
        Program.sql("UPDATE football_match SET first_team_goals = 1 WHERE first_team_code = 'TCHE'");
        assertTrue(await(club).startsWith("VAO! CHE ghi ban\nCHE 1-0 LIV H1 (ANHA)"));
        assertTrue(await(champ).startsWith("KQ ANHA V1:\nCHE 1-0 LIV H1\n--\nBan da het tin d.ky!\nSoan: BD ANHA -> 8785"));
        // With its last message used, the championship subscriber's counter ends at 0.
        assertEquals(0, count("SELECT reg_counter FROM wait WHERE mobile_number = ?", champ));
    }

    @Test
    public void aFailedRequestIsNotProcessedAgain() throws Exception {
        String sender = "84910000007";
        // no reply is made for the coming match of a club that plays in no championship
        Program.sql("INSERT INTO football_team VALUES ('TFRI','FRI',NULL,'Club FRI'), ('TBAR','BAR',NULL,'Club BAR')");
        Program.sql("INSERT INTO football_match (first_team_code, second_team_code, match_date)"
                + " VALUES ('TFRI','TBAR', now() + interval '3 hours')");
        CodeBuffer.loadChampionAndTeam();
        Program.mo(sender, "8785", "BD TT FRI");
        // The counter stays at 18 because no reply went out.
        assertEquals(18, count("SELECT reg_counter FROM wait WHERE mobile_number = ?", sender));
        // Twelve seconds give any later handling of the failed request time to run; the unchanged
        // counter shows no message was used.
        Thread.sleep(12000);
        assertEquals(18, count("SELECT reg_counter FROM wait WHERE mobile_number = ?", sender));
    }

    /**
     * Waits for a pushed MT by calling awaitMT up to six times and returns the first one that
     * arrives, or null after six empty waits, since scanner pushes can take longer than one wait.
     */
    static String await(String receiver) throws Exception {
        for (int i = 0; i < 6; i++) {
            Submit mt = Program.awaitMT(receiver);
            if (mt != null) return mt.getInfo();
        }
        return null;
    }

    /**
     * Reads the single value the query returns for the sender and parses it as an int; a value
     * that is not a number ends in NumberFormatException.
     */
    static int count(String sql, String sender) throws Exception {
        return Integer.parseInt(Program.value(sql, sender));
    }
}
