/*
 * Starts the SMS processing service and then serves a console menu. main constructs the Server
 * first, so the shared request and response queues exist before ServiceConfig builds processors
 * whose constructors read them. It then loads every configuration source and starts this thread.
 * run starts the port listener and timer, loads the database pools, builds owner maps per service
 * number, starts the main and response processors, waits for a bound session when the network is
 * enabled, starts the configured processors and loops over console commands. The static running
 * flag and the two static queues are the state shared with the processors.
 */
package inet.sms.process;

import inet.db.gateway.PrefixDAO;
import inet.db.gateway.PrefixOwner;
import inet.db.gateway.PrefixOwnerDAO;
import inet.db.pool.DBConfig;
import inet.db.pool.DBPool;
import inet.db.pool.DBPoolX;
import inet.db.pool.DBPoolXData;
import inet.db.pool.DBPoolXName;
import inet.db.pool.LotteryDBPool;
import inet.db.pool.SmppDBPool;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.sms.network.NetworkConfig;
import inet.sms.network.SessionManager;
import inet.util.Logger;
import inet.util.MOQueue;
import inet.util.MTQueue;
import inet.util.Queue;
import inet.util.SMSTool;
import inet.util.StringTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import sms.network.Session;

public class Server extends Thread {
    /**
     * Scratch values for lookupOwner; they are static and shared, which is why that method is
     * synchronized.
     */
    private static String lookupSuffix = null;
    private static Map ownerCodeMap = null;
    /**
     * Maps the last two digits of a service number to a map from command code to owner username.
     * It is filled only in run, for 85 and 41, so lookupOwner returns null for any other suffix or
     * before run has built the maps.
     */
    private static Map ownerMapsBySuffix = new Hashtable();
    private String senderNumber = "84900000001";
    private String serviceNumber = "8185";
    private ServerSocket serverSocket = null;
    /**
     * Both are created in the constructor, so the getters return null until a Server exists.
     */
    private static Queue requestQueue = null;
    private static Queue responseQueue = null;
    private static Logger logger = null;
    /**
     * Cleared only by exit; processor loops poll it through isRunning.
     */
    private static boolean running = true;
    private static BufferedReader consoleReader = new BufferedReader(new InputStreamReader(System.in));
    private SessionManager sessionManager = null;

    public Server() {
        logger = new Logger(getClass().getName());
        requestQueue = new MOQueue("main_mo_queue");
        responseQueue = new MTQueue("main_mt_queue");
    }

    static Logger getLogger() {
        return logger;
    }

    static ServerSocket getServerSocket(Server server) {
        return server.serverSocket;
    }

    static ServerSocket setServerSocket(Server server, ServerSocket socket) {
        server.serverSocket = socket;
        return socket;
    }

    static boolean isServerRunning() {
        return running;
    }

    /**
     * Clears running so processor loops stop, saves both queue families, releases the pools and
     * the listening socket, then ends the JVM with status 1. The SMPP pool is released here only
     * when the network is disabled.
     */
    public void exit() {
        running = false;
        Queue.storeAllQueueData();
        sms.util.Queue.storeAllQueueData();
        DBPool.release();
        DBPoolX.releaseAll();
        if (!NetworkConfig.isNetworkEnabled()) SmppDBPool.release();
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
                this.serverSocket = null;
            } catch (IOException ioe) {
            }
        }
        System.exit(1);
    }

    /**
     * Shows the previous value in brackets and returns it when the user just presses Enter; a read
     * failure also leaves the input empty and returns prev. The end of the input returns "", which
     * every caller takes as too short to use.
     */
    private static String prompt(String prompt, String prev) {
        String input = "";
        System.out.print(prompt + (prev == null ? "" : " [" + prev + "] "));
        try {
            input = consoleReader.readLine();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        if (input == null) return "";
        if (input.compareTo("") == 0) {
            return prev;
        }
        return input;
    }

    public static Queue getRequestQueue() {
        return requestQueue;
    }

    public static Queue getResponseQueue() {
        return responseQueue;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Keeps owners found with location 2 that have a username, keyed by id, then keeps each prefix
     * code whose owner is among them and that this server handles. Example: code XS with owner id
     * 7, owner 7 named abc, and XS in ServiceConfig.codes gives XS to abc; a code whose owner has
     * no username is dropped.
     */
    private static Map buildOwnerCodeMap(String database) {
        Map ownerMap = new HashMap();
        Map ownerIdNames = new Hashtable();
        Iterator it = new PrefixOwnerDAO(database).findByLocation(2).iterator();
        while (it.hasNext()) {
            PrefixOwner owner = (PrefixOwner) it.next();
            if (owner.getUsername() != null) ownerIdNames.put(owner.getId(), owner.getUsername());
        }
        System.out.println("* Owner with LOCATION = MO/MT_PARTNER and USERNAME is set of " + database + "[" + ownerIdNames.size() + "] " + ownerIdNames.values());
        Map codeOwnerIds = new PrefixDAO(database).findMapNameAndOwnerId();
        for (Object codeKey : codeOwnerIds.keySet()) {
            String code = (String) codeKey;
            String ownerName = (String) ownerIdNames.get(codeOwnerIds.get(code));
            if (ownerName != null && ServiceConfig.codes.contains(code)) ownerMap.put(code, ownerName);
        }
        System.out.println("* Command_codes with be logged into MO/MT_PARTNER of " + database + ": " + ownerMap.keySet() + " ");
        return ownerMap;
    }

    public static synchronized String lookupOwner(String serviceNumber, String command_code) {
        // Example: 8185 gives suffix 85 and the map built from the 8x85 database. The service
        // number needs at least two characters, or substring throws.
        lookupSuffix = serviceNumber.substring(serviceNumber.length() - 2);
        // These statics are shared by all callers (MainProcessor and ResponseProcessor), so the
        // lookups take turns.
        ownerCodeMap = (Map) ownerMapsBySuffix.get(lookupSuffix);
        if (ownerCodeMap != null) return (String) ownerCodeMap.get(command_code);
        return null;
    }

    public static void main(String[] args) {
        Server server = new Server();
        try {
            DBPoolXData.loadData();
            DBConfig.loadProperties();
            ServiceConfig.loadProcessors();
            NetworkConfig.loadProperties();
            HelpConfig.loadProperties();
            DAConfig.loadProperties();
        } catch (Exception e) {
            logger.error("main: " + e.getMessage());
            return;
        }
        System.out.println("Server is starting ...");
        server.start();
    }

    /**
     * Retries one connection every 60 seconds until it succeeds and returns it to the pool before
     * build(1). The caller blocks while the database stays unreachable; an interrupt only cuts one
     * wait short.
     */
    public static void rebuildDBPool() {
        boolean gotConnection = false;
        DBPool.release();
        Connection cnn = null;
        while (!gotConnection) {
            try {
                cnn = DBPool.makeDBConnection();
                gotConnection = true;
            } catch (SQLException e) {
                logger.error("Get DB Connection FAILT. Try later in 60 seconds");
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException iex) {
                }
            }
        }
        if (cnn != null) DBPool.putConnection(cnn);
        DBPool.build(1);
    }

    /**
     * Same retry scheme as rebuildDBPool, for the SMPP pool, ending with build(0).
     */
    public static void rebuildSmppDBPool() {
        boolean gotConnection = false;
        SmppDBPool.release();
        Connection cnn = null;
        while (!gotConnection) {
            try {
                cnn = SmppDBPool.makeDBConnection();
                gotConnection = true;
            } catch (SQLException e) {
                logger.error("Get DB Connection FAILT. Try later in 60 seconds");
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException iex) {
                }
            }
        }
        if (cnn != null) SmppDBPool.putConnection(cnn);
        SmppDBPool.build(0);
    }

    public void run() {
        new PortListenThread(this).start();
        new Timer().start();
        // Pools load before the owner maps below query the 8x85 and 8x41 databases, and before any
        // processor starts.
        DBPool.load();
        DBPoolX.load();
        SmppDBPool.load();
        // The lottery pool is loaded only when XS or KQ is a configured code.
        if (ServiceConfig.codes.contains("XS") || ServiceConfig.codes.contains("KQ")) {
            LotteryDBPool.load();
        }
        ownerMapsBySuffix.put("85", buildOwnerCodeMap(DBPoolXName.SMS_8x85));
        ownerMapsBySuffix.put("41", buildOwnerCodeMap(DBPoolXName.SMS_8x41));
        new MainProcessor().start();
        new ResponseProcessor().start();
        logger.log("CodesList =" + ServiceConfig.codes);
        logger.log("Init Network session");
        if (NetworkConfig.isNetworkEnabled()) {
            this.sessionManager = new SessionManager();
            this.sessionManager.initSession();
            this.sessionManager.startProcessors();
        // The wait loop below spins every 300 ms until a bound session appears, so with the
        // network enabled processors start only after the session is bound.
        Session session = this.sessionManager.getSession();
        if (session == null || !session.isBound()) {
            logger.log("Wait connected to BA..");
            while (session == null || !session.isBound()) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException inex) {
                }
                session = this.sessionManager.getSession();
            }
        }
        }
        logger.log("Startup processor(s)... ");
        // Each processor already got its own request queue in ServiceConfig.loadProcessors.
        for (int i = 0; i < ServiceConfig.processors.size(); i++) {
            ((Processor) ServiceConfig.processors.get(i)).start();
        }
        logger.log(ServiceConfig.processors.size() + " started!");
        while (isRunning()) {
            System.out.println();
            System.out.println("A - Queue size");
            System.out.println("D - Debug ON/OFF");
            System.out.println("I - Timer waiting");
            System.out.println("S - Send submit");
            System.out.println("T - Test process");
            System.out.println("C - Clear cache");
            System.out.println("P - Print cache");
            System.out.println("Q - Quit");
            System.out.println();
            String command = "";
            try {
                command = consoleReader.readLine();
            } catch (Exception e) {
                logger.error("showMenu:" + e.getMessage());
            }
            // A failed read leaves command empty, which matches no option and redraws the menu; at
            // the end of the input the menu stops and the processors run on.
            if (command == null) break;
            // Commands are case-insensitive; unknown input just redraws the menu.
            String cmd = command.toUpperCase();
            if ("A".equals(cmd)) {
                System.out.println(Queue.showQueueNotEmpty());
                System.out.println(sms.util.Queue.showQueueNotEmpty());
            } else if ("D".equals(cmd)) {
                Logger.setVerbose(!Logger.isVerbose());
                System.out.println("Debug mode is " + (Logger.isVerbose() ? "ON" : "OFF"));
            } else if ("I".equals(cmd)) {
                Timer.print();
            } else if ("S".equals(cmd)) {
                sendTestResponse();
            } else if ("C".equals(cmd)) {
                XSBuffer.clear();
            } else if ("T".equals(cmd)) {
                // Builds a local test request and puts it on the main request queue. Sender and
                // service numbers are remembered between uses and offered as defaults; info has
                // none, so Enter leaves it empty. A field of one character or fewer, including the
                // empty string prompt returns at end of input, discards the request.
                SMSRequest rq = new SMSRequest();
                rq.setCommandCode("CP.TEST");
                rq.setRequestId(new BigDecimal(0.0d));
                rq.setMobileOperator("CP.TEST");
                rq.setLocalTest(true);
                this.senderNumber = prompt("Sender Number: ", this.senderNumber);
                this.serviceNumber = prompt("Service Number: ", this.serviceNumber);
                String info = prompt("Info: ", "");
                if (this.senderNumber.length() <= 1 || this.serviceNumber.length() <= 1 || info.length() <= 1) {
                    continue;
                } else {
                    rq.setSenderNumber(this.senderNumber);
                    rq.setServiceNumber(this.serviceNumber);
                    rq.setInfo(info);
                    requestQueue.enqueue(rq);
                }
            } else if ("P".equals(cmd)) {
                XSBuffer.print();
            } else if ("Q".equals(cmd)) {
                // exit ends the JVM, so this loop never sees running turn false.
                exit();
            }
        }
    }

    /**
     * Builds a test response from console input and queues it on the main response queue.
     * Receivers are collected until an entry of five characters or fewer, or end of input; each
     * prompt offers the previous entry, so Enter adds it again. The service number defaults to
     * 8185. Nothing is queued unless sender and info are both longer than one character.
     */
    private void sendTestResponse() {
        SMSResponse response = new SMSResponse();
        response.setCommandCode("CP.TEST");
        response.setRequestId(new BigDecimal(0.0d));
        response.setContentType(0);
        response.setMessageType(0);
        String senderNumber = prompt("Sender Number: ", "");
        String receiverNumber = prompt("Add Receiver Number: ", "");
        while (receiverNumber != null && receiverNumber.length() > 5) {
            response.addReceiverNumber(receiverNumber);
            receiverNumber = prompt("Add Receiver Number: ", receiverNumber);
        }
        String serviceNumber = prompt("Servicde Number: ", "8185");
        String info = prompt("Info: ", "");
        if (senderNumber.length() > 1 && info.length() > 1) {
            response.setSenderNumber(senderNumber);
            // The entry that ended the loop is the one parsed here and used for the mobile
            // operator.
            response.addReceiverNumbers(StringTool.parseStringEx(receiverNumber));
            response.setServiceNumber(serviceNumber);
            response.setMobileOperator(SMSTool.buildMobileOperator(receiverNumber));
            response.setInfo(info);
            responseQueue.enqueue(response);
        }
    }
}
