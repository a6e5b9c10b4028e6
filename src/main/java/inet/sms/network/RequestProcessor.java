/*
 * Thread that turns DELIVER PDUs from the session's receive queue into SMSRequest objects and puts
 * them on the server-wide request queue used by the service processors. SessionManager starts it
 * with the data receive queue, and the request queue is taken from Server at construction.
 */
package inet.sms.network;

import inet.pdu.SMSRequest;
import inet.sms.process.Server;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.SMSTool;

import java.math.BigDecimal;
import java.sql.Timestamp;

import sms.pdu.Deliver;
import sms.pdu.PDU;
import sms.util.PDUQueue;

/**
 * Processing Request from the queue
 */
public class RequestProcessor extends Thread {

	private PDUQueue dataQueue = null;

	private Queue requestQueue = null;

	private Logger logger = null;

	/**
	 * deliver and request are fields overwritten on every processPDU call; they hold only the PDU
	 * being converted.
	 */
	private Deliver deliver = null;

	private SMSRequest request = null;

	/**
	 * @param dataQueue
	 *            : Queue chua cac PDU nhan duoc
	 */
	public RequestProcessor(PDUQueue dataQueue) {
		this.dataQueue = dataQueue;
		requestQueue = Server.getRequestQueue();
		logger = new Logger(this.getClass().getName());
	}

	public void processPDU(PDU pdu) {
		// chuyen ban tin deliver thanh SMSRequest
		if (pdu.getCommandId() == PDU.DELIVER) {
			deliver = (Deliver) pdu;
			request = new SMSRequest();
			request.setSenderNumber(deliver.getSenderNumber());
			request.setServiceNumber(deliver.getServiceNumber());
			// The mobile operator is derived from the sender number by SMSTool.
			request
					.setMobileOperator(SMSTool.buildMobileOperator(deliver
							.getSenderNumber()));
			request.setCommandCode(deliver.getServiceCode());
			request.setInfo(deliver.getInfo());
			request.setTimeReceived(new Timestamp(System.currentTimeMillis()));
			request.setRequestId(new BigDecimal(deliver.getRequestId()));

			// enqueue
			requestQueue.enqueue(request);
		} else {
			// Any other command id is logged and dropped.
			logger.error("processPDU: unexpected " + pdu);
		}
	}

	public void run() {
		logger.log("RequestProcessor started");
		while (true) {
			try {
				PDU pdu = (PDU) dataQueue.dequeue();
				// A null from dequeue is taken as an empty queue and answered with a 100 ms sleep;
				// exceptions are logged by message and the loop continues.
				if (pdu != null) {
					processPDU(pdu);
				} else
					Thread.sleep(100);
			} catch (Exception e) {
				logger.error("run: " + e.getMessage());
			}
		}
	}
}
