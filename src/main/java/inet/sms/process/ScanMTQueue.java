/*
 * Polls the MT queue table on its own thread and turns each stored row into an SMSResponse on the
 * response queue. Each pass lists the row IDs, removes the rows one at a time through MTQueueDAO
 * and copies their fields into a new response. For service numbers that neither end in 85 nor
 * contain 1900, it rewrites numbers ending in 85 inside the text, then derives the mobile operator
 * from the receiver. The loop runs while Server.isRunning() is true.
 */
package inet.sms.process;

import inet.db.queue.MTQueue;
import inet.db.queue.MTQueueDAO;
import inet.pdu.SMSResponse;
import inet.util.Queue;
import inet.util.SMSTool;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ScanMTQueue extends Processor{
	private MTQueueDAO mtQueueDAO = null;
	
	public ScanMTQueue(Queue requestQueue, Queue responseQueue){
		mtQueueDAO = new MTQueueDAO();
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
	}
	
	/**
	 * Uses the server's shared response queue. No request queue is set, and run never reads one.
	 */
	public ScanMTQueue(){
		mtQueueDAO = new MTQueueDAO();
		setResponseQueue(Server.getResponseQueue());
	}
	
	public void run(){
		Collection mtQueueIDs = null;
		MTQueue mtQueue=null;
		
		
		while (Server.isRunning()){
			try{
				// Each pass pauses two seconds first, so a failed pass is not retried at once, then
				// takes all queued IDs and removes each row; a null from removeRow means the row is
				// gone and it is skipped.
				Thread.sleep(2000);
				// IDs are read once per pass, so rows added during a pass wait for the next one.
				mtQueueIDs = mtQueueDAO.findAllIDs();
				Iterator i =  mtQueueIDs.iterator();
				
				while (i.hasNext()){
					mtQueue = mtQueueDAO.removeRow((BigDecimal) i.next());
					if (mtQueue == null){
						continue;
					}
					
					SMSResponse response = new SMSResponse();
					response.setCommandCode(mtQueue.getCommandCode());
					response.setSenderNumber(mtQueue.getSenderNumber());
					response.setReceiverNumber(mtQueue.getReceiverNumber());
					response.setServiceNumber(mtQueue.getServiceNumber());
					String info_message = mtQueue.getInfo();
					
					/*
					Rewrite the 8x85 service numbers in the text to match this service number
					*/
					if (!(response.getServiceNumber().endsWith("85")) && !(response.getServiceNumber().indexOf("1900") >= 0))
					{
						// Example: for service number "6741", firstDigit is "6" and lastDigits is
						// "41", so "8385" in the text becomes "6341" and "8085" becomes "6041".
						// The patterns are plain digits, so replaceAll matches them literally.
						String firstDigit = response.getServiceNumber().substring(0, 1);
						String lastDigits = response.getServiceNumber().substring(response.getServiceNumber().length() - 2);
						info_message = info_message.replaceAll("8085", firstDigit + "0" + lastDigits);
                        info_message = info_message.replaceAll("8185", firstDigit + "1" + lastDigits);
                        info_message = info_message.replaceAll("8285", firstDigit + "2" + lastDigits);
                        info_message = info_message.replaceAll("8385", firstDigit + "3" + lastDigits);
                        info_message = info_message.replaceAll("8585", firstDigit + "5" + lastDigits);
                        info_message = info_message.replaceAll("8785", firstDigit + "7" + lastDigits);
					}
					
					response.setInfo(info_message);
					response.setContentType(mtQueue.getContentType());
					response.setMessageType(mtQueue.getMessageType());
					response.setRequestId(mtQueue.getRequestId());
					// The operator is derived from the receiver number, as ResponseProcessor also
					// does.
					response.setMobileOperator(SMSTool.buildMobileOperator(mtQueue.getReceiverNumber()));
					
					getResponseQueue().enqueue(response);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
