/*
 * Drains the processor's wait queue on a separate thread. Each dequeued request's response gets
 * content type 0, message type 1 and this thread's info, then goes onto the processor's response
 * queue, with a 100 ms pause between items.
 */
package inet.sms.process;

import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;

final class AllSendThread extends Thread{
	
	private final XSALLProcessor allProcessor;
	//Declare:
	private String info;
	
	public AllSendThread(XSALLProcessor allProcessor, String info) {
		this.allProcessor = allProcessor;
		// Init
		this.info = info;
	}
	
	public final void run(){
		// Declare:
		int totalCount = 0;
		SMSRequest request;
		// Waiting
		while(allProcessor.getWaitQueue().size() > 0){
			try{
				// A null item is skipped without being counted or logged; the loop ends once the
				// queue size reaches zero.
				if((request = (SMSRequest)allProcessor.getWaitQueue().dequeue()) == null){
					continue;
				}
				System.out.println(++totalCount+" wait: "+request.getSenderNumber());
				// Declare
				SMSResponse response;
				// Send
				response = request.getResponse();
				response.setContentType(0);
				response.setMessageType(1);
				response.setInfo(info);
				// Put:
				allProcessor.getResponseQueue().enqueue(response);
				
				// Sleep
				sleep(100);
			}
			catch(Exception ex){}
			System.out.println("Wait: "+totalCount+" sents.");
		}
	}
}
