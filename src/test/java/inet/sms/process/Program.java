package inet.sms.process;

import inet.db.pool.DBConfig;
import inet.db.pool.DBPoolXData;
import inet.sms.network.NetworkConfig;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import sms.pdu.Submit;
import stubs.gateway.GatewayServer;

/**
 * The whole program, started once per test JVM as Server.main starts it, with the shipped conf/,
 * bound to the gateway stand-in. The ports are free ones, so that runs do not collide. The console
 * reads what type() writes.
 */
public final class Program {
    private static final BlockingQueue<Integer> console = new LinkedBlockingQueue<Integer>();
    private static GatewayServer gateway;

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
        Server server = new Server();
        DBPoolXData.loadData();
        DBConfig.loadProperties();
        ServiceConfig.loadProcessors();
        NetworkConfig.loadProperties();
        HelpConfig.loadProperties();
        DAConfig.loadProperties();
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

    /** Types a line at the program's console. */
    public static void type(String line) throws Exception {
        start();
        for (byte b : (line + "\n").getBytes()) console.put(b & 0xFF);
    }
}
