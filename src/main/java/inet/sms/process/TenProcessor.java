/*
 * Answers name-meaning SMS requests: each request taken from the request queue has its text
 * normalized, and shorthand topic codes are expanded into fixed topic keywords. The text is then
 * split into a topic and a name. A single-letter name is used directly as the lookup key; a longer
 * name is reduced to one digit by nameNumber using the static letterValues table. The key is used
 * to fetch a stored message through MessageDAO, and up to three message parts, or a help text when
 * nothing fits, are put on the response queue. isPremiumService picks both the message code and
 * the wording of the help text.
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class TenProcessor extends Processor {
	private Logger logger = null;
	private MessageDAO messageDAO = null;
	/**
	 * Topic words that a request token can match; a match becomes the share option of the lookup.
	 * Both constructors fill it with the same seven entries.
	 */
	private Collection keywords = new Vector();
	/**
	 * Maps one-letter uppercase strings to BigDecimal values; the static block fills only A to Z,
	 * so any other character has no entry.
	 */
	private static Map letterValues;
	
	public TenProcessor(Queue requestQueue, Queue responseQueue) {
		keywords.add("SOTHICH");
		keywords.add("TINHDUYEN");
		keywords.add("CONGDANH");
		keywords.add("SUNGHIEP");
		keywords.add("TAILOC");
		keywords.add("CUOCSONG");
		keywords.add("SUCKHOE");
		
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
		logger = new Logger(getClass().getName());
		messageDAO = new MessageDAO();
	}
	
    /**
     * Sets only the response queue, taken from Server; main uses this form just to call
     * nameNumber.
     */
    public TenProcessor() {
    	keywords.add("SOTHICH");
		keywords.add("TINHDUYEN");
		keywords.add("CONGDANH");
		keywords.add("SUNGHIEP");
		keywords.add("TAILOC");
		keywords.add("CUOCSONG");
		keywords.add("SUCKHOE");
    	
		setResponseQueue(Server.getResponseQueue());
		logger = new Logger(getClass().getName());
		messageDAO = new MessageDAO();
	}
    
    // Sums the letter values of the name, then reduces the sum to a single digit
    private int nameNumber(String name) {
    	// A null name yields 0, the same result the 19/91 rule gives.
    	if(name == null) return 0;
    	
    	// Upper-casing is needed because letterValues has only uppercase keys.
    	name = name.trim().toUpperCase();
    	
    	BigDecimal sum = BigDecimal.ZERO;
    	BigDecimal val;
    	String k;
    	// Characters with no entry, such as spaces, digits or accented letters, add nothing. For
    	// "NGUYEN VAN AN" the sum is 3+6+0+4+4+3 + 1+0+3 + 0+3 = 27.
    	for(int i=0; i<name.length(); i++) {
    		k = name.substring(i,i+1);
    		val = (BigDecimal)letterValues.get(k);
    		if(val != null) {
    			sum = sum.add(val);
    		}
    	}
    	logger.log("   "+name+" = "+sum);
    	
    	// Repeatedly adds the decimal digits until one digit is left, so 27 becomes 2+7 = 9.
    	String sNumber = sum.toString();
    	int t;
    	while (sNumber.length()>1) {
    		// The rule is checked at each pass, not only on the first sum: a sum of 199 becomes
    		// "19" after one pass and ends as 0 instead of 1.
    		if(sNumber.equals("91") || sNumber.equals("19")) {
    			sNumber = "0";
    			break;
    		}
    		
    		t=0;
    		for(int i=0; i<sNumber.length(); i++) {
    			t+=Integer.parseInt(sNumber.substring(i,i+1));
    		}
    		sNumber= t+"";
    	}
    	
    	return Integer.parseInt(sNumber);
    }
    
	static {
	    // The values repeat every ten letters (A and K and U are 0, J and T are 9), so a letter's
	    // value is its alphabet position counted from zero, modulo 10.
	    letterValues= new Hashtable();
	    letterValues.put("A",new BigDecimal(0));
	    letterValues.put("B",new BigDecimal(1));
	    letterValues.put("C",new BigDecimal(2));
	    letterValues.put("D",new BigDecimal(3));
	    letterValues.put("E",new BigDecimal(4));
	    letterValues.put("F",new BigDecimal(5));
	    letterValues.put("G",new BigDecimal(6));
	    letterValues.put("H",new BigDecimal(7));
	    letterValues.put("I",new BigDecimal(8));
	    letterValues.put("J",new BigDecimal(9));
	    letterValues.put("K",new BigDecimal(0));
	    letterValues.put("L",new BigDecimal(1));
	    letterValues.put("M",new BigDecimal(2));
	    letterValues.put("N",new BigDecimal(3));
	    letterValues.put("O",new BigDecimal(4));
	    letterValues.put("P",new BigDecimal(5));
	    letterValues.put("Q",new BigDecimal(6));
	    letterValues.put("R",new BigDecimal(7));
	    letterValues.put("S",new BigDecimal(8));
	    letterValues.put("T",new BigDecimal(9));
	    letterValues.put("U",new BigDecimal(0));
	    letterValues.put("V",new BigDecimal(1));
	    letterValues.put("W",new BigDecimal(2));
	    letterValues.put("X",new BigDecimal(3));
	    letterValues.put("Y",new BigDecimal(4));
	    letterValues.put("Z",new BigDecimal(5));
	};
	
	/**
	 * True when the service number contains "1900" or ends with "8085" or "8185"; null counts as
	 * not premium. The result chooses between the TEN and TEN2 message codes and between the two
	 * help texts.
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
	 * Prints 9 for this name, from the sum of 27 traced in nameNumber; the trailing space is
	 * removed by the trim.
	 */
	public static void main(String[] args) {
		TenProcessor test = new TenProcessor();
		System.out.println(test.nameNumber("NGUYEN VAN AN "));
	}
	
	/**
	 * Runs one request per pass until Server stops; each request ends in one or more responses on
	 * the response queue.
	 */
	public void run() {
		logger.log("running...");
		SMSRequest request = null;
		SMSResponse response = null;
		String info = null;
		
		while(Server.isRunning()) {
			try {
				// get request
			    request = (SMSRequest) getRequestQueue().dequeue();
			    
			    // update the information received from the user
			    info = request.getInfo();
			    // The replacements below and the keyword list are all uppercase, so the text is
			    // upper-cased first.
			    info = info.trim().toUpperCase();
			    
			    info = info.replaceAll("Y\u03ff\ufffdU", "YEU");
			    info = info.replaceAll("S\u03ff\ufffd", "SU");
			    
			    // The word CHUDE is replaced by a space, so it never becomes part of the name.
			    info = info.replaceAll("CHUDE", " ");
			    
			    //--- Các trường hợp xử dụng TEN
			    info = info.replaceAll("TY", " TINHDUYEN ");
			    info = info.replaceAll("SN", " SUNGHIEP ");
			    info = info.replaceAll("ST", " SOTHICH ");
			    info = info.replaceAll("SK", " SUCKHOE ");
			    info = info.replaceAll("TD", " TINHDUYEN ");
			    info = info.replaceAll("TL", " TAILOC ");
			    info = info.replaceAll("CD", " CONGDANH ");
			    
			    // Spaced and joined spellings all collapse to one keyword. Re-padding an already
			    // joined keyword only adds spaces, which split it from a name written against it.
			    info = info.replaceAll("SO THICH", " SOTHICH ");
			    info = info.replaceAll("TINHDUYEN", " TINHDUYEN ");
			    info = info.replaceAll("TINH DUYEN", " TINHDUYEN ");
			    info = info.replaceAll("TINH YEU", " TINHDUYEN ");
			    info = info.replaceAll("TINHYEU", " TINHDUYEN ");
			    info = info.replaceAll("CONGDANH", " CONGDANH ");
			    info = info.replaceAll("CONG DANH", " CONGDANH ");
			    info = info.replaceAll("SUNGHIEP", " SUNGHIEP ");
			    info = info.replaceAll("SU NGHIEP", " SUNGHIEP ");
			    info = info.replaceAll("TAILOC", " TAILOC ");
			    info = info.replaceAll("TAI LOC", " TAILOC ");
			    info = info.replaceAll("CUOCSONG", " CUOCSONG ");
			    info = info.replaceAll("CUOC SONG", " CUOCSONG ");
			    info = info.replaceAll("SUCKHOE", " SUCKHOE ");
			    info = info.replaceAll("SUC KHOE", " SUCKHOE ");
			    logger.log("Updated to: "+info);
			    
			    
			    // Get the text part true information
			    String name = null;
			    String share= null;
			    String p;
			    // The first token is the command word and is skipped.
			    Collection params = StringTool.parseStringEx(info);
			    try {
					Iterator it = params.iterator();
					// first element = TEN
					if(it.hasNext()) it.next();
					while(it.hasNext()) {
						p = (String)it.next();
						// The last keyword seen wins, numeric tokens are dropped, and the
						// remaining tokens are joined without spaces. "TEN LY DUC TINHDUYEN" gives
						// the name "LYDUC" and the share "TINHDUYEN".
						if(keywords.contains(p)) {
							share = p;
						} else if(StringTool.isNumberic(p)) {							
						} else if(name==null) {
							name = p;
						} else {
							name = name + p;
						}
					}
			    } catch(Exception e) {
					// An error while walking the tokens is answered with the help text as message
					// type 22, and the loop moves on to the next request.
					logger.error("processRequest: " + e.getMessage());
					response = request.getResponse();
					response.setContentType(0);
			    	response.setMessageType(22);
			    	if(isPremiumService(request.getServiceNumber())) {
			    		response.setInfo("Thong tin ve TEN cua ban,soan:\nTEN chuCaiDau\n"+
								"hoac\nTEN tenDayDu\n\nVd:ban ten Ly Duc:\nTEN D\n"+
								"hoac\nTEN Ly Duc\n\nTtin NgaySinh (vd:NS 1 10)"+
								"\n"+
								"12ConGiap (vd:TUOI rong)");
			    	} else {
			    		
			    		response.setInfo("Thong tin ve TEN,soan:\n" + 
								"TEN tenDayDu\n" +
								"Vidu:\nTEN Ly Duc\n\n" +
								"Bi mat NgaySinh:\nNS ngay thang"+
								"\nVd: NS 01 10\n\n"+
								"NgaySinh 2 nguoi:"+
								"\nVd: NSH 0110 1812"+
								"\n\n12ConGiap\n"
								+"Vd: TUOI rong");
			    	}
			    	
			    	// send to response queue
			    	getResponseQueue().enqueue(response);
					continue;
			    }
			    
			    // IF can not find any information about ten
			    if(name==null) {
			    	// send to system help
			    	response = request.getResponse();
					response.setContentType(0);
			    	response.setMessageType(22);
			    	if(isPremiumService(request.getServiceNumber())) {
			    		response.setInfo("Thong tin ve TEN cua ban,soan:\nTEN chuCaiDau\n"+
								"hoac\nTEN tenDayDu\n\nVd:ban ten Ly Duc:\nTEN D\n"+
								"hoac\nTEN Ly Duc\n\nTtin NgaySinh (vd:NS 1 10)"+
								"\n"+
								"12ConGiap (vd:TUOI rong)");
			    	} else {
			    		
			    		response.setInfo("Thong tin ve TEN,soan:\n" + 
								"TEN tenDayDu\n" +
								"Vidu:\nTEN Ly Duc\n\n" +
								"Bi mat NgaySinh:\nNS ngay thang"+
								"\nVd: NS 01 10\n\n"+
								"NgaySinh 2 nguoi:"+
								"\nVd: NSH 0110 1812"+
								"\n\n12ConGiap\n"
								+"Vd: TUOI rong");
			    	}
			    	
			    	// send to response queue
			    	getResponseQueue().enqueue(response);
			    	continue;
			    }
			    
			    // a single letter is looked up as is, a full name by its number
			    String key;
			    // A one-letter name is looked up by the letter itself with no topic. "TEN D" uses
			    // the key "D"; "LYDUC" uses the key "1" (sum 19 → 10 → 1).
			    if (name.length() == 1) {
			    	key = name;
			    	share = null;
			    } else {
			    	key = "" + nameNumber(name);
			    }
			    
			    // Find message from database
			    Message row = null;
				Collection c;
			    // Find message-ID with key and share
				if(isPremiumService(request.getServiceNumber())) {
					c = messageDAO.findIDByCodeWithOptionIsNULL("TEN", key, share, null);
				} else {
					c = messageDAO.findIDByCodeWithOptionIsNULL("TEN2", key, null, null);
				}
			    // IF found
			    if((c != null) && (c.size()>0)) {
			    	// Only the first ID returned is used.
			    	BigDecimal id = (BigDecimal) c.iterator().next();
			      
			    	// Get info by ID
			    	row = messageDAO.getRow(id);
			    	
			    }
			    
			    // IF can find any information about name
			    if(row!=null) {
			    	// send first part text message to user by SMS
			    	response = request.getResponse();
			    	// The first part goes out as type 1, each follow-on part as type 11, and help
			    	// texts as type 22.
			    	response.setContentType(0);
			    	response.setMessageType(1);
			    	response.setInfo(row.getInfo1());
			    	// send to response queue
			    	getResponseQueue().enqueue(response);
			    	
			    	// IF the message is large
			    	// send second part text message to user by SMS
			    	if((row.getInfo2() != null) && (row.getInfo2().length()>5)) {
			    		response = (SMSResponse) response.clone(); 
			    		response.setInfo(row.getInfo2());
				    	response.setMessageType(11);
				    	// send to response queue
				    	getResponseQueue().enqueue(response);
			    	}
			    	if((row.getInfo3() != null) && (row.getInfo3().length()>5)) {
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
			    		response.setInfo("Thong tin ve TEN cua ban,soan:\nTEN chuCaiDau\n"+
								"hoac\nTEN tenDayDu\n\nVd:ban ten Ly Duc:\nTEN D\n"+
								"hoac\nTEN Ly Duc\n\nTtin NgaySinh (vd:NS 1 10)"+
								"\n"+
								"12ConGiap (vd:TUOI rong)");
			    	} else {
			    		
			    		response.setInfo("Thong tin ve TEN,soan:\n" + 
								"TEN tenDayDu\n" +
								"Vidu:\nTEN Ly Duc\n\n" +
								"Bi mat NgaySinh:\nNS ngay thang"+
								"\nVd: NS 01 10\n\n"+
								"NgaySinh 2 nguoi:"+
								"\nVd: NSH 0110 1812"+
								"\n\n12ConGiap\n"
								+"Vd: TUOI rong");
			    	}
			    	// send to response queue
			    	getResponseQueue().enqueue(response);
			    }
			    
			} catch(Exception e) {
				// An exception here drops only the current request; the loop continues with the
				// next one.
				logger.error("run: " + e.getMessage());
			}
		}
		
	}
}
