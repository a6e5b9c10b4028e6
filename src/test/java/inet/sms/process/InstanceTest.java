/*
 * Starts extra copies of the program as child JVMs, each in a temporary folder holding a copy of
 * conf/. The checks run from this JVM, where Program.start runs the main program, and look at what
 * the children print and which MTs reach awaitMT. A reader thread copies each child's merged
 * output into one shared buffer. printed(text) polls that buffer and then clears it, while type
 * feeds console lines to the child's standard input. Each test calls Program.start before starting
 * a child.
 */
package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inet.util.Today;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import sms.pdu.Submit;

/**
 * Other programs, started as a user starts them in a folder of their own with network_enabled=0:
 * their MTs land in MT_QUEUE, where the first program's ScanMTQueue finds and sends them.
 */
public class InstanceTest {
    /**
     * Output of whichever child is running; a StringBuffer, because the reader thread appends
     * while the test thread searches and clears it.
     */
    private final StringBuffer printed = new StringBuffer();

    /** A folder with the shipped conf/, the network off and a free port, as service.conf's start. */
    static File folder() throws Exception {
        // The shipped conf/ files are copied one by one. network.conf is then overwritten with the
        // network off, and service.conf is replaced by a single port line, so each test appends
        // the processors it wants.
        File dir = Files.createTempDirectory("program").toFile();
        File conf = new File(dir, "conf");
        conf.mkdir();
        for (File f : new File("conf").listFiles()) Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
        Files.write(new File(conf, "network.conf").toPath(), "network_enabled=0\n".getBytes());
        // Port 0 asks the OS for a free port, and the socket closes when the block ends, leaving
        // that port for the child to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            Files.write(new File(conf, "service.conf").toPath(), ("port=" + s.getLocalPort() + "\n").getBytes());
        }
        return dir;
    }

    private Process start(File dir, String mainClass) throws Exception {
        // The child runs with this JVM's class path in the given folder, so it reads that folder's
        // conf/; stderr is merged so one reader sees both streams.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), mainClass)
                .directory(dir).redirectErrorStream(true).start();
        final InputStream in = p.getInputStream();
        new Thread() {
            public void run() {
                try {
                    // Bytes are appended one at a time as chars, which is enough for the ASCII
                    // markers searched. The loop ends when the child's output closes, and a read
                    // error just ends the thread.
                    for (int c = in.read(); c >= 0; c = in.read()) printed.append((char) c);
                } catch (Exception e) {
                }
            }
        }.start();
        return p;
    }

    private boolean printed(String text) throws Exception {
        // Polls every 50 ms for up to 200 rounds, about ten seconds, then clears the buffer so the
        // next check sees only later output.
        for (int i = 0; i < 200 && printed.indexOf(text) < 0; i++) Thread.sleep(50);
        boolean found = printed.indexOf(text) >= 0;
        printed.setLength(0);
        return found;
    }

    private static void type(Process p, String lines) throws Exception {
        OutputStream out = p.getOutputStream();
        // The trailing newline ends the last line, and the flush hands it to the child at once.
        out.write((lines + "\n").getBytes());
        out.flush();
    }

    @Test
    public void mtsGoToTheTableAndQuitKeepsTheQueues() throws Exception {
        Program.start();
        File dir = folder();
        Files.write(new File(dir, "conf/service.conf").toPath(), "SCANSEND=inet.sms.process.ScanSendQueue\n".getBytes(),
                StandardOpenOption.APPEND);
        Process p = start(dir, "inet.sms.process.Server");
        // Typing waits for the startup line, so the child's console is reading before input
        // arrives.
        assertTrue(printed("Startup processor(s)"));
        // T is followed by the sender, the service number and the text, each on its own line, and
        // the reply is expected at this JVM's awaitMT.
        type(p, "T\n84912300007\n8185\nABCXYZ");
        assertTrue(Program.awaitMT("84912300007").getInfo().startsWith(HelpConfig.lookupHelp("8185")));
        // ScanSendQueue reads no MO: this one stays in its queue
        type(p, "T\n84912300008\n8185\nSCANSEND 1");
        assertTrue(printed("TEST message"));
        // A prints queue sizes; the SCANSEND MO is expected to be counted there as one.
        type(p, "A");
        assertTrue(printed("ScanSendQueue_queue: 1"));
        type(p, "Q");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        // Q is expected to end the child within 20 seconds with exit code 1.
        assertEquals(1, p.exitValue());

        // A second child in the same folder must still find the queued MO after the restart.
        p = start(dir, "inet.sms.process.Server");
        assertTrue(printed("Startup processor(s)"));
        type(p, "A");
        assertTrue(printed("ScanSendQueue_queue: 1"));
        p.destroy();
    }

    @Test
    public void ltdAndAdvSendersRunAsProgramsOfTheirOwn() throws Exception {
        Program.start();
        // These rows may already exist from an earlier run, so conflicts are ignored instead of
        // failing the insert.
        Program.sql("INSERT INTO football_champion VALUES ('ITA1', 'ITA', NULL, 'Serie A', 1, 1) ON CONFLICT DO NOTHING");
        Program.sql("INSERT INTO football_team VALUES ('TJUV', 'JUV', NULL, 'Juventus'), ('TMIL', 'MIL', NULL, 'Milan')"
                + " ON CONFLICT DO NOTHING");
        Program.sql("INSERT INTO football_match (champion_code, first_team_code, second_team_code, first_team_goals,"
                + " second_team_goals, status, match_date) VALUES ('ITA1', 'TJUV', 'TMIL', 1, 1, 5, now() - interval '1 day')");
        Program.sql("INSERT INTO football_match (champion_code, first_team_code, second_team_code, match_date)"
                + " VALUES ('ITA1', 'TMIL', 'TJUV', now() + interval '3 hours')");
        // One LTD subscriber for ITA; the LTDSender child should send the match three hours ahead,
        // with its score shown as ?:?.
        Program.sql("INSERT INTO ltd (service_number, mobile_number, command_code, reg_code) VALUES ('8785', '84912300023', 'LTD', 'ITA')");
        // LTDSender: a program whose service.conf lists only it sends the next 24 hours' matches
        File dir = folder();
        Files.write(new File(dir, "conf/service.conf").toPath(), "LTDSEND=inet.sms.process.LTDSender\n".getBytes(),
                StandardOpenOption.APPEND);
        Process ltd = start(dir, "inet.sms.process.Server");
        assertTrue(Program.awaitMT("84912300023").getInfo().contains("MIL ?:? JUV"));
        ltd.destroy();
        String[][] runs = {{"inet.sms.process.AdvSender", "84912300021", "Tin thu"}, {"inet.sms.process.AdvBDProcessor", "84912300022", "JUV 1-1 MIL"}};
        for (String[] run : runs) {
            dir = folder();
            // Each sender gets its own folder with this filesender.conf; 8585 must come back as
            // the MT's service number.
            Files.write(new File(dir, "conf/filesender.conf").toPath(), ("service_number=8585\ntime_between_sms=10\n"
                    + "send_after_hour=" + Today.getInstance().getHour() + "\ninfo=Tin thu\n").getBytes());
            // mobile.txt lists a too-short number and then the receiver in local form, its leading
            // 84 replaced by 0, so 84912300021 becomes 0912300021; only that receiver is checked
            // for an MT.
            Files.write(new File(dir, "mobile.txt").toPath(), ("12345\n0" + run[1].substring(2) + "\n").getBytes());
            Process p = start(dir, run[0]);
            Submit mt = Program.awaitMT(run[1]);
            assertTrue(run[0], mt.getInfo().contains(run[2]));
            assertEquals("8585", mt.getServiceNumber());
            p.destroy();
        }
    }
}
