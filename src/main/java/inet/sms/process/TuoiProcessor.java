/*
 * Answers zodiac-sign SMS requests: the valid sign names are loaded once from MessageDAO when the
 * processor is built. run dequeues each request, takes the first token after the command word that
 * is one of those names, and looks up a stored message for it. The message parts are put on the
 * response queue; when no message is found, a help text is sent instead. isPremiumService picks
 * the message code and the help wording.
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

public class TuoiProcessor extends Processor {
	private Logger logger = null;
	private MessageDAO messageDAO = null;
	/**
	 * Sign names accepted in a request, filled from the database by loadZodiacOptions.
	 */
	private Collection zodiacOptions = new Vector();
	
	public TuoiProcessor(Queue requestQueue, Queue responseQueue) {
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
		logger = new Logger(getClass().getName());
		messageDAO = new MessageDAO();
		loadZodiacOptions();
	}
	
    public TuoiProcessor() {
    	setResponseQueue(Server.getResponseQueue());
		logger = new Logger(getClass().getName());
		messageDAO = new MessageDAO();
		loadZodiacOptions();
	}
    
	/**
	 * Same rule as in TenProcessor: true when the service number contains "1900" or ends with
	 * "8085" or "8185", and false for null.
	 */
	private static boolean isPremiumService(String mtAddress) {
		// IF mtaddress is a premium rate service ID
		if((mtAddress==null) ||
				(mtAddress.indexOf("1900")<0 && !mtAddress.endsWith("8085") && !mtAddress.endsWith("8185"))) {
			// NOT premium rate service
			return false;
		} else {
			return true;
		}
	}
    
	/**
	 * Runs only from the constructors, so options added to the database later are not seen by an
	 * existing processor.
	 */
	private void loadZodiacOptions(){
	    // Find message-option of service
	    // Find message-option with service
	    Collection c = messageDAO.getListOfOption1("TUOI");
	    
	    // IF found
	    if(c != null){	    	
	    	zodiacOptions.addAll(c);
	    }
	}

	public void run() {
		logger.log("running...");
		SMSRequest request = null;
		SMSResponse response = null;
		String info = null;
		
		while(Server.isRunning()) {
			try {
				// get request
			    request = (SMSRequest) getRequestQueue().dequeue();

			    String sign;
			    // get info-text without space
			    info = request.getInfo().trim().toUpperCase();
			    
			    sign = null;
				Collection arr = StringTool.parseStringEx(info);							
				try{
					Iterator it = arr.iterator();
					// first element = TUOI
					if(it.hasNext()) it.next();
					
					String keyword;
					// find a zodiac option
					while(it.hasNext()) {
						keyword = (String)it.next();
						// The first token that is in the list wins, and later tokens are ignored;
						// with "TUOI GA", sign is "GA" if GA is a loaded option.
						if(zodiacOptions.contains(keyword)) {
							sign = keyword;
							// OK, finish find a value
							break;
						}
					}
			    } catch(Exception e) {
					// A failure while scanning tokens is answered with the help text as type 22.
					logger.error("processRequest: " + e.getMessage());
					response = request.getResponse();
					response.setContentType(0);
					response.setMessageType(22);
			    	if(isPremiumService(request.getServiceNumber())) {
			    		response.setInfo("Xem y nghia 12 con giap,soan:\nTUOI tenConGiap\nVidu: TUOI GA\n\nY nghia TEN (vd:TEN Ly Duc)\nNgaySinh (vd:NS 1 10)\nTruyenCuoi (TC)\nDanhNgon (DN)\n\nHoTro:1900000000");
			    	} else {
						response.setInfo("Y nghia 12 ConGiap,soan:\n" + 
								"TUOI tenConGiap\n" +
								"Vidu: TUOI rong\n\n"+
								"Y nghia TEN:\n" + 
								"Vd: TEN Ly Duc\n\n" + 
								"NgaySinh:\n" +
								"Vd: NS 01 10\n\n" +
								"TruyenCuoi: TC\nDanhNgon: DN\n\n" +
								"HoTro:1900000000");
			    	}
					getResponseQueue().enqueue(response);
					continue;
			    }
			    
			    
			    // Find message from database
			    Message row = null;
				Collection c;
				// Find message-ID with sign
				if (isPremiumService(request.getServiceNumber())) {
					c = messageDAO.findIDByCodeWithOptionIsNULL("TUOI", sign, null, null);
				} else {
					c = messageDAO.findIDByCodeWithOptionIsNULL("TUOI2", sign, null, null);
				}
			    // IF found
			    if((c != null) && (c.size()>0)) {
			    	// Only the first ID returned is used.
			    	BigDecimal id = (BigDecimal) c.iterator().next();
			    	
			    	// Get info by ID
			    	row = messageDAO.getRow(id);
			    	
			    }
			    
			    // IF can find any information about the zodiac sign
			    if(row!=null) {
			    	// send first part text message to user by SMS
			    	response = request.getResponse();
			    	response.setContentType(0);
			    	response.setMessageType(1);
			    	response.setInfo(row.getInfo1());
			    	// send to response queue
			    	getResponseQueue().enqueue(response);
			    	
			    	// IF the message is large
			    	// send second part text message to user by SMS
			    	if((row.getInfo2() != null) && (row.getInfo2().length()>5)) {
			    		// Follow-on parts longer than five characters are sent as type 11, each
			    		// cloned from the previous response.
			    		logger.log("Send info2: " + row.getInfo2());
			    		
			    		response = (SMSResponse) response.clone();
			    		response.setInfo(row.getInfo2());
				    	response.setMessageType(11);			    	
				    	// send to response queue
				    	getResponseQueue().enqueue(response);
			    	}			    	
			    	if((row.getInfo3() != null) && (row.getInfo3().length()>5)) {
			    		
			    		logger.log("Send info3: " + row.getInfo3());
			    		response = (SMSResponse) response.clone();
			    		response.setInfo(row.getInfo3());
				    	response.setMessageType(11);			    	
				    	// send to response queue
				    	getResponseQueue().enqueue(response);
			    	}			    	
			    } else {
			    	// send to system help
			    	response = request.getResponse();
			    	response.setContentType(0);
			    	response.setMessageType(22);
			    	if(isPremiumService(request.getServiceNumber())) {
				    	response.setInfo("Xem y nghia 12 con giap,soan:\nTUOI tenConGiap\nVidu: TUOI GA\n\nY nghia TEN (vd:TEN Ly Duc)\nNgaySinh (vd:NS 1 10)\nTruyenCuoi (TC)\nDanhNgon (DN)\n\nHoTro:1900000000");
			    	} else {
			    		response.setInfo("Y nghia 12 ConGiap,soan:\n" + 
								"TUOI tenConGiap\n" +
								"Vidu: TUOI rong\n\n"+
								"Y nghia TEN:\n" + 
								"Vd: TEN Ly Duc\n\n" + 
								"NgaySinh:\n" +
								"Vd: NS 01 10\n\n" +
								"TruyenCuoi: TC\nDanhNgon: DN\n\n" +
								"HoTro:1900000000");
			    	}
			    	// send to response queue
			    	getResponseQueue().enqueue(response);
			    }
			    
			} catch(Exception e) {
				// An exception here drops only the current request, and the loop goes on.
				logger.error("run: " + e.getMessage());
			}
		}
		
	}
}
