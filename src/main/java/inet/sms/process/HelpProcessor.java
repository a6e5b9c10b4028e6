/*
 * Answers help requests with a stored message whose code matches the first words of the request
 * text. run takes each request from the request queue and calls handleRequest. handleRequest
 * queries MessageDAO, enqueues a description reply and, when present, a follow-up reply itself. It
 * then returns null, so run enqueues nothing more for that request.
 */
package inet.sms.process;

import inet.db.message.Message;
import inet.db.message.MessageDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class HelpProcessor extends Processor {
	private Logger logger = null;
	private MessageDAO messageDao = null;

	public HelpProcessor(Queue requestQueue, Queue responseQueue) {
		super.setRequestQueue(requestQueue);
		super.setResponseQueue(responseQueue);
		logger = new Logger(getClass().getName());
		messageDao = new MessageDAO();
	}

	public HelpProcessor() {
		setResponseQueue(Server.getResponseQueue());
		logger = new Logger(getClass().getName());
		messageDao = new MessageDAO();
	}

	/**
	 * The uppercased text is split by StringTool.parseStringEx, and up to three tokens become p1
	 * to p3. Missing tokens stay null, and all three are passed to findIDByCode.
	 */
	private SMSResponse handleRequest(SMSRequest request) {
		String info1;
		String info2 = null;
		String p1=null; 
		String p2=null; 
		String p3=null; 
		int messageType;
		String arg = request.getInfo().toUpperCase();
		Collection params = StringTool.parseStringEx(arg);
		try {
			Iterator iterator = params.iterator();
			if (iterator.hasNext()) p1 = (String) iterator.next();
			if (iterator.hasNext()) p2 = (String) iterator.next();
			if (iterator.hasNext()) p3 = (String) iterator.next();
		} catch (Exception e) {
			logger.error("processRequest: "+e.getMessage());
			SMSResponse response = request.getResponse();
			response.setContentType(0);
			response.setMessageType(22);
			response.setInfo("Noi dung ban yeu cau khong co hoac chua duoc cap nhat. Ban vui long kiem tra lai tin nhan tai dia chi http://support.example hoac goi 1900000000 de duoc tro giup.");
			return response;
		}
		Collection list = messageDao.findIDByCode(p1, p2, p3, null);
		Message message = null;
		// When several ids match, only the first in the collection's order is read.
		if (list != null && list.size() > 0) {
			BigDecimal[] ids = new BigDecimal[list.size()]; 
			list.toArray(ids);
			BigDecimal id = ids[0];
			message = messageDao.getRow(id);
		}
		if (message != null) {
			info1 = message.getInfo1();
			info2 = message.getInfo2();
			messageType = 1;
		} else {
			info1 = "Noi dung ban yeu cau khong co hoac chua duoc cap nhat. Ban vui long kiem tra lai tin nhan tai dia chi http://support.example hoac goi 1900000000 de duoc tro giup.";
			// No match gives message type 24 and a fixed not-found text.
			messageType = 24;
		}
		SMSResponse response = request.getResponse();
		// The first token, when present, replaces the response's command code.
		if (p1 != null && p1.length() > 0) response.setCommandCode(p1);
		response.setContentType(0);
		response.setMessageType(messageType);
		response.setInfo(info1);
		// mo ta dich vu
		getResponseQueue().enqueue(response);
		// gui bo sung
		if (info2 != null && info2.length() > 10) {
			logger.log("Send info2: "+info2);
			SMSResponse response2 = (SMSResponse)response.clone();
			response2.setInfo(info2);
			getResponseQueue().enqueue(response2);
		}
		return null; // da gui o tren
	}

	/**
	 * Errors are logged and the request is dropped, with no retry.
	 */
	public void run() {
		logger.log("running...");
		while (Server.isRunning()) {
			try {
				SMSRequest request = (SMSRequest)getRequestQueue().dequeue();
				SMSResponse response = handleRequest(request);
				if (response != null) {
					getResponseQueue().enqueue(response);
				}
			} catch (Exception e) {
				logger.error("run: "+e.getMessage());
			}
		}
	}

}
