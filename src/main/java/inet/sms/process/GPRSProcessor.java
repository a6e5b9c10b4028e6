/*
 * Answers GPRS-setup SMS requests. A worker thread takes each request from the request queue,
 * passes it to processRequest and enqueues every response that comes back. When is5000orMore is
 * false, the request only gets a text naming another number to text. Otherwise the mobile
 * operator, derived from the receiver number, selects a guide text and a fixed settings payload
 * for addOperatorResponses. processRequest and both helpers share the static response and
 * responses fields, so the helpers only work after processRequest has created a new responses
 * vector, and response must be set before addHotline reads it.
 */
package inet.sms.process;

import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Queue;
import inet.util.SMSTool;

import java.util.Collection;
import java.util.Vector;

public class GPRSProcessor extends Processor {

	/**
	 * Fixed hex payloads, one per operator. Each is sent unchanged as the info of the content-type
	 * 9 response built in addOperatorResponses, and is picked by the matching operator code in
	 * processRequest.
	 */
	private static String gprsConfigGpc = "01062F1F2DB69181923137354131393539423745314330343234313434334642383537373639393832344245453232354400030B6A00C54601C6560187070603385838355F56494E41000101C6000155018736000006037732000187070603694E4554000187220603694E455400018700013900000603765F500001C600015901873A00000603687474703A2F2F7761702E766E0001871C010101C6510187150603565F50000187070603385838355F56494E410001C653018723060338303830000101C65201872F0603694E455400018720060331302E312E31302E343600018721068503000187220603694E455400010101C6550187110603694E4554000187070603385838355F56494E410001871006AB030001870806036D332D776F726C64000187090689030001C65A01870C069A030001870D06036D6D730001870E06036D6D730001010101";
	private static String gprsConfigVms = "01062F1F2DB69181924137304234413139333337433731343830464245443637314532433132363735303035434135343300030B6A00C54601C6560187070603385838355F4D4F4249000101C6000155018736000006037732000187070603694E4554000187220603694E4554000187000139000006034D5F500001C600015901873A00000603687474703A2F2F7761702E766E0001871C010101C65101871506034D5F50000187070603385838355F4D4F42490001C653018723060338303830000101C65201872F0603694E45540001872006033230332E3136322E32312E31303700018721068503000187220603694E455400010101C6550187110603694E4554000187070603385838355F4D4F42490001871006AB030001870806036D2D776170000187090689030001C65A01870C069A030001870D06036D6D730001870E06036D6D730001010101";
	private static String gprsConfigVietel = "01062F1F2DB69181923734353836344141374542353938334235383634323944384137393339464230314542433845363500030B6A00C54601C6560187070603385838355F56494554454C000101C6000155018736000006037732000187070603694E4554000187220603694E455400018700013900000603565F540001C600015901873A00000603687474703A2F2F7761702E766E0001871C010101C6510187150603565F54000187070603385838355F56494554454C0001C653018723060338303830000101C65201872F0603694E45540001872006033139322E3136382E3233332E313000018721068503000187220603694E455400010101C6550187110603694E4554000187070603385838355F56494554454C0001871006AB03000187080603762D696E7465726E6574000187090689030001C65A01870C069A030001870D0601870E0601010101";
	private static String gprsConfigHnt = "01062F1F2DB69181924239454533433939334638383934413439333431323645423034373930424433353936434546304100030B6A00C54601C6560187070603385838355F564E4D6F62696C65000101C6000155018736000006037732000187070603694E4554000187220603694E455400018700013900000603565F540001C600015901873A00000603687474703A2F2F7761702E766E0001871C010101C6510187150603565F54000187070603385838355F564E4D6F62696C650001C653018723060338303830000101C65201872F0603694E455400018720060331302E31302E3132382E343400018721068503000187220603694E455400010101C6550187110603694E4554000187070603385838355F564E4D6F62696C650001871006AB03000187080603696E7465726E6574000187090689030001C65A01870C069A030001870D0601870E0601010101";
	private static String gprsConfigBeeline = "01062F1F2DB69181923436313143374136363245363146453645414339434335363935443633303142374535444335393700030B6A00C54601C6560187070603385838355F4245454C494E45000101C6000155018736000006037732000187070603694E4554000187220603694E455400018700013900000603565F540001C600015901873A00000603687474703A2F2F7761702E766E0001871C010101C6510187150603565F54000187070603385838355F4245454C494E450001C653018723060338303830000101C65201872F0603694E45540001872006018721068503000187220603694E455400010101C6550187110603694E4554000187070603385838355F4245454C494E450001871006AB03000187080603696E7465726E6574000187090689030001C65A01870C069A030001870D0601870E0601010101";

	/**
	 * Shared by every instance and every call. response holds the message currently being filled,
	 * and responses is the collection handed back to the caller.
	 */
	private static SMSResponse response = null;
	private static Vector responses = null;

	/**
	 * Sets both queues, so run can take requests and hand back responses.
	 */
	public GPRSProcessor(Queue requestQueue, Queue responseQueue) {
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
	}

	/**
	 * Only the response queue is set here, taken from Server. The request queue that run dequeues
	 * from is not set by this constructor.
	 */
	public GPRSProcessor() {
		setResponseQueue(Server.getResponseQueue());
	}

	/**
	 * A new responses vector is created at the start of each call and returned at the end.
	 */
	public static Collection processRequest(SMSRequest request) {
		responses = new Vector();
		// low price service numbers only get the instructions
		if (!request.is5000orMore()) {
			response = request.getResponse();
			response.setContentType(0);
			response.setMessageType(1);
			// The reply names a number ending in the same two digits as the response's service
			// number. The prefix is 67 when the request came in on a number starting with 6, and
			// 87 otherwise. For example, a request on 6185 is told to text 6785, and one on 8085
			// is told to text 8785. A service number shorter than two characters makes substring
			// throw, which run catches.
			String suffix = response.getServiceNumber().substring(response.getServiceNumber().length() - 2);
			String serviceNumber;
			if (request.getServiceNumber().startsWith("6")) {
				serviceNumber = "67" + suffix;
			} else {
				serviceNumber = "87" + suffix;
			}
			response.setInfo("De cai dat GPRS tu dong, soan: " + request.getCommandCode()
					+ " gui " + serviceNumber
					+ ". Ban se nhan duoc 1 tin nhan dich vu de kiem tra ket noi va tai 10 NHAC CHUONG mien phi.");
			addHotline(request);
			responses.add(response);
			return responses;
		}
		// The operator code is stored on the request before the chain below compares it with five
		// fixed codes. Any other value, including null, falls to the final branch.
		request.setMobileOperator(SMSTool.buildMobileOperator(request.getReceiverNumber()));
		if ("GPC".equals(request.getMobileOperator())) {
			addOperatorResponses(request,
					"Khi nhan duoc cau hinh GPRS, neu may hoi ma PIN thi nhap 1111.\nNeu la thue bao tra truoc, truy cap website Vinaphone.com.vn de dang ky dich vu.",
					gprsConfigGpc);
		} else if ("VMS".equals(request.getMobileOperator())) {
			addOperatorResponses(request,
					"Khi nhan duoc cau hinh GPRS, neu may hoi ma PIN thi nhap 1111.\nNeu la thue bao tra truoc, Soan: DK GPRS gui 994 de kich hoat dich vu GPRS.",
					gprsConfigVms);
		} else if ("VIETEL".equals(request.getMobileOperator())) {
			addOperatorResponses(request,
					"Khi nhan duoc cau hinh GPRS, neu DT hoi ma PIN, nhap 1111\n\nD.ky goi cuoc,soan:\nD0 gui 191 (6d/kB)\nD5 gui 191 (5000/thang,3d/kB)\nD10 gui 191 (10000/thang,1d/kB)",
					gprsConfigVietel);
		} else if ("HNT".equals(request.getMobileOperator())) {
			addOperatorResponses(request,
					"Khi nhan duoc cau hinh GPRS, neu DT hoi ma PIN, nhap 1111\n\nCuoc truy cap internet cua VN Mobile la 4,5d/kbyte.",
					gprsConfigHnt);
		} else if ("BEELINE".equals(request.getMobileOperator())) {
			addOperatorResponses(request,
					"Khi nhan duoc cau hinh GPRS, neu DT hoi ma PIN, nhap 1111\n\nHoac truy cap website http://textservice.example/gprs de cat dat GPRS bang tay.",
					gprsConfigBeeline);
		} else {
			// An unmatched operator is printed to standard output and gets a single plain-text
			// reply, with no settings message.
			System.out.println("   mobile operator: " + request.getMobileOperator());
			response = request.getResponse();
			response.setContentType(0);
			response.setMessageType(1);
			response.setInfo("Mang cua ban khong ho tro GPRS.\nXem chi tiet tai www.textservice.example hoac goi 1900000000 de duoc giai dap.\nLay kq XoSo,soan:\nXS<Tinh/Tp>\nVidu: XSMB gui den 8185");
			responses.add(response);
		}
		return responses;
	}

	// instructions, OTA settings and, for 87xx numbers, the free ringtone link
	private static void addOperatorResponses(SMSRequest request, String guide, String config) {
		// The first response is the operator guide as content type 0, message type 1, with the
		// hotline appended when addHotline's conditions hold.
		response = request.getResponse();
		response.setContentType(0);
		response.setMessageType(1);
		response.setInfo(guide);
		addHotline(request);
		responses.add(response);
		// The second response carries the operator payload with content type 9 and message type
		// 11. It is added after the guide, and run enqueues responses in that order.
		response = request.getResponse();
		response.setContentType(9);
		response.setMessageType(11);
		response.setInfo(config);
		responses.add(response);
		// Only requests that arrived on a number starting with 87 get the third, ringtone-link
		// response. For example, 8785 gets it and 6785 does not.
		if (request.getServiceNumber().startsWith("87")) {
			response = request.getResponse();
			response.setContentType(8);
			response.setMessageType(11);
			response.setInfo("Nhac chuong mien phi cuc HOT:http://tones.example/ringtone/free.jsp");
			responses.add(response);
		}
	}

	// appends the hotline for xx85 numbers when the message still has room
	private static void addHotline(SMSRequest request) {
		// This reads the static response, so the caller must set it first. The 16-character suffix
		// is added only for service numbers ending in 85 and info shorter than 155 characters, so
		// a 154-character info grows to 170.
		if (request.getServiceNumber().endsWith("85") && response.getInfo().length() < 155) {
			response.setInfo(response.getInfo() + "\n\nDT: 1900000000");
		}
	}

	/**
	 * Loops while the server runs, forwarding each response in the order processRequest added it.
	 */
	public void run() {
		SMSRequest request = null;
		while (Server.isRunning()) {
			try {
				request = (SMSRequest) getRequestQueue().dequeue();
				Collection collection = processRequest(request);
				for (Object item : collection) {
					getResponseQueue().enqueue((SMSResponse) item);
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(10000L);
				} catch (Exception e2) {}
				getRequestQueue().enqueue(request);
			}
		}
	}
}
