/*
 * For one code, reads the available DK registrations and keeps those with a positive counter that
 * pass the configured DK operator mode. It batches their mobile numbers into blocks of 30 keyed by
 * operator, service number and command code, and queues each full block as one response with the
 * shared info. Each handled registration has its counter decreased, and one whose counter is at
 * most 1 also gets its own renewal notice. These notices are queued only after the leftover
 * partial blocks, and finishing removes the code from the sender's active and queued sets.
 */
package inet.sms.process;

import inet.db.dk.DK;
import inet.db.lottery.LotteryTool;
import inet.pdu.SMSResponse;
import inet.util.MobileBlock;
import inet.util.SMSTool;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

final class DkScanThread extends Thread{
	
	private final XSDKnCHOSender sender;
	//Declare:
	private String code;
	private String info;
	private BigDecimal requestId;
	
	public DkScanThread(XSDKnCHOSender sender, String code, String info) {
		// Init
		this.sender = sender;
		requestId = new BigDecimal(0);
		this.code = code;
		this.info = info;
	}
	
	public final void run(){
		//Check already in:
		if(sender.getQueuedCodes().contains(code)){
			return;
		}
		//Add in:
		sender.getQueuedCodes().add(code);
		try{
			System.out.println("-->"+code+": Scan DK mobiles");
			// Declare
			DK dk;
			// Find
			Collection c = sender.getDKDAO().findAvaibleByCode(code);
			System.out.println("-->"+code+": "+c.size()+ " DK found.");

			// Declare some
			String key;
			MobileBlock mb;
			// Init:
			int totalCount = 0;
			int totalBlock = 1;
			int sleep = 50;
			Map blocks = new Hashtable();
			Vector v = new Vector();
			// For debug
			String filename = Timer.getYear()+Timer.getMonth()+Timer.getDay()+".xsdk";
			Iterator it = c.iterator();
			// While
			while(it.hasNext()){
				if((dk = (DK)it.next()) != null && dk.getRegCounter() > 0){
					// Build the operator
					String operator = SMSTool.buildMobileOperator(dk.getMobileNumber());
					// Operator mode
					if(ServiceConfig.xsDkMode == ServiceConfig.dkMode2){
						// Only send to Vietel
						if(!"VIETEL".equals(operator)){
							continue;
						}
					}
					else if(ServiceConfig.xsDkMode == ServiceConfig.dkMode3){
						// Not send to Vietel
						if("VIETEL".equals(operator)){
							continue;
						}
					}
				
					totalCount++;
					// Check
					try{					
						key = operator+dk.getServiceNumber()+dk.getCommandCode();
						// The block is removed and put back only while it holds fewer than 30
						// numbers, so a full block is queued once and the next number for the key
						// starts fresh.
						if((mb = (MobileBlock)blocks.remove(key)) == null){
							mb = new MobileBlock(dk.getMobileNumber(), operator, dk.getServiceNumber(), dk.getCommandCode());
						} else {
							mb.addMobileNumber(dk.getMobileNumber());
						}
						// Check
						if(mb.getSize() >= 30){
							//Send
							sender.getResponseQueue().enqueue(mb.getSMSResponse(info));
							// totalBlock starts at 1, so the first full block pauses 200 - 2 = 198
							// ms. The pause drops by 1 ms per block and stays at 30 ms from the
							// 169th full block on.
							totalBlock++;
						
							// Sleep less as more blocks are sent, at least 30ms
							sleep = 200 - totalBlock;
							if(sleep < 30){
								sleep = 30;
							}
							// Sleep
							try { sleep(sleep); } catch (InterruptedException ex1) {}
						} else {
							// Push again to list
							blocks.put(key, mb);
						}
					
						// No used anymore
						if(dk.getRegCounter() <= 1){
							// Builds three service numbers from the registration's own number: its
							// first character, then 1, 5 or 7, then its last two characters. For
							// example, 8085 gives 8185, 8585 and 8785.
							int len = dk.getServiceNumber().length();
							String serviceNumberHead = dk.getServiceNumber().substring(0, 1);
							String serviceNumberTail = dk.getServiceNumber().substring(len-2);
						
							String txtret;
							// When the command code does not start with XS, the command shown to
							// the user replaces the first XS in the registration code with that
							// command code.
							if(!dk.getCommandCode().startsWith("XS")){
								txtret = "Ban da het so tin kq XoSo "+LotteryTool.buildFullName(dk.getRegCode())+" \n"; 
								txtret += "De dang ky tiep, soan:\n";
								txtret += dk.getRegCode().replaceFirst("XS", dk.getCommandCode())+"\n";
								txtret += "Gui den:\n";
								txtret += serviceNumberHead+"1"+serviceNumberTail+": kq moi nhat\n";
								txtret += serviceNumberHead+"5"+serviceNumberTail+": 08 ngay\n"; 
								txtret += serviceNumberHead+"7"+serviceNumberTail+": 21 ngay";
							} else {
								txtret = "Ban da het so tin kq XoSo "+LotteryTool.buildFullName(dk.getRegCode())+" \n"; 
								txtret += "De dang ky tiep, soan:\n";
								txtret += dk.getRegCode()+"\n";
								txtret += "Gui den:\n";
								txtret += serviceNumberHead+"1"+serviceNumberTail+": kq moi nhat\n";
								txtret += serviceNumberHead+"5"+serviceNumberTail+": 08 ngay\n"; 
								txtret += serviceNumberHead+"7"+serviceNumberTail+": 21 ngay";
							}
						
							// Append the contact number if there is room
							if(txtret.length() < 145){
								if(dk.getServiceNumber().endsWith("41")){
									txtret += "\n\nDT:04.55501234";
								} else{
									txtret += "\n\nDT:1900555012";
								}
							}
						
							// Build the response:
							SMSResponse response = new SMSResponse();
							response.setCommandCode(dk.getCommandCode());
							response.setSenderNumber(dk.getMobileNumber());
							response.setReceiverNumber(dk.getMobileNumber());
							response.setServiceNumber(dk.getServiceNumber());
							response.setMobileOperator(SMSTool.buildMobileOperator(dk.getMobileNumber()));
							response.setContentType(0);
							response.setMessageType(0);
							response.setInfo(txtret);
							response.setRequestId(requestId);
							v.add(response);
						}
						// Decrease counter:
						sender.getDKDAO().decreaseCounterOnly(dk.getId());
					}
					catch(Exception ex){
						ex.printStackTrace();
					} finally{
						try { sleep(5); } catch (InterruptedException ex1) {}
					}
				}
			}
		
			// Now send remain mobiles:
			Set keys = blocks.keySet();
			it = keys.iterator();
			// The block size = 30
			while(it.hasNext()){
				key = it.next().toString();
			
				if(key != null && (mb = (MobileBlock)blocks.get(key)) != null && mb.getSize() > 0){
					// Send requests
					sender.getResponseQueue().enqueue(mb.getSMSResponse(info));
				}
				// Sleep
				try { sleep(50); } catch (InterruptedException ex1) {}
			}
			// Send the last >then<:
			for(int i = 0; i < v.size(); i++){
				SMSResponse response = (SMSResponse)v.get(i);
				// Send
				sender.getResponseQueue().enqueue(response);
				// Sleep
				try { sleep(300); } catch (InterruptedException ex1) {}
			}
			System.out.println("-->"+code+": completed with "+c.size()+" DK scanned, "+totalCount+" DK sent");
		} finally{
			// and remove from active list
			sender.getActiveCodes().remove(code);
			// Remove from queued list:
			sender.getQueuedCodes().remove(code);
		}
	}
}
