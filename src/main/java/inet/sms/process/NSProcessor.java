/*
 * Answers single-date SMS requests of the form "NS day month [topic]" by normalizing the text,
 * reading a day, an optional month and an optional topic word, and looking up a stored message.
 * Whether the sender used a premium service number (see isPremiumNumber) decides the reply set. It
 * controls topic checking, picks code "NS" with the topic or "NS2" without it, and chooses which
 * help text a failure gets. A found message is sent as up to three parts, and a service number
 * containing "1900" may trigger an extra help message from MobileLogProcess. All replies go
 * through the response queue inherited from Processor.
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

public class NSProcessor extends Processor {
	private Logger logger = null;
	private MessageDAO messageDao = null;
	/**
	 * Topic words accepted after normalization; only premium requests are checked against them.
	 */
	private Collection topics = new Vector();
	
	/**
	 * NSProcessor constructor
	 * @param requestQueue
	 * @param responseQueue
	 */
	public NSProcessor(Queue requestQueue, Queue responseQueue)
	{
		topics.add("TINHYEU");
		topics.add("SUNGHIEP");
		topics.add("TINHCACH");
		topics.add("SUCKHOE");
		// Run dequeues from the request queue given here and sends every reply to the response
		// queue.
		this.setRequestQueue(requestQueue);
		this.setResponseQueue(responseQueue);
		logger = new Logger(this.getClass().getName());
		messageDao = new MessageDAO();
	}
	
	/**
	 * NSProcessor constructor
	 */
	public NSProcessor()
	{
		topics.add("TINHYEU");
		topics.add("SUNGHIEP");
		topics.add("TINHCACH");
		topics.add("SUCKHOE");
		// Only the response queue is set, taken from Server; run dequeues from getRequestQueue, so
		// a request queue must be supplied through setRequestQueue before the thread starts.
		this.setResponseQueue(Server.getResponseQueue());
		logger = new Logger(this.getClass().getName());
		messageDao = new MessageDAO();
	}
	
	/**
	 * True when the number contains "1900" anywhere or ends in "8085" or "8185"; a null number
	 * counts as not premium.
	 */
	private static boolean isPremiumNumber(String number)
	{
		if (number == null) return false;
		if (number.indexOf("1900") >= 0 || number.endsWith("8085") || number.endsWith("8185")) return true;
		else return false;
	}
	
	/**
	 * Process incoming SMS request
	 */
	public void run()
	{
        while(Server.isRunning()) {
        	try {
        		// Get request from request queue
	        	SMSRequest request = (SMSRequest)this.getRequestQueue().dequeue();	        	
				
				// Parse request info [NS 21 08]				
				int day1 = 0;
				int month1= 0;				
				String topic = null;
				// Upper-casing comes first so that every replacement below matches lowercase input
				// too.
				String info = request.getInfo().trim().toUpperCase();
				// Must come before the "SN" replacement: "SN 21 08" becomes "NS  21 08", whereas
				// without this step the leading SN would be turned into " SUNGHIEP ".
				if (info.startsWith("SN")) info = "NS "+info.substring(2);
				info = info.replaceAll("CHUDE"," ");				
			    // Two-letter topic codes expand to full words, so "NS 21 08 TY" becomes "NS 21 08
			    // TINHYEU ".
			    info = info.replaceAll("TY", " TINHYEU ");
			    info = info.replaceAll("SN", " SUNGHIEP ");
			    info = info.replaceAll("TC", " TINHCACH ");
			    info = info.replaceAll("SK", " SUCKHOE ");
			    
			    // Long and spaced spellings collapse to the topic words listed in topics, e.g.
			    // "TINH DUYEN" and "TINH YEU" both become "TINHYEU", padded with spaces.
			    info = info.replaceAll("TINHDUYEN", " TINHYEU ");
			    info = info.replaceAll("TINH DUYEN", " TINHYEU ");
			    info = info.replaceAll("TINHYEU", " TINHYEU ");
			    info = info.replaceAll("TINH YEU", " TINHYEU ");
			    
			    info = info.replaceAll("SUNGHIEP", " SUNGHIEP ");
			    info = info.replaceAll("SU NGHIEP", " SUNGHIEP ");
			    
			    info = info.replaceAll("TINHCACH", " TINHCACH ");
			    info = info.replaceAll("TINH CACH", " TINHCACH ");
			    
			    info = info.replaceAll("SUCKHOE", " SUCKHOE ");
			    info = info.replaceAll("SUC KHOE", " SUCKHOE ");
			    logger.log("Updated to: "+info);
								
				Collection<String> tokens = StringTool.parseStringEx(info);
				Iterator iterator = null;
				try {
					iterator = tokens.iterator();
					// Skip the command keyword
					if (iterator.hasNext()) iterator.next();
					while (iterator.hasNext()) {
						String token = (String) iterator.next();
					   // A token that does not parse leaves day1 at zero, so every later token is
					   // tried as the day again; for this reason a topic word is only picked up
					   // after a nonzero day.
					   if (day1==0)
						{
							if (token.length() > 2) 
							{
								// A long token holds day and month together: "2108" gives day 21,
								// month 8.
								String d1 = token.substring(0,2);
								String m1 = token.substring(2);
								if (m1.length() > 2) m1 = m1.substring(0,2);
								try {
									day1 =Integer.parseInt(d1);
									month1 =Integer.parseInt(m1);
								}
								catch (NumberFormatException nfe) {
								}
							}
							else
							{					
								try {
									day1 =Integer.parseInt(token);
								}
								catch (NumberFormatException nfe) {
								}
							}
							
							// A day above 31 with no month read yet is split into digits: 21
							// stays, but 58 gives day 5 and month 8.
							if (day1 > 31 && month1 == 0) {
								month1 = day1 %10;
								day1 = day1 /10;
							}
							continue;
						}
						else if (month1==0 && StringTool.isNumberic(token)) 
						{
							try {
								month1 =Integer.parseInt(token);
							}
							catch (NumberFormatException nfe) {
							}
							if (month1 > 12) throw new Exception("Invalid month: "+month1);
							continue;
						}
						else if (!StringTool.isNumberic(token))
						{
							// The first non-numeric token after the day is taken as the topic, and
							// reading stops there.
							topic = token;
							break;
						}
					}
				}
				catch (Exception e) {
					logger.error("processRequest: "+e.getMessage());
					// Any exception while reading tokens gets a help reply with message type 22;
					// premium and other numbers get different help texts.
					SMSResponse response = request.getResponse();
					
					response.setContentType(0);
					response.setMessageType(22);
					
					if (isPremiumNumber(request.getServiceNumber())) {
						response.setInfo(
						"Thong tin NgaySinh,soan:\nNS ngay\nhoac\nNS ngay thang\n\n-Ban sinh ngay 1/10:\nNS 01\nhoac\nNS 01 10\n\nTtin TEN (vd:TEN HoaMai)\n12ConGiap (vd:TUOI rong)\nHoTro:1900555000");
					}
					else {
						response.setInfo(
						"Bi mat NgaySinh,soan:\nNS ngay thang\nVidu:\nNS 01 10\n\nNgaySinh 2 nguoi:\nNSH  nsCuaBan nsCuaNguoiAy\nVidu:\nNSH 0110 1812\n\nY nghia ten:\nTEN hoTen\n\nHoTro:1900555000");
					}
										
					this.getResponseQueue().enqueue(response);
					continue;
				}
				
				// Only premium requests have their topic validated; an unknown topic gets the
				// topic usage text. A request without a topic passes through.
				if (topic != null && isPremiumNumber(request.getServiceNumber())) {
					if (!topics.contains(topic)) {
						SMSResponse response = request.getResponse();
						
						response.setContentType(0);
						response.setMessageType(22);
									
						response.setInfo("De xem thong tin chi tiet ve ngay sinh,soan tin:\nNS <ngay> <thang> <chude>\nChuDe=TINHYEU, SUNGHIEP, TINHCACH, SUCKHOE\nVidu:\nNS 01 10 TINHYEU\n\nHoTro:1900555000");
					
						this.getResponseQueue().enqueue(response);
						continue;
					}
				}
				
				// A zero day or month is passed to the lookup as null.
				String day = day1 == 0 ? null : day1+"";
				String month = month1 == 0 ? null : month1 + "";
				Collection ids = null;
				// Premium requests look up code "NS" including the topic (null when none was
				// given); other requests look up "NS2" and ignore any topic. Only the first
				// returned id is read.
				if (isPremiumNumber(request.getServiceNumber())) {
					ids = messageDao.findIDByCodeWithOptionIsNULL("NS", day, month, topic);
				}
				else {
					ids = messageDao.findIDByCodeWithOptionIsNULL("NS2", day, month, null);
				}
				Message msg = null;
				if(ids != null && ids.size() > 0)
				{
					BigDecimal id = (BigDecimal) ids.iterator().next();
					msg = messageDao.getRow(id);						
				}
				if (msg != null) {
					SMSResponse response = request.getResponse();
					
					// Send info 1
					response.setContentType(0);
					// Info1 is sent with message type 1. Info2 and info3 follow only when longer
					// than 5 characters, each as a clone of this response that keeps its content
					// type but gets message type 11.
					response.setMessageType(1);
					response.setInfo(msg.getInfo1());
					this.getResponseQueue().enqueue(response);
					
					// Send info 2
					if (msg.getInfo2() != null && msg.getInfo2().length() > 5) {
						logger.log("Send info2: "+msg.getInfo2());
						SMSResponse response2 = (SMSResponse) response.clone();
						response2.setInfo(msg.getInfo2());
						response2.setMessageType(11);
						this.getResponseQueue().enqueue(response2);
					}				
					
					// Send info 3
					if (msg.getInfo3() != null && msg.getInfo3().length() > 5) {
						logger.log("Send info3: "+msg.getInfo3());
						SMSResponse response3 = (SMSResponse) response.clone();
						response3.setInfo(msg.getInfo3());
						response3.setMessageType(11);
						this.getResponseQueue().enqueue(response3);
					}
					
					// Only a service number containing "1900" triggers this extra lookup, which is
					// narrower than isPremiumNumber. The help text is sent only when it is longer
					// than 100 characters.
					if (request.getServiceNumber().indexOf("1900") >= 0) {
						String data = MobileLogProcess.lookupHelp(request.getSenderNumber(), "DA");
						if (data != null && data.length() > 100) {
							SMSResponse helpData = request.getResponse();
							helpData.setInfo(data);
							helpData.setMessageType(0);
							this.getResponseQueue().enqueue(helpData);
						}
					}
				}
				else {
					// No message found: the same premium-dependent help text as for parse errors
					// is sent, with message type 22.
					SMSResponse response = request.getResponse();
					
					response.setContentType(0);
					response.setMessageType(22);
					
					if (isPremiumNumber(request.getServiceNumber())) {
						response.setInfo(
						"Thong tin NgaySinh,soan:\nNS ngay\nhoac\nNS ngay thang\n\n-Ban sinh ngay 1/10:\nNS 01\nhoac\nNS 01 10\n\nTtin TEN (vd:TEN HoaMai)\n12ConGiap (vd:TUOI rong)\nHoTro:1900555000");
					}
					else {
						response.setInfo(
						"Bi mat NgaySinh,soan:\nNS ngay thang\nVidu:\nNS 01 10\n\nNgaySinh 2 nguoi:\nNSH  nsCuaBan nsCuaNguoiAy\nVidu:\nNSH 0110 1812\n\nY nghia ten:\nTEN hoTen\n\nHoTro:1900555000");
					}
					
					this.getResponseQueue().enqueue(response);
				}					
				
        	}
            catch (Exception e)
            {
                // The error is logged and the loop continues; the request that failed gets no
                // reply.
                logger.error("run: "+e.getMessage());
            }
        }
	}	
}
