/*
 * Answers DD requests for mobile phone prices from message rows in the database, taking one
 * request at a time from the request queue. At construction it loads the maker names stored for
 * DD; these both check the maker token and fill the syntax reply. Each request is normalised and
 * split into command, maker and model. It is then looked up and answered with the stored text or a
 * help text. A long second text goes out as a further message.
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
import java.util.Vector;

public class DDProcessor extends Processor {
	private Logger logger = null;
	private MessageDAO messageDao = null;
	/**
	 * Upper-cased maker names, used to check the second token; hangSxText keeps the same names in
	 * stored case, comma-joined, for the syntax reply.
	 */
	private Collection hangSxList = new Vector();
	private String hangSxText = "";
	public DDProcessor(Queue requestQueue, Queue responseQueue) {
		super();
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
		logger = new Logger(this.getClass().getName());
		messageDao = new MessageDAO();
		loadHangSxList();
	}	
	
	public DDProcessor() {
		super();
		setResponseQueue(Server.getResponseQueue());
		logger = new Logger(this.getClass().getName());
		messageDao = new MessageDAO();
		loadHangSxList();
	}
	
	private void loadHangSxList() {
		Collection col;
		// A null result leaves both empty, so every request that carries a maker token then gets
		// the syntax reply.
		if ((col = messageDao.getListOfOption1("DD")) == null)
			return;
		for (Iterator iter = col.iterator(); iter.hasNext(); ) {
			String opt1 = (String)iter.next();
			hangSxList.add(opt1.toUpperCase());
			hangSxText += opt1;
			if (iter.hasNext()) 
				hangSxText += ",";
		}
		logger.log("HangSx: "+hangSxList);
	}
	
	public void run() 
	{
		SMSRequest request;
		SMSResponse response;
		while(Server.isRunning()) {
			try {
				request = (SMSRequest)getRequestQueue().dequeue();
				String keyword = request.getInfo().trim();
				keyword = keyword.toUpperCase();
				// The replacements hit any occurrence, not just whole words: 'dd ss c3' becomes
				// 'DD  SAMSUNG  C3' before it is split.
				keyword = keyword.replaceAll("SS", " SAMSUNG ");
				keyword = keyword.replaceAll("SE", " SONYERICSSON ");
				logger.log("Updated to: " + keyword);
				Collection params = StringTool.parseStringEx(keyword);
				String command = null;
				String param1 = null;
				String param2 = null;
				try {
					// First token is the command, then maker and model; tokens after the third are
					// ignored.
					Iterator iter = params.iterator();
					if (iter.hasNext())
						command = (String)iter.next();
					while (iter.hasNext()) {
						String param = (String)iter.next();
						if (param1 == null)
							param1 = param;
						else {
							param2 = param;
							break;
						}					
					}
				}
				catch (Exception ex) {//invalid format
					logger.error("processRequest: "+ex.getMessage());
					response = request.getResponse();
					response.setCommandCode(command + ".INV");
					response.setContentType(0);
					response.setMessageType(22);
					response.setInfo("Xem gia dien thoai DiDong,soan:\nDD <HangSx>"+
									"\nHangSx:NOKIA,SAMSUNG,SIEMENS,SONY,O2,LENOVO,BIRD,LG,..\n"+
									"Chi tiet tung may:\nDD <HangSx> <TenMay>\nVidu: DD Nokia 6610");
					getResponseQueue().enqueue(response);
					continue;
				}
				// A missing maker skips this check, and the lookup below then runs with a null
				// maker.
				if ((param1 != null) && !hangSxList.contains(param1)) {
					// Gui loi nhac ve cu phap
					response = request.getResponse();
					response.setContentType(0);
					response.setMessageType(22);
					response.setInfo("Gia DT DiDong,soan:\nDD <HangSx>\nHangSx:"+hangSxText);
					getResponseQueue().enqueue(response);
					continue;
				}
				// Only the first matching id is used.
				Collection ids = messageDao.findIDByCodeWithOptionIsNULL(command, param1, param2, null);
				BigDecimal id;
				Message message = null;
				if (ids != null && ids.size() > 0) {
					id = (BigDecimal)ids.iterator().next();
					message = messageDao.getRow(id);
				}
				if (message != null) {
					response = request.getResponse();
					response.setContentType(0);
					response.setMessageType(1);
					response.setInfo(message.getInfo1());
					getResponseQueue().enqueue(response);
					
					// The second part goes only when longer than 5 characters, as a clone of the
					// first response with its own message type.
					if (message.getInfo2() != null && message.getInfo2().length() > 5) {
						logger.log("Send info2: "+message.getInfo2());
						// send the second part of the info as another message
						SMSResponse response2 = (SMSResponse)response.clone();
						response2.setInfo(message.getInfo2());
						response2.setMessageType(11);
						getResponseQueue().enqueue(response2);														
					}
				}
				else {
					// No row found, so the generic usage text is sent.
					response = request.getResponse();
					response.setContentType(0);
					response.setMessageType(22);
					response.setInfo("Xem gia dien thoai DiDong,soan:\nDD <HangSx>"+
									"\nHangSx:NOKIA,SAMSUNG,SIEMENS,SONY,O2,LENOVO,BIRD,LG,..\n"+
									"Chi tiet tung may:\nDD <HangSx> <TenMay>\nVidu: DD Nokia 6610");
					getResponseQueue().enqueue(response);
				}
			}
			catch (Exception ex) {
				// Any failure drops the current request after logging, and the loop takes the next
				// one.
				logger.error("run: "+ex.getMessage());
			}
		} // end while		
	}
}
