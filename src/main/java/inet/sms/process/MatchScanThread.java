package inet.sms.process;

import inet.db.bongda.FootballConstants;
import inet.db.bongda.FootballMatch;
import inet.db.bongda.tool.StandingTool;
import inet.db.bongda.wait.Wait;
import inet.db.bongda.wait.WaitTool;

import java.util.Collection;
import java.util.Iterator;

/**
 * scan match status and goals for changes
 */
final class MatchScanThread extends Thread {
    
    /**
     * Supplies the logger, the match and wait DAOs and message sending; it is set once in the
     * constructor.
     */
    private final BDScanProcessor scanProcessor;
    
    /**
     * Holds the last snapshot read from the DAO; each pass compares the fresh read against it and
     * then replaces it, so every transition is acted on once.
     */
    private FootballMatch currentMatch = null;
    
    /**
     * Owns the live-match map shared by the scan threads of one champion; this thread adds its
     * match id on start and removes it on stop.
     */
    private ChampionScanThread championMatches = null;
    
    /* current match's info, used for notification */
    private Collection matchInfos = null;
    /**
     * Waits collected for both teams' SMS codes, refilled on each notification.
     */
    private Collection registers = null;
    /**
     * Only this first element of matchInfos is sent to subscribers.
     */
    private String firstInfo = null;
    
    
    /**
     * constructor
     */
    public MatchScanThread(BDScanProcessor scanProcessor, 
        FootballMatch currentMatch, ChampionScanThread championMatches) {
        
        super();
        
        this.scanProcessor = scanProcessor;
        
        this.currentMatch = currentMatch;
        this.championMatches = championMatches;
    }
    
    /**
     * run
     */
    public final void run() {
        // Checking the live-match map first means only one scan loop runs per match id, since
        // the map is keyed by id. A second thread started for the same match returns at once.
        if (this.championMatches.getLiveMatches().get(this.currentMatch.getId()) != null)
            return;
        
        // The match is registered before the loop starts, so a thread started later for the same
        // id sees it and returns.
        this.championMatches.getLiveMatches().put(this.currentMatch.getId(), this.currentMatch);
        this.scanProcessor.getLogger().log("NEW match for champion " + 
            this.championMatches.getChampion().getCodeSMS() + ", number of live matches: " + 
            this.championMatches.getLiveMatches().size());
        
        this.scanProcessor.getLogger().log("START match " + this.currentMatch.toString());
        // The loop ends only on status 5, status 8 or a match the DAO no longer finds; an
        // exception keeps it looping.
        boolean finished = false;
        while (!finished) {
            try {
                // BDScanProcessor.isScanning is a static flag shared by every scan thread; when it
                // is set, this pass waits a single 200 ms and then goes on, setting the flag
                // itself.
                if (BDScanProcessor.isScanning())
                    Thread.sleep(200);
                
                // The flag is cleared only after a pass that found the match.
                BDScanProcessor.setScanning(true);
                this.scanProcessor.getLogger().log("++ SCAN match " + this.currentMatch);
                FootballMatch newMatch;
                if ((newMatch = this.scanProcessor.getMatchDao().getMatch(this.currentMatch.getId())) != null) {
                    // check for status
                    switch (newMatch.getStatus()) {
                        // Status 5 notifies with completed true, so the waits for both teams are
                        // deleted after sending, then standings are rebuilt. A rebuild failure is
                        // printed and the scan still ends.
                        case 5:
                            finished = true;
                            
                            // send notify
                            this.scanProcessor.getLogger().log("   Ket thuc tran dau --> gui tin cho nguoi dang ky");
                            this.sendNotifications(null, true);
                            
                            this.scanProcessor.getLogger().log("   Tao lai Xep hang cua doi bong");
                            try {
                                StandingTool.rebuildStanding(newMatch);
                            }
                            catch (Exception exc) {
                                exc.printStackTrace();
                            }
                            
                            break;
                            
                        // Status 8 stops the scan without any notification.
                        case 8:
                            this.scanProcessor.getLogger().error("   WARNING: trang thai HOAN --> ko scan: " + 
                                newMatch);
                            finished = true;
                            
                            break;
                        
                        // Statuses 0 and 7 send nothing, but the snapshot is still replaced below.
                        case 0:
                        case 7:
                            break;
                        
                        // Notifies only when the previous snapshot was status 1, so repeated reads
                        // of status 2 do not resend.
                        case 2:
                            if (this.currentMatch.getStatus() == 1) {
                                this.scanProcessor.getLogger().log("   Giai lao --> gui tin cho nguoi dang ky");
                                this.sendNotifications(null, false);
                            }
                            
                            break;
                        
                        default:
                            // Fires when the total changed and the new total is under 8. Example:
                            // previous 1-0, new 1-1; the first team's goals did not rise, the
                            // second team's went from 0 to 1, so scoringCode is the second team's
                            // code.
                            if ((newMatch.getTotalGoals() != this.currentMatch.getTotalGoals()) & 
                                newMatch.getTotalGoals() < 8) {
                                // goal change --> notify
                                this.scanProcessor.getLogger().log("   Thay doi ti so --> gui tin cho nguoi dang ky");
                                String scoringCode = null;
                                // If both teams' goals rose, the first team is chosen; if the
                                // total changed but neither rose, scoringCode stays null.
                                if (newMatch.getFirstTeamGoals() > this.currentMatch.getFirstTeamGoals())
                                    scoringCode = this.currentMatch.getFirstTeam().getCodeSMS();
                                else if (newMatch.getSecondTeamGoals() > this.currentMatch.getSecondTeamGoals())
                                    scoringCode = this.currentMatch.getSecondTeam().getCodeSMS();
                                
                                // sendNotifications reads this.currentMatch, which still holds the
                                // previous snapshot here; only its id and teams are used.
                                this.sendNotifications(scoringCode, false);
                                
                                // The scoring team's code, possibly null, is passed on to the
                                // champion thread.
                                this.championMatches.setInfo(scoringCode);
                            }
                            else if (this.currentMatch.getStatus() != newMatch.getStatus() && 
                                newMatch.getStatus() == 1 && 
                                this.currentMatch.getStatus() == 0) {
                                // notify for 1 time only
                                this.scanProcessor.getLogger().log("   Bat dau HIEP 1 --> Gui cho nguoi dang ky");
                                // The start notification goes out only on the 0 to 1 transition.
                                this.sendNotifications(null, false);
                            }
                        
                            break;
                    }
                    
                    // set values
                    this.currentMatch = newMatch;
                    
                    BDScanProcessor.setScanning(false);
                    
                    // Each successful pass is followed by a 30 s pause.
                    Thread.sleep(30000);
                }
                else {
                    // A null from the DAO ends the scan, since there is nothing left to compare.
                    this.scanProcessor.getLogger().error("   WARNING: Not found match (VO LY): "
                        + this.currentMatch);
                    finished = true;
                }
            }
            catch (Exception exc) {
                // After an exception, finished stays false, so the same snapshot is scanned again
                // after 10 s.
                this.scanProcessor.getLogger().error("MatchManagerThread: " + exc.getMessage());
                exc.printStackTrace();
                
                try {
                    Thread.sleep(1000 * 10);
                }
                catch (Exception e) {}
            }
        }
        
        // Removing the id lets a new thread scan this match again later.
        this.championMatches.getLiveMatches().remove(this.currentMatch.getId());
        this.scanProcessor.getLogger().log("STOP match: " + 
            this.currentMatch.toString());
    }
    
    private void sendNotifications(String scoringCode, boolean completed) {
        this.matchInfos = WaitTool.buildInfosOfMatch(this.currentMatch.getId(), scoringCode, false);
        // With no info, nothing is sent and the method returns before the deletion step, even when
        // completed is true.
        if (this.matchInfos == null || this.matchInfos.size() == 0) {
            this.scanProcessor.getLogger().error("   WARNING: Not found info of match " + 
                this.currentMatch);
            return;
        }
        this.firstInfo = (String) this.matchInfos.iterator().next();
        
        // find register waits
        this.registers = this.scanProcessor.getWaitDao().findByCodeAndTypeToSend(
            this.currentMatch.getFirstTeam().getCodeSMS(), FootballConstants.WAIT_TYPE_CLB);
        // Registrations for the second team are appended to those of the first.
        this.registers.addAll(this.scanProcessor.getWaitDao().findByCodeAndTypeToSend(
            this.currentMatch.getSecondTeam().getCodeSMS(), FootballConstants.WAIT_TYPE_CLB));
        
        this.scanProcessor.getLogger().log("   Found " + this.registers.size() + 
            " register(s) for match " + this.currentMatch);
        // With no registers, the deletion step is skipped as well.
        if (this.registers.size() == 0)
            return;
        
        // The counter is used only for the console line.
        int i = 1;
        for (Iterator iterator = this.registers.iterator(); iterator.hasNext(); i++) {
            Wait wait = (Wait) iterator.next();
            System.out.println("" + i + " " + wait.getRegCode() + ": " +
                wait.getMobileNumber() + " <-- " + wait.getServiceNumber());
            
            this.scanProcessor.sendMessage(wait, this.firstInfo);
            
            try {
                // A 40 ms pause spaces out the sends; an interrupt only cuts that pause short.
                Thread.sleep(40);
            }
            catch (InterruptedException e) {
                // pass
            }
        }
        
        // remove waits
        if (completed) {
            // clear all waits 
            this.scanProcessor.getWaitDao().deleteByCodeSMS(
                this.currentMatch.getFirstTeam().getCodeSMS());
            // Deletion is by team code, so it removes the waits for both teams, not only the ones
            // just sent.
            this.scanProcessor.getWaitDao().deleteByCodeSMS(
                this.currentMatch.getSecondTeam().getCodeSMS());
        }
    }
    
}
