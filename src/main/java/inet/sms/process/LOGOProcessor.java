/*
 * Serves logo requests pulled from a request queue. Each message is split into a command and a
 * content, then answered on the response queue with either a binary logo payload (content type 2)
 * or a text reply (content type 0). The content picks the branch in a fixed order: delete
 * keywords, HELP, a numeric code looked up through LogoDAO, short text rendered with OTBImage,
 * then over-long text. Requests flagged by isTangBanBe first pass an hourly per-receiver limit,
 * kept in static fields that every instance shares. Failures inside the dispatch are answered with
 * usage help; failures outside it are only logged.
 */
package inet.sms.process;

import inet.db.logo.LogoDAO;
import inet.otb.OTBImage;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.HexaTool;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class LOGOProcessor extends Processor {
    
    /**
     * Hour of day (0-23) of the last flagged request, shared by all instances. Because it starts
     * at 0, a flagged request arriving during hour 0 after startup skips the reset and goes
     * straight to counting.
     */
    private static int lastHour = 0;
    private String command = null;
    private Logger logger = null;
    private LogoDAO logoDao = null;
    /**
     * Largest logo code as text. It is fetched from LogoDAO on the first unknown-code reply and
     * then reused by this instance for all later ones.
     */
    private String maxId = null;
    private static Vector hourlyRecipients = new Vector();
    /**
     * Maps a receiver number to a BigDecimal count of flagged requests in the current hour. It is
     * static, so counts add up across every LOGOProcessor, and it is wiped whenever the hour
     * changes.
     */
    private static Map receiverCounts = new Hashtable();
    private String content = null;
    private String upperContent = null; // uppercase content
    private String info = null;
	private SMSResponse response = null;
    
    //----------------------------------------
    // CONSTRUCTORS
    //----------------------------------------		
    public LOGOProcessor(Queue requestQueue, Queue responseQueue) {
        super();
        setRequestQueue(requestQueue);
        setResponseQueue(responseQueue);
        logoDao = new LogoDAO();
        logger = new Logger(getClass().getName());
    }
	
    /**
     * Sets only the response queue, but run dequeues from getRequestQueue, so a request queue has
     * to be set through setRequestQueue before the thread starts.
     */
    public LOGOProcessor() {
        super();
        setResponseQueue(Server.getResponseQueue());
        logoDao = new LogoDAO();
        logger = new Logger(getClass().getName());
    }
    
    public void run() {
        while (Server.isRunning()) {
            try {
                SMSRequest request = (SMSRequest) getRequestQueue().dequeue();
                // These fields are reused across iterations, so they are reset here; setting
                // content to null means a request with no content token cannot inherit the
                // previous request's content.
                this.command = "";
                this.content = null;
                this.info = request.getInfo().trim();
                
                int k = 0;                                 
                // Keeps only the first line of the message. After trim a newline cannot sit at
                // index 0, so the > 0 test misses no case.
                if ((k = this.info.indexOf("\n")) > 0) {
                    this.info = this.info.substring(0, k);
                }
                
                this.response = null;
                
                
                // A LOGO prefix takes everything after the first four characters as content,
                // keeping inner spaces: "logo het tien" gives "het tien", and "LOGOXOA" gives
                // "XOA" because no space is required.
                if (this.info.toUpperCase().startsWith("LOGO")) {
                	
                	this.command = "LOGO";
                	this.content = this.info.substring(4).trim();
                	
                } else {
                	                	                	                	
                    // Other messages keep only the first two tokens from StringTool.parseStringEx,
                    // as command and content; a third token is consumed and anything beyond it is
                    // never read.
                    Iterator tokenizer = StringTool.parseStringEx(this.info).iterator();
                    
                    // 1. Getting command
                    if (tokenizer.hasNext()) {
                        this.command = (String)tokenizer.next();
                    }

                    // 2. Getting content
                    if (tokenizer.hasNext()) {
                        this.content = (String)tokenizer.next();
                    }
                    
                    // 3. This token is ignored                
                    if (tokenizer.hasNext()) {
                        tokenizer.next();
                    }
                    
                    this.command = this.command.toUpperCase();
                }
                
                
                try {
                
	                // If no content token was found, content is still null here and trim throws,
	                // so the inner catch replies with usage help.
	                this.content = this.content.trim();
	                
	                this.upperContent = this.content.toUpperCase();
	                
	                // SPAM PREVENT
	                if (request.isTangBanBe()) {
	                    Calendar calendar = Calendar.getInstance();
	                    calendar.setTime(new Date(System.currentTimeMillis()));
	                    int curHour = calendar.get(Calendar.HOUR_OF_DAY);
	                    
	                    // Chuyen gio --> xoa
	                    if (curHour != lastHour) {
	                        receiverCounts.clear();
	                        hourlyRecipients.clear();
	                        lastHour = curHour;
	                        receiverCounts.put(request.getReceiverNumber(), BigDecimal.ONE);
	                    } 
	                    // Cung 1 gio --> kiem tra tang TBQ tiep
	                    else {                
	                        BigDecimal counter = (BigDecimal) receiverCounts.get(request.getReceiverNumber());
	                        // Each gift stores the number of gifts to the receiver in the hour; the
	                        // test uses the value read before the increment, the earlier gifts.
	                        if (counter == null) {
	                            counter = BigDecimal.ZERO;
	                        }
	                        receiverCounts.put(request.getReceiverNumber(), counter.add(BigDecimal.ONE));
	                        // The reply goes only when the read value is exactly 5, i.e. on the
	                        // sixth gift in the hour; every later gift is dropped with no reply.
	                        if (counter.intValue() == 5) {
	                            SMSResponse badResponse = request.getResponse();
	                            badResponse.setContentType(0);
	                            badResponse.setMessageType(1);
	                            badResponse.setReceiverNumber(badResponse.getSenderNumber());
	                            badResponse.setInfo(
	                                "Rat tiec! Ban chi co the gui tang SDT khac toi da 5 logo trong 1 gio. Vui long lien he 1900000000 de duoc tro giup.\n\n-\nUSB Internet 3G (7.2Mbps): www.usb3g.example");
	                            this.getResponseQueue().enqueue(badResponse);
	                            continue;
	                        } else if (
	                            counter.intValue() > 5) {
	                            logger.log("   Gui tang qua 5 tin --> drop response.");
	                            continue;
	                        }
	                    }
	                }
	                // Het kiem tra TBQ
	
	                // XOA
	                if (this.upperContent.indexOf("BLANK") >= 0 ||
	                    this.upperContent.indexOf("BLACK") >= 0 ||
	                    this.upperContent.indexOf("BLACH") >= 0 ||
	                    this.upperContent.indexOf("BLANH") >= 0 ||
	                    this.upperContent.indexOf("PLANK") >= 0 || 
	                    this.upperContent.indexOf("XOA") >= 0 || 
	                    this.upperContent.equals("TRANG")) {
	
	                    
	                    this.response = request.getResponse();
	                    this.response.setContentType(2);
	                    this.response.setMessageType(1);                
	                    this.response.setInfo("00480E01000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
	                    this.getResponseQueue().enqueue(this.response);
	                    continue;
	                } 
	                // HELP
	                else if ("HELP".equals(this.upperContent)) {
	                    this.response = request.getResponse();
	                    this.response.setContentType(0);
	                    this.response.setMessageType(1);                
	                    this.response.setReceiverNumber(this.response.getSenderNumber());
	                    this.response.setInfo("Xo'a logo ma.ng,soan tin:\nLOGO XOA\nTai logo:\nLOGO maSo(1,2,..)\nTao logo voi noi dung bat ky (<15 kytu):\nLOGO noiDung\nVidu:\nLOGO 1\nLOGO HET TIEN\nLOGO VinaPhone");
	                    this.getResponseQueue().enqueue(this.response);
	                    continue;
	                }
	                // MA SO
	                else if (StringTool.isNumberic(this.content) && this.content.charAt(0) != '0') {
	                    BigDecimal maSo = new BigDecimal(this.content);
	                    // A null result means no logo exists for the code; otherwise the bytes go
	                    // out hex-encoded as binary content.
	                    byte[] binOta = logoDao.getContentOta(maSo);
	                
	                    if (binOta != null) {
	                        this.response = request.getResponse();
	                        this.response.setContentType(2);
	                        this.response.setMessageType(1);
	                        this.response.setInfo(HexaTool.toHexString(binOta));
	                        this.getResponseQueue().enqueue(this.response);
	                        continue;
	                    } else {
	                        this.response = request.getResponse();
	                        this.response.setContentType(0);
	                        this.response.setMessageType(24);
	                        this.response.setReceiverNumber(this.response.getSenderNumber());
	                        
	                        
	                        // Loaded only while maxId is unset or empty. Once cached it is reused,
	                        // so codes added later do not change this text for this instance.
	                        if (this.maxId == null || this.maxId.equals("")) {
	                            this.maxId = logoDao.getMaxId().toString();
	                            if (this.maxId == null) this.maxId = "";
	                        }
	                        
	                        
	                        this.response.setInfo(
	                            "Tai logo theo MaSo, soan: LOGO maSo; MaSo=1,2,.." + this.maxId + "\nVidu: LOGO 1\n\nTai truyen cuoi,soan: TC\n\nHoTro:1900000000\n\n--\nUSB Internet 3G (7.2Mbps): www.usb3g.example");
	                        this.getResponseQueue().enqueue(this.response);
	                        continue;
	                    }
	                } 
	                // OBT < 15 CH
	                else if (this.content != null && this.content.length() > 0 && this.content.length() < 15) {
	                    
	                    this.response = request.getResponse();
	                    this.response.setContentType(2);
	                    this.response.setMessageType(1);
	                    OTBImage otb = new OTBImage(72, 14);
	                    otb.drawString(this.content, 0, 0);
	                    this.response.setInfo(otb.getHexOTB());
	                    this.getResponseQueue().enqueue(this.response);
	                    continue;
	                } 
	                // OTB >= 15 CH
	                else if (this.content != null && this.content.length() >= 15) {
	                    this.response = request.getResponse();
	                    this.response.setContentType(0);
	                    this.response.setMessageType(2);
	                    this.response.setReceiverNumber(this.response.getSenderNumber());
	    				this.response.setInfo(
	    					"Noi dung Logo phai < 15 ky tu. Noi dung cang dai thi font chu cang be.\nVidu: LOGO Het Tien\n\nTai 10.000 bai hat trong 30 ngay\nSoan: TBQ gui 8785\n\nDT: 1900000000");						    
	                    this.getResponseQueue().enqueue(this.response);
	                    continue;
	                }	                
                
                } catch (Exception e) {
                	// Any failure inside the dispatch, including a null content, a LogoDAO error
                	// or an OTBImage error, is logged and answered with usage help under message
                	// type 22; the request is not retried.
                	logger.error("processRequest: " + e.getMessage());
                	e.printStackTrace();
		    		this.response = request.getResponse();
		    		this.response.setContentType(0);
					this.response.setReceiverNumber(this.response.getSenderNumber());
		            this.response.setMessageType(22);
					this.response.setInfo(
						"Xo'a logo ma.ng,soan tin:\nLOGO XOA\nTai logo:\nLOGO maSo(1,2,..)\nTao logo voi noi dung bat ky (<15 kytu):\nLOGO noiDung\nVidu:\nLOGO 1\nLOGO HET TIEN\nLOGO VinaPhone");						    
					this.getResponseQueue().enqueue(this.response);
                    continue;
                }

                // No matching content: send usage help
                this.response = request.getResponse();
                this.response.setContentType(0);
                this.response.setMessageType(22);
                this.response.setReceiverNumber(this.response.getSenderNumber());
                this.response.setInfo(
                    "Xo'a logo ma.ng,soan tin:\nLOGO XOA\nTai logo:\nLOGO maSo(1,2,..)\nTao logo voi noi dung bat ky (<15 kytu):\nLOGO noiDung\nVidu:\nLOGO 1\nLOGO HET TIEN\nLOGO VinaPhone");
                this.getResponseQueue().enqueue(this.response);
            } catch (Exception e) {
                logger.error("run: " + e.getMessage());
                e.printStackTrace();
                continue;
            }
        }
    }
}
