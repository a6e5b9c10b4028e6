/*
 * Scans the match table on a timer, starts worker threads for matches near the current time, and
 * lets those threads send SMS replies. run() calls scanAroundMatches on a fixed cadence. Each
 * match found gets a MatchScanThread tied to the ChampionScanThread for its champion code. Both
 * threads are handed this processor, so they reach its DAOs, logger and sendMessage. sendMessage
 * rewrites the text for the subscriber's command and service number, then puts an SMSResponse on
 * the response queue. The champion-thread map and the scanning flag are static, so every instance
 * in the process shares them.
 */
package inet.sms.process;

import inet.db.bongda.FootballMatch;
import inet.db.bongda.FootballMatchDAO;
import inet.db.bongda.buffer.CodeBuffer;
import inet.db.bongda.wait.Wait;
import inet.db.bongda.wait.WaitDAO;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.SMSTool;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class BDScanProcessor extends Processor
{
	/**
	 * Keyed by champion code, holding the ChampionScanThread for that code; as a Hashtable each
	 * single get or put is synchronized, which matters since scan and worker threads share it.
	 */
	private static Map championThreads = new Hashtable();
	private Logger logger = new Logger(this.getClass().getName());
	
	private FootballMatchDAO matchDao = new FootballMatchDAO();
	private WaitDAO waitDao = new WaitDAO();
	/**
	 * Shared by all instances and threads; this class only exposes it through isScanning and
	 * setScanning and never changes it itself.
	 */
	private static boolean scanning = false;
	public BDScanProcessor(Queue requestQueue, Queue responseQueue) {
		super();
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
	}
	
	/**
	 * Sets no request queue, since run here only produces responses, onto the server's shared
	 * response queue.
	 */
	public BDScanProcessor() {
		super();
		setResponseQueue(Server.getResponseQueue());
	}
	
	static Map getChampionThreads() {
		return championThreads;
	}
	Logger getLogger() {
		return logger;
	}
	FootballMatchDAO getMatchDao() {
		return matchDao;
	}
	WaitDAO getWaitDao() {
		return waitDao;
	}
	
	/**
	 * Entry points for the scan threads; contentType is passed through to the response, while the
	 * two-argument form sends 0.
	 */
	void sendMessage(final Wait wait, final String text, final int contentType) {
		enqueueSms(wait, text, contentType);
	}
	
	void sendMessage(final Wait wait, final String text) {
		enqueueSms(wait, text, 0x00);
	}
	
	static boolean isScanning()
	{
		return scanning;
	}
	
	static void setScanning(boolean value)
	{
		scanning = value;
	}
	
	private void scanAroundMatches(final int afterMinutes, final int beforeMinutes)
	{
		ChampionScanThread championScanThread;
		Collection matches;
		logger.log("Tim cac tran dau dang/se dien ra trong vong -"+
        		afterMinutes+ " --> +"+beforeMinutes+" phut...");
		// A null or empty result ends this scan quietly; the log line describes the window as
		// afterMinutes back to beforeMinutes ahead of now.
		if ((matches = matchDao.findMatchesAroundNow(afterMinutes, beforeMinutes)) == null || 
				matches.size() == 0) // no running matches
			return;
		logger.log("    Tim thay "+matches.size()+" tran dau");
		for (Iterator iter = matches.iterator(); iter.hasNext(); ) {
			FootballMatch match = (FootballMatch)iter.next();
			// Only one ChampionScanThread exists per champion code; a match whose id is already in
			// that thread's live matches is skipped, so a rescan never starts a second
			// MatchScanThread for it.
			if ((championScanThread = (ChampionScanThread)championThreads.get(match.getChampionCode())) == null) {
				// A new champion thread is started before any of its match threads, so the match
				// thread below gets a parent that is already running.
				championScanThread = new ChampionScanThread(this,match.getChampionCode());
				championScanThread.start();
			}
			else { // exist
				if (championScanThread.getLiveMatches().get(match.getId()) != null) {
					continue;
				}
			}
			// make new MatchScanThread
			MatchScanThread matchScanThread = new MatchScanThread(this, match, championScanThread);
			matchScanThread.start();
			try {
				// Staggers thread starts by 100 ms for each new match only, since skipped matches
				// continue earlier; an interrupt just cuts the pause short.
				Thread.sleep(100);
			}
			catch (InterruptedException ex) {
			}
		} // end for matches
	}
	
	public void run()
	{
		// cycle counts fast passes: with cycle 1 to 5 each pass looks back 10 minutes and
		// increments it, and at 6 one pass looks back 120 minutes and resets it to 1, so every
		// sixth pass is a wide scan; the first scan, before the loop, looks back 180 minutes.
		int cycle=1;
		int afterMinutes = 180; // phut
		int beforeMinutes = 10; // phut
		
		this.scanAroundMatches(afterMinutes,beforeMinutes); // scan lan dau tien
		while(Server.isRunning()) {
			try {
				if (cycle > 5) {
					this.scanAroundMatches(120,beforeMinutes); // scan sau moi 1 luot
					cycle = 1;
				}
				else {
					this.scanAroundMatches(10, beforeMinutes); //scan nhanh hon
					cycle ++;
				}
				
				// When the code buffer times out it is reloaded and the loop waits 2 minutes
				// instead of 3, because continue skips the normal sleep.
				if (CodeBuffer.isTimeout()) { //periodically reload teams and champions
					CodeBuffer.loadChampionAndTeam();
					//sleep 2m
					Thread.sleep(120000);
					continue;
				}
				Thread.sleep(180000); // sleep 3m
			}
			catch (Exception ex) {
				// Any failure, including an interrupted sleep, is logged and the loop goes
				// straight to the next pass without waiting.
				logger.error("run():" + ex.getMessage());
				ex.printStackTrace();
			}
		} // end while running
	}

	private void enqueueSms(final Wait wait, final String messageText, int contentType) 
	{
		String text;
		// Null or empty text sends nothing; wait must be non-null, since its fields address the
		// response.
		if ((messageText == null) || (messageText.length() == 0))
			return;
		// The match and championship threads of one processor call this at the same time, so
		// the response is built in locals of its own.
		SMSResponse smsResponse = new SMSResponse();
		smsResponse.setCommandCode(wait.getCommandCode());
		smsResponse.setSenderNumber(wait.getMobileNumber());
		smsResponse.setReceiverNumber(wait.getMobileNumber());
		smsResponse.setServiceNumber(wait.getServiceNumber());
		smsResponse.setMobileOperator(SMSTool.buildMobileOperator(wait.getMobileNumber()));
		smsResponse.setContentType(0);
		smsResponse.setMessageType(0);
		// For TIP, TAI, XIU, KEO and BD every BET in the text becomes BD; for another code, say
		// XYZ, 'soan BET' becomes 'soan XYZ' and each TIP becomes 'XYZ TIP'.
		if ("TIP".equals(smsResponse.getCommandCode()) || "TAI".equals(smsResponse.getCommandCode()) ||
		    "XIU".equals(smsResponse.getCommandCode()) || "KEO".equals(smsResponse.getCommandCode()) ||
			"BD".equals(smsResponse.getCommandCode())) { // these commands are pointed to BD
			text = messageText.replaceAll("BET", "BD");
		}
		else {
			text = messageText.replaceAll("BET", smsResponse.getCommandCode());
			text = text.replaceAll("TIP", smsResponse.getCommandCode() + " TIP");
		}
		
		// Service numbers ending in 85 leave the text as is; a three-digit number replaces each of
		// the six listed codes whole, so with 123 both 8085 and 8785 become 123.
		if (smsResponse.getServiceNumber().endsWith("85") == false) {
			// service GD khac 85
			if (smsResponse.getServiceNumber().length() == 3) {
				// la another 3-digit large GD service, vd: 123, ko xac dinh ro
				text = text.replaceAll("8085", smsResponse.getServiceNumber());
				text = text.replaceAll("8185", smsResponse.getServiceNumber());
				text = text.replaceAll("8285", smsResponse.getServiceNumber());
				text = text.replaceAll("8585", smsResponse.getServiceNumber());
				text = text.replaceAll("8785", smsResponse.getServiceNumber());
				text = text.replaceAll("8x85", smsResponse.getServiceNumber());
			}
			else {
				// la another small GD service, vd: 6969, 9294
				String servicePrefix = smsResponse.getServiceNumber().substring(0, 1);
				String serviceSuffix = smsResponse.getServiceNumber().substring(smsResponse.getServiceNumber().length() -2);
				text = text.replaceAll("8085", servicePrefix + "0" + serviceSuffix);
				text = text.replaceAll("8185", servicePrefix + "1" + serviceSuffix);
				text = text.replaceAll("8285", servicePrefix + "2" + serviceSuffix);
				text = text.replaceAll("8585", servicePrefix + "5" + serviceSuffix);
				text = text.replaceAll("8785", servicePrefix + "7" + serviceSuffix);
				text = text.replaceAll("8x85", servicePrefix + "x" + serviceSuffix);
			}
		}	  
		smsResponse.setInfo(text);
		// The contentType argument replaces the 0 set earlier, so callers decide the final value.
		smsResponse.setContentType(contentType);
		smsResponse.setRequestId(new BigDecimal(0.0));
		getResponseQueue().enqueue(smsResponse);		  
		return;
	}
}
