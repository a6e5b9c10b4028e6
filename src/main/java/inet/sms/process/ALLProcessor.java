/*
 * Router for requests with command code ALL. It strips the code from the message text, checks what
 * follows, and forwards the request to the queue registered for BD, XS, LG, GA or KB in
 * ServiceConfig.codeQueues, rewriting the code or text where the target needs it. The loop runs
 * while Server reports running, and a failure on one request is logged without stopping it.
 */
package inet.sms.process;

import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;

import java.util.Iterator;
import java.util.Vector;

/**
 *  Su ly dac biet cho ALL
 */
public class ALLProcessor extends Processor{
    
    private Logger logger = null;
    
    /**
     * commandCode, requestInfo and targetQueue hold values for the request being routed and are
     * overwritten on every pass.
     */
    private String commandCode = null;
    private String requestInfo = null;
    
    private Queue targetQueue =null;
    
    public ALLProcessor(Queue inQueue, Queue outQueue) {
        setRequestQueue(inQueue);
        setResponseQueue(outQueue);
        logger = new Logger(this.getClass().getName());
    }
    
    /**
     * This constructor sets only the response queue, taking it from Server.
     */
    public ALLProcessor() {
        setResponseQueue(Server.getResponseQueue());
        logger = new Logger(this.getClass().getName());
    }
    
    /**
     *  ALL BD -> forward
     *      XS, SX -> forward XS
     *      LG -> forward
     *      so -> forward GA
     *      KB -> forward
     */
    public void run(){
        while(Server.isRunning()){
            try{
                SMSRequest request = (SMSRequest)getRequestQueue().dequeue();
                SMSResponse response;
                Vector responseList = new Vector(); // Luu tru response
                
                response = request.getResponse(); // co the ko dung toi
                requestInfo = request.getInfo();
                commandCode = request.getCommandCode().toUpperCase();
                // The code is cut off by its length, on the assumption that the text starts with
                // it: "ALL KQ ITA" with code "ALL" gives infoLeft "KQ ITA". Text shorter than the
                // code throws, and the outer catch logs it.
                String infoLeft = requestInfo.substring(commandCode.length()).trim();
                String infoLeftUC = infoLeft.toUpperCase();
                // incase (start with BXH or KQ ....) -> BD ma ko co du lieu dat phia sau
                logger.log("--code="+commandCode+"  infoLeft="+infoLeft);
                // Prefixes are tested on the upper-cased copy, so matching ignores case; the first
                // matching branch wins, so for example any text starting with W goes to BD.
                if(infoLeftUC.startsWith("KQ")
                || infoLeftUC.startsWith("BXH")
                || infoLeftUC.startsWith("TL")
                || infoLeftUC.startsWith("LTD")
                || infoLeftUC.startsWith("W")
                || infoLeftUC.startsWith("CHO")){
                    // forward BD
                    targetQueue = (Queue)ServiceConfig.codeQueues.get("BD");
                    if(targetQueue != null){
                        // Forwarded to BD unchanged, keeping the original code and full text.
                        targetQueue.enqueue(request);
                    } else{
                        // When the target code has no configured queue, the request is logged and
                        // dropped without any reply.
                        logger.error("Ma BD chua duoc cau hinh trong file service.conf");
                    }
                } else if(infoLeftUC.startsWith("XS")
                        || infoLeftUC.startsWith("SX")){                    
                    // forward XS
                    targetQueue = (Queue)ServiceConfig.codeQueues.get("XS");
                    if(targetQueue != null){
                        // Only the text is rewritten, dropping the ALL code: "ALL XS MB" is
                        // forwarded as "XS MB".
                        request.setInfo(infoLeft); // loai ma ra viet lai
                        targetQueue.enqueue(request);
                    } else{
                        logger.error("Ma XS chua duoc cau hinh trong file service.conf");
                    }
                    
                } else if(infoLeftUC.startsWith("LG")){                    
                    // forward LG
                    targetQueue = (Queue)ServiceConfig.codeQueues.get("LG");
                    if(targetQueue != null){
                        // Code and text are merged so the LG handler sees a single code: code
                        // "ALL" with infoLeft "LG 5" gives code "ALLLG" and text "ALLLG 5".
                        request.setCommandCode(commandCode + "LG");
                        request.setInfo(commandCode + infoLeft);
                        targetQueue.enqueue(request);
                    } else{
                        logger.error("Ma LG chua duoc cau hinh trong file service.conf");
                    }
                    
                } else if(infoLeftUC != null && infoLeftUC.length() > 0
                        && infoLeftUC.charAt(0) >= '0' && infoLeftUC.charAt(0) <= '9'){
                    // bat dau bang chu so -> forward game guess
                    targetQueue = (Queue)ServiceConfig.codeQueues.get("GA");
                    // Reached when the text begins with a digit, which is treated as a guess, so
                    // GA gets the request unchanged; the length check keeps charAt(0) from failing
                    // on empty text.
                    if(targetQueue != null){
                        targetQueue.enqueue(request);
                    } else{
                        logger.error("Ma GA chua duoc cau hinh trong file service.conf");
                    }
                    
                } else if(infoLeftUC.startsWith("KB")){
                    // forward keno
                    targetQueue = (Queue)ServiceConfig.codeQueues.get("KB");
                    if(targetQueue != null){
                        // Same merge as LG: "ALL KB 12" becomes code "ALLKB" with text "ALLKB 12".
                        request.setCommandCode(commandCode + "KB");
                        request.setInfo(commandCode + infoLeft);
                        targetQueue.enqueue(request);
                    } else{
                        logger.error("Ma KB chua duoc cau hinh trong file service.conf");
                    }
                    
                } else{
                    // others
                    logger.log("Chua co noi dung xu ly");
                    response = null; // duoi ko bi null point
                    responseList.add(response);
                }
                // Add to response queue
                for (Iterator it = responseList.iterator(); it.hasNext();) {
                    // In the forwarding branches responseList stays empty, so nothing reaches the
                    // response queue for them.
                    getResponseQueue().enqueue(it.next());
                }
            }catch(Exception e){
                logger.error("run: " + e.getMessage());
                e.printStackTrace();
            }            
        }
    }
        
    
    
}
