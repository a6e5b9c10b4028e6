/*
 * Runs ServiceConfig's main in a child JVM on a temporary conf/service.conf, one line for each
 * case to be parsed, and checks what it prints.
 */
package inet.sms.process;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** conf/service.conf as ServiceConfig reads it, in a program of its own. */
public class ServiceConfigTest {

    @Test
    public void settingsAndCodesAreParsed() throws Exception {
        File dir = Files.createTempDirectory("config").toFile();
        new File(dir, "conf").mkdir();
        // The lines give a non-numeric port, flags whose values are x and 2, a line with no '=', a
        // comment, two codes sharing a class, a lower-case code and a missing class.
        Files.write(new File(dir, "conf/service.conf").toPath(), ("port=abc\nxs_cho_enabled=x\nxs_dk_enabled=2\n"
                + "thongke_enabled=1\nnoseparator\n# XX=comment\nXS,XSMB=inet.sms.process.ScanSendQueue\n"
                + "kq=inet.sms.process.ScanMTQueue\nBAD=no.such.Class\n").getBytes());
        // The working directory makes ./conf/service.conf resolve to the temporary file, and
        // stderr is merged so the exception text is read too.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "inet.sms.process.ServiceConfig")
                .directory(dir).redirectErrorStream(true).start();
        // readAllBytes blocks until the child closes its output, which happens when it exits.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, out.contains("Invalid PORT value in ./conf/service.conf: port=abc"));
        assertTrue(out.contains("xs_cho_enabled = 0") && out.contains("xs_dk_enabled = 2"));
        assertTrue(out.contains("thongke_enabled = true") && out.contains("Seperator '=' is NOT found."));
        assertTrue(out.contains("ClassNotFoundException: no.such.Class"));
        // codes upper-cased, longest first where one is the prefix of another
        assertTrue(out.contains("[XSMB, XS, KQ]"));
    }
}
