/*
 * Polls the send queue table on its own thread and turns each stored row into an SMSResponse on
 * the response queue. Each pass lists the row IDs, removes the rows one at a time through
 * SendQueueDAO and copies their fields into a new response. For service numbers that neither end
 * in 85 nor contain 1900, it rewrites numbers ending in 85 inside the text, then derives the
 * mobile operator from the receiver. The loop runs while Server.isRunning() is true.
 */
package inet.sms.process;

import inet.db.queue.SendQueue;
import inet.db.queue.SendQueueDAO;
import inet.pdu.SMSResponse;
import inet.util.Queue;
import inet.util.SMSTool;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ScanSendQueue extends Processor{
	private SendQueueDAO sendQueueDAO = null;
	
	public ScanSendQueue(Queue requestQueue, Queue responseQueue){
		sendQueueDAO = new SendQueueDAO();
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
	}
	
	/**
	 * Uses the server's shared response queue. No request queue is set, since run only writes
	 * responses.
	 */
	public ScanSendQueue(){
		sendQueueDAO = new SendQueueDAO();
		setResponseQueue(Server.getResponseQueue());
	}
	
	public void run(){
		Collection sendQueueIDs = null;
		SendQueue sendQueue=null;
		
		
		while (Server.isRunning()){
			try{
				// Each pass pauses two seconds first, so a failed pass is not retried at once, then
				// takes all queued IDs and removes each row; a null from removeRow means the row is
				// gone and it is skipped.
				Thread.sleep(2000);
				// The ID list is fetched once per pass, so rows inserted meanwhile are picked up
				// on a later pass.
				sendQueueIDs = sendQueueDAO.findAllIDs();
				Iterator i =  sendQueueIDs.iterator();
				
				while (i.hasNext()){
					sendQueue = sendQueueDAO.removeRow((BigDecimal) i.next());
					if (sendQueue == null){
						continue;
					}
					
					SMSResponse response = new SMSResponse();
					response.setCommandCode(sendQueue.getCommandCode());
					response.setSenderNumber(sendQueue.getSenderNumber());
					response.setReceiverNumber(sendQueue.getReceiverNumber());
					response.setServiceNumber(sendQueue.getServiceNumber());
					String info_message = sendQueue.getInfo();
					
					/*
					Rewrite the 8x85 service numbers in the text to match this service number
					*/
					if (!(response.getServiceNumber().endsWith("85")) && !(response.getServiceNumber().indexOf("1900") >= 0))
					{
						// Example: for service number "9041", firstDigit is "9" and lastDigits is
						// "41", so "8785" in the text becomes "9741" and "8185" becomes "9141".
						// Digit-only patterns match literally in replaceAll.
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
					response.setContentType(sendQueue.getContentType());
					response.setMessageType(sendQueue.getMessageType());
					response.setRequestId(sendQueue.getRequestId());
					// The operator is derived from the row's receiver number.
					response.setMobileOperator(SMSTool.buildMobileOperator(sendQueue.getReceiverNumber()));
					
					getResponseQueue().enqueue(response);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
