/*
 * Sends one daily round of match schedules. For each champion with matches in the next 24 hours,
 * it builds a single text of at most 160 characters and enqueues a copy for every subscriber that
 * LtdDAO returns for that champion's SMS code. run performs one scan and then stops the JVM, so
 * the class works as a single pass rather than a loop.
 */
package inet.sms.process;

import inet.db.bongda.FootballChampion;
import inet.db.bongda.FootballMatch;
import inet.db.bongda.FootballMatchDAO;
import inet.db.bongda.FootballTeam;
import inet.db.bongda.buffer.CodeBuffer;
import inet.db.bongda.wait.Ltd;
import inet.db.bongda.wait.LtdDAO;
import inet.pdu.SMSResponse;
import inet.util.DateTime;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.SMSTool;

import java.math.BigDecimal;
import java.util.Collection;

public class LTDSender extends Processor {
    private Logger logger = new Logger(getClass().getName());
    private LtdDAO ltdDao = null;
    private FootballMatchDAO matchDao = new FootballMatchDAO();
    
    //---------------------------------------------------------------
    // CONSTRUCTORS
    //---------------------------------------------------------------	
    public LTDSender(Queue inputQueue, Queue outputQueue) {
        super();
        this.ltdDao = new LtdDAO();
        this.setRequestQueue(inputQueue);
        this.setResponseQueue(outputQueue);
    }
	
    public LTDSender() {
        super();
        ltdDao = new LtdDAO();
        this.setResponseQueue(Server.getResponseQueue());
    }

    /**
     * Runs scanChampions once if the server is running, then waits two minutes before
     * System.exit(0) ends the whole process; the wait gives other threads that time to handle
     * responses already enqueued.
     */
    public void run() {
        if (Server.isRunning()) {
            try {
                this.scanChampions();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        logger.log("LTDSender stopped.");
        try {
            Thread.sleep(120000);
        } catch (InterruptedException ie) {
        }
        System.exit(0);
    }

    public void scanChampions() {
        Collection championCodes = this.matchDao.findChampionCodeNext24h();
        if (championCodes == null || championCodes.size() == 0) {
            logger.log("Sorry! Khong co giai nao thi dau trong 24h toi");
            return;
        }
        
        for (String championCode : (Collection<String>)championCodes) {
            FootballChampion champion = CodeBuffer.getChampionFromCode(championCode);
            if (champion != null) {
                
                String message = "";
                Collection matches = this.matchDao.findMatchesIn24H(champion.getCode1());

                // The header date comes from the first match returned, even if that match is later
                // skipped by status. findMatchesIn24H must return at least one match, since next()
                // on an empty collection throws.
                FootballMatch match = (FootballMatch)matches.iterator().next();
                DateTime matchTime = new DateTime(match.getMatchDate());
                           
                String mesEn = champion.getCodeSMS() + " " + matchTime.getDay() + "/" + matchTime.getMonth() + "\n";
                String mesVi = champion.getName() + "\n" + matchTime.getDay() + "/" + matchTime.getMonth() + "\n";
                
                // Day/month and time of the last listed match
                int day = matchTime.getDay();
                int month = matchTime.getMonth();
                // day and month start at the header date, while hour and minute start at -1, so
                // the first listed match always gets its own time line without repeating the date.
                int hour = -1;
                int minute = -1;
                
                
                for (Object o : matches) {
                    FootballMatch fm = (FootballMatch)o;
                    
                    // Matches with status 5 or 8 are left out of the list.
                    if (fm.getStatus() == 5 || fm.getStatus() == 8) {
                        continue;
                    }
                    
                    
                    DateTime startTime = new DateTime(fm.getMatchDate());
                    FootballTeam firstTeam = CodeBuffer.getTeamFromCode(fm.getFirstTeamCode());                    
                    FootballTeam secondTeam = CodeBuffer.getTeamFromCode(fm.getSecondTeamCode());
                    // Each match becomes a line with the two teams' SMS codes and ?:? between
                    // them, so CodeBuffer must know both team codes.
                    String time = firstTeam.getCodeSMS() + " ?:? " + secondTeam.getCodeSMS() + "\n";

                    // NGAY MOI
                    if (day != startTime.getDay() || month != startTime.getMonth()) {
                        time = "\n" + startTime.getDay() + "/" + startTime.getMonth() + "\n-" + startTime.getHour() + "h" + startTime.getMinute() + "\n" + time;
                        day = startTime.getDay();
                        month = startTime.getMonth();
                        hour = startTime.getHour();
                        minute = startTime.getMinute();
                    }
                    // GIO MOI
                    else if (hour != startTime.getHour() || minute != startTime.getMinute()) {
                        time = "-" + startTime.getHour() + "h" + startTime.getMinute() + "\n" + time;
                        hour = startTime.getHour();
                        minute = startTime.getMinute();
                    }

                    // The length test counts mesEn, the fallback header, and allows exactly 160.
                    // The first match that would exceed it is dropped, along with every match
                    // after it.
                    if (message.length() + mesEn.length() + time.length() > 160) {
                        break;
                    } else {
                        message += time;
                    }
                }
                
                
                // The name header is used only when the total stays strictly below 160; otherwise
                // the SMS code header is used.
                if (message.length() + mesVi.length() < 160) {
                    message = mesVi + message;                    
                }
                else {
                    message = mesEn + message;
                }                
                
                
                String g1 = "\nDang ky nhan kq giai dau,soan: BD " + champion.getCodeSMS() + " gui 8785";
                String g2 = "\nCho kq tran dau, soan: BD MaTran gui 8585";
                String g3 = "\nTran NGON trong ngay,soan: TIP gui 8785";
                String g4 = "\nLay ketqua: BD KQ " + champion.getCodeSMS() + " gui 8285";
                String g5 = "\nhttp://www.sportsnews.example";                
                
                // At most one of g1 to g4 is appended: the first that keeps the text below 160.
                // With a 115-character message and a 4-character code, g1 (48 characters) would
                // reach 163, so g2 (42) is added instead, for 157.
                if (message.length() + g1.length() < 160) {
                    message += g1;
                } else if (message.length() + g2.length() < 160) {
                    message += g2;
                } else if (message.length() + g3.length() < 160) {
                    message += g3;
                } else if (message.length() + g4.length() < 160) {
                    message += g4;
                }
                
                // g5 is checked on its own and may be added after one of g1 to g4.
                if (message.length() + g5.length() < 160) {
                    message += g5;
                }
                
                logger.log(">>> SEND LTD " + champion.getCodeSMS());
                this.broadcast(message, champion.getCodeSMS());
            }
        }
    }


    /**
     * Each subscriber row becomes its own response, with sender and receiver both set to the
     * subscriber's number, and the service number and command code taken from the row.
     */
    private void broadcast(String info, String smsCode) {
        Collection ltds = this.ltdDao.findAvailableByCode(smsCode);
        if (ltds == null || ltds.size() == 0) {
            return;
        }
        int index = 0;
        for (Object o : ltds) {
            Ltd ltd = (Ltd)o;
            SMSResponse response = new SMSResponse();
            response.setInfo(info);
            response.setContentType(0);
            response.setMessageType(0);
            response.setSenderNumber(ltd.getMobileNumber());
            response.setReceiverNumber(ltd.getMobileNumber());
            response.setServiceNumber(ltd.getServiceNumber());
            response.setCommandCode(ltd.getCommandCode());
            response.setMobileOperator(SMSTool.buildMobileOperator(ltd.getMobileNumber()));
            response.setRequestId(new BigDecimal(0.0));
            this.getResponseQueue().enqueue(response);
            logger.log(
                "  " + smsCode + " : " + ltd.getMobileNumber() + " : " +
                index);
            // The row's counter is raised once per enqueued copy.
            this.ltdDao.increaseCounter(ltd.getId());
            try {
                // Sending is paced at one copy per 200 ms, so 100 subscribers take about 20
                // seconds for one champion.
                Thread.sleep(200);
            } catch (InterruptedException ie) {
            }
            index++;
        }
    }
}
