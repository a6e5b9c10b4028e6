/*
 * Runs as a processor thread that passes each request to TipTool.registerTIP and rewrites the text
 * of every response it returns before queuing it. BET becomes BD everywhere, even inside longer
 * words. The no-argument constructor takes the server's response queue and leaves the request
 * queue to ServiceConfig, while the other constructor takes both.
 */
package inet.sms.process;

import inet.db.bongda.tip.TipTool;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;

import java.util.Collection;

public class TIPProcessor extends Processor {
    private Logger logger = new Logger(getClass().getName());

    public TIPProcessor(Queue reqQueue, Queue resQueue) {
        setRequestQueue(reqQueue);
        setResponseQueue(resQueue);
    }

    public TIPProcessor() {
        setResponseQueue(Server.getResponseQueue());
    }

    public void run() {
        String info;
        this.logger.log("TIPProcessor running...");
        while (Server.isRunning()) {
            try {
                SMSRequest rq = (SMSRequest) getRequestQueue().dequeue();
                Collection responses = TipTool.registerTIP(rq);
                for (Object next : responses) {
                    SMSResponse response = (SMSResponse) next;
                    info = response.getInfo().replaceAll("BET", "BD");
                    if (!response.getServiceNumber().endsWith("85") && response.getServiceNumber().indexOf("1900") < 0) {
                        // rewrite the 8x85 short codes in the text to this response's own service number range
                        String firstDigit = response.getServiceNumber().substring(0, 1);
                        // Example: service number 8541 gives 8 and 41, so 8185 in the text becomes
                        // 8141 and 8085 becomes 8041.
                        String lastDigits = response.getServiceNumber().substring(response.getServiceNumber().length() - 2);
                        info = info.replaceAll("8085", firstDigit + "0" + lastDigits).replaceAll("8185", firstDigit + "1" + lastDigits).replaceAll("8285", firstDigit + "2" + lastDigits).replaceAll("8585", firstDigit + "5" + lastDigits).replaceAll("8785", firstDigit + "7" + lastDigits);
                    } else {
                        // Footer lines are added only while the text is short enough: 130
                        // characters plus the 16-character phone line gives 146, still under 148,
                        // so the 21-character web line follows too.
                        if (info.length() < 142) {
                            info = info + "\n\nDT: 1900000000";
                        }
                        if (info.length() < 148) {
                            info = info + "\nwww.provider.example";
                        }
                    }
                    response.setInfo(info);
                    getResponseQueue().enqueue(response);
                }
            } catch (Exception e) {
                // An exception drops the responses of that request not yet queued; the loop
                // continues with the next request.
                e.printStackTrace();
            }
        }
    }
}
