/*
 * Owns the single gateway session, the four PDU queues and the waiting table it shares with the
 * processors. getInstance builds the manager, binds the session, then starts RequestProcessor on
 * the data receive queue and ACKProcessor on the ACK receive queue. Outgoing PDUs go on the queue
 * returned by getDataSendQueue.
 */
package inet.sms.network;

import inet.util.Logger;

import sms.network.Session;
import sms.network.WaitingTable;
import sms.util.PDUQueue;
import sms.util.Util;

/**
 * Session Manager
 */
public class SessionManager {

    private static SessionManager instance = null;

    private Session session = null;

    private PDUQueue dataReceiveQueue = null;

    private PDUQueue dataSendQueue = null;

    private PDUQueue ackReceiveQueue = null;

    private PDUQueue ackSendQueue = null;

    private WaitingTable waitingTable = null;

    private Logger logger = new Logger(this.getClass().getName());

    public SessionManager() {
        dataReceiveQueue = new PDUQueue("data_receive");
        dataSendQueue = new PDUQueue("data_send");

        ackReceiveQueue = new PDUQueue("ack_receive");
        ackSendQueue = new PDUQueue("ack_send");

        waitingTable = new WaitingTable();

        session = null;
        // The constructor registers the singleton itself, so any direct new SessionManager()
        // replaces the instance that getInstance returns.
        instance = this;
    }

    public PDUQueue getDataSendQueue() {
        return dataSendQueue;
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            SessionManager sm = new SessionManager();
            sm.initSession();
            sm.startProcessors();
        }
        return instance;
    }

    public Session getSession() {
        // A null session is rebuilt and rebound on demand.
        if (session == null) {
            logger.error("Session is null --> Init a new Session connecting to Balancer.");
            initSession();
        }
        return session;
    }

    public void initSession() {

        // Settings come from the NetworkConfig statics, so loadProperties must already have run;
        // the password is passed through Util.MD5 first.
        session = new Session(NetworkConfig.USERNAME, Util.MD5(NetworkConfig.PASSWORD),
                NetworkConfig.IP_ADDRESS, NetworkConfig.PORT, new NetworkEventListener());
        session.initParams(dataReceiveQueue, dataSendQueue, ackSendQueue, ackReceiveQueue,
                waitingTable);
        session.setAsync(true);
        session.setMode(0);
        session.setNumConnection(2, 2);
        session.setAutoReBind(true);
        session.setTransIdPrefix("INET");
        // Binding is requested only after the queues and options are in place.
        session.bindAsClient();
    }

    /**
     *  bat dau dich vu
     */
    public void startProcessors() {
        (new RequestProcessor(dataReceiveQueue)).start();
        (new ACKProcessor(ackReceiveQueue, waitingTable)).start();
    }

}
