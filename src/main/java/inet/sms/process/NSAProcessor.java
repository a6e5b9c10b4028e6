/*
 * Answers NSA or SNA birth-date requests. run() takes each request from the queue, cleans it
 * through StringTool and reduces the digits after the three-letter prefix to one digit with
 * numerologyDigit. It then looks up a message under code NSA with that digit as option. A found
 * message goes out as info1, plus info2 and info3 as cloned follow-ups when they are long enough.
 * Any other case, including another prefix or no message, gets a usage text as message type 22.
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

public class NSAProcessor extends Processor
{
    private Logger logger = null;
    private MessageDAO messageDao = null;
    
    public NSAProcessor(Queue a_requestQueue, Queue a_responseQueue)
    {
        super();
        setRequestQueue(a_requestQueue);
        setResponseQueue(a_responseQueue);
        logger = new Logger(this.getClass().getName());
        messageDao = new MessageDAO();
    }

    /**
     * Sets only the response queue. run() dequeues from getRequestQueue(), so a request queue has
     * to be set through setRequestQueue before run() starts.
     */
    public NSAProcessor()
    {
        super();
        setResponseQueue(Server.getResponseQueue());
        logger = new Logger(this.getClass().getName());
        messageDao = new MessageDAO();
    }
    
    /**
     * Sums every decimal digit in the text and skips other characters, then sums that total's
     * digits until one digit is left. For example, " 10 09 1985" gives 1+0+0+9+1+9+8+5 = 33, then
     * 3+3 = 6. Null input or text without digits gives 0.
     */
    private static int numerologyDigit(String x)
	{
    	if(x == null) return 0;
		long tempInteger=0;
		int temp=0;
		for(int i=0; i < x.length(); i++){
			try{
				tempInteger+=Integer.parseInt(x.substring(i, i+1));
			}catch(NumberFormatException ex){}
		}
		
		// The total is non-negative, so its string holds only digits, and the loop below parses
		// without a catch.
		x = String.valueOf(tempInteger);
		while(x.length() > 1) {
			temp=0;
			for(int i=0; i < x.length(); i++)	{
				temp+=Integer.parseInt(x.substring(i, i+1));
			}
			x=String.valueOf(temp);
		}
		
		return Integer.parseInt(x);
	}

    /**
     * Handles one dequeued request per pass while Server.isRunning(). An exception is logged, and
     * the loop continues with the next request.
     */
    public void run()
    {
        SMSRequest request = null;
        while(Server.isRunning())
        {
            try
            {
                request = (SMSRequest)getRequestQueue().dequeue();
                Message message = null;

                String requestInfo=null;
                String info = StringTool.removeSpecialCharsInString(request.getInfo().toUpperCase());

                String serviceCode=null;
                // serviceCode stays null for any other prefix, so such a request skips the lookup
                // and falls to the usage reply.
                if(info.startsWith("NSA") || info.startsWith("SNA")) {
                	requestInfo=info.substring(3);
                	serviceCode="NSA";
                }

                if(serviceCode!=null) {
					int num = numerologyDigit(requestInfo);
		            // Only the first ID found for that digit is loaded; further IDs are ignored.
		            Collection rs = messageDao.findIDByCodeWithOptionIsNULL("NSA", String.valueOf(num), null, null);
		            if ((rs != null) && (rs.size() > 0))
		            {
		                Iterator it = rs.iterator();
		                
		                BigDecimal key = (BigDecimal)it.next();
		                message = messageDao.getRow(key);
					}
                }

                if(message!=null) {
                    SMSResponse response = request.getResponse();
                    response.setContentType(0);
                    response.setMessageType(1);
                    response.setInfo(message.getInfo1());
					getResponseQueue().enqueue(response);
					
		            if((message.getInfo2()!=null) && (message.getInfo2().length()>5)) {
		            	logger.log("Send info2: " + message.getInfo2());
		                // Cloning the first response gives each follow-up the same fields, with
		                // its own text and type 11. A part is sent only when it is non-null and
		                // longer than five characters.
		                SMSResponse response2 = (SMSResponse)response.clone();
		                response2.setInfo(message.getInfo2());
		                response2.setMessageType(11);
		                getResponseQueue().enqueue(response2);
		            }

		            if((message.getInfo3()!=null) && (message.getInfo3().length()>5)) {
		            	logger.log("Send info3: " + message.getInfo3());
		                SMSResponse response3 = (SMSResponse)response.clone();
		                response3.setInfo(message.getInfo3());
		                response3.setMessageType(11);
		                getResponseQueue().enqueue(response3);
		            }
                } else {
                    // Reached both when no message was found and when the prefix did not match.
                    SMSResponse errorResponse = request.getResponse();
                    errorResponse.setContentType(0);
                    errorResponse.setMessageType(22);
                    errorResponse.setInfo("Ban muon biet NgaySinh va chuyen ay? soan:\nNSA ngay thang nam\nVidu: NSA 10 09 1985\n\nBi mat ngay sinh:\nNS ngay thang\nVidu: NS 01 10\n\nY nghia Ten:\nTEN Ho&Ten");
                    getResponseQueue().enqueue(errorResponse);
                }

            }
            catch(Exception e)
            {
                logger.error("run: " + e.getMessage());
            }
        }
    }
}
