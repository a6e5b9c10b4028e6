package inet.sms.process;

import inet.db.bongda.FootballChampion;
import inet.db.bongda.FootballConstants;
import inet.db.bongda.buffer.CodeBuffer;
import inet.db.bongda.buffer.Info;
import inet.db.bongda.wait.Wait;
import inet.db.bongda.wait.WaitTool;
import inet.util.SMSTool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Scans one championship until it has no live matches left, then sends results to its
 * registered waits; one thread per championship code at a time.
 */
final class ChampionScanThread extends Thread {

	private final BDScanProcessor processor;
	// Declare
	private FootballChampion champion;
	private Map liveMatches = new Hashtable();
	private volatile String info;
	private Collection waits;
	private Info champInfo;

	public ChampionScanThread(BDScanProcessor processor, String code) {
		this.processor = processor;
		champion = CodeBuffer.getChampionFromCode(code);
	}

	public final FootballChampion getChampion() {
		return champion;
	}

	public final Map getLiveMatches() {
		return liveMatches;
	}

	public final void run() {
		// Check and push to the ChampionList in one step, then Start
		if (BDScanProcessor.getChampionThreads().putIfAbsent(champion.getCode1(), this) != null) {
			return; // Already in queue
		}
		processor.getLogger().log(
			"START champion " + champion.getName() + " [" + champion.getCodeSMS()
				+ "]");
		// Looping
		boolean stop = false;
		while (!stop) {
			try {
				// Log:
				processor.getLogger().log(
					">> SCAN champion " + champion + "  [" + liveMatches.size()
						+ "]");
				// Info set through setInfo is sent once: the send takes and clears it before it
				// sends, so a failed send is not repeated and info set meanwhile goes next pass.
				if (info != null) {
					sendToWaits(false);
					// Neu co info thi sleep 30 giay
					Thread.sleep(30000l);
				} else {
					Thread.sleep(10000l);
				}
				// Nothing in this class adds to liveMatches, so unless another class fills it,
				// the loop ends after the first pass.
				if (liveMatches.size() == 0) {
					// Look for if champion finished
					Collection notEnded = null;
					// A null result sends nothing but still stops the loop.
					if ((notEnded = processor.getMatchDao().findIDsOfMatchesNotEnd(champion.getCode1(), champion.getRound(),
							champion.getSeasonId())) != null) {
						if (notEnded.size() == 0) {
							// Champion finished:
							processor.getLogger().log("   --> All matches ended --> send to registered users");
							sendToWaits(true);
						} else {
							processor.getLogger().log(
								"   --> No match is playing; There are " + notEnded.size()
									+ " will play!!!");
							sendToWaits(false);
						}
					}
					// The thread stops whether or not any matches remain unplayed.
					stop = true;
				}
			} catch (Exception ex) {
				// An exception only logs; stop stays false, so the loop retries after the next
				// sleep.
				processor.getLogger().error("ChampionManangerThread: " + ex.getMessage());
				ex.printStackTrace();
			}
		}

		// One round completed ... Remove from ChampionList and stop
		BDScanProcessor.getChampionThreads().remove(champion.getCode1());
		processor.getLogger().log(
			"STOP champion: " + champion.getCodeSMS());
	}

	/**
	 * With championFinished true, send every info part without touching counters, then reset all
	 * counters. False means live update with counter decrease.
	 */
	private void sendToWaits(boolean championFinished) {

		if (championFinished) {
			// With championFinished true, the info of this pass has already been taken by the live
			// send in run, so the info is built from the code alone.
			champInfo = WaitTool.buildInfoOfChampionFromCode(info, champion.getCode1(), WaitTool.FILTER_MATCH_CHAMP_FINISHED);
		} else {
			champInfo = WaitTool.buildInfoOfChampionFromCode(takeInfo(), champion.getCode1(), WaitTool.FILTER_MATCH_WHEN_LIVESCORE);
		}

		if (champInfo == null) {
			processor.getLogger().error("   WARNING: Couldn't build info(s) for champion " + champion.getCodeSMS());
			return;
		}

		waits = processor.getWaitDao().findByCodeAndTypeToSend(champion.getCodeSMS(), FootballConstants.WAIT_TYPE_GIAI);
		// Print
		processor.getLogger().log(
			"   Found " + waits.size() + " register(s) for champion " + champion.getCodeSMS());

		if (waits.size() == 0) {
			return;
		}

		// Send
		int count = 1;
		if (championFinished) {
			Iterator it = waits.iterator();

			while (it.hasNext()) {
				Wait aWait = (Wait) it.next();
				System.out.println(count + " " + aWait.getRegCode() + ": " + aWait.getMobileNumber() + " <-- " + aWait.getServiceNumber() + ": " + aWait.getRegCounter());
				// Check
				if (aWait.getRegCounter() > 0) {
					// Build the operator
					String operator = SMSTool.buildMobileOperator(aWait.getMobileNumber());
					// Split parts go out one by one when there is at most one part, no long form,
					// a service number not ending in 85 or 41, or operator SFONE or EVN; otherwise
					// the long form is sent in one call.
					if (champInfo.size8xxx() <= 1 || champInfo.getInfoLong() == null
							|| !aWait.getServiceNumber().endsWith("85") && !aWait.getServiceNumber().endsWith("41")
							|| operator.equals("SFONE") || operator.equals("EVN")) {
						// When size8xxx is zero nothing is sent to this wait.
						for (int k = 0; k < champInfo.size8xxx(); k++) {
							String rettext = (String) champInfo.getInfo8xxx().get(k);
							// Send
							processor.sendMessage(aWait, rettext);
						}
					} else {
						// Send to waits
						processor.sendMessage(aWait, champInfo.getInfoLong(), 15);
					}
					// The 30 ms pause spaces sends to each wait.
					try {
						Thread.sleep(30);
					} catch (InterruptedException ex) {
					}
				}
				count++;
			}
		} else {
			String sub = "\n--\nBan da het tin d.ky!\nSoan: BET " + champion.getCodeSMS()
				+ " -> 8785";
			String full = "Ban da het so tin nhan cua giai " + champion.getName()
				+ ". De tiep tuc nhan duoc cac kq cua giai dau, soan: BET "
				+ champion.getCodeSMS() + "\nGui den:\n8585: 06 sms\n8785: 18 sms";
			boolean lastMatch = false;
			Collection notEnded = processor.getMatchDao().findIDsOfMatchesNotEnd(champion.getCode1(), champion.getRound(),
					champion.getSeasonId());
			if (notEnded != null) {
				// When at most one match is left unfinished, counters are not decreased.
				if (notEnded.size() <= 1) {
					lastMatch = true;
				}
			}

			Iterator it = waits.iterator();
			while (it.hasNext()) {
				Wait aWait = (Wait) it.next();
				System.out.println(count + " " + aWait.getRegCode() + ": " + aWait.getMobileNumber() + " <-- " + aWait.getServiceNumber() + ": " + aWait.getRegCounter());
				// Check
				if (aWait.getRegCounter() > 0) {
					// Only the first info part is sent in live mode.
					String rettext = (String) champInfo.getInfo8xxx().get(0);
					// Check if is the last
					if (aWait.getRegCounter() <= champInfo.size8xxx()) {
						// The notice is appended only if the result stays under 160 characters;
						// otherwise the long notice goes as a separate message before the result.
						if (rettext.length() + sub.length() < 160) {
							rettext += sub;
						} else {
							processor.sendMessage(aWait, full);
						}
					}
					processor.sendMessage(aWait, rettext);

					if (!lastMatch) {
						processor.getWaitDao().decreaseCounter(aWait.getId(), 1);
					}

					try {
						Thread.sleep(30);
					} catch (InterruptedException ex) {
					}
				}
				count++;
			}
		}
		if (championFinished) {
			processor.getLogger().log(
				"   Champion " + champion.getCodeSMS()
					+ " finished --> Reset counter of WAIT(s)");
			// Counters are reset only after a finished championship.
			processor.getWaitDao().resetCounter(champion.getCodeSMS());
		}
	}

	public final synchronized void setInfo(String info) {
		this.info = info;
	}

	private synchronized String takeInfo() {
		String taken = info;
		info = null;
		return taken;
	}
}
