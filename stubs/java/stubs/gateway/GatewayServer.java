/*
 * Stand-in for the SMS gateway, which can't be had here: a small separate program that plays the
 * gateway's side of the connection. It listens on a port, accepts a session's bind only when the
 * user name and the MD5 of the password match its own settings (stubs/gateway.conf), ACKs and
 * prints each Submit/SubmitMulti, and turns each console line "<sender> <service number> <text>"
 * into a Deliver (an MO) sent to the bound session, with the text's leading keyword as its code.
 */
package stubs.gateway;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import sms.pdu.ACK;
import sms.pdu.Bind;
import sms.pdu.Deliver;
import sms.pdu.PDU;
import sms.pdu.Submit;
import sms.pdu.SubmitMulti;
import sms.util.Util;

public class GatewayServer {
    private final ServerSocket serverSocket;
    private final String user;
    private final String password;
    private ObjectOutputStream session;
    private long nextRequestId = System.currentTimeMillis() / 1000;
    private final List<Submit> received = new ArrayList<Submit>();

    public GatewayServer(int port, String user, String password) throws IOException {
        this.serverSocket = new ServerSocket(port);
        this.user = user;
        this.password = password;
        Thread t = new Thread("gateway accept") {
            public void run() {
                while (true) {
                    try {
                        serve(serverSocket.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        System.out.println("Gateway stand-in listening on port " + port);
    }

    private void serve(final Socket socket) {
        Thread t = new Thread("gateway session") {
            public void run() {
                try (Socket s = socket) {
                    ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                    ObjectInputStream in = new ObjectInputStream(s.getInputStream());
                    PDU first = (PDU) in.readObject();
                    boolean ok = first instanceof Bind && user.equals(((Bind) first).getUser())
                            && Util.MD5(password).equals(((Bind) first).getMd5Password());
                    write(out, new ACK(first, ok ? 0 : 1));
                    System.out.println(ok ? "Session bound" : "Bind refused");
                    if (!ok) return;
                    synchronized (GatewayServer.this) {
                        session = out;
                    }
                    while (true) {
                        PDU pdu = (PDU) in.readObject();
                        if (pdu instanceof Submit) {
                            write(out, pdu.getACK());
                            print((Submit) pdu);
                            synchronized (received) {
                                received.add((Submit) pdu);
                                received.notifyAll();
                            }
                        }
                    }
                } catch (IOException | ClassNotFoundException e) {
                    System.out.println("Session closed");
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private static void write(ObjectOutputStream out, PDU pdu) throws IOException {
        synchronized (out) {
            out.writeObject(pdu);
            out.reset();
            out.flush();
        }
    }

    private static List receivers(Submit submit) {
        return submit instanceof SubmitMulti ? ((SubmitMulti) submit).getReceiverList() : Arrays.asList(submit.getReceiverNumber());
    }

    private static void print(Submit s) {
        System.out.println("MT " + receivers(s) + " <- " + s.getServiceNumber() + " [" + s.getCommandCode()
                + "] message type " + s.getMessageType() + ", content type " + s.getContentType() + ":\n" + s.getInfo());
    }

    /** Sends an MO to the bound session; an empty text goes as no text at all. */
    public synchronized void deliver(String sender, String serviceNumber, String text) throws IOException {
        if (session == null) throw new IOException("no session is bound");
        String info = text == null || text.trim().length() == 0 ? null : text.trim();
        String code = info == null ? null : info.split("[^A-Za-z0-9]", 2)[0].toUpperCase();
        write(session, new Deliver(sender, serviceNumber, code, info, String.valueOf(nextRequestId++)));
    }

    /** Takes the first MT received for the receiver, waiting up to millis; null if none came. */
    public Submit awaitSubmit(String receiver, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                for (Iterator<Submit> it = received.iterator(); it.hasNext();) {
                    Submit s = it.next();
                    if (receivers(s).contains(receiver)) {
                        it.remove();
                        return s;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    public boolean isBound() {
        return session != null;
    }

    public static void main(String[] args) throws IOException {
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/gateway.conf")) {
            conf.load(in);
        }
        GatewayServer gateway = new GatewayServer(Integer.parseInt(conf.getProperty("port").trim()),
                conf.getProperty("username"), conf.getProperty("password"));
        System.out.println("Type: <sender> <service number> <text>");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) continue;
            try {
                gateway.deliver(parts[0], parts[1], parts.length > 2 ? parts[2] : "");
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
