/*
 * End-to-end checks run against one started program. Each test feeds it input through an incoming
 * message with mo, typed console lines with type, or table rows with sql. It then checks the reply
 * that awaitMT returns for one receiver number, or the printed output or stored rows. Each test
 * sends to its own receiver numbers, so replies meant for one test are not taken by another test's
 * awaitMT.
 */
package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import sms.pdu.Submit;

/** Routing, replies, the console menu, the send queues and the partner logs, through the program. */
public class CoreTest {

    /**
     * The program is started once for the whole class, so its state carries over from test to
     * test.
     */
    @BeforeClass
    public static void start() throws Exception {
        Program.start();
    }

    @Test
    public void unknownCodeAndEmptyTextGetTheHelpOfTheServiceNumber() throws Exception {
        // ABCXYZ is not a known code, so the reply begins with the help text of service number
        // 8185. The test also checks message type 21.
        Program.mo("84912300001", "8185", "ABCXYZ");
        Submit mt = Program.awaitMT("84912300001");
        assertTrue(mt.getInfo().startsWith(HelpConfig.lookupHelp("8185")));
        assertEquals(21, mt.getMessageType());
        // An empty text on 8285 gets the help of 8285, with command code INV.
        Program.mo("84912300001", "8285", "");
        mt = Program.awaitMT("84912300001");
        assertEquals("INV", mt.getCommandCode());
        assertTrue(mt.getInfo().startsWith(HelpConfig.lookupHelp("8285")));
    }

    @Test
    public void unknownCodeOnA5000NumberAlsoGetsTheLink() throws Exception {
        Program.mo("84912300006", "8585", "ABCXYZ");
        assertTrue(Program.awaitMT("84912300006").getInfo().startsWith(HelpConfig.lookupHelp("8585")));
        Submit link = Program.awaitMT("84912300006");
        assertEquals(8, link.getContentType());
        assertTrue(link.getInfo().contains(":http://"));
    }

    @Test
    public void consoleMenu() throws Exception {
        // Each \n ends one answer to the console, starting with the menu letter.
        Program.type("T\n84912300002\n8185\nABCXYZ");
        assertTrue(Program.awaitMT("84912300002").getInfo().startsWith(HelpConfig.lookupHelp("8185")));
        // S: a short text on an 85 number gets a promo line
        Program.type("S\n84900000009\n84912300003\n0\n8185\nXin chao");
        assertTrue(Program.awaitMT("84912300003").getInfo().startsWith("Xin chao\n\n--\n"));
        Program.type("A");
        assertTrue(Program.printed("All queues are empty"));
        // The first D turns debug mode off and the second turns it back on, so later tests run
        // with debug mode ON.
        Program.type("D");
        assertTrue(Program.printed("Debug mode is OFF"));
        Program.type("D");
        assertTrue(Program.printed("Debug mode is ON"));
        Program.type("I");
        assertTrue(Program.printed("Timers wait to run"));
        // The entry is put straight into XSBuffer so that P has something to print. C then clears
        // it, and the next P prints a size of 0.
        XSBuffer.put("XSTD", "DB: 1");
        Program.type("P");
        assertTrue(Program.printed("Code: XSTD\nInfo: DB: 1"));
        Program.type("C\nP");
        assertTrue(Program.printed("Clearing XSBuffer... OK"));
        assertTrue(Program.printed("XSBuffer.size() = 0"));
    }

    @Test
    public void rowsOfTheSendQueuesAreSent() throws Exception {
        Program.sql("INSERT INTO mt_queue (user_id, receiver_id, service_id, command_code, info, request_id)"
                + " VALUES ('8041', '84912300004', '8041', 'XS', 'Goi 1900123456, soan XS gui 8185', 7)");
        // the 8x85 numbers of the text follow the service number; the 41 hotline is replaced
        assertEquals("Goi 04.00000000, soan XS gui 8141", Program.awaitMT("84912300004").getInfo());
        // A send_queue row is sent with its text and content type 2 unchanged.
        Program.sql("INSERT INTO send_queue (user_id, receiver_id, service_id, command_code, info, content_type)"
                + " VALUES ('8185', '84912300005', '8185', 'LOGO', '0048', 2)");
        Submit mt = Program.awaitMT("84912300005");
        assertEquals("0048", mt.getInfo());
        assertEquals(2, mt.getContentType());
    }

    @Test
    public void partnerCodesAreLoggedBothWays() throws Exception {
        // The request is logged in mo_partner under the partner's user name, and the reply in
        // mt_partner with its operator.
        Program.mo("84912300009", "8185", "KQ MB");
        Submit mt = Program.awaitMT("84912300009");
        assertEquals("partner1", Program.value("SELECT username FROM mo_partner WHERE user_id = '84912300009'"
                + " AND command_code = 'KQ' AND info = 'KQ MB'"));
        String logged = Program.value("SELECT mobile_operator || ':' || info FROM mt_partner WHERE user_id = '84912300009' ORDER BY id DESC");
        // The expected operator is GPC because 84912300009 starts with 8491, which maps to GPC in
        // SMSTool's prefix table. The stored text is compared with the first half of the reply,
        // cut by integer division: a 21-character reply gives its first 10 characters.
        assertEquals("GPC:" + mt.getInfo().substring(0, mt.getInfo().length() / 2), logged);
    }

    @Test
    public void lotteryPrefixesAreRewrittenToXS() throws Exception {
        LotteryTest.northToday(true);
        String[][] asked = {{"sx mb", "XSMB"}, {"XOSO MB", "XSMB"}, {"xs.mb", "XSMB"}, {"CHO XSMB", "XSMB CHO"}};
        // Each pair asks the plain XS form first and then the variant, and expects the same reply.
        // The variant is the assertion message, so a failure names it.
        for (String[] textAndSame : asked) {
            Program.mo("84912300010", "8185", textAndSame[1]);
            String expected = Program.awaitMT("84912300010").getInfo();
            Program.mo("84912300010", "8185", textAndSame[0]);
            assertEquals(textAndSame[0], expected, Program.awaitMT("84912300010").getInfo());
        }
    }

    @Test
    public void gpcOn1900FromAFixedLineGetsHelpOnly() throws Exception {
        // 84471234567 matches no prefix in SMSTool's table, so buildMobileOperator gives the
        // default, GPC. isValidMobileNumber rejects it because its third digit is 4. The reply has
        // command code GPHONE and starts with the help for the 1900 number.
        Program.mo("84471234567", "19001234", "XSMB");
        Submit mt = Program.awaitMT("84471234567");
        assertEquals("GPHONE", mt.getCommandCode());
        assertTrue(mt.getInfo().startsWith("19001234:\nLay ketqua XoSo"));
    }
}
