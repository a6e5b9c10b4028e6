/*
 * Handles lottery-result subscription SMS. Each request's text is normalized into an XS-prefixed
 * form and mapped to a region code; the request then unsubscribes, gets a help text, or registers
 * or extends a subscription for a number of draws set by the service number. run loops while the
 * server runs, dequeues requests, passes each to processRequest and enqueues every response it
 * returns. processRequest keeps its working values in instance fields that it resets at the start
 * of each call, so one instance handles one request at a time.
 */
package inet.sms.process;

import inet.db.common.DBException;
import inet.db.dk.DK;
import inet.db.dk.DKDAO;
import inet.db.lottery.LotteryCompany;
import inet.db.lottery.LotteryCompanyDAO;
import inet.db.lottery.LotteryResult;
import inet.db.lottery.LotteryResultDAO;
import inet.db.lottery.LotteryTool;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.DateTime;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;
import inet.util.Today;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class XSDKALLProcessor extends Processor {

    private Logger logger = new Logger(this.getClass().getName());
	private DKDAO dkDao = null;
	private LotteryResultDAO resultDao = null;
	private String regionCode = null;
	private String fullName = null;
	private String content = null;
	private String resultInfo = null;
	private int dayCount = 0;
	private SMSResponse response = null;
	private boolean stopRequest = false;
	private Today today = null;
	/**
	 * Rebuilt on every processRequest call; the collection returned to run is this same object.
	 */
	private Vector responses = null;

	/**
	 * Trimmed company codes filled by loadRegionCodes; they are scanned in order, so the first
	 * code that prefixes the normalized content wins.
	 */
	private Vector regionCodes = new Vector();

	public XSDKALLProcessor(Queue requestQueue, Queue responseQueue) {
		super();
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
		dkDao = new DKDAO();
		resultDao = new LotteryResultDAO();
		loadRegionCodes();
	}

	/**
	 * Takes its response queue from Server and sets no request queue here, unlike the other
	 * constructor.
	 */
	public XSDKALLProcessor() {
		super();
		setResponseQueue(Server.getResponseQueue());
		dkDao = new DKDAO();
		resultDao = new LotteryResultDAO();
		loadRegionCodes();
	}

	/**
	 * Replaces regionCodes with every company code from findAll, trimmed; a null or empty result
	 * leaves the list empty, so only the hard-coded aliases and the name lookup can then match.
	 */
	private void loadRegionCodes() {
		regionCodes.clear();

		Collection bucket = null;
		LotteryCompanyDAO dao = new LotteryCompanyDAO();
		bucket = dao.findAll();

		if (bucket != null && bucket.size() > 0) {
			Iterator itr = bucket.iterator();
			LotteryCompany com = null;

			while (itr.hasNext()) {
				com = (LotteryCompany) itr.next();
				regionCodes.add(com.getCode().trim());
			}
		}
	}

	public Collection processRequest(SMSRequest request) {
		responses = new Vector();
		regionCode = null;
		fullName = "";
		dayCount = 0;
		today = Today.getInstance();

		content = request.getInfo().trim().toUpperCase();

		// The stop words are matched anywhere in the text and each occurrence becomes a space,
		// e.g. "XSTD STOP" becomes "XSTD  " and sets stopRequest.
		if (content.indexOf("STOP") >= 0 || content.indexOf("DEL") >= 0 || content.indexOf("HUY") >= 0) {
			content = content.replaceAll("STOP", " ");
			content = content.replaceAll("DEL", " ");
			content = content.replaceAll("HUY", " ");
			stopRequest = true;
		} else {
			stopRequest = false;
		}

		content = StringTool.removeSpecialCharsInString(content);
		// Drops as many leading characters as the command code has, e.g. command "XS" and content
		// "XSTD" leave "TD", which the next step turns back into "XSTD".
		content = content.substring(request.getCommandCode().length());

		// The misspelled prefixes SX, XX and SS are rewritten to XS, and text with no prefix gets
		// XS prepended, so every region test below sees an XS-prefixed string.
		if (content.startsWith("SX") || content.startsWith("XX") || content.startsWith("SS") || content.startsWith("XS")) {
			content = "XS" + content.substring(2);
		} else {
			//Default
			content = "XS" + content;
		}

		// Order matters, because a shorter alias would also match a longer one: XSTTH is tested
		// before the northern XSTT, XSBDI and XSBDH before XSBD, and XSDLK before XSDL.
		if (content.startsWith("XSHUE") || content.startsWith("XSTTH")) {
			regionCode = "XSTTH";
			fullName = "HUE";
		} else if (content.startsWith("XSTD") || content.startsWith("XSMB") || content.startsWith("XSTB") || content.startsWith("XSND") || content.startsWith("XSHN") || content.startsWith("XSBN") || content.startsWith("XSHP") || content.startsWith("XSTT")) {
			regionCode = "XSTD";
			fullName = "Mien Bac";
		} else if (content.startsWith("XSTP") || content.startsWith("XSHCM")) {
			regionCode = "XSHCM";
			fullName = "TP HCM";
		} else if (content.startsWith("XSBRVT") || content.startsWith("XSBR-VT") || content.startsWith("XSVT")) {
			regionCode = "XSVT";
			fullName = "Vung Tau";
		} else if (content.startsWith("XSBDI") || content.startsWith("XSBDH")) {
			regionCode = "XSBDH";
			fullName = "Binh Dinh";
		} else if (content.startsWith("XSSB") || content.startsWith("XSBD")) {
			regionCode = "XSBD";
			fullName = "Binh Duong";
		} else if (content.startsWith("XSDLK")) {
			regionCode = "XSDLK";
			fullName = "Dak Lak";
		} else if (content.startsWith("XSLD") || content.startsWith("XSDL")) {
			regionCode = "XSDL";
			fullName = "Da Lat";
		} else {
			String region = null;

			for (int i = 0; i < regionCodes.size(); i++) {
				region = (String) regionCodes.get(i);

				if (content.startsWith(region)) {
					regionCode = region;
					fullName = LotteryTool.buildFullName(regionCode);
					break;
				}
			}
		}

		// If neither the aliases nor the table codes match, the code is looked up from the text as
		// a place name, and a null result from that lookup leads to the help reply.
		if (regionCode == null) {
			//Lay ma dua vao ten
			regionCode = LotteryTool.getCodeByName(content);
			fullName = LotteryTool.buildFullName(regionCode);
		}

		//So kq tra ve
		if (request.getServiceNumber().startsWith("82") || request.getServiceNumber().startsWith("62")) dayCount = 2;
		else if (request.getServiceNumber().startsWith("83") || request.getServiceNumber().startsWith("63")) dayCount = 3;
		else if (request.getServiceNumber().startsWith("84") || request.getServiceNumber().startsWith("64")) dayCount = 5;
		else if (request.getServiceNumber().startsWith("85") || request.getServiceNumber().startsWith("65")) dayCount = 8;
		else if (request.getServiceNumber().startsWith("86") || request.getServiceNumber().startsWith("66")) dayCount = 15;
		else if (request.getServiceNumber().startsWith("87") || request.getServiceNumber().startsWith("67")) dayCount = 21;

		// By now dayCount comes from the service number's first two digits: 82/62 give 2, 83/63
		// give 3, 84/64 give 5, 85/65 give 8, 86/66 give 15 and 87/67 give 21; any other prefix
		// keeps 0. An unknown region gets a help reply as message type 2, worded for stopping or
		// for subscribing.
		if (regionCode == null) {
			logger.log("   Sai MaTinh/Tp: --> tra ve help");
			response = request.getResponse();
			response.setContentType(0);
			response.setMessageType(2);

			if (stopRequest) {
				response.setInfo("Ngung dang ky nhan kq XoSo, soan:\nXS<Tinh/Tp> STOP\nVidu: XSTD STOP\nGui den: 8085\n\nLay kq XoSo, soan:\nXS<Tinh/Tp>\nVidu: XSTD hoac XSMienBac\nGui den: 8185");
			} else {
				response.setInfo("Dang ky nhan ketqua XoSo, soan: XS<Tinh/Tp>\nVidu: XSTD\n\nGui den:\n8185: kq moi nhat\n8385: 03 ngay\n8585: 08 ngay\n8785: 21 ngay.");
			}

			responses.add(response);
		} else {
			// A stop sets status 0 on the sender's row for this command and region; the reply
			// reports success or failure from the boolean updateStatus returns, and dayCount is
			// not used.
			if (stopRequest) {
				String code = regionCode;
				String name = fullName;
				SMSRequest req = request;

				response = req.getResponse();
				response.setContentType(0);
				response.setMessageType(1);
				String info = null;


				if (dkDao.updateStatus(response.getSenderNumber(), req.getCommandCode(), code, 0)) {
					info = "Ban da yeu cau ngung nhan ket qua XoSo " + name + " qua he thong 8x85.\nDe tiep tuc nhan kq, soan: " + code + "\nGui den:\n8585: 08 ngay\n8785: 21 ngay";
				} else {
					info = "Yeu cau ngung nhan kq XoSo " + name + " ko thanh cong.\nBan vui long thuc hien lai sau hoac goi 1900.00.0123 de duoc tro giup.";
				}
				response.setInfo(info);

				responses.add(response);

				return responses;
			} else {
				// Service numbers starting 80 or 60 only get the help text. Other prefixes that
				// carry no day count, such as 81, still reach registration with 0 days.
				if (request.getServiceNumber().startsWith("80") || request.getServiceNumber().startsWith("60")) { //start with 80, 60
					response = request.getResponse();
					response.setContentType(0);
					response.setMessageType(2);
					response.setInfo("Dang ky nhan ketqua XoSo, soan: XS<Tinh/Tp>\nVidu: XSTD\n\nGui den:\n8185: kq moi nhat\n8385: 03 ngay\n8585: 08 ngay\n8785: 21 ngay.");

					responses.add(response);
					return responses;
				} else {
					// Becomes true only when the hour is 16 to 20 inclusive and the latest result
					// for the region opened today and is full. That result is then sent first, and
					// one paid day is spent on it.
					boolean displayNewResult = false;

					//Trong timeFrame --> send last result
            		if (today.getHour() >= 16 && today.getHour() <= 20) {
            			LotteryResult result = null;

                		// The northern region is read with its own latest-date query; every other
                		// region uses the generic per-code query.
                		if ("XSTD".equals(regionCode) || "XSMB".equals(regionCode)) {
                			result = resultDao.getRowByXSTDOnLastestDate();
                		} else {
                			result = resultDao.getRowByCodeOnLastestDate(regionCode);
                		}

                		if (result != null) {
                			// resultInfo is built for any latest result, but it is only sent when
                			// the date and completeness checks below pass.
                			resultInfo = LotteryTool.buildResponseInfo(result);

                			//Check date
                			DateTime openDate = DateTime.getInstance(result.getOpen_date());
                			// Day, month and year are all compared, so a result from the same day
                			// number of an earlier month is not taken as today's.
                			if (today.getDay() == openDate.getDay() && today.getMonth() == openDate.getMonth() && today.getYear() == openDate.getYear()) {
                				if (result.hasFullResult()) {
                					//Full result
                					displayNewResult = true;
                				}
                			}
                		}
            		}

            		if (displayNewResult) {
            			//Display full result of today
            			response = request.getResponse();
                		response.setContentType(0);
                		// Message type 11 marks a result, 1 a registration or stop confirmation,
                		// and 2 a help text.
                		response.setMessageType(11);
                		response.setInfo(resultInfo);

                		responses.add(response);
                		// The result just sent uses up one of the paid days, e.g. service 85 gives
                		// 8 days, 1 sent now and 7 stored; a number that pays for none keeps 0.
                		if (dayCount > 0) --dayCount;
            		}

            		String code = regionCode;
    				String name = fullName;
    				int days = dayCount;
    				// flag tells the DAO whether today's result already went out in this call.
    				boolean flag = displayNewResult;
    				SMSRequest req = request;

    				response = req.getResponse();
    				response.setContentType(0);
    				response.setMessageType(1);
    				String info = null;


    				// An existing subscription is looked up by service number, sender, command and
    				// region code.
    				DK row = dkDao.getRow(
    					req.getServiceNumber(), // serviceNumber
    					req.getSenderNumber(),
        				req.getCommandCode(),
        				code
    				);

    				if (row != null) {
    					// A request is refused only when the counter exceeds 500 and the row's
    					// status is positive; an inactive row with a high counter is still
    					// extended.
    					if (row.getRegCounter() > 500 && row.getStatus() > 0) {
    						//Da mua tin toi da -> ko cho dang ky
    						System.out.println("   -->XSDK: da dang ky, so tin con lai: " + row.getRegCounter() + " --> Ko duoc dang ky nua");
    						info = "Xin loi ban! So ngay nhan duoc kq XoSo " + name + " cua ban la " + row.getRegCounter() + "; So tin dang ky toi da la 500; Ban khong the dang ky them nua.";
    					} else {
    						//Da dang ky truoc day
        					int counter = dkDao.increaseCounter(row.getId(), days, flag);
        					System.out.println("   -->XSDK: da dang ky --> Tang so lan nhan tin thanh: " + counter);
        					info = "Ban duoc cong them " + days + " ngay.\nTong cong, ban se nhan duoc kq XoSo " + name + " cua " + counter + " lan quay tiep theo.\nGui den:\n8185: kq moi nhat\n8585: 08 ngay\n8785: 21 ngay";
    					}
    				}
    				else {
    					//Dang ky lan dau
    					boolean rs = dkDao.insertRow(
    						req.getServiceNumber(), // serviceNumber
    						req.getSenderNumber(),
        					req.getCommandCode(),
        					code,
    	        			null,
    	        			days,
    	        			flag
        				);

    					if (rs) {
    						System.out.println("   -->XSDK: Dang ky lan dau --> So lan nhan tin: " + days);

    						// For XS commands the cancel hint uses the region code as it is;
    						// otherwise the leading XS of the code is replaced by the command,
    						// e.g. command "KQ" and code "XSTD" give "KQTD STOP".
    						if (req.getCommandCode().startsWith("XS")) {
    							info = "Ban se nhan duoc kq XoSo " + name + " cua " + days + " lan quay tiep theo.\nGui den:\n8185: kq moi nhat\n8585: 08 ngay\n8785: 21 ngay\n\nHuy dang ky:\n" + code + " STOP gui 8085\n";
    						} else {
    							info = "Ban se nhan duoc kq XoSo " + name + " cua " + days + " lan quay tiep theo.\nGui den:\n8185: kq moi nhat\n8585: 08 ngay\n8785: 21 ngay\n\nHuy dang ky:\n" + code.replaceFirst("XS", req.getCommandCode()) + " STOP gui 8085\n";
    						}
    					}
    					else {
    						// When insertRow returns false, the reply is a failure notice instead
    						// of a confirmation, and no day count is quoted.
    						System.out.println("   -->XSDK: Dang ky KHONG thanh cong!");
    						info = "Dang ky khong thanh cong. Ban vui long thuc hien lai sau hoac goi 1900.00.0123 de duoc tro giup.";
    					}
    				}

    				response.setInfo(info);

    				responses.add(response);
				}
			}
		}

		return responses;
	}

	public void run() {
		SMSRequest req = null;
		Collection bucket = null;
		Iterator itr = null;

		// Each pass handles one request and enqueues all its responses in the order processRequest
		// added them.
		while (Server.isRunning()) {
			try {
				req = (SMSRequest) getRequestQueue().dequeue();
				bucket = processRequest(req);
				itr = bucket.iterator();

				while (itr.hasNext()) {
					getResponseQueue().enqueue(itr.next());
				}

			} catch (DBException e) {
            	// A database failure waits ten seconds and then puts the same request back on the
            	// request queue, so it is processed again.
            	logger.error("run: " + e.getMessage());

				try { Thread.sleep(10000); } catch (InterruptedException ignore) {}

				getRequestQueue().enqueue(req);
			} catch (Exception e) {
            	// Any other failure is only logged, and the request is not put back.
            	logger.error("run: " + e.getMessage());
			}
		}
	}
}
