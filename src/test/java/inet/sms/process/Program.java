package inet.sms.process;

import inet.db.pool.DBConfig;
import inet.db.pool.DBPool;
import inet.db.pool.DBPoolXData;
import inet.sms.network.NetworkConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import sms.pdu.Submit;
import stubs.gateway.GatewayServer;

/**
 * The whole program, started once per test JVM as Server.main starts it, with the shipped conf/,
 * bound to the gateway stand-in. The ports are free ones, so that runs do not collide. Before it
 * starts, src/test/resources/fixtures/*.sql put the tests' rows in the database. The console reads
 * what type() writes; what the program prints is kept for output().
 */
public final class Program {
    private static final BlockingQueue<Integer> console = new LinkedBlockingQueue<Integer>();
    private static GatewayServer gateway;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public static synchronized void start() throws Exception {
        if (gateway != null) return;
        System.setIn(new InputStream() {
            public int read() {
                try {
                    return console.take();
                } catch (InterruptedException e) {
                    return -1;
                }
            }

            public int read(byte[] b, int off, int len) {
                if (len == 0) return 0;
                int n = 0;
                do {
                    b[off + n++] = (byte) read();
                } while (n < len && !console.isEmpty());
                return n;
            }
        });
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        Server server = new Server();
        DBPoolXData.loadData();
        DBConfig.loadProperties();
        ServiceConfig.loadProcessors();
        NetworkConfig.loadProperties();
        HelpConfig.loadProperties();
        DAConfig.loadProperties();
        File[] fixtures = new File("src/test/resources/fixtures").listFiles();
        Arrays.sort(fixtures);
        try (Connection c = DBPool.makeDBConnection(); Statement st = c.createStatement()) {
            for (File f : fixtures) st.execute(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        ServiceConfig.port = freePort();
        NetworkConfig.PORT = freePort();
        gateway = new GatewayServer(NetworkConfig.PORT, NetworkConfig.USERNAME, NetworkConfig.PASSWORD);
        server.start();
        for (int i = 0; i < 200 && !gateway.isBound(); i++) Thread.sleep(50);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** An MO from sender to the service number, through the stand-in. */
    public static void mo(String sender, String serviceNumber, String text) throws Exception {
        start();
        gateway.deliver(sender, serviceNumber, text);
    }

    /** The next MT the stand-in got for the receiver, or null after 10 s. */
    public static Submit awaitMT(String receiver) throws Exception {
        return gateway.awaitSubmit(receiver, 10000L);
    }

    /**
     * Waits up to 10 s until the program has printed text since the last call, and forgets what
     * it printed up to there; false when it did not print it.
     */
    public static boolean printed(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            synchronized (printed) {
                String all = printed.toString();
                int at = all.indexOf(text);
                if (at >= 0) {
                    String rest = all.substring(at + text.length());
                    printed.reset();
                    printed.write(rest.getBytes());
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs an INSERT, UPDATE or DELETE with the parameters. */
    public static void sql(String sql, Object... params) throws Exception {
        try (Connection c = DBPool.makeDBConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    /** The first column of the first row of the query as text, waiting up to 10 s for a row. */
    public static String value(String sql, Object... params) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Connection c = DBPool.makeDBConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
                for (int j = 0; j < params.length; j++) ps.setObject(j + 1, params[j]);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getString(1);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Types a line at the program's console. */
    public static void type(String line) throws Exception {
        start();
        for (byte b : (line + "\n").getBytes()) console.put(b & 0xFF);
    }
}
