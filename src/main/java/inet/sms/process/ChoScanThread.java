/*
 * For one code, loads the matching lottery queue rows and filters them by operator according to
 * the configured CHO mode. It groups their mobile numbers into blocks keyed by operator, service
 * id and command code. A block that reaches 30 numbers becomes one response with the shared info
 * and is queued. Each row is deleted after it is handled, and leftover partial blocks are queued
 * at the end. A thread started while its code is in the sender's scan set returns at once.
 */
package inet.sms.process;

import inet.db.lottery.LotteryQueue;
import inet.util.FileTool;
import inet.util.MobileBlock;
import inet.util.SMSTool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class ChoScanThread extends Thread{
	
	private final XSDKnCHOSender sender;
	//Declare:
	private String code;
	private String info;
	
	public ChoScanThread(XSDKnCHOSender sender, String code, String info) {
		// Init
		this.sender = sender;
		this.code = code;
		this.info = info;
	}
	
	public final void run(){
		//Check first:
		if(sender.getChoScanCodes().contains(code)){
			return;
		}
		//Add to active list:
		sender.getChoScanCodes().add(code);
		// The finally removes the code from the scan set even when the scan throws, so a later
		// thread can scan it again.
		try{
			System.out.println("-->"+code+": Scan CHO mobiles");
			// Declare
			Collection cho;
			//Find all
			if((cho = sender.getQueueDAO().findByCode(code)) != null && cho.size() > 0){
				System.out.println("-->"+code+": "+cho.size()+ " CHO found.");
				// Declare
				Iterator it;
				// For Debug
				String filename = Timer.getYear()+"_"+Timer.getMonth()+"_"+Timer.getDay()+".xscho";
				FileTool.saveToFile(("\r\n"+code+"# in LOTTERY_QUEUE: "+ cho.size() +"\r\n").getBytes(), filename, true);
				// Init:
				int totalCount = 0;
				Map blocks = new Hashtable();
				it = cho.iterator();
				while(it.hasNext()){
					LotteryQueue queue;
					if((queue = (LotteryQueue)it.next()) != null){
						// Build the operator
						String operator = SMSTool.buildMobileOperator(queue.getUserId());
						// Operator mode
						if(ServiceConfig.xsChoMode == ServiceConfig.choMode2){
							// Only send to Vietel
							if(!"VIETEL".equals(operator)){
								// Rows skipped by the mode filter are neither counted nor deleted
								// from the queue.
								continue;
							}
						}
						else if(ServiceConfig.xsChoMode == ServiceConfig.choMode3){
							// Not send to Vietel
							if("VIETEL".equals(operator)){
								continue;
							}
						}

						totalCount++;
					
						// Declare
						String key;
						MobileBlock mb;
						// Check
						try{
							key = operator+queue.getServiceId()+queue.getCommandCode();
							// The block is taken out of the map and put back only while it holds
							// fewer than 30 numbers, so a full block is queued once and the next
							// number for that key starts a new block.
							if((mb = (MobileBlock)blocks.remove(key)) == null){
								mb = new MobileBlock(queue.getUserId(), operator, queue.getServiceId(), queue.getCommandCode());
							} else {
								mb.addMobileNumber(queue.getUserId());
							}
							// Check
							if(mb.getSize() >= 30){
								//Send
								sender.getResponseQueue().enqueue(mb.getSMSResponse(info));
								//For debug
								FileTool.saveToFile((totalCount + " "+mb.getServiceNumber()+": "+mb.getMobileNumbers()+"  "+mb.getCommandCode()+"\r\n").getBytes(), filename, true);
							} else {
								// Push again to list
								blocks.put(key, mb);
							}
							// The row is deleted only after the block step succeeds, so a row
							// whose handling throws stays in the queue.
							sender.getQueueDAO().deleteRow(queue.getId());
						}
						catch(Exception ex){
							ex.printStackTrace();
						} finally{
							try { sleep(30); } catch (InterruptedException ex1) {}
						}
					}
				}
				// Now send remain mobiles:
				Set keys = blocks.keySet();
				it = keys.iterator();
				// The block size = 30
				MobileBlock mb;
				while(it.hasNext()){
					String key = it.next().toString();
					if(key != null && (mb = (MobileBlock)blocks.get(key)) != null && mb.getSize() > 0){
						// Send requests
						sender.getResponseQueue().enqueue(mb.getSMSResponse(info));
						//For Debug:
						FileTool.saveToFile((mb.getServiceNumber()+": "+mb.getMobileNumbers()+"  "+mb.getCommandCode()+"\r\n").getBytes(), filename, true);
					}
					// Sleep
					try { sleep(30); } catch (InterruptedException ex1) {}
				}
				System.out.println("-->"+code+": completed with "+cho.size()+" CHO scanned, "+totalCount+" CHO sent");
			}
		} finally{
			//Finish:
			sender.getChoScanCodes().remove(code);
		}
	}
}
