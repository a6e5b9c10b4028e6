/*
 * Drains the processor's wait queue and groups senders by operator, service number and command
 * code into blocks. Each block that reaches 30 numbers is queued as one response carrying the
 * info, then emptied for reuse. Blocks that still hold numbers are queued once the wait queue is
 * empty. The processor's notifying flag marks a run in progress, and a second thread started
 * during that run returns at once.
 */
package inet.sms.process;

import inet.pdu.SMSRequest;
import inet.util.MobileBlock;
import inet.util.SMSTool;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class XSProcessorThread extends Thread{
	
	private final XSProcessor processor;
	
	private String info;
	
	public XSProcessorThread(XSProcessor processor, String info) {
		this.processor = processor;
		// Init
		this.info = info;
	}
	
	public final void run(){
		// Check the status of SentThread
		if(processor.isNotifying()){
			return;
		}
		processor.setNotifying(true);
		// Declare:
		int totalCount = 0;
		Map blocks = new Hashtable();
		SMSRequest request;
		// Waiting
		while(processor.getWaitQueue().size() > 0){
			try{
				if((request = (SMSRequest)processor.getWaitQueue().dequeue()) != null){
					totalCount++;
					// Declare
					String key;
					MobileBlock mb;
					
					// Build the operator
					String operator = SMSTool.buildMobileOperator(request.getSenderNumber());
					key = operator+request.getServiceNumber()+request.getCommandCode();
					
					// The block stays in the map and is cleared after each send, so each key keeps
					// one block object for the whole run.
					if((mb = (MobileBlock)blocks.get(key)) == null){
						mb = new MobileBlock(
								request.getSenderNumber(), 
								operator, 
								request.getServiceNumber(), 
								request.getCommandCode()
						);
					} else {
						mb.addMobileNumber(request.getSenderNumber());
					}
					// Check
					if(mb.getSize() >= 30){
						//Send
						processor.getResponseQueue().enqueue(mb.getSMSResponse(info));
						mb.clearMobileNumbers();
					}
					// Push again to list
					blocks.put(key, mb);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			} finally{
				try { sleep(10); } catch (InterruptedException ex1) {}
			}
		}
		// Now send remain mobiles:
		Set keys = blocks.keySet();
		Iterator it = keys.iterator();
		// The block size = 30
		MobileBlock mb;
		while(it.hasNext()){
			String key = it.next().toString();
			// A block emptied right after a full send and never refilled is skipped by the size
			// check.
			if(key != null && (mb = (MobileBlock)blocks.get(key)) != null && mb.getSize() > 0){
				// Send requests
				processor.getResponseQueue().enqueue(mb.getSMSResponse(info));
			}
			// Sleep
			try { sleep(10); } catch (InterruptedException ex1) {}
		}
		//Finish:
		processor.setNotifying(false);
		System.out.println("Wait: "+totalCount+" pdus sent.");
	}
}
