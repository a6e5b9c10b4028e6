package inet.sms.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A second program, started as a user starts it in a folder of its own with network_enabled=0: its
 * MTs land in MT_QUEUE, where the first program's ScanMTQueue finds and sends them; Q stores the
 * non-empty queues and a restart loads them back.
 */
public class NetworkOffTest {
    private final StringBuffer printed = new StringBuffer();

    private Process start(File dir) throws Exception {
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "inet.sms.process.Server")
                .directory(dir).redirectErrorStream(true).start();
        final InputStream in = p.getInputStream();
        new Thread() {
            public void run() {
                try {
                    for (int c = in.read(); c >= 0; c = in.read()) printed.append((char) c);
                } catch (Exception e) {
                }
            }
        }.start();
        return p;
    }

    private boolean printed(String text) throws Exception {
        for (int i = 0; i < 200 && printed.indexOf(text) < 0; i++) Thread.sleep(50);
        boolean found = printed.indexOf(text) >= 0;
        printed.setLength(0);
        return found;
    }

    private static void type(Process p, String lines) throws Exception {
        OutputStream out = p.getOutputStream();
        out.write((lines + "\n").getBytes());
        out.flush();
    }

    @Test
    public void mtsGoToTheTableAndQuitKeepsTheQueues() throws Exception {
        Program.start();
        File dir = Files.createTempDirectory("program").toFile();
        File conf = new File(dir, "conf");
        conf.mkdir();
        for (File f : new File("conf").listFiles()) Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
        Files.write(new File(conf, "network.conf").toPath(), "network_enabled=0\n".getBytes());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.write(new File(conf, "service.conf").toPath(), ("port=" + port + "\nSCANSEND=inet.sms.process.ScanSendQueue\n").getBytes());

        Process p = start(dir);
        assertTrue(printed("Startup processor(s)"));
        type(p, "T\n84912300007\n8185\nABCXYZ");
        assertTrue(Program.awaitMT("84912300007").getInfo().startsWith(HelpConfig.lookupHelp("8185")));
        // ScanSendQueue reads no MO: this one stays in its queue
        type(p, "T\n84912300008\n8185\nSCANSEND 1");
        assertTrue(printed("TEST message"));
        type(p, "A");
        assertTrue(printed("ScanSendQueue_queue: 1"));
        type(p, "Q");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());

        p = start(dir);
        assertTrue(printed("Startup processor(s)"));
        type(p, "A");
        assertTrue(printed("ScanSendQueue_queue: 1"));
        p.destroy();
    }
}
