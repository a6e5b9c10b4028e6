/*
 * Handles SMS requests that register for, extend or cancel daily delivery of lottery results for
 * one province or company. processRequest maps the message text to a company code and chooses the
 * number of days from the service number. It then cancels the subscription, returns help, or
 * creates or extends the subscriber's row through DKDAO, adding today's result when it is already
 * complete. run drains the request queue, passes each request through processRequest and enqueues
 * every response it returns. The per-request fields are reset at the start of processRequest, so
 * an instance handles one request at a time.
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

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
* Dang ky, huy nhan kq xo so;
*/
public class XSDKProcessor extends Processor{
	/**
	 * provinceName, companyCode, dayCount, the text fields, stopRequest, response and responses
	 * hold the current request's state and are overwritten by each processRequest call.
	 */
	private String provinceName;
	private DKDAO dkDao = null;
	private DateTime lastSendDate;
	private Logger logger = new Logger(this.getClass().getName());
	private LotteryResultDAO resultDao = null;
	private String companyCode;
	/**
	 * Number of result days to add, taken from the service number prefix; it stays 0 when no
	 * prefix matches.
	 */
	private int dayCount;
	private String requestText;
	private String replyText;
	private String resultInfo;
	private boolean stopRequest;
	private SMSResponse response;
	private Vector responses;
	/**
	 * Trimmed company codes loaded at construction, matched by prefix when no built-in alias
	 * applies.
	 */
	private Vector companyCodes = new Vector();

	public XSDKProcessor(Queue rq, Queue sq){
		this.companyCode = null;
		this.provinceName = null;
		this.requestText = null;
		this.replyText = null;
		this.resultInfo = null;
		this.dayCount = 0;
		this.response = null;
		this.stopRequest = false;
		this.lastSendDate = null;
		this.responses = null;
		this.setRequestQueue(rq);
		this.setResponseQueue(sq);
		this.dkDao = new DKDAO();
		this.resultDao = new LotteryResultDAO();
		this.loadCompanyCodes();
	}

	/**
	 * Unlike the queue constructor, this one sets no request queue; responses go to the server's
	 * shared response queue.
	 */
	public XSDKProcessor(){
		this.companyCode = null;
		this.provinceName = null;
		this.requestText = null;
		this.replyText = null;
		this.resultInfo = null;
		this.dayCount = 0;
		this.response = null;
		this.stopRequest = false;
		this.lastSendDate = null;
		this.responses = null;
		this.setResponseQueue(Server.getResponseQueue());
		this.dkDao = new DKDAO();
		this.resultDao = new LotteryResultDAO();
		this.loadCompanyCodes();
	}

	/**
	 * Returns today's formatted result text, or null outside the hour window or when the latest
	 * stored result is not dated today or not complete. XSMB and XSTD both read the latest XSTD
	 * row, and other codes read their own latest row.
	 */
	private String getTodayResultInfo(){
		int h = Timer.getHour();
		if (!(h >=16 && h <=20)){ //from 16h00->20h59
			return null;
		}
		LotteryResult result;
		if ("XSMB".equals(this.companyCode)
			||("XSTD".equals(this.companyCode))){
			result = this.resultDao.getRowByXSTDOnLastestDate();
		}else{
			result = this.resultDao.getRowByCodeOnLastestDate(this.companyCode);
		}
		if (result != null){
			DateTime openDate = DateTime.getInstance(result.getOpen_date());
			if ((Timer.getDay() == openDate.getDay())&&(Timer.getMonth()==openDate.getMonth())&&(Timer.getYear()==openDate.getYear())
					&& (result.hasFullResult())){
				return LotteryTool.buildResponseInfo(result);
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	* Load Lottery_Company Codes;
	*	XSMB; XSTD, XSDN, XSHN, ...
	*/
	private void loadCompanyCodes(){
		// The vector is cleared first so a reload does not duplicate codes; a null or empty list
		// from the DAO leaves it empty.
		companyCodes.clear();
		LotteryCompanyDAO lcDao = new LotteryCompanyDAO();
		Collection list = lcDao.findAll();
		if ((list==null)||(list.size()<=0)){
			return;
		}
		Iterator iterator = list.iterator();
		LotteryCompany lc = null;
		while(iterator.hasNext()){
			lc = (LotteryCompany) iterator.next();
			// Codes are trimmed because processRequest compares them with startsWith against the
			// cleaned request text.
			companyCodes.add(lc.getCode().trim());
		}//while

	}

	public Collection processRequest(SMSRequest r) {
		// Must reset the responses;
		this.responses = new Vector();
		this.companyCode = null;
		this.provinceName = "";
		this.dayCount = 0;
		// Cancel keywords are detected anywhere in the upper-cased text and then blanked out, so
		// "XSMB STOP" is handled as a stop request for XSMB.
		requestText = r.getInfo().trim().toUpperCase();
		if (requestText.indexOf("STOP")>=0 || requestText.indexOf("DEL")>=0 ||
			requestText.indexOf("HUY")>=0){
			requestText = requestText.replaceAll("STOP", " ");
			requestText = requestText.replaceAll("DEL", " ");
			requestText = requestText.replaceAll("HUY", " ");
			this.stopRequest = true;
		}else{
			this.stopRequest = false;
		}
		requestText = StringTool.removeSpecialCharsInString(requestText);
		// Aliases are tested in order and the first match wins. That is why XSBDI/XSBDH come
		// before XSBD and XSDLK before XSDL: otherwise "XSBDH" would be taken as XSBD. Several
		// northern codes all collapse to XSTD.
		if (requestText.startsWith("XSHUE")||requestText.startsWith("XSTTH")){
			companyCode = "XSTTH";
			provinceName = "HUE";
		}
		else if (requestText.startsWith("XSTD")||requestText.startsWith("XSMB")||requestText.startsWith("XSTB")	||requestText.startsWith("XSND")
		||requestText.startsWith("XSHN")	||requestText.startsWith("XSBN")||requestText.startsWith("XSHP")	||requestText.startsWith("XSTT")){
			companyCode = "XSTD";
			provinceName = "Mien Bac";
		}
		else if (requestText.startsWith("XSTP")||requestText.startsWith("XSHCM")){
			companyCode = "XSHCM";
			provinceName = "TP HCM";
		}
		else if (requestText.startsWith("XSBRVT")||requestText.startsWith("XSBR-VT")||requestText.startsWith("XSVT")){
			companyCode = "XSVT";
			provinceName = "Vung Tau";
		}else if (requestText.startsWith("XSBDI")||requestText.startsWith("XSBDH")){
				companyCode = "XSBDH";
				provinceName = "Binh Dinh";
		}else if (requestText.startsWith("XSSB")||requestText.startsWith("XSBD")){
			companyCode = "XSBD";
			provinceName = "Binh Duong";
		}else if (requestText.startsWith("XSDLK")){
			companyCode = "XSDLK";
			provinceName = "Dak Lak";
		}else if (requestText.startsWith("XSLD")||requestText.startsWith("XSDL")){
			companyCode = "XSDL";
			provinceName = "Da Lat";
		}else{ //Other codes;
			// The first loaded code that prefixes the text wins, so when one code is a prefix of
			// another, the result depends on the order the DAO returned.
			for (int i = 0; i < this.companyCodes.size(); i++){
				String ci = (String) companyCodes.get(i);
				if (requestText.startsWith(ci)){
					this.companyCode = ci;
					this.provinceName = LotteryTool.buildFullName(companyCode);
					break;
				}
			}//for
		}
		//Check again using the content
		if (this.companyCode == null){
			// As a last resort, LotteryTool resolves the code from the whole text; if that also
			// yields null, the request gets help.
			this.companyCode = LotteryTool.getCodeByName(requestText);
			this.provinceName = LotteryTool.buildFullName(companyCode);
		}
		if (this.companyCode == null){ //sai ma tinh/TP --> tra ve help;
			logger.log("   Sai MaTinh/Tp: --> tra ve help");
			// For an unknown code the reply is help with messageType 2, whose text differs for
			// cancel requests; no database change is made.
			response = r.getResponse();
			response.setContentType(0);
			response.setMessageType(2);
			if (this.stopRequest){
				response.setInfo("Ngung dang ky nhan kq XoSo, soan:"
					+ "\nXS<Tinh/Tp> STOP"
					+ "\nVidu: XSMB STOP"
					+ "\nGui den: 8085"
					+ "\n\nLay kq XoSo, soan:"
					+ "\nXS<Tinh/Tp>"
					+ "\nVidu: XSMB hoac XSMienBac"
					+ "\nGui den: 8185"
				);
			}else{
				response.setInfo("Dang ky nhan ketqua XoSo, soan: XS<Tinh/Tp>"
					+ "\nVidu: XSMB"
					+ "\n\nGui den:"
					+ "\n8185: kq moi nhat"
					+ "\n8385: 03 ngay"
					+ "\n8585: 08 ngay"
					+ "\n8785: 21 ngay.");
			}
			this.responses.add(response);
			return this.responses;
		}
		// From here on the request's command code is the resolved company code, which the DAO
		// calls below receive through r.getCommandCode().
		r.setCommandCode(this.companyCode);
		/*
		* Determine day Count depending on the service number
		*/
		if (r.getServiceNumber().startsWith("82")||r.getServiceNumber().startsWith("62")){
			this.dayCount = 2;
		}else if (r.getServiceNumber().startsWith("83")||r.getServiceNumber().startsWith("63")){
			this.dayCount = 3;
		}else if (r.getServiceNumber().startsWith("84")||r.getServiceNumber().startsWith("64")){
			this.dayCount = 5;
		}else if (r.getServiceNumber().startsWith("85")||r.getServiceNumber().startsWith("65")){
			this.dayCount = 8;
		}else if (r.getServiceNumber().startsWith("86")||r.getServiceNumber().startsWith("66")){
			this.dayCount = 15;
		}else if (r.getServiceNumber().startsWith("87")||r.getServiceNumber().startsWith("67")){
			this.dayCount = 21;
		}

		if (this.stopRequest){ //Yeu cau STOP
			SMSResponse response;
			response = r.getResponse();
			response.setCommandCode("XS.STOP");
			response.setContentType(0);
			response.setMessageType(1);
			// Status 0 is written to the subscriber's row for this code; on success the reply
			// wording differs only by whether the service number ends in 85.
			if (this.dkDao.updateStatus(response.getSenderNumber(),
				r.getCommandCode(), this.companyCode, 0)) {
				if (r.getServiceNumber().endsWith("85")) {
					response.setInfo("Ban da yeu cau ngung nhan ket qua XoSo "
						+ provinceName
						+ " qua he thong 8x85.\nDe tiep tuc nhan kq, soan: "
						+ this.companyCode
						+ "\nGui den:\n8585: 08 ngay\n8785: 21 ngay\n");
				} else {
					response.setInfo("Ban da yeu cau ngung nhan ket qua XoSo "
						+ provinceName
						+ ".\nDe tiep tuc nhan kq, soan: "
						+ this.companyCode
						+ "\nGui den:\n8585: 08 ngay\n8785: 21 ngay\n");
				}
			} else {
				response.setInfo("Yeu cau ngung nhan kq XoSo "
					+ provinceName + " ko thanh cong."
					+ "\nBan vui long thuc hien lai sau hoac goi 1900000123 de duoc tro giup.\n");
			}
			this.response = response;
			this.responses.add(this.response);
			return this.responses;
		} else if (r.getServiceNumber().startsWith("80")||r.getServiceNumber().startsWith("60")){ //Help mobiles
			response = r.getResponse();
			response.setCommandCode(this.companyCode);
			response.setContentType(0);
			response.setMessageType(2);
			response.setInfo("Dang ky nhan ketqua XoSo, soan: XS<Tinh/Tp>"
					+ "\nVidu: XSMB"
					+ "\n\nGui den:"
					+ "\n8185: kq moi nhat"
					+ "\n8385: 03 ngay"
					+ "\n8585: 08 ngay"
					+ "\n8785: 21 ngay.");
			this.responses.add(this.response);
			return this.responses;
		} else { // xu ly dk nhan kq XoSo;
			boolean fullResult = false; // Co' hay khong kq o ngay hom nay;
			boolean addNowResult = false;// Da gui kq hom nay;
			// The lookup passes the service number, sender, command code and company code.
			DK dk = dkDao.getRow(r.getServiceNumber(),
				r.getSenderNumber(), r.getCommandCode(), this.companyCode);
			if (dk != null) { //da co trong CSDL;
				// If results were already sent today, today's result counts as delivered:
				// fullResult is passed to the counter, but no result message is added. Otherwise,
				// when today's full result is available now, it is sent with the reply and one day
				// is taken off the count, e.g. 8585 adds 7 days plus today's result.
				if (dk.getLastSendDate() != null) {
					this.lastSendDate = DateTime.getInstance(dk.getLastSendDate());
					if ((Timer.getDay() == this.lastSendDate.getDay())
						&& (Timer.getMonth() == this.lastSendDate.getMonth())
						&& (Timer.getYear() == this.lastSendDate.getYear())) {
						addNowResult = true;
						fullResult = true;
					} else { //Ko phai hom nay
						this.resultInfo = this.getTodayResultInfo();
						if (this.resultInfo != null) {
							fullResult = true;
							if (this.dayCount > 0) this.dayCount--; //priority to full result;
						}
					}
				}
				// Rows above 500 remaining days that have a positive status are refused and only
				// get the explanation text; the counter is not changed.
				if ((dk.getRegCounter() > 500) && (dk.getStatus() > 0)) { //error
					System.out
						.println("   -->XSDK: da dang ky, so tin con lai: " +
							dk.getRegCounter() + " --> Ko duoc dang ky nua");
					this.replyText = "Xin loi ban! So ngay nhan duoc kq XoSo "
						+ this.provinceName + " cua ban la "
						+ dk.getRegCounter() + "; " +
						"So tin dang ky toi da la 500; "
						+ "Ban khong the dang ky them nua; "
						+ "Lien he: 1900.00.0123";
				} else {
					// increaseCounter returns the new total, which the reply reports as the number
					// of coming draws.
					int regCounter = dkDao.increaseCounter(dk
						.getId(), this.dayCount, fullResult);
					System.out
						.println("   -->XSDK: da dang ky --> Tang so lan nhan tin thanh: "
							+ regCounter);
					// The prediction hint drops the leading XS from the code, e.g. XSHCM gives
					// CAUHCM, while XSTD uses plain CAU.
					if ("XSTD".equals(this.companyCode)) {
						//name of MB
						this.replyText = "+" + this.dayCount + " ngay."
							+ "\nBan se nhan duoc kq XoSo "
							+ this.provinceName + " cua " + regCounter
							+ " lan quay tiep theo."
							+ "\n\nDu doan KQXS, soan: CAU gui 8585";
					} else {
						this.replyText = "+" + this.dayCount
							+ " ngay.\nBan se nhan duoc kq XoSo "
							+ this.provinceName + " cua " + regCounter
							+ " lan quay tiep theo."
							+ "\n\nDu doan KQXS, soan: CAU"
							+ this.companyCode
								.replaceFirst("XS", "")
							+ " gui 8585";
					}
				}
			} else { // new Register;
				//lay kq ngay hom nay neu hien gio la 16->20h;
				this.resultInfo = this.getTodayResultInfo();
				// As for existing rows, an available result lowers the first-time count by one,
				// and the reply reports dayCount after that decrement.
				if (this.resultInfo != null) {
					fullResult = true;
					if (this.dayCount > 0) this.dayCount--; //priority to full result;
				}
				boolean b = dkDao.insertRow(r.getServiceNumber(),
					r.getSenderNumber(), r.getCommandCode(),
					this.companyCode, null, this.dayCount,
					fullResult);
				if (b) {
					int rc = this.dayCount;
					System.out
						.println("   -->XSDK: Dang ky lan dau --> So lan nhan tin: " +
							rc);
					// The cancel hint shows the company code, with its XS prefix replaced by the
					// command code when the command code does not start with XS.
					if (r.getCommandCode().startsWith("XS")) {
						this.replyText = "Ban se nhan duoc kq XoSo "
							+ this.provinceName + " cua " + rc
							+ " lan quay tiep theo."
									+ "\nGui den:"
									+ "\n8185: kq moi nhat"
									+ "\n8585: 08 ngay"
									+ "\n8785: 21 ngay\n\nHuy dang ky:\n"
							+ this.companyCode
							+ " STOP gui 8085";
					} else {
						this.replyText = "Ban se nhan duoc kq XoSo "
							+ this.provinceName + " cua " + rc
							+ " lan quay tiep theo."
									+ "\nGui den:"
									+ "\n8185: kq moi nhat"
									+ "\n8585: 08 ngay"
									+ "\n8785: 21 ngay\n\nHuy dang ky:\n"
							+ this.companyCode.replaceFirst("XS", r.getCommandCode())
							+ " STOP gui 8085";
					}
				} else {
					System.out
						.println("   -->XSDK: Dang ky KHONG thanh cong!");
					this.replyText = "Dang ky khong thanh cong. "
						+ "Ban vui long thuc hien lai sau hoac goi 1900.00.0123 de duoc tro giup.";
				}
			}
			/*
			*	Gui kq ngay hom nay;
			*/
			if (fullResult && !addNowResult && (this.resultInfo != null)) {
				// Today's result goes out with messageType 11, ahead of the confirmation, and only
				// when it was fetched in this call and had not already been sent today.
				this.response = r.getResponse();
				this.response.setCommandCode(this.companyCode);
				this.response.setContentType(0);
				this.response.setMessageType(11);
				this.response.setInfo(this.resultInfo);
				this.responses.add(this.response);
			}
			// In the registration branch the confirmation or refusal text is the last response,
			// with messageType 1.
			this.response = r.getResponse();
			this.response.setCommandCode(this.companyCode);
			this.response.setContentType(0);
			this.response.setMessageType(1);
			this.response.setInfo(this.replyText);
			this.responses.add(this.response);
			return this.responses;
		} // else;
	}

	/**
	* Run processor thread;
	*/
	public void run() {
		// Requests are handled one at a time until the server stops running.
		SMSRequest r = null;
		while (Server.isRunning()) {
			try {
				r = (SMSRequest) this.getRequestQueue().dequeue();
				//process the request
				Collection list = this.processRequest(r);
				//	Enqueue for sending now;
				Iterator iterator = list.iterator();
				while(iterator.hasNext()){
					this.getResponseQueue().enqueue(iterator.next());
				}
			} catch (DBException dbe) {
				// On a database error, the same request goes back on the queue after a 10 second
				// pause, so it is retried rather than lost; other exceptions are only logged, and
				// that request is dropped.
				logger.error("run: " + dbe.getMessage());
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				this.getRequestQueue().enqueue(r);
			}
			catch (Exception e) {
				logger.error("run: " + e.getMessage());
			}
		}
	}

}//XSDKProcessor
