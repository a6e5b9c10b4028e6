/*
 * Answers SMS calendar requests that start with the LICH keyword. It normalizes the text, takes
 * the mode and an optional date, and uses today's date for missing parts. It then checks ranges,
 * converts between solar and lunar dates with LuniSolarCalendar, and puts one filled response on
 * the response queue. Requests outside this syntax get a usage text instead. run() feeds
 * processRequest from the request queue in an endless loop.
 */
package inet.sms.process;

import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;
import inet.util.Today;

import java.util.Collection;
import java.util.Iterator;

public class LuniSolarProcessor extends Processor {
	private Logger logger = null;
	
	public LuniSolarProcessor(Queue aRequest, Queue aResponse) {
		setRequestQueue(aRequest);
		setResponseQueue(aResponse);
		logger = new Logger(this.getClass().getName());
	}
 
	/**
	 * Takes the shared response queue from Server; no request queue is set in this constructor.
	 */
	public LuniSolarProcessor() {
		setResponseQueue(Server.getResponseQueue()); 	
		logger = new Logger(this.getClass().getName());
	}
	
	public void processRequest(SMSRequest request) {
			int day, month, year;
			
			SMSResponse response;
			
			if(request == null) return;
			
			String info = request.getInfo().trim().toUpperCase();
			
			// Aliases are rewritten to the short form, so "DUONG LICH 1 6 2006" becomes "LICH DA 1
			// 6 2006"; 10 and 7 are the lengths of the two prefixes.
			if(info.startsWith("DUONG LICH")) {
				info= "LICH DA" + info.substring(10);
			} else if(info.startsWith("AM LICH")) {
				info= "LICH AD" + info.substring(7);
			}
			
			if(!info.startsWith("LICH")) {
				response = request.getResponse();
				// A message not starting with LICH after aliasing gets the usage text under
				// command code "Unknown".
				response.setCommandCode("Unknown");
				response.setContentType(0);
				response.setMessageType(22);
				response.setInfo(
					  "Soan tin:\nLICH: lay ngay hien tai\n"
					 + "LICH DA ngay/thang/nam\nLICH AD ngay/thang/nam\n"
					 + "de chuyen ngay Am Lich thanh Duong lich va nguoc lai\n"
					 + "Vidu: LICH AD 05 05 2006"
				);
				getResponseQueue().enqueue(response);
				return;
			}
			
			String command = "LICH";
			// An empty remainder leaves coll null, so plain "LICH" converts today's solar date.
			info = info.substring(4).trim();
			
			Collection coll = null;
			
			if(info.length() > 0) {
				coll = StringTool.parseStringEx(info);
			}
			
			String type = "DUONG";
			Today today = Today.getInstance();
			day = today.getDay();
			month = today.getMonth();
			year = today.getYear();
			int flag = 0;
			
			if(coll != null && coll.size() > 0) {
				Iterator iter = coll.iterator();
				
				// The first token picks the direction: DUONG or DA means the given date is solar,
				// AM or AD means it is lunar.
				if(iter.hasNext()) {
					type = (String)iter.next();
				}
				
				// For AM/AD the defaults become today's lunar date, and flag holds its leap-month
				// marker (lunar[3]). Parsed numbers below replace day, month and year; a parsed
				// month also clears flag, which later goes to Lunar2Solar.
				if(type.equals("AM") || type.equals("AD")) {
					int[] lunar = LuniSolarCalendar.Solar2Lunar(today.getDay(), today.getMonth(), today.getYear());
					day = lunar[0];
					month = lunar[1];
					year = lunar[2];
					flag = lunar[3];
				} else if(type.equals("DUONG") || type.equals("DA")) {
					day = today.getDay();
					month = today.getMonth();
					year = today.getYear();
				}else {
					response = request.getResponse();
					response.setCommandCode(command);
					response.setContentType(0);
					response.setMessageType(22);
					response.setInfo(
						  "Soan tin:\nLICH: lay ngay hien tai\n"
						 + "LICH DA ngay/thang/nam\nLICH AD ngay/thang/nam\n"
						 + "de chuyen ngay Am Lich thanh Duong lich va nguoc lai\n"
						 + "Vidu: LICH AD 05 05 2006"
					);
					getResponseQueue().enqueue(response);
					return;
				}
				
				// A non-numeric token ends parsing; values read before it stay and the rest keep
				// their defaults, so "LICH DA 5 X 2006" uses day 5 with today's month and year.
				try {
					if(iter.hasNext()) {
						day = Integer.parseInt((String)iter.next());
					}
					
					if(iter.hasNext()) {
						month = Integer.parseInt((String)iter.next());
						flag = 0;
					}
					
					if(iter.hasNext()) {
						year = Integer.parseInt((String)iter.next());
						// Two-digit years are widened: 0–29 go to the 2000s and 30–99 to the
						// 1900s, so "06" gives 2006 and "85" gives 1985.
						if(year >= 0 && year < 30) {
							year += 2000;
						} else if(year < 100) {
							year += 1900;
						}
					}
				} catch(NumberFormatException nfe) {
				}
			}
			
			// Day and month must be in their ranges; the year is checked only for its upper bound.
			if(day < 1 || day > 31 || month < 1 || month > 12 || year > 3000) {
				response = request.getResponse();
				response.setCommandCode(type);
				response.setContentType(0);
				response.setMessageType(22);
				response.setInfo(
					  "Soan tin:\nLICH DA ngay thang nam\nhoac\n"
					 + "LICH AD ngay thang nam\nde chuyen ngay Duong lich thanh Am lich va nguoc lai.\n"
					 + "Vidu: LICH DA 01 06 2006\nHoTro:1900000000"
				);
				getResponseQueue().enqueue(response);
				return;
			}

			String reply = null;
			
			// Solar input is converted to lunar; lunar[3] equal to 1 marks a leap month, shown as
			// " nhuan".
			if(type.equals("DUONG") || type.equals("DA")) {
				int[] lunar = LuniSolarCalendar.Solar2Lunar(day, month, year);
				String extra = "";
				
				if(lunar[3] == 1) extra = " nhuan";
				
				String canchi = LuniSolarCalendar.CanChi(lunar[0], lunar[1], lunar[2], lunar[3]);
				
				today = new Today(day, month, year);
				
				reply = "DL " + day + "/" + month + "/" + year
					  + "\n"
					  + "AL " + lunar[0] + "/" + lunar[1] + "/" + lunar[2] + extra
					  + "\n"
					  + today.getDayOfWeek()
					  + "\n"
					  + canchi;
			} else {
				// The lunar date is turned into solar and then back into lunar, so the lunar line
				// and CanChi are computed from the solar result rather than from the raw input.
				int[] solar = LuniSolarCalendar.Lunar2Solar(day, month, year, flag);
				
				int[] lunar = LuniSolarCalendar.Solar2Lunar(solar[0], solar[1], solar[2]);
				String extra = "";
				
				if(lunar[3] == 1) extra = " nhuan";
				
				String canchi = LuniSolarCalendar.CanChi(lunar[0], lunar[1], lunar[2], lunar[3]);
				
				today = new Today(solar[0], solar[1], solar[2]);
				
				reply = "DL " + solar[0] + "/" + solar[1]
					  + "/" + solar[2] + "\n"
					  + "AL " + lunar[0] + "/" + lunar[1] + "/"
					  + lunar[2] + extra
					  + "\n"
					  + today.getDayOfWeek()
					  + "\n"
					  + canchi;
			}
			
			reply = "LICH VAN NIEN\n" + reply + "\n\n[smsapp.example]";
			
			response = request.getResponse();
			response.setCommandCode(command);
			response.setContentType(0);
			// Message type 1 marks a real result; the usage and error replies above use 22.
			response.setMessageType(1);
			response.setInfo(reply);
			getResponseQueue().enqueue(response);
	}
	
	public void run() {
		logger.log("running...");
		// An exception while handling one request is printed and the loop goes on to the next
		// dequeued request.
		while(true) {
			try {
				processRequest((SMSRequest)getRequestQueue().dequeue());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
