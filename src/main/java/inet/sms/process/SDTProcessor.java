/*
 * Answers a request that pairs a phone number with a birth year. It takes the last digit of each,
 * maps each digit to one of five tags, and fetches the matching text from MessageDAO under code
 * "SDT". run takes SMSRequest objects from the request queue, calls processRequest, and enqueues
 * every returned SMSResponse on the response queue in list order. Unusable input gets a help
 * reply, and a tag pair with no stored message gets an apology reply.
 */
package inet.sms.process;

import inet.db.message.Message;
import inet.db.message.MessageDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class SDTProcessor extends Processor{

	/**
	 * Holds the reply currently being built. processRequest reassigns it from
	 * request.getResponse() before each use.
	 */
	private SMSResponse response = null;
	private MessageDAO messageDAO = null;
	
	/**
	 * The request text upper-cased with its first three characters removed. It is set again on
	 * every processRequest call.
	 */
	private String requestInfo = null;

	/**
	 * Uses the queues passed in. The no-argument constructor takes its response queue from Server
	 * instead.
	 */
	public SDTProcessor(Queue requestQueue, Queue responseQueue){
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);

		new Logger(this.getClass().getName());

		messageDAO = new MessageDAO();
	}
	
	public SDTProcessor(){
		super();

		this.setResponseQueue(Server.getResponseQueue());
		new Logger(this.getClass().getName());

		messageDAO = new MessageDAO();
	}

	public Collection processRequest(SMSRequest request){
		Vector responseList = new Vector();

		String hinhGioToText = "";
		String sdtText = "";

		// Text shorter than three characters makes substring(3) throw. run catches the exception,
		// and no reply is sent for that request.
		requestInfo = request.getInfo().toUpperCase();
		requestInfo = requestInfo.substring(3);

		System.out.println("requestInfo = " + requestInfo);
		
		// In this mode the phone number is the request's receiver, and the whole remaining text,
		// with special characters removed, is the year. The reply is then redirected to the
		// sender.
		if (request.isTangBanBe()){
			sdtText = request.getReceiverNumber();

			hinhGioToText = StringTool.removeSpecialCharsInString(requestInfo);

			request.setReceiverNumber(request.getSenderNumber());
		}else{
			// Otherwise the first two tokens are the phone number and the year. With fewer than
			// two tokens both stay empty, which leads to the help reply.
			Vector requestInfoList = StringTool.parseStringEx(requestInfo);
			if (requestInfoList.size() >= 2){
				sdtText = (String)requestInfoList.get(0);
				hinhGioToText = (String)requestInfoList.get(1);
			}
		}

		int digitM = -1;
    	int digitY = -1;
		String mTag = null;
		String yTag = null;
		
		System.out.println("   phone = " + sdtText);
		System.out.println("   year = " + hinhGioToText);
		
		if (sdtText.length()>0 && hinhGioToText.length()>0){
			if (StringTool.isNumberic(sdtText) && StringTool.isNumberic(hinhGioToText)){

				// the longer value is the phone number, the short one the year; use the last digit of each
				if (sdtText.length() >=6 && hinhGioToText.length()<=4){
					digitM = Integer.parseInt(sdtText.substring(sdtText.length()-1));
					digitY = Integer.parseInt(hinhGioToText.substring(hinhGioToText.length()-1));
				}else if (hinhGioToText.length() >=6 && sdtText.length()<=4){
					digitM = Integer.parseInt(hinhGioToText.substring(hinhGioToText.length()-1));
					digitY = Integer.parseInt(sdtText.substring(sdtText.length()-1));
				}
				
				// Either order is accepted. If neither value has six or more digits while the
				// other has at most four, both digits stay -1, no case matches and the tags stay
				// null. Example: "0912345678 1985" gives digitM 8, so mTag is THO, and digitY 5,
				// so yTag is MOC.
				switch (digitM) {
			    	case 0:
			    	case 2:
			    	case 5:
			    	case 8:
			    		mTag = "THO";
			            break;
			    	case 1:
			            mTag = "THUY";
			            break;
			    	case 3:
			    	case 4:
			            mTag = "MOC";
			            break;
			    	case 6:
			    	case 7:
			            mTag = "KIM";
			            break;
			    	case 9:
			            mTag = "HOA";
			            break;
			    }
				
				// Year digits map in pairs (0-1, 2-3, 4-5, 6-7, 8-9), one tag per pair. Like the
				// phone switch, this covers every digit 0 to 9, so a tag is null only when its
				// digit is -1.
				switch (digitY) {
			    	case 0:
			    	case 1:
			            yTag = "KIM";
			            break;
			    	case 2:
			    	case 3:
			            yTag = "THUY";
			            break;
			    	case 4:
			    	case 5:
			            yTag = "MOC";
			            break;
			    	case 6:
			    	case 7:
			            yTag = "HOA";
			            break;
			    	case 8:
			    	case 9:
			            yTag = "THO";
			            break;
			    
			    }
				System.out.println("   digitM = " + digitM + " -> " + mTag);
				System.out.println("   digitY = " + digitY + " -> " + yTag);
			}
		}
		
		// Also reached when either value is empty or not numeric. The help text shows the
		// request's own command code and is sent with message type 2.
		if ((mTag == null) || (yTag == null)){
			response = request.getResponse();
			String helpMessage = "De biet SoDienThoai co hop voi Tuoi hay ko,soan:\n"+request.getCommandCode()+" <SDT> <NamSinh>\nVidu: "+request.getCommandCode()+" 0912345678 1985\n\nY nghia NgaySinh:\nNS ngay thang\nVd: NS 01 10\n\nDT:1900123456"; 
			response.setInfo(helpMessage);
			response.setMessageType(2);

			responseList.add(response);

			return responseList;
		}

		// get message from DB
		Collection txtMessages = messageDAO.findByCode("SDT", mTag, yTag);
		Message txtMessage = null;
		if ((txtMessages != null) && (txtMessages.size()>0)){
			txtMessage = (Message) txtMessages.iterator().next();
		}

		if (txtMessage == null){
			response = request.getResponse();
			response.setInfo("Xin loi ban! Noi dung ban yeu cau khong co hoac chua duoc cap nhat. Lien he 1900123456 de duoc tro giup.");
			response.setMessageType(2);

			responseList.add(response);

			return responseList;
		}

		// Each of the three texts is sent only if it is longer than five characters: the first
		// with message type 1, the second and third with type 11. If none qualifies, the list is
		// empty and nothing is enqueued.
		if (txtMessage.getInfo1() != null && txtMessage.getInfo1().length() > 5){
				response = request.getResponse();
				response.setInfo(txtMessage.getInfo1());
			    response.setMessageType(1);
			    responseList.add(response);
		}

	    if (txtMessage.getInfo2() != null && txtMessage.getInfo2().length() > 5){
	    		response = request.getResponse();
	    		response.setInfo(txtMessage.getInfo2());
	    		response.setMessageType(11);
	    		responseList.add(response);
	    }

	    if (txtMessage.getInfo3() != null && txtMessage.getInfo3().length() > 5){
	    		response = request.getResponse();
	    		response.setInfo(txtMessage.getInfo3());
	    		response.setMessageType(11);

	    		responseList.add(response);
	    }
	    

		return responseList;
	}

	public void run(){
		Collection responseList;

		while (Server.isRunning()){
			try{
				// A null request is skipped, and any exception is printed before the loop moves on
				// to the next request.
				SMSRequest request = (SMSRequest) getRequestQueue().dequeue();
				if (request == null){
					continue;
				}

				responseList = processRequest(request);
				Iterator i = responseList.iterator();
				while (i.hasNext()){
					getResponseQueue().enqueue((SMSResponse) i.next());
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
