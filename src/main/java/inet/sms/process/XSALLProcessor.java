/*
 * Answers lottery-result SMS requests. processRequestALL passes stop requests and those flagged by
 * is5000orMore to an XSDKALLProcessor, forwards "mn"/"mt" requests to an XSMN or KQMN queue when
 * one is configured, and gives the rest to processXSRequest, which resolves a company code and a
 * date and answers from XSBuffer, the result table or a wait registration. Each reply is then
 * rewritten for the user's command code and service number. processXSRequest resets its
 * per-request instance fields first, so an instance serves one request at a time, while
 * waitingCache, lastResetDay and northernCodes are static and shared. run drives all of this from
 * the request queue.
 */
package inet.sms.process;

import inet.db.common.DBException;
import inet.db.lottery.LotteryCompany;
import inet.db.lottery.LotteryCompanyDAO;
import inet.db.lottery.LotteryQueueDAO;
import inet.db.lottery.LotteryResult;
import inet.db.lottery.LotteryResultDAO;
import inet.db.lottery.LotteryTool;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.DateTime;
import inet.util.Logger;
import inet.util.MOQueue;
import inet.util.Queue;
import inet.util.StringTool;
import inet.util.UTF8Tool;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Purpose: Process XS message(s) with following syntax: XS <company> <day> <month> <year>, or XS <company> CHO
 * to wait for the next result.
 */

public class XSALLProcessor extends Processor {

	/**
	 * Most fields below hold the state of the request being served (code, date parts, flags, reply
	 * text); processXSRequest resets them at the start of each call, so their values carry meaning
	 * only within one call.
	 */
	private Collection responses;
	/**
	 * Filled by loadKnownCodes with every company from findAll, keyed by its untrimmed code; read
	 * only to explain a missing result for a dated request.
	 */
	private Map companiesByCode;
	/**
	 * Hour in which openTodayText was last rebuilt; compared with Timer.getHour() so the
	 * open-today query runs at most once per hour while a text is cached.
	 */
	private int cachedHour;
	private XSDKALLProcessor dkProcessor;
	private String serviceNumberHead;
	private String requestInfo;
	private boolean waitRequested;
	private String serviceNumberTail;
	private Logger logger = null;
	private LotteryQueueDAO queueDao;
	private LotteryResultDAO resultDao;
	private String openTodayText;
	private Vector openTodayCodes;
	private int messageType;
	private String lotteryCode;
	private DateTime targetDate;
	private String targetDay;
	private String targetWeekday;
	private String requestBody;
	private String targetMonth;
	private String targetYear;
	private SMSResponse response;
	private String resultCode;
	private String responseText;
	/**
	 * Day of month on which waitingCache was last cleared; static, so the once-a-day reset is
	 * shared by every instance.
	 */
	private static int lastResetDay;
	private boolean useLatestResult;
	private Vector replies;
	/**
	 * Accepted code prefixes, kept by loadKnownCodes in descending order so a longer code is tried
	 * before any shorter code that is its prefix.
	 */
	private Vector knownCodes = new Vector();
	/**
	 * Holds XSTD requests that arrived while today's result lacked only its special prize; an
	 * AllSendThread answers them once a full result is buffered.
	 */
	private Queue waitQueue;
	private static Vector waitingCache;
	private static Vector northernCodes;
	static{
		// Each of these codes is queried as the single northern draw XSTD, and XSTD itself selects
		// the northern wording in the wait confirmation.
		northernCodes = new Vector();
		northernCodes.add("XSTD");
		northernCodes.add("XSMB");
		northernCodes.add("XSHN"); 
		northernCodes.add("XSBN"); 
		northernCodes.add("XSHP"); 
		northernCodes.add("XSQN"); 
		northernCodes.add("XSND"); 
		northernCodes.add("XSTB"); 
		northernCodes.add("XSTT");
		
		waitingCache = new Vector(); //cleared once a day after 16h
		lastResetDay = 0;
	}
	/**
	 * Both constructors load the known codes from the database, so constructing either needs
	 * database access; this form takes both queues, while the no-argument form takes only Server's
	 * response queue and sets no request queue itself.
	 */
	public XSALLProcessor(Queue requestQueue, Queue responseQueue){
		super();
		companiesByCode = new HashMap();
		resultDao = null;
		queueDao = null;
		dkProcessor = null;
		waitQueue = new MOQueue("xs_wait_queue");
		responses = null;
		serviceNumberHead = null;
		serviceNumberTail = null;
		requestInfo = null;
		lotteryCode = null;
		requestBody = null;
		resultCode = null;
		responseText = null;
		targetDay = null;
		targetMonth = null;
		targetYear = null;
		targetDate = null;
		targetWeekday = null;
		messageType = 0;
		waitRequested = false;
		useLatestResult=true;
		response = null;
		replies = null;
		openTodayCodes = new Vector(); //contain open-today codes!
		openTodayText = null;
		cachedHour=0;  //for rebuilding openTodayText hourly
		
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
		
		resultDao = new LotteryResultDAO();
		queueDao = new LotteryQueueDAO();
		logger = new Logger(this.getClass().getName());
		// Must run before any request is served, because processXSRequest matches codes against
		// knownCodes and companiesByCode.
		this.loadKnownCodes();
		dkProcessor = new XSDKALLProcessor();
	}

	public XSALLProcessor() {
		super();
		companiesByCode = new HashMap();
		resultDao = null;
		queueDao = null;
		dkProcessor = null;
		waitQueue = new MOQueue("xs_wait_queue");
		responses = null;
		serviceNumberHead = null;
		serviceNumberTail = null;
		requestInfo = null;
		lotteryCode = null;
		requestBody = null;
		resultCode = null;
		responseText = null;
		targetDay = null;
		targetMonth = null;
		targetYear = null;
		targetDate = null;
		targetWeekday = null;
		messageType = 0;
		waitRequested = false;
		useLatestResult=true;
		response = null;
		replies = null;
		openTodayCodes = new Vector(); //contain open-today codes!
		openTodayText = null;
		cachedHour=0;  //for rebuilding openTodayText hourly
		
		setResponseQueue(Server.getResponseQueue());
		
		resultDao = new LotteryResultDAO();
		queueDao = new LotteryQueueDAO();
		logger = new Logger(this.getClass().getName());
		this.loadKnownCodes();
		dkProcessor = new XSDKALLProcessor();
	}
	
	/**
	 * Lets AllSendThread drain this instance's wait queue.
	 */
	Queue getWaitQueue(){
		return waitQueue;
	}
	

	/**
	 * Calls buildOpenTodayText first so openTodayCodes reflects the current hour's query before
	 * the membership test.
	 */
	private boolean isOpenToday(String code){
		// refreshes the open-today list at most once per hour
		this.buildOpenTodayText();
		return openTodayCodes.contains(code);
	}

	/**
	 * Returns the cached text while the hour is unchanged and a text exists: built at 17:05,
	 * reused at 17:50, rebuilt at 18:00. If the query returns null, the previous text and codes
	 * stay; when no text exists yet, the query is retried on the next call.
	 */
	private String buildOpenTodayText(){
		if(cachedHour==Timer.getHour() && openTodayText!=null)
			return openTodayText;
		cachedHour=Timer.getHour();	//rebuild open-today text at most once per hour
		
		LotteryCompanyDAO companyDao = new LotteryCompanyDAO();
		Collection rows = companyDao.findCompaniesOpenToday();
		if(rows!=null){
			openTodayText = "Hom nay:\n";
			openTodayCodes.clear(); //keep openTodayCodes up to date
			Iterator companies = rows.iterator();
			LotteryCompany company;
			while(companies.hasNext()){
				company = (LotteryCompany)companies.next();
				openTodayCodes.add(company.getCode());
				openTodayText += company.getCode() + ": " + UTF8Tool.coDau2KoDau(company.getName()) + "\n";
			}
		}
		return openTodayText;
	}

	/**
	 * Hard-coded legacy codes go first, then database codes, or a small fallback set when the
	 * database returns nothing. Sorting then reversing puts "XSBDI" ahead of "XSBD" and "XSBTR"
	 * ahead of "XSBT", since a string sorts after its own prefix; the first-match loop in
	 * processXSRequest relies on this. A code present in both lists appears twice, which does not
	 * change the first match.
	 */
	private void loadKnownCodes(){
		//1. maintain these codes for compatible only
		knownCodes.add("XSMB");
		knownCodes.add("XSHN");
		knownCodes.add("XSTP");
		knownCodes.add("XSHUE");
		knownCodes.add("XSBRVT");
		knownCodes.add("XSBR-VT");
		knownCodes.add("XSBDI");
		knownCodes.add("XSSB");
		knownCodes.add("XSLD");
		knownCodes.add("XSTRV");
		
		//2. load codes from database
		LotteryCompanyDAO companyDao = new LotteryCompanyDAO();
		
		//2.a. load all codes from DB to build a code-company Hashmap
		Collection rows = null;
		LotteryCompany company;
		rows = companyDao.findAll();
		if(rows!=null && rows.size()>0){
			Iterator companies = rows.iterator();
			while(companies.hasNext()){
				company = (LotteryCompany)companies.next();
				knownCodes.add(company.getCode().trim());	//trim whitespace
				//3. to help lookup company's name by code fast
				companiesByCode.put(company.getCode(), company); 
			}
		}else{
			//no codes from DB: fall back to some company codes
			knownCodes.add("XSTD");
			knownCodes.add("XSHCM");
			knownCodes.add("XSBD");
			knownCodes.add("XSDNG");
		}

		//4. add specials
		knownCodes.add("XSBT"); //special case ==> see "if" in code
		
		//5. order, longer codes before their prefixes
		Collections.sort(knownCodes);
		Collections.reverse(knownCodes);
	}
	
	/**
	 * Lowercases the text only for the routing tests; indexOf(...) > 0 ignores a match at the very
	 * first character. Returns null when the request was forwarded, which run treats as nothing to
	 * send.
	 */
	public Collection processRequestALL(SMSRequest req) {
		requestInfo = req.getInfo().toLowerCase();
		if (requestInfo.indexOf("stop") > 0	|| requestInfo.indexOf("st0p") > 0 || req.is5000orMore() ) {
			System.out.println("   --> Processed by DKProcessor");
			responses = dkProcessor.processRequest(req);
		} else if ( requestInfo.indexOf("mn") > 0 || requestInfo.indexOf("mt") > 0 ) {
			Queue next_q = null;
			// XSMN is preferred; KQMN is used only when no XSMN queue is configured.
			next_q = (Queue)ServiceConfig.codeQueues.get("XSMN");
			if (next_q==null)
				next_q = (Queue)ServiceConfig.codeQueues.get("KQMN");
			if (next_q != null) {
				next_q.enqueue(req);
				System.out.println("   --> Forward to queue " + next_q.getName());
				return null;
			}
			responses = processXSRequest(req);	//no XSMN/KQMN processor: answered here
		}else{
			responses = processXSRequest(req);
		}

		//adapt each response to the user's command code and service number
		Iterator iter = responses.iterator();
		// Each SMSResponse in the returned collection is rewritten in place.
		while(iter.hasNext()){
			response = (SMSResponse)iter.next();
		
			responseText = response.getInfo();	//for changing 'XS' to 'SX', 'KQ'...
			
			//replace "XS" by the command code the user typed
			if( ! "XS".equals(req.getCommandCode()) ){
				// Every "XS" in the text is replaced, so command "KQ" turns "Soan tin XSMB" into
				// "Soan tin KQMB".
				responseText = responseText.replaceAll("XS", req.getCommandCode());
			}

			//send response to the activating user
			if(response.getSenderNumber()!=null && !response.getReceiverNumber().equals(response.getSenderNumber())){
				response.setReceiverNumber(response.getSenderNumber());
			}

			//REPLACE service number
			if( ! response.getServiceNumber().endsWith("85") && response.getServiceNumber().indexOf("1900")<0 
					&& response.getInfo().indexOf("-") < 0){
				serviceNumberHead = response.getServiceNumber().substring(0, 1);
				serviceNumberTail = response.getServiceNumber().substring(response.getServiceNumber().length() -2 );
				responseText = responseText.replaceAll("8085", serviceNumberHead + "0" + serviceNumberTail);
				responseText = responseText.replaceAll("8185", serviceNumberHead + "1" + serviceNumberTail);
				responseText = responseText.replaceAll("8385", serviceNumberHead + "3" + serviceNumberTail);
				responseText = responseText.replaceAll("8585", serviceNumberHead + "5" + serviceNumberTail);
				responseText = responseText.replaceAll("8785", serviceNumberHead + "7" + serviceNumberTail);
				responseText = responseText.replaceAll("8x85", serviceNumberHead + "x" + serviceNumberTail);
			}
			response.setInfo(responseText);
		}
		
		return this.responses;
	}


	//CONSTRUCT TARGETDATE AND BUILD THE REPLY
	private Collection processXSRequest(SMSRequest req){
		//***1st: initilize the instance before serving
		lotteryCode = null;
		requestBody = null;
		resultCode = null;
		responseText = null;
		targetDay = null;
		targetMonth = null;
		targetYear = null;
		targetWeekday=null;
		waitRequested=false;
		useLatestResult=true;
		replies = new Vector();
		
		//***2nd: create requestBody to identify lotteryCode, day, month, year, wait
		requestBody = req.getInfo();

		//remove whitespace, unicode character
		requestBody = LotteryTool.filterRequestInfo(requestBody);

		//strip the command code
		requestBody = requestBody.substring(req.getCommandCode().length());
		requestBody = requestBody.trim();
		
		// After the command code is cut off, a leading SX, XX, SS or XS is replaced by "XS",
		// otherwise "XS" is prefixed: both "MB" and "SXMB" become "XSMB".
		if( requestBody.startsWith("SX") || requestBody.startsWith("XX") 
				|| requestBody.startsWith("SS")	|| requestBody.startsWith("XS")	){
			//convert user's typing syntax to standard requestBody syntax
			requestBody = "XS" + requestBody.substring(2).trim();	
		}else{
			requestBody = "XS" + requestBody;	//add standard header..!
		}
		
		//detect Lottery Code
		
		if ("XST".equals(requestBody)) {
			// These short forms match the whole body only, so "XST" alone becomes XSMB while "XST"
			// followed by a date goes to the prefix search.
			lotteryCode = "XSMB";
			requestBody = "XSMB";
		}else if (	"XSL".equals(requestBody) && Timer.getHour()>=16 ){
			//from 16h, XSL means whichever of XSDL / XSLD opens today
			if(isOpenToday("XSDL")){
				lotteryCode = "XSDL";
				requestBody = "XSDL";
			}else if(isOpenToday("XSLD")){
				lotteryCode = "XSLD";
				requestBody = "XSLD";
			}
		}else if("XSN".equals(requestBody) && Timer.getHour()>=16 ){
			//from 16h, XSN means whichever of XSDN / XSND opens today
			if(isOpenToday("XSDN")){
				lotteryCode = "XSDN";
				requestBody = "XSDN";
			}else if(isOpenToday("XSND")){
				lotteryCode = "XSND";
				requestBody = "XSND";
			}
		}	else if ("XSB".equals(requestBody)) {
			lotteryCode = "XSBD";
			requestBody = "XSBD";
		}else if ("XSNG".equals(requestBody)) {
			lotteryCode = "XSDNG";
			requestBody = "XSDNG";
		}else{
			//take the first known code the request starts with
			for(int k=0;k<knownCodes.size();k++){
				// The first match in descending order wins, so "XSBTR12" picks XSBTR rather than
				// XSBT.
				String code = (String)knownCodes.get(k);
				if( requestBody.startsWith(code) ){
					lotteryCode = code;
					break;
				} 
			}
		}

		// Reached when nothing matched, including XSL or XSN before 16h or when neither of their
		// codes opens today.
		if(lotteryCode==null || lotteryCode.equals("") ){
			String shortCode = LotteryTool.getCodeByName(requestBody);		//requestBody may contain an unsigned company name
			if(shortCode != null && shortCode.length() >=4 && knownCodes.contains(shortCode) ){
				lotteryCode = shortCode;
				// The found code is prepended so the length cut below removes only it, leaving the
				// name text, whose non-numeric tokens the date loop skips.
				requestBody = shortCode + requestBody; 
				logger.log("Updated to: " + requestBody);
			}
		}
	
		
		
		//unknown lottery code: reply with usage help
		if(lotteryCode==null || lotteryCode.equals("") ){
			// Help reply with message type 21; from 16h it lists today's open companies instead of
			// the usage text.
			response = req.getResponse();
			response.setContentType(0);
			response.setMessageType(21);
			if(Timer.getHour()>=16)
				response.setInfo("Ban nhan sai ma tinh!\n\n" + buildOpenTodayText());
			else
				response.setInfo("Lay KQ XoSo,soan:\n" + req.getCommandCode() + " <Tinh/TP>\nVidu: " + req.getCommandCode() + "MB \n\nDang ky KQ lan quay tiep theo, soan:\n" +req.getCommandCode()+" <Tinh/TP> CHO\n\nLuu y tieng viet KO dau.");
			replies.add(response);
			
			return replies;
		}
		
		// Leaves only date or CHO tokens; lowercasing lets the "cho" test match any case.
		requestBody = requestBody.substring( lotteryCode.length() );
		requestBody = requestBody.toLowerCase();

		//syntax check: day, month, year or CHO
		Collection tokens = StringTool.parseStringEx(requestBody);
		// "5 3" gives day 5, month 3; "cho" stops the loop with waitRequested set; "o" becomes
		// "0", so "1o" reads as 10. A day over 31 ends the loop with useLatestResult still true; a
		// month over 12 or a year more than ten beyond the current one switches back to the latest
		// result even though a day was read. Other non-numeric tokens are skipped and a fourth
		// number ends the loop.
		try{  
			Iterator iter = tokens.iterator();
			String temp="";
			while(iter.hasNext()){
				String token = (String)iter.next();
				temp = token;
				temp = temp.replaceAll("o", "0");
				if( ! StringTool.isNumberic( temp) ){	
					if(temp.indexOf("ch0")>=0 || temp.indexOf("cho")>=0){		//wait-subscribe
						waitRequested = true;
						break;
					}
					continue;	//skip other non-numeric tokens
				}
		
				if(targetDay == null){
					int day = Integer.parseInt(temp);
					if(day <= 31){
						useLatestResult=false;
						targetDay = "" + day;
					} else {
						break;
					}
				}else if(targetMonth == null){
					int month = Integer.parseInt(temp);
					if( month >  12){
						//if month is out of range, use latest result
						useLatestResult = true;
						break;
					}
					else targetMonth = "" + month;
				}
				else if(targetYear == null ){
					int year = Integer.parseInt(temp);
					if( year > ( Timer.getYear() + 10 )){
						//if year is out of range, use latest result
						useLatestResult = true;
						break;	
					}
					else targetYear = "" + year;
				}
				else break;
			}
		}catch(Exception e){
			// A parse failure, such as a number too large for int, is only logged; parts already
			// set are kept and the defaults below fill the rest.
			logger.error("processXSRequest: " + e.getMessage());
		}
	
		//add default data
		if(targetDay == null){
			targetDay = ""+Timer.getDay();
			targetMonth = ""+Timer.getMonth();
			targetYear = ""+Timer.getYear();
		}else if(targetMonth == null){
			//a two-digit day early in the month refers to the previous month
			if( Timer.getDay() <= 3 &&  targetDay.length() == 2){
				if( Timer.getMonth() == 1 ){
					targetMonth = "12";
					targetYear = ""+(Timer.getYear()-1);
				}else{
					targetMonth = ""+( Timer.getMonth()-1 );
					targetYear = ""+Timer.getYear();
				}
			}else{
				targetMonth = ""+Timer.getMonth();
				targetYear = ""+Timer.getYear();
			}
		}else if(targetYear == null){
			// A December date asked for in January is taken as last year's.
			if( "12".equals(targetMonth) && Timer.getMonth()==1 ){
				targetYear = "" + (Timer.getYear()-1);
			}else{
				targetYear = "" + Timer.getYear();
			}
		}
		
		//pad day and month, expand short years to 4 digits
		if(targetDay.length() == 1) targetDay = "0"+targetDay;
		if(targetMonth.length() == 1) targetMonth = "0"+targetMonth;
		// "9" becomes "2009" and "24" becomes "2024"; a three-digit year is left unchanged.
		if(targetYear.length() == 1) targetYear = "200"+targetYear;
		if(targetYear.length() == 2) targetYear = "20"+targetYear;
		
		//used for reply userphone
		targetDate = DateTime.getInstance(Integer.parseInt(targetYear), Integer.parseInt(targetMonth), Integer.parseInt(targetDay));
		
		//ASSIGN lotteryCode for searching DB on
		if( northernCodes.contains(lotteryCode) ){
			// From here lotteryCode is the code the result table uses; all northern codes share
			// XSTD.
			lotteryCode = "XSTD";
		}else if("XSTP".equals(lotteryCode)){	//old code of TP.HCM
			lotteryCode = "XSHCM";
		}else if("XSHUE".equals(lotteryCode)){
			lotteryCode = "XSTTH";
		}else if("XSBR-VT".equals(lotteryCode) || "XSBRVT".equals(lotteryCode) ){			
			lotteryCode = "XSVT";
		}else if("XSBDI".equals(lotteryCode)){
			lotteryCode = "XSBDH";
		}else if("XSSB".equals(lotteryCode)){
			lotteryCode = "XSBD";
		}else if("XSLD".equals(lotteryCode)){
			lotteryCode = "XSDL";
		}else if("XSTRV".equals(lotteryCode)){
			lotteryCode = "XSTV";
		}else if("XSBT".equals(lotteryCode)){
			//XSBT is ambiguous: resolve it by today's weekday, otherwise explain the codes
			int weekday = Timer.getDayOfWeek();
			if(weekday == 3){	
				lotteryCode = "XSBTR";
			}else if(weekday == 5){
				lotteryCode = "XSBTH";
			}else{
				response = req.getResponse();
				response.setContentType(0);
				response.setMessageType(21);
				response.setInfo("Lay ket qua XoSo Ben Tre, soan: XSBTR\n" + "XoSo Binh Thuan, soan: XSBTH\n" +
						"Gui den: 8185\n\n" + "KQXS cac tinh Mien nam: XSMN\n" + 
						"KQXS cac tinh Mien Trung: XSMT\n" + "Gui den: 8285");
				replies.add(response);
				return replies;
			}
		}
	
		//wait for the next result
		if(waitRequested){
			System.out.print("  ->CHO: ");
			
			//buffer already holds today's results: answer directly during the drawing hours
			if(XSBuffer.getDay() == Timer.getDay()){
				System.out.print("da chua kq hom nay");
				if(Timer.getHour()>=16 && Timer.getHour()<=20){
					responseText = XSBuffer.lookup(lotteryCode);
					if(responseText!=null){
						System.out.println("; Tim thay kq --> tra kq ngay.");
						response = req.getResponse();
						response.setContentType(0);
						response.setMessageType(1);
						
						response.setInfo(responseText);
						replies.add(response);
						return replies;
					}
					System.out.print("; Chua thay kq");
				}
			}

			System.out.println(" --> add 2 queue.");
			// Registration happens for every service number; only the confirmation is withheld for
			// numbers containing "1900".
			queueDao.insertRow(req.getSenderNumber(), req.getServiceNumber(), lotteryCode, req.getCommandCode(), req.getRequestId());
			//ONLY SEND TO USER PHONE
			if(req.getServiceNumber().indexOf("1900")<0){
				response = req.getResponse();
				response.setContentType(0);
				response.setMessageType(1);
				
				// Any northern code is already XSTD here, which northernCodes also contains. Up to
				// 20h the confirmation names today, after that the next day.
				if( northernCodes.contains(lotteryCode) ){
					String ngay=""; 
					if(Timer.getHour()<=20)
						ngay = Timer.getDay()+"/"+Timer.getMonth()+"/"+Timer.getYear();
					else{
						DateTime next = DateTime.getNextDay(Timer.getDay(), Timer.getMonth(), Timer.getYear());
						ngay = next.getDay()+"/"+next.getMonth()+"/"+next.getYear();
					}
					response.setInfo("Ket qua XoSo MienBac ngay " + ngay + " se duoc gui den ban ngay khi he thong co kq chinh thuc. Soan tin XSTD gui 8785 de nhan kq trong 20 ngay.");
				}else
					response.setInfo("Ket qua XoSo " + LotteryTool.buildFullName(lotteryCode) + " se duoc gui den ban ngay khi he thong co kq chinh thuc. Soan tin " + lotteryCode.replaceFirst("XS", req.getCommandCode()) + " gui 8785 de nhan kq trong 20 ngay.");
				replies.add(response);
			}
			return replies;	
		}
		
		//default/direct syntax processing
		if(XSBuffer.isTimeout()){
			// The timeout clear and the once-daily waitingCache reset run before any lookup, so a
			// timed-out buffer is not read below.
			XSBuffer.clear();
		}
		if(lastResetDay!=Timer.getDay() && Timer.getHour()>=16){
			waitingCache.clear();	
			lastResetDay=Timer.getDay();
		}

		LotteryResult result = null;
		
		if( useLatestResult ){
			// Latest-result path: the buffer is tried first, then the newest row in the result
			// table.
			responseText=XSBuffer.lookup(lotteryCode);
			if(responseText!=null){
				response = req.getResponse();
				response.setContentType(0);
				response.setMessageType(1);
				
				response.setInfo(responseText);
				replies.add(response);
				return replies;
			}
			
			if("XSTD".equals(lotteryCode)){
				result = resultDao.getRowByXSTDOnLastestDate();
			}else{
				result = resultDao.getRowByCodeOnLastestDate(lotteryCode);
			}
			if(result!=null){
				DateTime resultDate = DateTime.getInstance( result.getOpen_date() );
				// A row dated today that is complete is buffered, and for XSTD with parked
				// requests an AllSendThread answers them with the same text. An XSTD row missing
				// only the special prize parks this request and returns no reply yet; any other
				// partial row is sent as built.
				if( Timer.getDay() == resultDate.getDay() && Timer.getMonth() == resultDate.getMonth() && Timer.getYear() == resultDate.getYear() ){
					responseText = LotteryTool.buildResponseInfo(result);

					if(result.hasFullResult()){
						logger.log("   Add to XSBuffer: code=" + lotteryCode);
						XSBuffer.put(lotteryCode, responseText);
						
						if( "XSTD".equals(lotteryCode) && waitQueue.size()>0 ){
							//answer the requests waiting for the full result
							new AllSendThread(this, responseText).start();
						}
					}else if( "XSTD".equals(lotteryCode) ){
						if( result.hasFullResultButSpecial() ){
							waitQueue.enqueue(req);	//wait until a full result has found
							System.out.println("   Doi co du KQ thi tra ve [" + waitQueue.size() + "]" );
							return replies;
						}else{
							System.out.println("   KQ chua chinh thuc!");
						}
					}
				}else if(Timer.getHour()<16){
					//before the drawing, buffer the latest result as yesterday's
					responseText = LotteryTool.buildResponseInfo(result);
					logger.log("   Add to XSBuffer: code=" + lotteryCode);
					XSBuffer.put(lotteryCode, responseText);
					XSBuffer.setDay(Timer.getDay()-1);
				}
			}else{
				// With no row at all, the reply below reports that no result exists yet.
				logger.error(lotteryCode + ":  lay kq ngay moi nhat, tra ve null");
			}
		}else{
			//request by customer... WITH DAY, MONTH, YEAR...
			String strTargetDate = targetDay + "/" + targetMonth + "/" + targetYear;
			if("XSTD".equals(lotteryCode))
				result = resultDao.getRowByXSTDOnDate(strTargetDate);
			else{
				result = resultDao.getRowByCodeOnDate(lotteryCode, strTargetDate);
				
				//no result: tell the user if the company does not draw on that weekday
				if(result==null){
					if(companiesByCode.get(lotteryCode)!=null){
						LotteryCompany company = (LotteryCompany)companiesByCode.get(lotteryCode);
						// Calendar numbers Sunday 1 and Monday 2, so targetWeekday is "CN" for
						// Sunday and "2" to "7" otherwise, looked up as a substring of the
						// company's open days. With open days "3-5" and a Sunday date, "CN" is
						// absent and the reply states there is no draw that day and that it draws
						// "thu 3,5", message type 24. If the weekday is among the open days, the
						// generic no-result reply below is used.
						int dow = targetDate.getCalendar().get(Calendar.DAY_OF_WEEK);
						targetWeekday = (dow == 1) ? "CN" : "" + dow;
						
						if(company.getOpen_days().toString().indexOf(targetWeekday) < 0){
							//BUILD RESPONSE
								String tinh = LotteryTool.buildFullName(lotteryCode);
								String thu = targetWeekday;	//thu 2, thu 3,..cn
								if(targetWeekday.length()==1) thu = "Thu " + thu;
								else if(targetWeekday.equals("CN")) thu = "ChuNhat";
								
								String thuMo = company.getOpen_days().replaceAll("-", ",");
								if( "CN".equals(thuMo) ) thuMo = "Chu nhat"; 
								else thuMo = "thu " + thuMo;
							responseText = thu + ", " + strTargetDate + " ko co Kq XoSo " + tinh + ".\nXoSo " 
							 			+ tinh + " mo thuong cac ngay " + thuMo + " hang tuan.\n" 
							 			+ "Dang ky nhan Kq lan quay tiep theo,soan:\n" + lotteryCode + " CHO\n" + "\n" +
							 			"HoTro: 1900000000";
							response = req.getResponse();
							response.setContentType(0);
							response.setMessageType(24);
							response.setInfo(responseText);
							replies.add(response);
							return replies;
						}
					}
				}
			}
		}
		
		if(targetDay.length()==1) targetDay = "0"+targetDay;
		if(targetMonth.length()==1) targetMonth = "0"+targetMonth;
		

		// A found row gives type 1 with the built result text. Otherwise, for today's date on a
		// number without "1900", the user is registered for delivery and told so (type 1); other
		// cases are prompted to send CHO (type 24). Both end with the subscription hint.
		if(result!=null){
			resultCode = result.getCode();
			messageType=1;
			responseText=LotteryTool.buildResponseInfo(result);
		}else{
			String tinh;
			if( northernCodes.contains(lotteryCode) ){
				resultCode = "XSTD";
				tinh = "Mien Bac";
			}else{
				resultCode = lotteryCode;
				tinh = LotteryTool.buildFullName(resultCode);	//need for reply
			}
			String ngay = targetDay+"/"+targetMonth+"/"+targetYear;
			responseText="" + tinh + " ngay " + ngay;

			//today's result not out yet: queue the user for it
			if(req.getServiceNumber().indexOf("1900")<0 
					&& Timer.getDay()== Integer.parseInt(targetDay)
							&& Timer.getMonth()==Integer.parseInt(targetMonth) && Timer.getYear()==Integer.parseInt(targetYear)	){
						queueDao.insertRow(req.getSenderNumber(), req.getServiceNumber(), lotteryCode, req.getCommandCode(), req.getRequestId());
						responseText+=" chua co ket qua XoSo.\nBan se nhan duoc kq ngay khi he thong co kq chinh thuc.\n";
						messageType = 1;
			}else{
				responseText+=" chua co ket qua XoSo.\nDe dang ky nhan ket qua cua lan quay tiep theo,soan:\n" + resultCode + " CHO\n\n";
				messageType = 24;
			}
			responseText += "Soan tin " + resultCode + " gui 8785 de dang ky nhan kq trong 21 ngay";
		}

		response = req.getResponse();
		response.setContentType(0);
		response.setMessageType(messageType);
		response.setInfo(responseText);
		replies.add(response);
		return replies;
	}
	
	public void run() {
		// A null collection means the request was forwarded to another queue. A DBException
		// triggers Server.rebuildDBPool and the loop goes on; any other exception is logged and
		// that request is not retried.
		while (Server.isRunning()) {
			try{
				Collection replies = this.processRequestALL((SMSRequest)this.getRequestQueue().dequeue());
				if( replies == null) continue;
				Iterator iter = replies.iterator();
				while(iter.hasNext())
					this.getResponseQueue().enqueue(iter.next());
				Thread.sleep(1);
			}catch (DBException e) {
				logger.error("run: " + e.getMessage());
				Server.rebuildDBPool();
			}catch (Exception e) {
				logger.log("run: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
