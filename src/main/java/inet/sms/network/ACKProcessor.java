/*
 * Background thread that drains the acknowledgement queue, feeds each ACK to the shared waiting
 * table, then logs the status with the table's current size. SessionManager creates and starts it
 * with the same queue and table it gives the session, so it sees every ACK the session places
 * there.
 */
package inet.sms.network;

import inet.util.Logger;

import sms.network.WaitingTable;
import sms.pdu.ACK;
import sms.pdu.PDU;
import sms.util.PDUQueue;

/**
 * Processing ACK from the queue
 */
public class ACKProcessor extends Thread {

    private PDUQueue ackQueue = null;

    private Logger logger = null;

    private WaitingTable waitingTable = null;

    public ACKProcessor(PDUQueue responseQueue, WaitingTable table) {
        ackQueue = responseQueue;
        waitingTable = table;
        logger = new Logger(this.getClass().getName());
    }

    public void run() {
        logger.log("ACKProcessor started");
        // Loops forever: a null from dequeue means nothing is queued, so it sleeps 100 ms instead
        // of spinning, and any exception is printed without ending the thread.
        while (true) {
            try {
                PDU pdu = (PDU) ackQueue.dequeue();
                if (pdu != null) {
                    processResponse(pdu);
                } else
                    Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void processResponse(PDU pdu) {
        if (pdu.isRequest()) {
            logger.error("processResponse: not a response: " + pdu);
        }
        waitingTable.checkWaiting((ACK) pdu);
        // status 0 = OK
        if (pdu.getStatus() == 0) {
            logger.log("   YES [" + waitingTable.getData().size() + "]");
        } else {
            logger.log("   NO [" + waitingTable.getData().size() + "]: " + pdu.getStatus());
        }
    }
    
}
