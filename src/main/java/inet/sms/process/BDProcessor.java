/*
 * Turns football SMS requests into reply messages and posts them to an outgoing queue. run() loops
 * while the server runs and takes each request from the request queue. It sends the TIP, KEO, TAI
 * and XIU command codes straight to TipTool and everything else through processRequest, then
 * rewrites each reply's text by command code and service number before enqueueing it.
 * processRequest parses the text after the command code into a BDMessage and dispatches on its
 * command, mostly to WaitTool and TipTool helpers; subscription commands on high-value requests go
 * through buildSubscriptionResponses, which creates or tops up a WaitDAO row. processRequestAll
 * returns processRequest's replies after a reduced form of the same rewriting. The reply list,
 * current reply and parsed message are instance fields shared by processRequest and its helpers,
 * so calls on one instance must not overlap.
 */
package inet.sms.process;

import inet.db.bongda.FootballChampion;
import inet.db.bongda.FootballConstants;
import inet.db.bongda.FootballMatch;
import inet.db.bongda.FootballMatchDAO;
import inet.db.bongda.FootballTeam;
import inet.db.bongda.buffer.CodeBuffer;
import inet.db.bongda.buffer.Info;
import inet.db.bongda.tip.TipTool;
import inet.db.bongda.wait.BDMessage;
import inet.db.bongda.wait.WaitDAO;
import inet.db.bongda.wait.WaitTool;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.DateTime;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.SMSTool;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class BDProcessor extends Processor {
	private FootballChampion champion = null;
	private FootballMatch match = null;
	private FootballMatchDAO matchDao = new FootballMatchDAO();
	private FootballTeam team = null;
	/**
	 * Reply list for the request in progress; replaced at the start of each processRequest call
	 * and appended to by addInvalidCodeResponse, so it is only meaningful during that call.
	 */
	private Collection responses;
	private SMSResponse response = null;
	private String messageText = null;
	/**
	 * Parsed form of the current request; buildSubscriptionResponses reads its command to pick the
	 * match filter, so it must be set by processRequest first.
	 */
	private BDMessage message = null;
	private WaitDAO waitDao = new WaitDAO();
	/**
	 * Key of the subscription row found or inserted by the latest buildSubscriptionResponses call,
	 * later passed to decreaseCounter.
	 */
	private BigDecimal waitRow = null;
	private Logger logger = new Logger(this.getClass().getName());

	/**
	 * Constructor.
	 */
	public BDProcessor (Queue requestQueue, Queue responseQueue) {
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue); 
	}
	public BDProcessor () {
		// Only the response queue is set here; run() also dequeues from the request queue, so that
		// must be supplied through setRequestQueue before run() is used.
		setResponseQueue(Server.getResponseQueue());
	}
	
	// So tin toi da duoc nhan, theo dau so dich vu
	private static int getServiceLevel(String serviceNumber) {
		// Null or any number containing 1900 gets a limit of 0 without further checks.
		if (serviceNumber == null || serviceNumber.indexOf("1900") >= 0)
			return 0;
		
		// Only the first four characters are checked, e.g. "8585" gives 6, "6754" starts with 67
		// and gives 18, and "8085" matches no prefix and stays 0.
		if (serviceNumber.length() > 4)
			serviceNumber = serviceNumber.substring(0, 4);
		
		int serviceLevel = 0;
		if (serviceNumber.startsWith("85") || serviceNumber.startsWith("65"))
			serviceLevel = 6;
		else if (serviceNumber.startsWith("86") || serviceNumber.startsWith("66"))
			serviceLevel = 12;
		else if (serviceNumber.startsWith("87") || serviceNumber.startsWith("67"))
			serviceLevel = 18;

		return serviceLevel;
	}
	
	/**
	 * The uppercased info has the command code's length cut from its front, so info is expected to
	 * begin with that code; e.g. info "bd cho c1" with code "BD" leaves " CHO C1" for
	 * BDMessage.parseMessage.
	 */
	public Collection processRequest(SMSRequest request) {
		responses = new Vector();
		messageText = request.getInfo().toUpperCase();
		messageText = messageText.substring(request.getCommandCode().length());
		message = BDMessage.parseMessage(messageText);

		// Unknown commands get no reply when the request came on an iNET shortcode and manual
		// answering is on; otherwise the BD_CHO help goes back as type 22. Either way the question
		// is recorded through putInvalidQuestion.
		if (message.getCommand() == BDMessage.COMMAND_UNKOWN) {
			if (request.isiNETShortcode() && WaitTool.isInvalidAnswerManual()) { //Cho tra loi thu cong
				// Khong tra ve Response ma cho tra loi thu cong
				WaitTool.putInvalidQuestion(request, "(Tin nh"+(char)7855+"n c"+(char)7847+"n "+(char)273+(char)432+(char)7907+"c tr"+(char)7843+" l"+(char)7901+"i)");
			} else {
				response = request.getResponse();
				response.setInfo(WaitTool.getHelp("BD_CHO"));
				response.setMessageType(22);
				WaitTool.putInvalidQuestion(request, response.getInfo());
				responses.add(response);
			}
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_STOP) {
			// This local shadows the champion field, so STOP never changes the field read by
			// buildSubscriptionResponses.
			FootballChampion champion = null;
			// STOP first treats the code as a tournament code; the lookup is keyed by sender,
			// command code, the tournament's SMS code and the tournament wait type.
			if ((champion = CodeBuffer.getChampionFromCodeSMSorExt(message.getCode())) != null) {
				BigDecimal rowDb = waitDao.isExisted(request.getSenderNumber(), request.getCommandCode(), champion.getCodeSMS(), FootballConstants.WAIT_TYPE_GIAI);
				if (rowDb == null) {
					response = request.getResponse();
					response.setInfo("Ban chua dang ky nhan KQ giai "+champion.getName()+
							".\n\nD.ky nhan KQ cua giai trong 01 vong dau, soan:"+
							"\nBET MaGiai\nVidu: BET CHO "+champion.getCodeSMS()+"\nGui den: 8785");
					response.setMessageType(2);
					responses.add(response);
					return responses;
				}
				// Status 0 pauses the subscription row instead of removing it, which is why the
				// reply tells how to resume.
				waitDao.updateStatus(rowDb, 0);
				response = request.getResponse();
				response.setMessageType(1);
				response.setInfo("Ban vua yeu cau tam ngung nhan ket qua giai "+champion.getName()+
								 ".\n\nDe tiep tuc nhan kq, soan: BET "+champion.getCodeSMS()+" gui 8785");
				responses.add(response);
			}
			else if (waitDao.updateStatus(request.getSenderNumber(), message.getCode(), 0)) {
				response = request.getResponse();
				response.setMessageType(1);
				response.setInfo("Ban vua yeu cau tam ngung nhan ket qua bong da."+
								 "\n\nDe biet KQ cac tran dang dien ra, soan:\nBET LIVE gui 8585");
				responses.add(response);
			}
			else {
				response = request.getResponse();
				response.setMessageType(2);
				response.setInfo("Tin nhan sai ma! Ngung nhan kq cua 1 giai dau, soan:\nBET STOP magiai\nVidu: BET STOP C1"+
								 "\n\nDe biet cac giai dau trong 24h toi, soan: BET 24H");
				responses.add(response);
			}
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_LIVE) {
			// From here most commands only hand the request, and usually the parsed code, to a
			// WaitTool or TipTool helper and add whatever collection it returns.
			responses.addAll(WaitTool.layLive(request));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_TODAY) {
			responses.addAll(WaitTool.layCacGiaiDauTrong24H(request));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_LTD) {
			responses.addAll(WaitTool.layLichThiDau(request,message.getCode()));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_TL) {
			responses.addAll(WaitTool.layTiLe(request,message.getCode()));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_BXH) {
			responses.addAll(WaitTool.layBangXepHang(request,message.getCode()));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_PD) {
			responses.addAll(WaitTool.layPhongDo(request,message.getCode()));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_DD) {
			responses.addAll(WaitTool.layDoiDau(request,message.getCode()));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_TT) {
			//Xem tuong thuat truc tuyen; tin 5000d tro len se dang ky theo doi CLB
			if (request.is5000orMore()) {
				// For high-value TT requests the code must resolve to a team, which is then
				// subscribed; lower-value requests get the commentary from layTuongthuat instead.
				if (message.getCode() != null && message.getCode().length() != 0) {
					String teamCodeSMS = CodeBuffer.getTeamCodeSMS(message.getCode());
					// Thu lai voi ma ngan hon
					if (teamCodeSMS == null && message.getCode().length() >= 5) {
						// Shorter codes are retried: five or more characters try the first four,
						// and four or more try the first three, so "ARSEN" can be tried as
						// "ARSEN", "ARSE" and "ARS".
						String shortCode = message.getCode().substring(0, 4);
						logger.log("   Invalid code --> try with: "+shortCode);
						teamCodeSMS = CodeBuffer.getTeamCodeSMS(shortCode);
					}
					if (teamCodeSMS == null && message.getCode().length() >= 4) {
						teamCodeSMS = CodeBuffer.getTeamCodeSMS(message.getCode().substring(0, 3));
					}
					if (teamCodeSMS == null)
						addInvalidCodeResponse(request);
					else
						responses.addAll(buildSubscriptionResponses(request, teamCodeSMS, FootballConstants.WAIT_TYPE_CLB));
				}
				else
					addInvalidCodeResponse(request);
			}
			else
				responses.addAll(WaitTool.layTuongthuat(request,message.getCode(),false));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_WL) {
			responses.addAll(WaitTool.layWLive(request,message.getCode()));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_W) {
			responses.addAll(WaitTool.layYKienChuyenGia(request,message.getCode()));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_DH) {
			responses.addAll(WaitTool.layDoiHinh(request,message.getCode()));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_TV) {
			// layLichTivi yields a single reply, so add is used here rather than addAll.
			responses.add(WaitTool.layLichTivi(request));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_CHO || message.getCommand() == BDMessage.COMMAND_KQ) {
			// High-value CHO or KQ requests subscribe; others get current results from layKetQua.
			if (request.is5000orMore()) {
				if (message.getCode() != null && message.getCode().length() != 0) {
					int waitType = 0;
					// At each code length the tournament lookup is tried before the team lookup,
					// and waitType records whichever one matched.
					String codeSMS = CodeBuffer.getChampionCodeSMS(message.getCode());
					if (codeSMS != null)
						waitType = FootballConstants.WAIT_TYPE_GIAI;
					else if ((codeSMS = CodeBuffer.getTeamCodeSMS(message.getCode())) != null)
						waitType = FootballConstants.WAIT_TYPE_CLB;
					// Thu lai voi ma ngan hon: giai truoc, CLB sau
					if (codeSMS == null && message.getCode().length() >= 5) {
						String shortCode = message.getCode().substring(0, 4);
						logger.log("   Invalid code --> try with: "+shortCode);
						if ((codeSMS = CodeBuffer.getChampionCodeSMS(shortCode)) != null)
							waitType = FootballConstants.WAIT_TYPE_GIAI;
						else if ((codeSMS = CodeBuffer.getTeamCodeSMS(shortCode)) != null)
							waitType = FootballConstants.WAIT_TYPE_CLB;
					}
					// This also runs after a failed four-character retry, so a five-character code
					// ends with a three-character attempt.
					if (codeSMS == null && message.getCode().length() >= 4) {
						String shortCode = message.getCode().substring(0, 3);
						logger.log("   Invalid code --> try with: "+shortCode);
						if ((codeSMS = CodeBuffer.getChampionCodeSMS(shortCode)) != null)
							waitType = FootballConstants.WAIT_TYPE_GIAI;
						else if ((codeSMS = CodeBuffer.getTeamCodeSMS(shortCode)) != null)
							waitType = FootballConstants.WAIT_TYPE_CLB;
					}
					if (codeSMS == null)
						addInvalidCodeResponse(request);
					else
						responses.addAll(buildSubscriptionResponses(request, codeSMS, waitType));
				}
				else
					addInvalidCodeResponse(request);
			}
			else
				responses.addAll(WaitTool.layKetQua(request,message));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_TIP) {
			responses.addAll(TipTool.registerTIP(request));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_G) {
			responses.addAll(TipTool.registerG(request));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_TAI) {
			responses.addAll(TipTool.registerTAI(request));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_XIU) {
			responses.addAll(TipTool.registerXIU(request));
			return responses;
		}
		else if (message.getCommand() == BDMessage.COMMAND_LC) {
			responses.addAll(TipTool.registerLC(request,message.getCode()));
			return responses;
		}
		
		// Reached only by commands none of the branches above handles; unlike the unknown-command
		// case it skips the shortcode check and uses message type 2.
		if (WaitTool.isInvalidAnswerManual()) { //Cho tra loi thu cong
			// Khong tra ve Response ma cho tra loi thu cong
			WaitTool.putInvalidQuestion(request, "(Tin nh"+(char)7855+"n c"+(char)7847+"n "+(char)273+(char)432+(char)7907+"c tr"+(char)7843+" l"+(char)7901+"i)");
		} else {
			response = request.getResponse();
			response.setMessageType(2);
			response.setInfo(WaitTool.getHelp("BD_CHO"));
			WaitTool.putInvalidQuestion(request, response.getInfo());			
			responses.add(response);
		}

		return responses;
	}
	
	// Ma khong hop le: cho tra loi thu cong hoac gui huong dan
	private void addInvalidCodeResponse(SMSRequest request) {
		// Adds to the shared responses field, so it is only valid while processRequest is building
		// that list.
		if (WaitTool.isInvalidAnswerManual()) {
			WaitTool.putInvalidQuestion(request, "(Tin nh"+(char)7855+"n c"+(char)7847+"n "+(char)273+(char)432+(char)7907+"c tr"+(char)7843+" l"+(char)7901+"i)");
		} else {
			response = request.getResponse();
			response.setInfo(WaitTool.getHelp("BD_CHO"));
			response.setMessageType(2);
			WaitTool.putInvalidQuestion(request, response.getInfo());
			responses.add(response);
		}
	}
	
	public Collection processRequestAll(SMSRequest request) {
		Collection replies = processRequest(request);
		SMSResponse res = null;
		String msg = null;
		Iterator it = replies.iterator();
		while (it.hasNext()) {
			res = (SMSResponse) it.next();
			msg = res.getInfo();
			// For these command codes "BET" in the text becomes "BD"; for any other code "BET"
			// becomes the code and "TIP" becomes the code plus " TIP", e.g. with "FB" the text
			// "BET STOP C1" turns into "FB STOP C1".
			if (
					"TIP".equals(res.getCommandCode()) || 
					"TAI".equals(res.getCommandCode()) ||
					"XIU".equals(res.getCommandCode()) ||
					"KEO".equals(res.getCommandCode()) || 
					"BD".equals(res.getCommandCode())) {
				msg = msg.replaceAll("BET", "BD");
			}
			else {
				msg = msg.replaceAll("BET", res.getCommandCode());
				msg = msg.replaceAll("TIP", res.getCommandCode()+" TIP");
			}
			
			// As in run(), numbers ending in 85 or holding 1900 keep the text, and a three-digit
			// number replaces every number in it outright. On other numbers they are rebuilt from the
			// first digit and last two digits of the real service number. For example with "6754",
			// "8785" becomes "6754" and "8085" becomes "6054".
			if (!res.getServiceNumber().endsWith("85") && res.getServiceNumber().indexOf("1900") < 0) {
				String servicePrefix = res.getServiceNumber().substring(0, 1);
				String serviceSuffix = res.getServiceNumber().substring(res.getServiceNumber().length()-2);
				if (res.getServiceNumber().length() == 3)
					msg = msg.replaceAll("8[01257x]85", res.getServiceNumber());
				msg = msg.replaceAll("8085", servicePrefix+"0"+serviceSuffix);
				msg = msg.replaceAll("8185", servicePrefix+"1"+serviceSuffix);
				msg = msg.replaceAll("8285", servicePrefix+"2"+serviceSuffix);
				msg = msg.replaceAll("8585", servicePrefix+"5"+serviceSuffix);
				msg = msg.replaceAll("8785", servicePrefix+"7"+serviceSuffix);
			}
			res.setInfo(msg);
		}
		return replies;
	}
	
	private Collection buildSubscriptionResponses(SMSRequest request, String code, int waitType) {
		Vector v = new Vector();
		// A subscription is matched on service number, sender, command code, resolved code and
		// wait type together.
		waitRow = waitDao.isExisted(request.getServiceNumber(), request.getSenderNumber(), request.getCommandCode(), code, waitType);
		int numSMSSize = 0;
		
		// A new row starts with the service-level limit as its quota, e.g. 18 for a request on
		// "8785"; an existing row has that limit added by increaseCounter, whose result becomes
		// the quota here.
		if (waitRow == null) {
			numSMSSize = getServiceLevel(request.getServiceNumber());
			waitRow = waitDao.insertRow(request.getServiceNumber(), request.getSenderNumber(), request.getCommandCode(), code, waitType, numSMSSize);
			// A failed insert ends the call with only the overload reply, so no results are sent.
			if (waitRow == null) {
				response = request.getResponse();
				response.setInfo("Xin loi ban! He thong dang qua tai. Ban vui long dang ky lai sau."+
						" DT ho tro: 1900000000");
				response.setMessageType(2);
				v.add(response);
				return v; 
			}
		}
		else {
			numSMSSize = waitDao.increaseCounter(waitRow, getServiceLevel(request.getServiceNumber()));
		}
		
		if (waitType == FootballConstants.WAIT_TYPE_GIAI) {
			champion = CodeBuffer.getChampionFromCodeSMSorExt(code);
		
			Info info = null;
			// KQ asks for the whole round's matches, while CHO asks only for those selected by the
			// register-time filter.
			if (message.getCommand() == BDMessage.COMMAND_KQ) {
				info = WaitTool.buildInfoOfChampionFromCode(null, champion.getCode1(), WaitTool.FILTER_MATCH_ALL_ROUND);
			}
			else
				info = WaitTool.buildInfoOfChampionFromCode(null, champion.getCode1(), WaitTool.FILTER_MATCH_WHEN_REGISTER);
			// The quota left after this reply, e.g. 18 allowed minus 3 messages sent now leaves
			// 15.
			int sl = numSMSSize - info.size8xxx();
			String endNote = "\n--\nBan se nhan Max "+sl+" tin KQ trong 01 vong dau cua giai "+champion.getName();
			boolean appended = false;
			// One long message replaces the short parts when there is more than one part, a long
			// text exists, the number ends in 85 or 41, and the operator is neither of the two
			// excluded ones.
			if (info.size8xxx() > 1 &&
					info.getInfoLong() != null &&
					(request.getServiceNumber().endsWith("85") ||
					 request.getServiceNumber().endsWith("41")) &&
					 !request.getMobileOperator().equals("SFONE") &&
					 !request.getMobileOperator().equals("EVN")
				) {
				response = request.getResponse();
				response.setMessageType(1);
				response.setContentType(15);
				// 160 is one SMS and 153 the characters per part of a concatenated one, so this
				// asks whether the last part still has room; with a 60-character endNote, 350
				// characters (350 % 153 = 44 < 93) get it but 400 (94) do not.
				if (info.getInfoLong().length() > 160 &&
						info.getInfoLong().length() % 153 < (153-endNote.length())) {
					response.setInfo(info.getInfoLong()+endNote);
					appended = true;
				}
				else
					response.setInfo(info.getInfoLong());
				v.add(response);		
			}
			else {
				// Otherwise each short part is sent as type 11, and endNote is added to the last
				// part only if it stays under 160 characters.
				for (int i=1; i <= info.size8xxx(); i++) {
					String s = (String) info.getInfo8xxx().get(i-1);
					if (i == info.size8xxx() && s.length()+endNote.length() < 160) {
						s = s + endNote;
						appended = true;
					}
					response = request.getResponse();
					response.setMessageType(11);
					response.setInfo(s);
					v.add(response);
				}
			}
			// The counter is lowered by the number of short parts whichever form was actually
			// sent.
			waitDao.decreaseCounter(waitRow, info.size8xxx());
			String notice = null;
			if (!appended) { //thong bao so tin toi da & cach ngung nhan tin
				notice = "Ban se nhan duoc KQ cac tran dau cua giai "+champion.getName()+
					   " (01 vong dau, toi da "+sl+" sms) khi co su thay doi ti so."+
					   " Ngung nhan tin, soan: BET STOP "+code+" gui 8285";
				response = request.getResponse();
				response.setInfo(notice);
				response.setMessageType(1);
				v.add(response);
			}
		}
		else if (waitType == FootballConstants.WAIT_TYPE_CLB) {
			team = CodeBuffer.getTeamFromCodeSMSorExt(code);
			if (team != null)
				match = matchDao.getMatchPlayNowOrLater(team.getCode());
			// With no upcoming match the reply shows the last played match or a 24H hint, and the
			// subscription row created or topped up above stays in place.
			if (match == null) {
				response = request.getResponse();
				match = matchDao.getMatchPlayBeforeNow(team.getCode());
				if (match != null) {
					response.setInfo("Doi bong "+team.getName()+" chua co lich thi dau" +
							" tiep theo.\n\nTran dau truoc:\n"+WaitTool.buildInfosOfMatch(match));
				}
				else
					response.setInfo("Doi bong "+team.getName()+" chua co lich thi dau" +
							" tiep theo.\nSoan tin: BET 24H gui 8285 de biet cac giai dau trong 24h toi.");
				response.setMessageType(24);
				WaitTool.putInvalidQuestion(request, response.getInfo());
				v.add(response);
				return v;
			}
			
			FootballTeam fTeam = CodeBuffer.getTeamFromCode(match.getFirstTeamCode());
			FootballTeam sTeam = CodeBuffer.getTeamFromCode(match.getSecondTeamCode());
			FootballChampion championMatch = CodeBuffer.getChampionFromCode(match.getChampionCode());
			// Status 0 means the match is only announced with its start time, with the channel
			// shown only when its text is longer than five characters; otherwise the first text
			// from buildInfosOfMatch is sent.
			if (match.getStatus() == 0) {
				DateTime dtime = DateTime.getInstance(match.getMatchDate());
				response = request.getResponse();
				response.setMessageType(1);
				response.setInfo("Tran dau: "+fTeam.getName()+"-"+sTeam.getName()
						+" ("+championMatch.getCodeSMS()+") "+
						dtime.getHour()+"h"+dtime.getMinute()+" ngay "+
						dtime.getDay()+"/"+dtime.getMonth()+".\n" +
						(match.getChannel() != null && match.getChannel().length() > 5 ?
						 "TV: "+match.getChannel()+"\n" : "") +
						"Ban se nhan duoc KQ khi tran dau thay doi ti so.");
				v.add(response);
			}
			else {
				Collection matchInfos = WaitTool.buildInfosOfMatch(match.getId(), null, true);
				if (matchInfos != null && matchInfos.size() > 0) {
					Iterator iter = matchInfos.iterator();
					response = request.getResponse();
					response.setInfo((String) iter.next());
					response.setMessageType(1);
					v.add(response);
				}
			}
		}
		return v;
	}
	
	/**
	 * Main thread.
	 */
	public void run() {
		SMSRequest request = null;
		SMSResponse response = null;
		Collection responses = null;
		// Remembers across replies and requests whether the last final message got the hotline;
		// when it did not, the next appended link gets an extra line break before it.
		boolean checkHotlineShow = false;
		while (Server.isRunning()) {
			try {
				request = (SMSRequest) getRequestQueue().dequeue();
				
				// These command codes skip processRequest entirely, so their replies come straight
				// from TipTool.
				if ("TIP".equals(request.getCommandCode()) || 
						"KEO".equals(request.getCommandCode())) {
					responses = TipTool.registerTIP(request);
				}
				else if ("TAI".equals(request.getCommandCode())) {
					responses = TipTool.registerTAI(request);
				}
				else if ("XIU".equals(request.getCommandCode())) {
					responses = TipTool.registerXIU(request);
				}
				else
					responses = processRequest(request);
				Iterator iter = responses.iterator();
				while (iter.hasNext()) {
					response = (SMSResponse) iter.next();
					String msg = response.getInfo();
					// Only content type 0 is passed through filterInfo; the long message built
					// with content type 15 keeps its text as is.
					if (response.getContentType() == 0)
						msg = SMSTool.filterInfo(msg);
					
					if ("TIP".equals(response.getCommandCode()) || 
							"TAI".equals(response.getCommandCode()) ||
							"XIU".equals(response.getCommandCode()) ||
							"KEO".equals(response.getCommandCode()) || 
							"BD".equals(response.getCommandCode())) {
						msg = msg.replaceAll("BET", "BD");
					}
					else {
						msg = msg.replaceAll("BET", response.getCommandCode());
						msg = msg.replaceAll("TIP", response.getCommandCode()+" TIP");
					}
					
					// On numbers ending in 85 or holding 1900 only the last reply of a request
					// gets extra lines.
					if (response.getServiceNumber().endsWith("85") || response.getServiceNumber().indexOf("1900") >= 0) {
						if (!iter.hasNext()) { //Tin cuoi cung
							// A last message of 110 to 160 characters, or a longer one whose final
							// part holds at least 100, may get the site link; e.g. 120 characters
							// on BD gets it, while 80 or 200 (200 % 153 = 47) gets a random
							// promotion line.
							if (msg.length() >= 110 &&
									(msg.length() <= 160 || msg.length()%153 >= 100)) {
								if ((msg.length() < 148 || (msg.length() > 160 && msg.length()%153 < 140)) &&
										("BD".equals(request.getCommandCode()) ||
										 "FB".equals(request.getCommandCode()) ||
										 "AQ".equals(request.getCommandCode()) ||
										 "BET".equals(request.getCommandCode()) ||
										 "DEC".equals(request.getCommandCode()))) {
									if (!checkHotlineShow)
										msg += "\n";
									msg += "\n\nfootball.example";
								}
							}
							else {
								// The cast truncates, so rand is 0, 1, 2 or 3.
								int rand = (int) (Math.random()*4);
								if (rand == 0) {
									msg += "\n\nTran dau DAC BIET trong ngay: BET G gui 8785";
								}
								else if (rand == 1) {
									msg += "\n\nTran NGON NHAT trong ngay: TIP gui 8785";
								}
								else if (rand == 2) {
									msg += "\n\nKQXS Nhanh nhat, soan: XSMB gui 8185";
								}
								else if (rand == 3) {
									msg += "\n\nKQ XoSo danh cho mobile: lottery.example";
								}
								else if (rand == 4) {
									msg += "\n\nBong Da danh cho mobile: football.example";
								}
							}
							// The hotline is added when the message, after any additions above, is
							// still under 142 characters, and the flag records the outcome for the
							// next final message.
							if (msg.length() < 142) {
								msg += "\nDT: 1900000000";
								checkHotlineShow = true;
							}
							else
								checkHotlineShow = false;
						}
					}
					else {
						// A three-digit service number replaces every form outright; longer ones
						// keep the middle digit and take the first digit and last two digits of
						// the real number, e.g. "6754" turns "8x85" into "6x54".
						if (response.getServiceNumber().length() == 3) {
							msg = msg.replaceAll("8085", response.getServiceNumber());
							msg = msg.replaceAll("8185", response.getServiceNumber());
							msg = msg.replaceAll("8285", response.getServiceNumber());
							msg = msg.replaceAll("8585", response.getServiceNumber());
							msg = msg.replaceAll("8785", response.getServiceNumber());
							msg = msg.replaceAll("8x85", response.getServiceNumber());
						}
						else {
							String servicePrefix = response.getServiceNumber().substring(0, 1);
							String serviceSuffix = response.getServiceNumber().substring(response.getServiceNumber().length()-2);
							msg = msg.replaceAll("8085", servicePrefix+"0"+serviceSuffix);
							msg = msg.replaceAll("8185", servicePrefix+"1"+serviceSuffix);
							msg = msg.replaceAll("8285", servicePrefix+"2"+serviceSuffix);
							msg = msg.replaceAll("8585", servicePrefix+"5"+serviceSuffix);
							msg = msg.replaceAll("8785", servicePrefix+"7"+serviceSuffix);
							msg = msg.replaceAll("8x85", servicePrefix+"x"+serviceSuffix);
						}
						
						// Numbers starting with 6 and ending in 54 get the hotline if under 142
						// characters, then the link if the result is still under 146.
						if (response.getServiceNumber().startsWith("6") && response.getServiceNumber().endsWith("54")) {
							if (msg.length() < 142)
								msg = msg + "\n\nDT: 1900000000";
							if (msg.length() < 146)
								msg = msg + "\nfootball.example";
						}
					}
					
					response.setInfo(msg);
					// Each reply is queued as soon as it is rewritten, so an exception on a later
					// reply leaves earlier ones already queued.
					getResponseQueue().enqueue(response);
				}
			} catch (Exception e) {
				// On any failure the thread waits 10 seconds and goes on with the next request. The
				// failed one is not taken again: it may already have sent replies or changed its
				// subscription.
				e.printStackTrace();
				
				try {
					Thread.sleep(10000);
				} catch (Exception ignored) {
				}
			}
		}
	}
}
