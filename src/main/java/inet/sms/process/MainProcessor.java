/*
 * Reads each incoming SMS from the server request queue, normalizes its text and command code, and
 * forwards it to the service queue that ServiceConfig registers for that command. Requests that
 * cannot be routed, or that reach a 1900 number from certain GPC senders, are answered directly on
 * the response queue with help text. After dispatch, a routed request with a known owner may be
 * recorded in MO_PARTNER through PartnerDAO. Repeated texts to some services are skipped using a
 * per-sender map that all instances share and that is reset each hour.
 */
package inet.sms.process;

import inet.db.ems.PartnerDAO;
import inet.db.pool.DBPoolXName;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.SMSTool;
import inet.util.StringTool;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class MainProcessor
	extends Thread {

	private Logger logger = null;

	/**
	 * Per-request working values, overwritten on every call to handleRequest.
	 */
	private SMSRequest currentRequest = null;
	private Queue requestQueue = null;
	private SMSResponse response = null;
	private Queue responseQueue = null;
	private PartnerDAO partnerDao = null;
	private Queue serviceQueue = null;
	private String currentCommand = null;
	private String username = null;

	public MainProcessor() {
		requestQueue = Server.getRequestQueue();
		responseQueue = Server.getResponseQueue();
		partnerDao = new PartnerDAO(DBPoolXName.SMS_8x85);
		logger = new Logger(this.getClass().getName());
	}

	/**
	 * dispatch a request to the queue of its command
	 * @param request SMSRequest
	 */
	private void handleRequest(SMSRequest request) {

		/**
		 * logger.log Request to file log
		 */

		logger.log("==> " + request.getSenderNumber() + "-->" +
				   request.getServiceNumber() + ": " + request.getInfo());

		/**
		 * rewrite lottery prefixes (SX, SS, XX, XZ, XR, XOSO, ...) to XS
		 */
		String info = null;
		// info is an upper-cased copy used for prefix tests, and a null info leaves it null and
		// leads to the INV reply. Later rewrites splice in the original-case text, so after a
		// rewrite info is no longer fully upper-cased.
		try
		{
			info = request.getInfo().toUpperCase();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// This test runs before the null check and uses only the operator, service and sender
		// numbers. Senders starting with 849 or 841 are excluded; any other matching sender gets
		// help sent from 8185, and the request is not routed.
		if ("GPC".equals(request.getMobileOperator())
			&& request.getServiceNumber().startsWith("1900")
			&& !request.getSenderNumber().startsWith("849")
			&& !request.getSenderNumber().startsWith("841")) {
			//reply with help, not dispatched to any service queue
			System.out.println("GPHONE 1900 -> 8185");

			response = request.getResponse();
			response.setContentType(0);
			response.setCommandCode("GPHONE");
			response.setMessageType(2);
			response.setInfo(request.getServiceNumber() + ":\n" +
							 "Lay ketqua XoSo,soan: XS(Tinh/TP); Vidu: XSMB gui toi 8185\n" +
							 "Ket qua bong da,soan: BD magiai; Vd: BD ANHA gui 8285\n" +
							 "\nDT: 1900000000\nwww.provider.example");
			response.setServiceNumber("8185");
			responseQueue.enqueue(response);
			return;
		}

		if (info == null) {
			logger.log("   Invalid prefix");
			//response help
			response = request.getResponse();
			response.setContentType(0);
			response.setCommandCode("INV");
			response.setMessageType(21);
			response.setInfo(HelpConfig.lookupHelp(response.getServiceNumber()));
			responseQueue.enqueue(response);

			return;
		}

		// Two-letter aliases drop two characters, so "SXMB" becomes "XSMB". The four-letter
		// aliases below drop four the same way, so "XOSO MB" becomes "XS MB".
		if (info.startsWith("SX") || info.startsWith("SS") ||
			info.startsWith("XX") || info.startsWith("XZ") ||
			info.startsWith("XR")) {
			info = "XS" + request.getInfo().substring(2);
			request.setInfo(info);
			request.setCommandCode("XS");
			logger.log("   UpdatedTo: " + request.getInfo());
		}
		else if (info.startsWith("XOSO") || info.startsWith("SOXO") ||
				 info.startsWith("XOXO") || info.startsWith("SOSO")) {
			info = "XS" + request.getInfo().substring(4);
			request.setInfo(info);
			request.setCommandCode("XS");
			logger.log("   UpdatedTo: " + request.getInfo());
		}
		else if (info.equals("CHO XSTD") || info.equals("CHO XSMB")) {
			info = "XSMB CHO";
			request.setInfo(info);
			request.setCommandCode("XS");
			logger.log("   UpdatedTo: " + request.getInfo());
		}
		else if (info.startsWith("LO GO")) {
			// A bare "LO GO" becomes "LOGO". Otherwise the rest keeps its leading characters, so
			// "LO GO 5" becomes "LOGO  5" with two spaces. The command code is left for the code
			// lookup.
			if (info.length() == "LO GO".length()) {
				info = "LOGO";
			}
			else {
				info = "LOGO " + request.getInfo().substring("LO GO".length());
			}
			request.setInfo(info);
			logger.log("   UpdatedTo: " + request.getInfo());
		}

		// XS texts skip the code lookup. Their command code comes from the rewrites above or from
		// the request itself, except that local tests are forced to XS.
		if (info.startsWith("XS")) {
			//local test requests are forced to the XS command
			if (request.isLocalTest()) {
				request.setCommandCode("XS");
			}
			request.setInfo("XS" +
				   StringTool.removeSpecialCharsInFront(request.getInfo().
					substring("XS".length())));
		}
		else {
			//find the command code the info starts with
			for (int ii = 0; ii < ServiceConfig.codes.size(); ii++) {
				// The first code in ServiceConfig.codes that prefixes the upper-cased text wins,
				// so a shorter code listed before a longer one with the same start takes the
				// request. The character test reads the original-case info, hence the lowercase
				// range: with code "LOGO" and info "logo5", index 4 is '5', so the space is added.
				String code = (String) ServiceConfig.codes.get(ii);
				if (info.startsWith(code)) {
					request.setCommandCode(code);
					char c;
					if (info.length() > code.length() &&
						((c = request.getInfo().charAt(code.length())) >= '0' && c <= '9' ||
						 c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
						//put a space between the command code and the rest
						request.setInfo(StringTool.appendString(request.getInfo(), code.length(), " "));
						logger.log("   UpdatedTo: " + request.getInfo());
					}
					break;
				}
			}
		}

		// For texts not starting with these prefixes, a valid mobile number found by SMSTool
		// replaces the info with SMSTool's second value. For operators other than HNT and BEELINE,
		// that number also becomes the receiver and the request is flagged as a gift, which
		// MPProcessor turns into the two gift notices.
		if (!info.startsWith("IM") && !info.startsWith("MAIL") &&
			!info.startsWith("EMAIL") && !info.startsWith("YM") &&
			!info.startsWith("BD") && !info.startsWith("XS")) {
			String[] values = SMSTool.extractMobileNumber(request.getInfo());
			if (values != null) {
				String otherMobile = values[0];
				String newInfo = values[1];

				if (newInfo != null && SMSTool.isValidMobileNumber(otherMobile)) {
					request.setInfo(newInfo);
					if (!"HNT".equals(request.getMobileOperator()) &&
						!"BEELINE".equals(request.
						getMobileOperator())
						) {
						request.setReceiverNumber(otherMobile);
						request.setTangBanBe(true);
					}

					logger.log("   After extract mobile#: " + otherMobile +
							   ", info: "
							   + request.getInfo());
				}
			}
		}

		/**
		 * reroute request to appropriated serviceQueue
		 */
		serviceQueue = (Queue) ServiceConfig.codeQueues.get(request.getCommandCode());
		// The lookup uses the final command code. A code that was never set or is not registered
		// has no queue and falls to the not-found branch.
		if (serviceQueue != null) {
			currentCommand = request.getCommandCode();
			serviceQueue.enqueue(request);
			/**
			 * log to table MO_PARTNER, nếu service đó có thông tin owner
			 */
			if (request.isLocalTest() || request.getRequestId().intValue() <= 0) {
				logger.log("   TEST message -> Not log to MO_PARTNER");
				return;
			}

			username = Server.lookupOwner(request.getServiceNumber(),
										currentCommand);

			if (username != null) {
				/**
				 * dau so 1900 -> khong log db
				 */
				if (request.getServiceNumber().startsWith("1900")) {
					return;
				}

				//forget remembered messages when the hour changes
				Calendar cal = Calendar.getInstance();
				// recentInfoBySender and lastHour are static, so the hourly reset and the
				// duplicate check span all MainProcessor instances. lastHour starts at 0, so the
				// first call in any other hour clears the map.
				cal.setTime(new Date(System.currentTimeMillis()));
				int currHour = cal.get(Calendar.HOUR_OF_DAY);
				if (currHour != lastHour) {
					recentInfoBySender.clear();
					lastHour = currHour;
				}

				boolean shouldLog = true;
				// For service numbers ending in 85 with command GO, LGM or EM, a text equal to the
				// sender's remembered text is not recorded, and a different text replaces the
				// remembered one. For example, two identical "GO 1" texts from one sender within
				// the hour give one MO_PARTNER row.
				if (request.getServiceNumber().endsWith("85") &&
					("GO".equalsIgnoreCase(currentCommand) ||
					"LGM".equalsIgnoreCase(currentCommand) ||
					 "EM".equalsIgnoreCase(currentCommand))) {
					String prevRequest = (String) recentInfoBySender.get(request.
						getSenderNumber());
					if (request.getInfo().equals(prevRequest)) {
						shouldLog = false; //not log to db, chi gui request
					}
					else {
						recentInfoBySender.put(request.getSenderNumber(),
											   request.getInfo());
					}
				}

				if (shouldLog) {
					logger.log("   Log to MO_PARTNER with username = " +
							   username);
					partnerDao.add2MOPartner(request.getServiceNumber(),
											 request.getSenderNumber(),
											 currentCommand,
											 request.getMobileOperator(),
											 request.getInfo(), username);
				}
				else {
					logger.log("   IGNORE message -> Not log to MO_PARTNER");
				}
			} //end if(username != null)
		} //end if(serviceQueue != null)
		else {
			//not found queue for existing command
			logger.log("   NotFound in codesTable");

			//message to say: does not exists service
			response = request.getResponse();
			response.setContentType(0);
			response.setMessageType(21);
			response.setInfo(HelpConfig.lookupHelp(response.getServiceNumber()));

			// The help goes back to the original sender. When is5000orMore holds, a second message
			// with a link follows.
			response.setReceiverNumber(response.getSenderNumber());
			responseQueue.enqueue(response);
			if (request.is5000orMore()) {
				response = request.getResponse();
				response.setContentType(8);
				response.setMessageType(11);
				response.setInfo(
						"The gioi Nhac Chuong, Game, Bong Da, Giai Tri:http://wapportal.example");

				response.setReceiverNumber(response.getSenderNumber());
				responseQueue.enqueue(response);
			}
		} //end if(serviceQueue != null)
	}


	private static Map recentInfoBySender = new Hashtable();
	private static int lastHour = 0;


	public void run() {
		// A null from dequeue is skipped, and when the logger is not verbose the request is echoed
		// to standard output. An exception while handling one request is printed, and the loop
		// continues with the next.
		while (Server.isRunning()) {
			try {
				currentRequest = (SMSRequest) requestQueue.dequeue();
				if (currentRequest == null)
					continue;
				if (!Logger.isVerbose())
				{
					System.out.println("==> " +	currentRequest.getSenderNumber() + " --> " +
							currentRequest.getServiceNumber() + ": " + currentRequest.getInfo());
				}
				handleRequest(currentRequest);
			}
			catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
	}
}
