/*
 * Answers SMS compatibility queries taken from a request queue: NS2N or SN2N with two birth dates,
 * and TEN2N with names. run() parses two day/month pairs and maps each to a one-letter sign code
 * through getCungCode, which compares the date against the fixed boundary timestamps. It joins
 * both letters into the key looked up under code NS2N. TEN2N requests go to handleTenRequest,
 * which turns the name text into a single-digit key under code TEN2N. A found message goes out
 * through sendMessageInfo as up to three responses, while bad input or a missing message gets a
 * fixed text through sendReply, which also records "DA" for the sender in MobileLogProcess.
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

public class MessageProcessor2 extends Processor
{
	/* Ngay Sinh */
	// Bao Binh
    private Timestamp boundaryJan20 = parseDate("20/01/2006");
    /**
     * Each pair of fields holds the inclusive first and last day of one sign's range. All are
     * pinned to 2006, so getCungCode, which builds its input in the same year, compares only day
     * and month. A failed parse would leave a field null.
     */
    private Timestamp boundaryFeb18 = parseDate("18/02/2006");
    // Bao Ngu
    private Timestamp boundaryFeb19 = parseDate("19/02/2006");
    private Timestamp boundaryMar20 = parseDate("20/03/2006");
    // Bach Duong
    private Timestamp boundaryMar21 = parseDate("21/03/2006");
    private Timestamp boundaryApr19 = parseDate("19/04/2006");
    // Kim Nguu
    private Timestamp boundaryApr20 = parseDate("20/04/2006");
    private Timestamp boundaryMay20 = parseDate("20/05/2006");
    // Song Tu
    private Timestamp boundaryMay21 = parseDate("21/05/2006");
    private Timestamp boundaryJun21 = parseDate("21/06/2006");
    // Cu Giai
    private Timestamp boundaryJun22 = parseDate("22/06/2006");
    private Timestamp boundaryJul22 = parseDate("22/07/2006");
    // Su Tu
    private Timestamp boundaryJul23 = parseDate("23/07/2006");
    private Timestamp boundaryAug22 = parseDate("22/08/2006");
    // Xu Nu
    private Timestamp boundaryAug23 = parseDate("23/08/2006");
    private Timestamp boundarySep22 = parseDate("22/09/2006");
    // Thien Binh
    private Timestamp boundarySep23 = parseDate("23/09/2006");
    private Timestamp boundaryOct23 = parseDate("23/10/2006");
    // Thien Yet
    private Timestamp boundaryOct24 = parseDate("24/10/2006");
    private Timestamp boundaryNov21 = parseDate("21/11/2006");
    // Nhan Ma
    private Timestamp boundaryNov22 = parseDate("22/11/2006");
    private Timestamp boundaryDec21 = parseDate("21/12/2006");
    // Ma Ket
    private Timestamp boundaryDec22 = parseDate("22/12/2006");
    /**
     * boundaryJan19 lies at the start of the same year rather than the next, so the Ma Ket range
     * wraps around, and getCungCode joins its two tests with OR instead of AND.
     */
    private Timestamp boundaryJan19 = parseDate("19/01/2006");
    
    private Logger logger = null;
    private MessageDAO messageDao = null;

    public MessageProcessor2(Queue a_requestQueue, Queue a_responseQueue)
    {
        super();
        setRequestQueue(a_requestQueue);
        setResponseQueue(a_responseQueue);
        logger = new Logger(this.getClass().getName());
        messageDao = new MessageDAO();
    }

    /**
     * Sets only the response queue. run() dequeues from getRequestQueue(), so a request queue has
     * to be supplied through setRequestQueue before run() starts.
     */
    public MessageProcessor2()
    {
        super();
        setResponseQueue(Server.getResponseQueue());
        logger = new Logger(this.getClass().getName());
        messageDao = new MessageDAO();
    }
    
    /**
     * Builds a new SimpleDateFormat on every call, so no formatter is shared between calls. Any
     * parse exception yields null instead of propagating.
     */
    private static Timestamp parseDate(String inputText)
    {
        SimpleDateFormat dateInputFormat = new SimpleDateFormat("dd/MM/yyyy");
        try
        {
	        Date date = dateInputFormat.parse(inputText);
	        return new Timestamp(date.getTime());
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    private String getCungCode(int day, int month)
    {
        String cungCode = "";
        // SimpleDateFormat is lenient by default, so an impossible day rolls forward rather than
        // failing. For example, 31/2 becomes 3 March 2006 and gets that day's range, "L".
        Timestamp inputed = parseDate(day + "/" + month + "/" + "2006");
        // BAO BINH *K*
        if ((inputed.after(boundaryJan20) || inputed.equals(boundaryJan20))
                && (inputed.before(boundaryFeb18) || inputed.equals(boundaryFeb18)))
        {
        	cungCode = "K";
        }
        // BAO NGU *L*
        else if ((inputed.after(boundaryFeb19) || inputed.equals(boundaryFeb19))
                && (inputed.before(boundaryMar20) || inputed.equals(boundaryMar20)))
        {
        	cungCode = "L";
        }
        // BACH DUONG *A*
        else if ((inputed.after(boundaryMar21) || inputed.equals(boundaryMar21))
                && (inputed.before(boundaryApr19) || inputed.equals(boundaryApr19)))
        {
        	cungCode = "A";
        }
        // KIM NGUU *B*
        else if ((inputed.after(boundaryApr20) || inputed.equals(boundaryApr20))
                && (inputed.before(boundaryMay20) || inputed.equals(boundaryMay20)))
        {
        	cungCode = "B";
        }
        // SONG TU *C*
        else if ((inputed.after(boundaryMay21) || inputed.equals(boundaryMay21))
                && (inputed.before(boundaryJun21) || inputed.equals(boundaryJun21)))
        {
        	cungCode = "C";
        }
        // CU GIAI *D*
        else if ((inputed.after(boundaryJun22) || inputed.equals(boundaryJun22))
                && (inputed.before(boundaryJul22) || inputed.equals(boundaryJul22)))
        {
        	cungCode = "D";
        }
        // SU TU *E*
        else if ((inputed.after(boundaryJul23) || inputed.equals(boundaryJul23))
                && (inputed.before(boundaryAug22) || inputed.equals(boundaryAug22)))
        {
        	cungCode = "E";
        }
        // XU NU *F*
        else if ((inputed.after(boundaryAug23) || inputed.equals(boundaryAug23))
                && (inputed.before(boundarySep22) || inputed.equals(boundarySep22)))
        {
        	cungCode = "F";
        }
        // THIEN BINH *G*
        else if ((inputed.after(boundarySep23) || inputed.equals(boundarySep23))
                && (inputed.before(boundaryOct23) || inputed.equals(boundaryOct23)))
        {
        	cungCode = "G";
        }
        // THIEN YET *H*
        else if ((inputed.after(boundaryOct24) || inputed.equals(boundaryOct24))
                && (inputed.before(boundaryNov21) || inputed.equals(boundaryNov21)))
        {
        	cungCode = "H";
        }
        // NHAN MA *I*
        else if ((inputed.after(boundaryNov22) || inputed.equals(boundaryNov22))
                && (inputed.before(boundaryDec21) || inputed.equals(boundaryDec21)))
        {
        	cungCode = "I";
        }
        // MA KET *J*
        else if((inputed.after(boundaryDec22) || inputed.equals(boundaryDec22))
        		|| (inputed.before(boundaryJan19) || inputed.equals(boundaryJan19)))
        {
        	cungCode = "J";
        }
        
        // Stays empty only if no branch matched. run() trims and concatenates the two codes, so an
        // empty code would shorten the NS2N lookup key.
        return cungCode;
    }
    
    /**
     * Sums letter values of the text after the 5-character prefix, reduces the sum to one digit,
     * and looks up a message under code "TEN2N". Example: "HOA" gives 8+6+1 = 15, then 1+5 = 6.
     */
    private void handleTenRequest(SMSRequest aRequest)
    {
        // substring(5) drops "TEN2N" from the raw info. A request shorter than five characters
        // throws here and is only logged by run().
        String nameInfo = aRequest.getInfo().substring(5).trim();
        // An empty remainder, such as a bare "TEN2N", gets the usage text instead of a lookup.
        if ((nameInfo == null) || (nameInfo.length() == 0))
        {
        	sendReply(aRequest.getResponse(), "Muon biet ban va nguoi ay?,soan:\nNS2N <NgaySinhCuaBan> <NgaySinhCuaNguoiAy>\nhoac\nTEN2N <TenCuaBan> <TenCuaNguoiAy>\nVidu:\nNS2N 0312 1008\nhoac\nTEN2N Hoa Tuan");
        }            
        else
        {
            // Upper-casing lets the switch list capitals only. Any other character, including
            // spaces, digits and accented letters, matches no case and adds nothing, so "HOA TUAN"
            // sums like "HOATUAN": 8+6+1+2+3+1+5 = 26.
            nameInfo = nameInfo.toUpperCase();
            int result = 0;
            for (int i = 0 ; i < nameInfo.length(); i++)
            {
                char ch = nameInfo.charAt(i);
                switch(ch)
                {
                	case 'A':
                	case 'J':
                	case 'S': result += 1; break;
                    case 'B':
                    case 'K':
                    case 'T': result += 2; break;
                	case 'C': 
                	case 'L':
                	case 'U': result += 3; break;
                	case 'D':
                	case 'M':
                	case 'V': result += 4; break;
                	case 'E':
                	case 'N':
                	case 'W': result += 5; break;
                	case 'F':
                	case 'O':
                	case 'X': result += 6; break;
                	case 'G':
                	case 'P':
                	case 'Y': result += 7; break;
                	case 'H':
                	case 'Q':
                	case 'Z': result += 8; break;
                	case 'I':
                	case 'R': result += 9; break;
                }
            }
            
            System.out.println("Ten: " + nameInfo + " --> LaSo 1: " + result);
            
            // Sums digits repeatedly until one digit remains, e.g. 99 → 18 → 9 and 26 → 8. A total
            // of 0, when the text has no letters A–Z, skips the loop and looks up "0".
            while(result >= 10) {
                String s = String.valueOf(result);
                System.out.println("s = " + s);
                int sum = 0;
                for (int k=0; k<s.length(); k++) {
                    try {
                        sum += Integer.parseInt(s.substring(k, k+1));
                    } catch(NumberFormatException ex) {
                        System.out.println("Error: " + ex.getMessage());
                    }
                }
                
                result = sum;
            }
            
            System.out.println("Ten: " + nameInfo + " --> LaSo 2: " + result);
            
            // Only the first ID returned for code TEN2N with the digit as option is loaded;
            // further IDs are ignored. A null or empty result leads to the apology text.
            Collection rs = messageDao.findIDByCodeWithOptionIsNULL("TEN2N", String.valueOf(result), null, null);
            Message message = null;
            if ((rs != null) && (rs.size() > 0))
            {
                Iterator it = rs.iterator();
                message = messageDao.getRow((BigDecimal)it.next());
            }
            if (message != null)
            {
            	sendMessageInfo(aRequest, message);
            }
            else
            {
            	sendReply(aRequest.getResponse(), "Xin loi ban! Thong tin ban yeu cau chua co. Ban vui long thuc hien lai sau hoac goi 1900123456 de duoc tro giup.\nXem chi tiet tai:\nsms-portal.example\ngames-portal.example");
            }
        }
    }
    
    /**
     * Loops while Server.isRunning(), handling one dequeued request per pass. Any exception in a
     * pass, including one from parsing or the DAO, is logged, and the loop goes on to the next
     * request. Requests starting with neither prefix get no reply.
     */
    public void run()
    {
        SMSRequest request = null;
        String info;
        while(Server.isRunning())
        { 
            try
            {
                request = (SMSRequest)getRequestQueue().dequeue();
                // The upper-cased copy is used only for the prefix tests. The date parsing below
                // reads the original text.
                info = request.getInfo().toUpperCase();
                if ((info.startsWith("NS2N")) || (info.startsWith("SN2N")))
                {
                    int gdate1 = 0;
                    int gmonth1 = 0;
                    int gdate2 = 0;
                    int gmonth2 = 0;
	                // substring(3) keeps the fourth prefix character, the "N" of NS2N. A token
	                // holding just that letter fails to parse and leaves gdate1 at 0, so the next
	                // token is still read as the first date.
	                info = request.getInfo().substring(3);
	                Collection c = StringTool.parseStringEx(info);
	                try
	                {
		                // Tokens fill gdate1, gmonth1, gdate2 and gmonth2 in order, each slot
		                // taken while it is still 0. A token longer than two characters carries
		                // both values: its first two characters are the day and the next two the
		                // month, so "0312" gives 3/12. A shorter token sets only the day, and the
		                // month comes from the next token. Tokens after all four are set are
		                // ignored.
		                for (Iterator iter = c.iterator(); iter.hasNext(); )
		                {
		                    String date = (String)iter.next();
		                    if (gdate1 == 0)
		                    {
			                    if (date.length() > 2)
			                    {
				                    String iDate = date.substring(0, 2);
				                    String iMonth = date.substring(2);
				                    if (iMonth.length() > 2)
				                    {
				                    	iMonth = iMonth.substring(0, 2);
				                    }
				                    try
				                    {
				                        // If the day parses but the month does not, the day is
				                        // kept and the month slot stays 0, so the next token fills
				                        // it.
				                        gdate1 = Integer.parseInt(iDate);
				                        gmonth1 = Integer.parseInt(iMonth);
				                    }
				                    catch(NumberFormatException nfe)
				                    {}
			                    }
			                    else
			                    {
				                    try
				                    {
				                        gdate1 = Integer.parseInt(date);
				                    }
				                    catch(NumberFormatException nfe)
				                    {}
			                    }
			                    
			                    // Only upper bounds are checked here. Throwing jumps to the catch
			                    // below, which sends the usage text and skips this request.
			                    if (gdate1 > 31 || gmonth1 > 12)
			                    {
			                    	throw new Exception("Invalid date: " + gdate1 + "/" + gmonth1);
			                    }
		                    }
		                    else
		                    {
			                    if (gmonth1 == 0)
			                    {
				                    try
				                    {
				                        gmonth1 = Integer.parseInt(date);
				                    }
				                    catch(NumberFormatException nfe)
				                    {}
				                    if (gmonth1 > 12)
				                    {
				                    	throw new Exception("Invalid month: " + gmonth1);
				                    }
			                    }
			                    else
			                    {
				                    if (gdate2 == 0)
				                    {
					                    if (date.length() > 2)
					                    {
						                    String iDate = date.substring(0, 2);
						                    String iMonth = date.substring(2);
						                    if (iMonth.length() > 2)
						                    {
						                    	iMonth = iMonth.substring(0, 2);
						                    }
						                    try
						                    {
						                        gdate2 = Integer.parseInt(iDate);
						                        gmonth2 = Integer.parseInt(iMonth);
						                    }
						                    catch(NumberFormatException nfe)
						                    {}
					                    }
					                    else
					                    {
						                    try
						                    {
						                        gdate2 = Integer.parseInt(date);
						                    }
						                    catch(NumberFormatException nfe)
						                    {}
					                    }
					                    if (gdate2 > 31 || gmonth2 > 12)
					                    {
					                    	throw new Exception("Invalid date: " + gdate2 + "/" + gmonth2);
					                    }
				                    }
				                    else
				                    {
					                    if (gmonth2 == 0)
					                    {
						                    try
						                    {
						                        gmonth2 = Integer.parseInt(date);
						                    }
						                    catch(NumberFormatException nfe)
						                    {}
				                            if (gmonth2 > 12)
				                            {
				                            	throw new Exception("Invalid month: " + gmonth2);
				                            }
					                    }
				                    }
			                    }
		                    }
		                }
	                } catch (Exception ex) {
	                	// An invalid value aborts only this request: the usage text is sent, and
	                	// continue returns to the loop head for the next dequeued request.
	                	logger.error("processRequest: " + ex.getMessage());
	                	sendReply(request.getResponse(), "Muon biet ban va nguoi ay?,soan:\nNS2N <NgaySinhCuaBan> <NgaySinhCuaNguoiAy>\nhoac\nTEN2N <TenCuaBan> <TenCuaNguoiAy>\nVidu:\nNS2N 0312 1008\nhoac\nTEN2N Hoa Tuan");
	                	continue;
	                }
	                
		            // A slot still 0 means a part was missing or unparsable. For example, "NS2N
		            // 0312" alone leaves gdate2 and gmonth2 at 0. This check also rejects a day or
		            // month written as 0.
		            if ((gdate1 == 0) || (gmonth1 == 0) || (gdate2 == 0) || (gmonth2 == 0))
		            {
		            	sendReply(request.getResponse(), "Muon biet ban va nguoi ay?,soan:\nNS2N <NgaySinhCuaBan> <NgaySinhCuaNguoiAy>\nhoac\nTEN2N <TenCuaBan> <TenCuaNguoiAy>\nVidu:\nNS2N 0312 1008\nhoac\nTEN2N Hoa Tuan");
		            	continue;
		            }
		            
		            // Trace for "NS2N 03 12 10 08": 3/12 falls between boundaryNov22 and
		            // boundaryDec21 and gives "I", and 10/8 gives "E", so laSo is "IE". The
		            // sender's sign always comes first in the key.
		            String cungCode1 = getCungCode(gdate1, gmonth1);
		            System.out.println(gdate1 + "/" + gmonth1 + " --> Cung1: " + cungCode1 + "\n");
		            
		            String cungCode2 = getCungCode(gdate2, gmonth2);
		            System.out.println(gdate2 + "/" + gmonth2 + " --> Cung2: " + cungCode2 + "\n");
		            
		            String laSo = cungCode1.trim() + cungCode2.trim();
		            System.out.println("LaSo:=" + laSo);
		            // As with TEN2N, only the first matching ID is loaded, and no result leads to
		            // the apology text.
		            Collection rs = messageDao.findIDByCodeWithOptionIsNULL("NS2N", laSo, null, null);
		            Message message = null;
		            if ((rs != null) && (rs.size() > 0))
		            {
		                Iterator it = rs.iterator();
		                message = messageDao.getRow((BigDecimal)it.next());
		            }
		            if (message != null)
		            {
		            	sendMessageInfo(request, message);
		            }
		            else
		            {
		            	sendReply(request.getResponse(), "Xin loi ban! Thong tin ban yeu cau chua co. Ban vui long thuc hien lai sau hoac goi 1900123456 de duoc tro giup.\nXem chi tiet tai:\nsms-portal.example\ngames-portal.example");
		            }
                }
                else if (info.startsWith("TEN2N"))
                {
                	handleTenRequest(request);
                }
            }
            catch(Exception e)
            {
                logger.error("run: " + e.getMessage());
            }
        }
    }
    /**
     * Sends plain text as message type 0. It then records "DA" for the sender through
     * MobileLogProcess.updateLog, which appends the code to the number's stored list when it is
     * absent or inserts a new row for an unknown number.
     */
    private void sendReply(SMSResponse aResponse, String content)
    {
        aResponse.setContentType(0);
        aResponse.setMessageType(0);
        aResponse.setInfo(content);
        getResponseQueue().enqueue(aResponse);
        MobileLogProcess.updateLog(aResponse.getSenderNumber(), "DA");
    }
    
    /**
     * Enqueues info1 as message type 1, then info2 and info3, in that order, as type 11. Each of
     * the last two is sent only when it is non-null and longer than ten characters. Unlike
     * sendReply, it records nothing in MobileLogProcess.
     */
    private void sendMessageInfo(SMSRequest request, Message message)
    {
	    SMSResponse response = request.getResponse();
	    response.setContentType(0);
	    response.setMessageType(1);
	    response.setInfo(message.getInfo1());
	    getResponseQueue().enqueue(response);
	    
	    if ((message.getInfo2() != null) && (message.getInfo2().length() > 10))
	    {
	    	response = request.getResponse();
	    	response.setContentType(0);
	    	response.setMessageType(11);
	    	response.setInfo(message.getInfo2());
	    	getResponseQueue().enqueue(response);
	    }
	    
	    if ((message.getInfo3() != null) && (message.getInfo3().length() > 10))
	    {
	    	response = request.getResponse();
	    	response.setContentType(0);
	    	response.setMessageType(11);
	    	response.setInfo(message.getInfo3());
	    	getResponseQueue().enqueue(response);
	    }
    }
}
