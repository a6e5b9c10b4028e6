/*
 * Answers DL requests about places, festivals, geography and area codes from message rows, one
 * queued request at a time. processRequest normalises the text and checks the command and
 * category. It then looks up a stored answer and enqueues it, falling back to a help text for the
 * category. Invalid input returns a syntax reply for run to enqueue. Every other path enqueues
 * inside processRequest and returns null, so run never queues the same reply twice.
 */
package inet.sms.process;

import inet.db.message.Message;
import inet.db.message.MessageDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class DLProcessor extends Processor {
	
	private Logger logger = null;
	private MessageDAO messageDao = null;

	public DLProcessor(Queue requestQueue, Queue responseQueue) {
		super();
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
		logger = new Logger(this.getClass().getName());
		messageDao = new MessageDAO();
	}	
	
	public DLProcessor() {
		super();
		setResponseQueue(Server.getResponseQueue());
		logger = new Logger(this.getClass().getName());
		messageDao = new MessageDAO();
	}	
	
	private SMSResponse processRequest(SMSRequest request) 
	{
		String keyword = request.getInfo();
		keyword = keyword.toUpperCase();
		// Joins the two-word category names into one token each, so 'dl dia danh 04' becomes 'DL
		// DIADANH 04'.
		keyword = keyword.replaceAll("DIA DANH", "DIADANH");
		keyword = keyword.replaceAll("LE HOI", "LEHOI");
		keyword = keyword.replaceAll("MA VUNG", "MAVUNG");
		keyword = keyword.replaceAll("DIA DU", "DIADU");
		SMSResponse response;
		Collection messageIDs;
		Message message = null;
		BigDecimal ids[];
		String info1 = null;
		String info2 = null;
		int message_type;
		Collection params = StringTool.parseStringEx(keyword);
		String command = null;
		String type = null;
		String param1 = null;
		String param2 = null;
		try {
			// Tokens fill command, type, param1 and param2 in order; anything after the fourth is
			// ignored.
			Iterator iter = params.iterator();
			if (iter.hasNext())
				command = (String)iter.next();
			while (iter.hasNext()) {
				String param = (String)iter.next();
				if (type == null)
					type = param;
				else if (param1 == null)
					param1 = param;
				else {
					param2 = param;
					break;
				}
				
			}
		}
		catch (Exception ex) {//invalid format
			logger.error("processRequest: "+ex.getMessage());
			response = request.getResponse();
			response.setContentType(0);
			response.setMessageType(22);
			response.setInfo("Soan:\nDL X Y\nTrong do:\n-X:LEHOI, DIADANH, DIADU, MAVUNG\n"+
							 "-Y:\n1)MaDienThoai Tinh/Tp/QuocGia\n2)TenDiaDanh hoac TenLeHoi\n"+
							 "Vidu:\nDL DIADANH 04\nDL DIADANH VanMieu");
			return response;
		}
		// Only the command DL with one of the four categories goes on; a bare 'DL' has a null type
		// and gets the syntax reply.
		if (command == null || command.equals("DL") == false ||
		    ("DIADANH".equals(type) == false && "LEHOI".equals(type) == false && 
			"DIADU".equals(type) == false && "MAVUNG".equals(type) == false)) {
			// invalid
			// tra loi
			response = request.getResponse();
			response.setContentType(0);
			response.setMessageType(22);
			response.setInfo("Soan:\nDL X Y\nTrong do:\n-X:LEHOI, DIADANH, DIADU, MAVUNG\n"+
							 "-Y:\n1)MaDienThoai Tinh/Tp/QuocGia\n2)TenDiaDanh hoac TenLeHoi\n"+
							 "Vidu:\nDL DIADANH 04\nDL DIADANH VanMieu");
			return response;						 
		}
		// thu tra loi
		if (type != null && param1 != null && 
			(messageIDs = messageDao.findIDByCode(command, type, param1, param2)) != null && messageIDs.size() > 0) {
			ids = new BigDecimal[messageIDs.size()];
			messageIDs.toArray(ids);
			BigDecimal id = ids[0];
			message = messageDao.getRow(id);
		}
		if (message != null) {
			info1 = message.getInfo1();
			info2 = message.getInfo2();
			message_type = 1;
		}
		else {
			// With no stored answer, DIADANH and LEHOI give usage when no name was sent and a
			// not-found text naming param1 otherwise; DIADU and MAVUNG always give usage.
			if ("DIADANH".equals(type)) {
				if (param1 == null)
					info1 = "De lay danh sach cac DiaDanh cua 1 tinh/Tp,soan:\n"+
							 "DL DIADANH MaDienThoai\nLay thong tin ve 1 DiaDanh:\n"+
				             "DL DIADANH TenDiaDanh\nVidu:\nDL DIADANH 04\nDL DIADANH VanMieu";
				else //TenDiaDanh
					info1 = "Dia danh " +param1+ " khong co hoac chua cap nhat. "+
							"Ban vui long kiem tra lai tin nhan hoac goi 1900000000 de duoc tro giup.\n"+
							"Website:smsinfo.example";
			}
			else if ("LEHOI".equals(type)) {
				if (param1 == null)
					info1 = "De lay danh sach cac LeHoi cua 1 tinh/Tp, soan:\n"+
							 "DL LEHOI MaDienThoai\nDe lay thong tin ve 1 LeHoi:\n"+
							 "DL LEHOI TenLeHoi\nVidu:\nDL LEHOI 054\nDL LEHOI HoiThaDieu";
				else //TenLeHoi
					info1 = "Le hoi " +param1+ " khong co hoac chua cap nhat. "+
						    "Ban vui long kiem tra lai tin nhan hoac goi 1900000000 de duoc tro giup.\n"+
							"Website:smsinfo.example";
			}
			else if ("DIADU".equals(type)) {	
				info1 = "De lay thong tin DiaDu cua 1 tinh/Tp/QuocGia, soan:\n"+
					     "DL DIADU MaDienThoai\nDL DIADU TenTinh/TP/QG\nVidu:\n"+
				         "DL DIADU 04\nDL DIADU HaNoi\nDL DIADU VietNam";
			}
			else if ("MAVUNG".equals(type)) {	
				info1 = "De lay MaVung DienThoai cua 1 tinh/Tp/KhuVuc, soan:\n"+
				        "DL MAVUNG TenTinh/TP/KV\n"+
						"KhuVuc:\nMB -MienBac\n" +
						"MT \u2013MienTrung\nMN \u2013MienNam\n"+
				        "Vidu:\nDL MAVUNG HaNoi\nDL MAVUNG MB";
			}
			else {//invalid syntax
				info1 = "Soan:\nDL X Y\nTrong do:\n-X:LEHOI, DIADANH, DIADU, MAVUNG\n"+
						"-Y:\n1)MaDienThoai Tinh/Tp/QuocGia\n2)TenDiaDanh hoac TenLeHoi\n"+
						"Vidu:\nDL DIADANH 04\nDL DIADANH VanMieu";
			}
			message_type = 24;
		}
		response = request.getResponse();
		// command cannot be null here, since the check above returned for null.
		if (command.length() > 0)
			response.setCommandCode(command);
		response.setContentType(0);
		response.setMessageType(message_type);
		response.setInfo(info1);
		getResponseQueue().enqueue(response);

		// The second part goes only when longer than 10 characters, as a clone of the first
		// response carrying info2.
		if (info2 != null && info2.length() > 10) {
			// send the second part of the info as another message
			logger.log("Send info2: "+info2);
			SMSResponse response2 = (SMSResponse)response.clone();
			response2.setInfo(info2);
			getResponseQueue().enqueue(response2);
		}
		// null tells run there is nothing left to enqueue.
		return null;
	}
	
	public void run() 
	{
		logger.log("running...");
		SMSResponse response;
		while(Server.isRunning()) {
			try {
				if ((response = processRequest((SMSRequest)getRequestQueue().dequeue())) != null)
					getResponseQueue().enqueue(response);
			}
			catch (Exception ex) {
				// Any failure, including one from the lookup, is logged and the request is
				// dropped.
				logger.error("run: "+ex.getMessage());
			}
		} // end while		
	}
}
