/*
 * Takes SMS responses off the server's response queue on its own thread and tags each one with a
 * mobile operator. Depending on the service number, it then records the response for the service's
 * owner, appends a short promotional line, or rewrites a phone number in the text. When the
 * network is enabled, it wraps the response in a Submit or SubmitMulti and puts it on the session
 * manager's send queue. Otherwise it writes MT queue rows through MTQueueDAO. run calls
 * processResponse for every non-null item until the server stops.
 */
package inet.sms.process;

import inet.db.common.DBException;
import inet.db.queue.MTQueueDAO;
import inet.db.ems.PartnerDAO;
import inet.db.pool.DBPoolXName;
import inet.pdu.SMSResponse;
import inet.sms.network.NetworkConfig;
import inet.sms.network.SessionManager;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.SMSTool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sms.pdu.Submit;
import sms.pdu.SubmitMulti;

public class ResponseProcessor extends Thread{

	private Logger logger = null;

  	/**
  	 * Promotional lines keyed by the decimal strings "0" to "16". processResponse looks a line up
  	 * by String.valueOf of a random int, so the keys must stay in that plain decimal form.
  	 */
  	private static Map promoTexts;
  	
  	 static {
      	promoTexts=new HashMap();
      	
      	promoTexts.put("0","Hoc vien CNTT so 1 Chau A: www.itacademy.example");
        promoTexts.put("1","Nhan tin mien phi tai: www.freetext.example");
        promoTexts.put("2","Ket qua XoSo, soan:\nXS(Tinh/TP) gui 8185");
        promoTexts.put("3","Truy cap www.mobiportal.example de tai nhac mien phi");
        promoTexts.put("4","Goi 19009999 de nghe kq XoSo toan quoc");
        promoTexts.put("5","Truyen cuoi 4 phuong,soan: TC gui 8285");
        promoTexts.put("6","Bi mat NgaySinh: NS ngay thang gui 8385");
        promoTexts.put("7","USB Internet 3G (7.2Mbps): www.usb3g.example");
        promoTexts.put("8","Xoa logo mang, soan: LP XOA gui 8385");
        promoTexts.put("9","Nhan 1 tin tai 10 bai hat: ADG gui 8785");
        promoTexts.put("10","Tai MIEN PHI 10.000 bai hat: ADQ gui 8785");
        promoTexts.put("11","Cai dat GPRS tu dong, soan: GPRS gui 8585");
        promoTexts.put("12","Tu tao logo, soan: LOGO noidung gui 8385");
        promoTexts.put("13","Hoc vien CNTT so 1 Chau A: www.itacademy.example");
        promoTexts.put("14","USB Internet 3G (7.2Mbps): www.usb3g.example");
        promoTexts.put("15","Ket qua Xo So cho mobile: xoso.mobiportal.example");
        promoTexts.put("16","KQ Bong Da tren mobile: bongda.mobiportal.example");
      	
  	 }

	/**
	 * Taken from Server in the constructor and read only by run.
	 */
	private Queue responseQueue = null;

	private MTQueueDAO mtQueueDAO = null;
	private PartnerDAO partnerDAO = null;

	/**
	 * Owner of the service for the response being handled. It is overwritten on every
	 * processResponse call, so it means something only within that call.
	 */
	private String username = null;

	public ResponseProcessor(){
		responseQueue = Server.getResponseQueue();
		mtQueueDAO = new MTQueueDAO();
		partnerDAO = new PartnerDAO(DBPoolXName.SMS_8x85);
		logger = new Logger(this.getClass().getName());
	}

	/**
	 * Changes the response in place before handing it on. A response whose receiver list has more
	 * than one entry gets one partner record and one MT row per receiver, but is sent as a single
	 * SubmitMulti when the network is enabled.
	 */
	public void processResponse(SMSResponse response){
		// A response with no receiver is addressed back to its sender. This must happen before the
		// operator is derived, because the operator is built from the receiver number.
		if (response.getReceiverNumber() == null){
			response.setReceiverNumber(response.getSenderNumber());
		}
		response.setMobileOperator(SMSTool.buildMobileOperator(response.getReceiverNumber()));

		// find out the owner of the service
		this.username = Server.lookupOwner(response.getServiceNumber(), response.getCommandCode());
		
		// The three branches exclude each other. A service that has an owner, does not start with
		// "1900" and is not a local test gets partner records, and never gets a promo line or a
		// number rewrite.
		if ((username != null) && (!response.getServiceNumber().startsWith("1900")) && (!response.isLocalTest())){
			logger.log("   Log to MT_PARTNER with username = " + username);
			
			// Each listed receiver gets its own partner record. With zero or one entry in the
			// list, the single receiver number is used instead.
			if (response.getReceiverList().size()>1){
				Iterator i = response.getReceiverList().iterator();
				while (i.hasNext()){
					partnerDAO.add2MTPartner(response.getServiceNumber(), (String) i.next(), response.getCommandCode(), response.getMobileOperator(), response.getSubCode(), response.getInfo().substring(0, response.getInfo().length()/2), response.getContentType(), username);
				}					
			}else{
				partnerDAO.add2MTPartner(response.getServiceNumber(), response.getReceiverNumber(), response.getCommandCode(), response.getMobileOperator(), response.getSubCode(), response.getInfo().substring(0, response.getInfo().length()/2), response.getContentType(), username);
			}
		}else if ((response.getServiceNumber() != null) && (response.getInfo() != null) &&
			(response.getInfo().length() < 110) && (response.getContentType() == 0) &&
			((response.getServiceNumber().endsWith("85")) || (response.getServiceNumber().startsWith("1900"))) ){
			String promoText = null;

			int promoType;
			// The two operator values compared here draw an index from 0 to 7, and all other
			// operators from 0 to 13. Math.random() is below 1, so the int cast truncates to at
			// most 7 or 13.
			if (("SFONE".equals(response.getMobileOperator())) ||
				("EVN".equals(response.getMobileOperator()))){

				promoType = (int) (Math.random()*8);
			}else{
				promoType = (int) (Math.random()*14);
			}

			promoText = (String) promoTexts.get(String.valueOf(promoType));

			// The limit counts only the text and the promo line, not the five-character separator.
			// A 100-character text with a 48-character promo gives 148, which passes, and the
			// final text is 153 characters long.
			if ((promoText != null) && (response.getInfo().length()+promoText.length() <= 155)){
					response.setInfo(response.getInfo()+ "\n\n--\n" + promoText);
			}
		}else if (response.getServiceNumber().endsWith("41")){
			// Replace the hotline number
			response.setInfo(response.getInfo().replaceFirst("1900123456", "04.00000000"));
		}

	    // With the network enabled, the message goes straight to the session send queue. Otherwise
	    // it is stored as MT queue rows, which ScanMTQueue removes through the same DAO class and
	    // turns back into responses.
	    if (NetworkConfig.isNetworkEnabled()){
	    	if (response.getReceiverList().size() > 1){
				// The request id is sent in its string form. The receiver list is passed whole, so
				// one SubmitMulti covers every receiver.
				SubmitMulti submitMulti = new SubmitMulti(response.getCommandCode(), response.getServiceNumber(), response.getSenderNumber(), response.getReceiverList(), response.getMessageType(), response.getContentType(), response.getRequestId().toString(), response.getInfo(), 0);
				submitMulti.setMobileOperator(response.getMobileOperator());

	    		// Put to send queue
	    		SessionManager.getInstance().getDataSendQueue().enqueue(submitMulti);

	    		System.out.println("<==" + submitMulti.getReceiverList() + " <-- " + submitMulti.getServiceNumber() + ": " +submitMulti.getInfo());
	    	}else{
	    		Submit submit = new Submit(response.getCommandCode(), response.getServiceNumber(), response.getSenderNumber(), response.getReceiverNumber(), response.getMessageType(), response.getContentType(), response.getRequestId().toString(), response.getInfo(), 0);
	    		submit.setMobileOperator(response.getMobileOperator());

	    		// Put to send queue
	    		SessionManager.getInstance().getDataSendQueue().enqueue(submit);

	    		logger.log("<==" + submit.getReceiverNumber() + " <-- " + submit.getServiceNumber() + ": " +submit.getInfo());
	    	}
	    }else{
	    	if (response.getReceiverList().size() > 1){
	    		for(int i=0; i <response.getReceiverList().size(); i++){
	    			// For a list, each receiver number is written as both the sender and the
	    			// receiver of its row. The single-receiver case below keeps the original
	    			// sender.
	    			mtQueueDAO.insertRow((String)response.getReceiverList().get(i), (String)response.getReceiverList().get(i), response.getServiceNumber(), response.getMobileOperator(), response.getCommandCode(), response.getContentType(), response.getMessageType(), response.getInfo(), response.getRequestId());
	    		}
	    	}else{
	    		mtQueueDAO.insertRow(response.getSenderNumber(), response.getReceiverNumber(), response.getServiceNumber(), response.getMobileOperator(), response.getCommandCode(), response.getContentType(), response.getMessageType(), response.getInfo(), response.getRequestId());
	    	}

    		logger.log("MT_QUEUE <==" + response.getReceiverNumber() + " <-- " + response.getServiceNumber() + ": " + response.getInfo());
    		logger.log("   OK!!!");
	   	}
	}

	/**
	 * Loops while Server.isRunning() is true, and a null from dequeue just starts the next
	 * iteration.
	 */
	public void run(){
		SMSResponse response = null;
		while (Server.isRunning()){
			try{
				response = (SMSResponse) responseQueue.dequeue();
				if (response == null){
					continue;
				}

				processResponse(response);
			}catch (DBException e){
				logger.error("run_1: " + e.getMessage());
				Server.rebuildSmppDBPool();
			}catch (Exception e){
				logger.error("run_2: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
