/*
 * Session callback that logs connection and session events, failures through logger.error and
 * successes through logger.log. Each received PDU that is not an ACK is handed to the session, and
 * its ACK is returned.
 */
package inet.sms.network;

import inet.util.Logger;

import sms.network.PDUEvent;
import sms.network.PDUListener;
import sms.pdu.ACK;

/**
 * PDU Listener
 * 
 */
public class NetworkEventListener implements PDUListener {

    private Logger logger = null;

    public void connectionBindFailed(PDUEvent event) {
        logger.error(event.getSource() + ": " + event.getInfo());
    }

    public void connectionBindSucceeded(PDUEvent event) {
        logger.log(event.getSource() + ": " + event.getInfo());
    }

    public void connectionEstablished(PDUEvent event) {
        logger.log(event.getSource() + ": " + event.getInfo());
    }

    public void connectionFailed(PDUEvent event) {
        logger.error(event.getSource() + ": " + event.getInfo());
    }

    public void invalidPDUPrepared(PDUEvent event) {
        logger.error(event.getSource() + ": " + event.getInfo());
    }

    public void invalidPDUReceived(PDUEvent event) {
        logger.error(event.getSource() + ": " + event.getInfo());
    }

    /**
     * Sent PDUs are not logged.
     */
    public void pduSent(PDUEvent event) {
    }

    public void sessionBindFailed(PDUEvent event) {
        logger.error(event.getSource() + ": " + event.getInfo());
    }

    public void sessionStatusChanged(PDUEvent event) {
        // Status 0 is reported as OK and any other value as FALSE.
        logger.log(event.getSource() + ": " + event.getInfo() + ": " + (event.getStatus() == 0 ? "OK" : "FALSE"));
    }

    /**
     * Khi nhan duoc PDU
     */
    public ACK pduReceived(PDUEvent event) {
        ACK ack = null;
        // For a null PDU, or one that is already an ACK, nothing is stored and null is returned.
        // Otherwise the PDU is added to the session's received data and its own ACK is returned to
        // the session.
        if ((event.getPdu() != null) && (!event.getPdu().isACK())) {
			ack = (ACK) event.getPdu().getACK();
			event.getSession().addReceiveData(event.getPdu());
		}
		return ack;
	}

    public NetworkEventListener() {
		logger = new Logger(this.getClass().getName());
	}
}
