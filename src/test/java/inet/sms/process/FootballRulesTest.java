/*
 * Checks the rules under the football jobs. They cover how BDMessage splits a text into a command
 * and a code, and how WaitDAO counts and flags subscriptions in the wait table. They also cover
 * how numbers in reply texts follow the service number the request came on. Last, they check that
 * BDScanProcessor.sendMessage, called from two threads at once, puts a separate, correctly
 * addressed response on a Queue for every call.
 */
package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inet.db.bongda.FootballConstants;
import inet.db.bongda.wait.BDMessage;
import inet.db.bongda.wait.Wait;
import inet.db.bongda.wait.WaitDAO;
import inet.pdu.SMSResponse;
import inet.util.Queue;

import java.math.BigDecimal;
import java.util.IdentityHashMap;

import org.junit.Test;

/** The rules under the football jobs: message parsing, WAIT counters and status, number rewriting, scan replies. */
public class FootballRulesTest {

    /**
     * The input text is the assertion message, so a failing case names its text.
     */
    private static void assertParsed(String text, int command, String code) {
        BDMessage message = BDMessage.parseMessage(text);
        assertEquals(text, command, message.getCommand());
        assertEquals(text, code, message.getCode());
    }

    @Test
    public void parseMessageTakesTheKeywordThenTheCode() {
        // Blank text gives the unknown command with an empty code, and a bare code such as ANHA or
        // WBA counts as KQ.
        assertParsed(" ", BDMessage.COMMAND_UNKOWN, "");
        assertParsed(" anha", BDMessage.COMMAND_KQ, "ANHA");
        assertParsed(" CHO ANHA", BDMessage.COMMAND_CHO, "ANHA");
        assertParsed(" STOP,C1", BDMessage.COMMAND_STOP, "C1");
        assertParsed(" 24H", BDMessage.COMMAND_TODAY, "");
        assertParsed(" WL MU", BDMessage.COMMAND_WL, "MU");
        assertParsed(" W MU", BDMessage.COMMAND_W, "MU");
        // TT joins the words of its code into MANUTD, while DD keeps both codes separated by a
        // space.
        assertParsed(" TT MAN UTD", BDMessage.COMMAND_TT, "MANUTD");
        assertParsed(" DD MU ARS", BDMessage.COMMAND_DD, "MU ARS");
        assertParsed(" WBA", BDMessage.COMMAND_KQ, "WBA");
    }

    @Test
    public void waitCountersAndStatus() throws Exception {
        WaitDAO dao = new WaitDAO();
        String mobile = "84910000101";
        // Rows left by earlier runs for this number are deleted first, so the counts below start
        // from zero.
        Program.sql("DELETE FROM wait WHERE mobile_number = ?", mobile);
        // The row starts with a counter of 2 on service number 8785.
        BigDecimal id = dao.insertRow("8785", mobile, "BD", "RULE", FootballConstants.WAIT_TYPE_GIAI, 2);
        assertEquals(id, dao.isExisted(mobile, "BD", "RULE", FootballConstants.WAIT_TYPE_GIAI));
        // The overload that also takes a service number finds nothing for 8585, because the row
        // was inserted under 8785.
        assertEquals(null, dao.isExisted("8585", mobile, "BD", "RULE", FootballConstants.WAIT_TYPE_GIAI));
        assertEquals(1, dao.findByCodeAndTypeToSend("RULE", FootballConstants.WAIT_TYPE_GIAI).size());
        assertEquals(0, dao.findByCodeAndTypeToSend("RULE", FootballConstants.WAIT_TYPE_CLB).size());

        // updateStatus returns true when a row with code RULE matched and false for code NONE.
        // Status 0 takes the row out of findByCodeAndTypeToSend.
        assertTrue(dao.updateStatus(mobile, "RULE", 0));
        assertFalse(dao.updateStatus(mobile, "NONE", 0));
        assertEquals(0, dao.findByCodeAndTypeToSend("RULE", FootballConstants.WAIT_TYPE_GIAI).size());
        // The counter kept its value 2 through the status change, and 2 + 6 gives 8.
        assertEquals(8, dao.increaseCounter(id, 6)); // a top-up makes it active again
        assertEquals(1, dao.findByCodeAndTypeToSend("RULE", FootballConstants.WAIT_TYPE_GIAI).size());

        dao.decreaseCounter(id, 10); // never below 0, and nothing is left to send
        assertEquals(0, dao.findByCodeAndTypeToSend("RULE", FootballConstants.WAIT_TYPE_GIAI).size());
        // Getting 3 proves the counter was held at 0. Without that it would be 8 - 10 = -2, and
        // adding 3 would give 1.
        assertEquals(3, dao.increaseCounter(id, 3));
        dao.resetCounter("RULE");
        assertEquals(0, dao.findByCodeAndTypeToSend("RULE", FootballConstants.WAIT_TYPE_GIAI).size());
    }

    @Test
    public void numbersInTheTextFollowTheServiceNumber() throws Exception {
        // On 6754 the reply names two numbers, 6254 for BD and 6754 for BD CHO. On the three-digit
        // number 123 both lines name 123.
        String bd = FootballTest.reply("84910000102", "6754", "BD");
        assertTrue(bd, bd.contains("BD MaGiai gui 6254") && bd.contains("BD CHO MaGiai gui 6754"));
        String three = FootballTest.reply("84910000102", "123", "BD");
        assertTrue(three, three.contains("BD MaGiai gui 123") && three.contains("BD CHO MaGiai gui 123"));
        String ltd = FootballTest.reply("84910000102", "8741", "LTD XYZ");
        assertTrue(ltd, ltd.contains("soan: LTD magiai gui 8741"));
    }

    @Test
    public void scanRepliesSentAtOnceEachKeepTheirSubscriber() throws Exception {
        Queue queue = new Queue("FootballRulesTest");
        BDScanProcessor processor = new BDScanProcessor(null, queue);
        Thread[] senders = new Thread[2];
        // Thread 0 uses 6754 with 84910000110, and thread 1 uses 8741 with 84910000111.
        for (int t = 0; t < 2; t++) {
            Wait wait = new Wait(null, t == 0 ? "6754" : "8741", "8491000011" + t, "BD", "ANHA", 1);
            senders[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++)
                    processor.sendMessage(wait, wait.getMobileNumber() + " gui 8785");
            });
            senders[t].start();
        }
        // The identity map counts distinct response objects, so an object queued twice counts only
        // once.
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<Object, Object>();
        // Both threads are joined before draining, so the queue has reached its final size. The
        // loop stops at size 0, so dequeue never blocks.
        for (Thread t : senders) t.join();
        while (queue.size() > 0) {
            SMSResponse r = (SMSResponse) queue.dequeue();
            seen.put(r, r);
            String service = r.getReceiverNumber().endsWith("0") ? "6754" : "8741";
            assertEquals(r.getReceiverNumber() + " gui " + service, r.getInfo());
        }
        // The 4000 responses are 2 threads times 2000 calls each.
        assertEquals(4000, seen.size());
    }
}
