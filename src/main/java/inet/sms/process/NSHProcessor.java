/*
 * Answers a two-date SMS request by reading two day/month birth dates, mapping each to one of
 * twelve letters by fixed date ranges, and joining the two letters into a lookup key. The run loop
 * takes each request from the request queue and tokenizes the text after its first three
 * characters. It reads the two dates, asks MessageDAO for a message stored under code "NS2N" with
 * that key, and queues up to three response parts. Malformed input gets a usage reply and a
 * missing message gets an apology, both sent through sendResponse. The boundary timestamps are
 * built in each constructor before run can use them.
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class NSHProcessor extends Processor {
	/**
	 * Inclusive range limits, all in 2006, that getCungLetter compares against; each pair names
	 * the first and last day of one letter's range.
	 */
	private Timestamp boundary20Jan;
	private Timestamp boundary18Feb;
	private Timestamp boundary21Mar;
	private Timestamp boundary19Apr;
	private Timestamp boundary22Jun;
	private Timestamp boundary22Jul;
	private Timestamp boundary22Dec;
	private Timestamp boundary19Jan;
	private Timestamp boundary21May;
	private Timestamp boundary21Jun;
	private Timestamp boundary23Jul;
	private Timestamp boundary22Aug;
	private Timestamp boundary23Sep;
	private Timestamp boundary23Oct;
	private Timestamp boundary19Feb;
	private Timestamp boundary20Mar;
	private Timestamp boundary22Nov;
	private Timestamp boundary21Dec;
	private Timestamp boundary24Oct;
	private Timestamp boundary21Nov;
	private Timestamp boundary20Apr;
	private Timestamp boundary20May;
	private Timestamp boundary23Aug;
	private Timestamp boundary22Sep;
	private Logger logger = null;
	private MessageDAO messageDao = null;
	
	/**
	 * NSHProcessor constructor
	 * @param requestQueue
	 * @param responseQueue
	 */
	public NSHProcessor(Queue requestQueue, Queue responseQueue)
	{
		// Every boundary uses the year 2006, the same year getCungLetter builds its dates in, so
		// only day and month decide the result; boundary19Jan is in the same January as
		// boundary20Jan.
		boundary20Jan = parseDate("20/01/2006");
		boundary18Feb = parseDate("18/02/2006");
		boundary19Feb = parseDate("19/02/2006");
		boundary20Mar = parseDate("20/03/2006");
		boundary21Mar = parseDate("21/03/2006");
		boundary19Apr = parseDate("19/04/2006");
		boundary20Apr = parseDate("20/04/2006");
		boundary20May = parseDate("20/05/2006");
		boundary21May = parseDate("21/05/2006");
		boundary21Jun = parseDate("21/06/2006");
		boundary22Jun = parseDate("22/06/2006");
		boundary22Jul = parseDate("22/07/2006");
		boundary23Jul = parseDate("23/07/2006");
		boundary22Aug = parseDate("22/08/2006");
		boundary23Aug = parseDate("23/08/2006");
		boundary22Sep = parseDate("22/09/2006");
		boundary23Sep = parseDate("23/09/2006");
		boundary23Oct = parseDate("23/10/2006");
		boundary24Oct = parseDate("24/10/2006");
		boundary21Nov = parseDate("21/11/2006");
		boundary22Nov = parseDate("22/11/2006");
		boundary21Dec = parseDate("21/12/2006");
		boundary22Dec = parseDate("22/12/2006");
		boundary19Jan = parseDate("19/01/2006");
		
		// Both queues come from the caller; run dequeues from the request queue and every reply
		// goes to the response queue.
		this.setRequestQueue(requestQueue);
		this.setResponseQueue(responseQueue);
		logger = new Logger(this.getClass().getName());
		messageDao = new MessageDAO();
	}
	
	/**
	 * NSHProcessor constructor
	 */
	public NSHProcessor()
	{
		boundary20Jan = parseDate("20/01/2006");
		boundary18Feb = parseDate("18/02/2006");
		boundary19Feb = parseDate("19/02/2006");
		boundary20Mar = parseDate("20/03/2006");
		boundary21Mar = parseDate("21/03/2006");
		boundary19Apr = parseDate("19/04/2006");
		boundary20Apr = parseDate("20/04/2006");
		boundary20May = parseDate("20/05/2006");
		boundary21May = parseDate("21/05/2006");
		boundary21Jun = parseDate("21/06/2006");
		boundary22Jun = parseDate("22/06/2006");
		boundary22Jul = parseDate("22/07/2006");
		boundary23Jul = parseDate("23/07/2006");
		boundary22Aug = parseDate("22/08/2006");
		boundary23Aug = parseDate("23/08/2006");
		boundary22Sep = parseDate("22/09/2006");
		boundary23Sep = parseDate("23/09/2006");
		boundary23Oct = parseDate("23/10/2006");
		boundary24Oct = parseDate("24/10/2006");
		boundary21Nov = parseDate("21/11/2006");
		boundary22Nov = parseDate("22/11/2006");
		boundary21Dec = parseDate("21/12/2006");
		boundary22Dec = parseDate("22/12/2006");
		boundary19Jan = parseDate("19/01/2006");
		
		// Only the response queue is set here, taken from Server; run dequeues from
		// getRequestQueue, so a request queue must be given through setRequestQueue before the
		// thread starts.
		this.setResponseQueue(Server.getResponseQueue());
		logger = new Logger(this.getClass().getName());
		messageDao = new MessageDAO();
	}
			
	/**
	 * Parses a dd/MM/yyyy string to a midnight Timestamp, creating a new formatter on each call so
	 * no formatter instance is shared between threads.
	 */
	private static Timestamp parseDate(String str) {
		Timestamp ts = null;
		String dateFormat = "dd/MM/yyyy";
	    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	    try {
	    	Date d = formatter.parse(str);
	    	ts = new Timestamp(d.getTime());
	    }
	    catch (Exception ex) {}
		return ts;
	}
	
	/**
	 * Returns the letter whose inclusive 2006 range holds the given day and month. Each test uses
	 * "after or equals" and "before or equals", so both boundary days belong to their range: 20
	 * January gives "K" and 18 February also gives "K".
	 */
	private String getCungLetter(int day, int month) {
		String letter = "";
		// The default SimpleDateFormat is lenient, so an impossible date rolls forward rather than
		// failing: 31/2 becomes 3 March 2006, which falls in the 19 Feb to 20 Mar range and gives
		// "L".
		Timestamp ts = parseDate(""+day+"/"+month+"/2006");
		if ((ts.after(boundary20Jan) || ts.equals(boundary20Jan)) && 
			(ts.before(boundary18Feb) || ts.equals(boundary18Feb))) {
			letter = "K";
		}
		else if ((ts.after(boundary19Feb) || ts.equals(boundary19Feb)) && 
				(ts.before(boundary20Mar) || ts.equals(boundary20Mar))) {
			letter = "L";
		}
		else if ((ts.after(boundary21Mar) || ts.equals(boundary21Mar)) && 
				(ts.before(boundary19Apr) || ts.equals(boundary19Apr))) {
			letter = "A";
		}
		else if ((ts.after(boundary20Apr) || ts.equals(boundary20Apr)) && 
				(ts.before(boundary20May) || ts.equals(boundary20May))) {
			letter = "B";
		}
		else if ((ts.after(boundary21May) || ts.equals(boundary21May)) && 
				(ts.before(boundary21Jun) || ts.equals(boundary21Jun))) {
			letter = "C";
		}
		else if ((ts.after(boundary22Jun) || ts.equals(boundary22Jun)) && 
				(ts.before(boundary22Jul) || ts.equals(boundary22Jul))) {
			letter = "D";
		}
		else if ((ts.after(boundary23Jul) || ts.equals(boundary23Jul)) && 
				(ts.before(boundary22Aug) || ts.equals(boundary22Aug))) {
			letter = "E";
		}
		else if ((ts.after(boundary23Aug) || ts.equals(boundary23Aug)) && 
				(ts.before(boundary22Sep) || ts.equals(boundary22Sep))) {
			letter = "F";
		}
		else if ((ts.after(boundary23Sep) || ts.equals(boundary23Sep)) && 
				(ts.before(boundary23Oct) || ts.equals(boundary23Oct))) {
			letter = "G";
		}
		else if ((ts.after(boundary24Oct) || ts.equals(boundary24Oct)) && 
				(ts.before(boundary21Nov) || ts.equals(boundary21Nov))) {
			letter = "H";
		}
		else if ((ts.after(boundary22Nov) || ts.equals(boundary22Nov)) && 
				(ts.before(boundary21Dec) || ts.equals(boundary21Dec))) {
			letter = "I";
		}
		else if (ts.after(boundary22Dec) || ts.equals(boundary22Dec) ||
				ts.before(boundary19Jan) || ts.equals(boundary19Jan)) 
			{
			letter = "J";
			}
		
		// Stays "" only if none of the twelve ranges matched.
		return letter;
	}
	
	/**
	 * Process incoming SMS request
	 */
	public void run()
	{
        // Handles one request per pass until Server reports it has stopped; a failure inside a
        // pass does not end the loop.
        while(Server.isRunning()) {
        	try {
        		// Get request from request queue
	        	SMSRequest request = (SMSRequest)this.getRequestQueue().dequeue();	        	
				
				// Parse request info [NSH 0312 1008]				
				int day1 = 0;
				int month1= 0;				
				int day2= 0;
				int month2= 0;				
				// Drops the first three characters of the text (the command word in "NSH 0312
				// 1008"); a text shorter than three characters throws here and reaches the outer
				// handler, which sends no reply.
				String info = request.getInfo().substring(3);
				Collection<String> tokens = StringTool.parseStringEx(info);
				try {
					// Tokens fill day1, month1, day2, month2 in that order, each slot taken only
					// while it is still zero; once all four are set, further tokens match no
					// branch and are ignored.
					for (String token : tokens) 
					{
						// A token that fails to parse leaves day1 at zero, so the next token is
						// tried as day1 again.
						if (day1==0)
						{
							if (token.length() > 2) 
							{
								// A token longer than two characters holds day and month together:
								// "0312" gives day 3, month 12, and "031299" cuts the month part
								// "1299" to "12".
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
									// A token of one or two characters gives only the day, and the
									// month comes from the next token, e.g. "NSH 3 12 10 8".
									day1 =Integer.parseInt(token);
								}
								catch (NumberFormatException nfe) {
								}
							}
							
							// Only the upper bounds are checked here; zero or negative values are
							// caught later by the zero test or left to lenient date parsing.
							if (day1 > 31 || month1 > 12) throw new Exception("Invalid date: "+day1+"/"+month1);
						}
						else if (month1==0) 
						{
							// Reached only when day1 is set but month1 is not, which happens after
							// a short day token; a four-digit token already fills month1 and skips
							// this branch.
							try {
								month1 =Integer.parseInt(token);
							}
							catch (NumberFormatException nfe) {
							}
							if (month1 > 12) throw new Exception("Invalid month: "+month1);
						}				
						else if (day2==0)
						{
							// The second date is read the same way as the first: a long token
							// gives day2 and month2 at once, a short one gives only day2.
							if (token.length() > 2) 
							{
								String d1 = token.substring(0,2);
								String m1 = token.substring(2);
								if (m1.length() > 2) m1 = m1.substring(0,2);
								try {
									day2 =Integer.parseInt(d1);
									month2 =Integer.parseInt(m1);
								}
								catch (NumberFormatException nfe) {
								}
							}
							else
							{					
								try {
									day2 =Integer.parseInt(token);
								}
								catch (NumberFormatException nfe) {
								}
							}
							
							// Same upper-bound check as for the first date.
							if (day2 > 31 || month2 > 12) throw new Exception("Invalid date: "+day2+"/"+month2);
						}
						else if (month2==0) 
						{
							try {
								month2 =Integer.parseInt(token);
							}
							catch (NumberFormatException nfe) {
							}
							if (month2 > 12) throw new Exception("Invalid month: "+month2);
						}				
					}
				}
				catch (Exception e) {
					// Any exception thrown while reading tokens is logged and answered with the
					// usage text, then the loop moves on to the next request.
					logger.error("processRequest: "+e.getMessage());
					sendResponse(request.getResponse(),
						"Muon biet ban va nguoi ay?,soan:\nNSH <NgaySinhCuaBan> <NgSinhCuaNguoiAy>\nVidu:\nNSH 0312 1008\n\nBi mat NgSinh,soan:\nNS ngay thang\nVidu:\nNS 0203\n\nHoTro:1900555000");
					continue;
				}
				
				// A date missing its day or month (for example, only one date was sent) gets the
				// same usage text.
				if (day1 == 0 || month1 == 0 || day2 == 0 || month2 == 0) 
				{
					sendResponse(request.getResponse(),
						"Muon biet ban va nguoi ay?,soan:\nNSH <NgaySinhCuaBan> <NgSinhCuaNguoiAy>\nVidu:\nNSH 0312 1008\n\nBi mat NgSinh,soan:\nNS ngay thang\nVidu:\nNS 0203\n\nHoTro:1900555000");
					continue;
				}
				
				String cung1 = getCungLetter(day1, month1);
				System.out.println(""+day1+"/"+month1+ " --> Cung1: "+cung1+"\n");
				String cung2  = getCungLetter(day2, month2);								
				System.out.println(""+day2+"/"+month2+ " --> Cung2: "+cung2+"\n");
				// For "NSH 0312 1008": 3/12 falls in the 22 Nov to 21 Dec range (letter "I"), and
				// 10/8 falls in the 23 Jul to 22 Aug range (letter "E"), so the key is "IE".
				String key = cung1.trim()+cung2.trim();				
				System.out.println("LaSo:="+key);											
				
				// Looks up message ids stored under code "NS2N" for this key; only the first
				// returned id is read.
				Collection ids = messageDao.findIDByCodeWithOptionIsNULL("NS2N", key, null, null);
				Message msg = null;
				if(ids != null && ids.size() > 0)
				{
					Iterator iterator = ids.iterator();
					BigDecimal id = (BigDecimal) iterator.next();		
					msg = messageDao.getRow(id);
				}
				// A found message is sent as up to three parts: info1 always, with message type 1.
				if (msg != null) {
					SMSResponse response = request.getResponse();
					
					// Send info 1
					response.setContentType(0);
					response.setMessageType(1);
					response.setInfo(msg.getInfo1());
					this.getResponseQueue().enqueue(response);
					
					// Send info 2
					if (msg.getInfo2() != null && msg.getInfo2().length() > 10) {
						response = request.getResponse();
						response.setContentType(0);
						response.setMessageType(11);
						response.setInfo(msg.getInfo2());
						this.getResponseQueue().enqueue(response);
					}				
					
					// Send info 3
					if (msg.getInfo3() != null && msg.getInfo3().length() > 10) {
						response = request.getResponse();
						response.setContentType(0);
						response.setMessageType(11);
						response.setInfo(msg.getInfo3());
						this.getResponseQueue().enqueue(response);
					}
				}
				else {
					// No message for the key: reply with an apology through sendResponse.
					sendResponse(request.getResponse(),
						"Xin loi ban! Thong tin ban yeu cau chua co. Ban vui long thuc hien lai sau hoac goi 1900555000 de duoc tro giup.\nXem chi tiet tai:\nsms-portal.example\nfun-portal.example");
				}					
        	}
            catch (Exception e)
            {
                // Prints the stack trace and keeps looping; the request that failed gets no reply.
                e.printStackTrace();
            }
        }
	}
	
	
	/**
	 * Send error response
	 * @param response
	 * @param info
	 */
	private void sendResponse(SMSResponse response, String info)
	{
		// Sends a single plain reply with content type 0 and message type 0; run uses it for both
		// the usage text and the not-found text.
		response.setContentType(0);
		response.setMessageType(0);
		response.setInfo(info);
		this.getResponseQueue().enqueue(response);
	}
}
