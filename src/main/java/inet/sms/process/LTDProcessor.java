/*
 * Handles football schedule requests: processRequest turns one request into a collection of
 * responses, and run sends them on after rewriting service numbers. Requests to service numbers
 * not starting with 87 get a schedule lookup through WaitTool. The rest subscribe to or
 * unsubscribe from the daily schedule of a champion found in CodeBuffer, with subscriptions stored
 * through LtdDAO.
 */
package inet.sms.process;

import inet.db.bongda.FootballChampion;
import inet.db.bongda.buffer.CodeBuffer;
import inet.db.bongda.wait.LtdDAO;
import inet.db.bongda.wait.WaitTool;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Queue;
import inet.util.SMSTool;
import inet.util.StringTool;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Vector;

public class LTDProcessor extends Processor {
    
    private LtdDAO ltdDao = null;
    private SMSResponse response = null;
    private String info = null;
    private Vector results = null;
    
    //---------------------------------------------------------------
    // CONSTRUCTORS
    //---------------------------------------------------------------	
    public LTDProcessor(Queue inputQueue, Queue outputQueue) {
        super();
        this.ltdDao = new LtdDAO();
        this.setRequestQueue(inputQueue);
        this.setResponseQueue(outputQueue);
    }
	
    public LTDProcessor() {
        super();
        this.ltdDao = new LtdDAO();
        this.setResponseQueue(Server.getResponseQueue());
    }

    
    /**
     * Expects the uppercased info to begin with the command code, which is cut off by its length:
     * command LTD with info "ltd anha stop" leaves " ANHA STOP" before special characters are
     * removed.
     */
    public Collection processRequest(SMSRequest request) {
        this.results = new Vector();
        this.info = request.getInfo().toUpperCase();
        
        // Bo: BD/LTD
        this.info = this.info.substring(request.getCommandCode().length());
        this.info = StringTool.removeSpecialCharsInString(info);
        
        // XEM TRAN DAU
        if (!request.getServiceNumber().startsWith("87")) {
            this.results.addAll(WaitTool.layLichThiDau(request, this.info));
            return this.results;
        }
        
        // Dang ky nhan LTD
        // STOP
        boolean stop = false;
        // STOP anywhere in the text marks an unsubscribe, and every occurrence is removed, so the
        // remaining text is what CodeBuffer.lookupChampion matches.
        if (this.info.indexOf("STOP") >= 0) {
            stop = true;
            this.info = this.info.replaceAll("STOP", "");
        }


        // Tim ma sms
        FootballChampion champion = CodeBuffer.lookupChampion(this.info);
        
        this.response = request.getResponse();

        if (champion != null) {
            if (stop) {
                // WAIT DAO
                BigDecimal id = this.ltdDao.isExisted(request.getSenderNumber(), request.getServiceNumber(), info);
                if (id != null) {
                    this.ltdDao.deleteRow(id);
                    this.response.setMessageType(1);
                    this.response.setInfo(
                            "Ban vua yeu cau ngung dang ky nhan LichThiDau hang ngay giai " +
                            champion.getName() +
                            "; D.ky nhan kq giai dau,soan: BD " +
                            champion.getCodeSMS() + " gui 8785" +
                            "\n\nDT: 1900000000");
                } else {
                    this.response.setMessageType(2);
                    this.response.setInfo(
                            "Ban chua dang ky nhan LichThiDau hang ngay giai " +
                            champion.getName() +
                            "; De dang ky,soan: LTD " +
                            champion.getCodeSMS() + " gui 8785" +
                            "\n\nDT: 1900000000");
                }
            } else {
                
                // Subscribing is idempotent: a row is inserted only when none exists, and the same
                // confirmation is sent either way.
                BigDecimal id = this.ltdDao.isExisted(request.getSenderNumber(), request.getServiceNumber(), info);
                if (id == null) {
                	// Dang ky request vao ltd
                    this.ltdDao.insertRow(
                            request.getServiceNumber(),
                            request.getSenderNumber(),
                            request.getCommandCode(),
                            champion.getCodeSMS());
                } 
                this.response.setMessageType(1);
                this.response.setInfo(
                        "Lich Thi Dau giai " +
                        champion.getName() +
                        " se duoc gui den ban vao luc 8h0 hang ngay neu co tran dau dien ra trong 24h; Ngung nhan tin,soan: BD STOP " +
                        champion.getCodeSMS() + "\n\nDT: 1900000000");
            }
        } else {
            // SAI MA SMS
            this.response.setMessageType(2);
            this.response.setInfo(
                    "Tin nhan sai ma! Dang ky nhan LichThiDau cua 1 giai dau trong 01 nam vao luc 08h00 hang ngay, soan: LTD magiai gui 8785; Vidu: BD ANHA" +
                    "\n\nHo tro: 1900000000");
        }

        this.results.add(response);
        return this.results;
    }

    
    public void run() {
        SMSRequest request = null;
        while (Server.isRunning()) {
            try {
                request = (SMSRequest)this.getRequestQueue().dequeue();


                for (Object o : this.processRequest(request)) {
                    SMSResponse response = (SMSResponse)o;
                    String info = SMSTool.filterInfo(response.getInfo());
                    
                    // SMSTool.filterInfo runs on every reply; WaitTool.filterInfo also runs unless
                    // the command is BD.
                    if (!"BD".equals(request.getCommandCode())) {
                        info = WaitTool.filterInfo(info, request.getCommandCode());
                    }

                    // Service numbers ending in 85 or containing 1900 keep the text as is.
                    // Otherwise their last two digits replace the 85 ending of advertised numbers,
                    // so for service 8776, "8785" becomes "8776" and "8585" becomes "8576".
                    if (response.getServiceNumber().endsWith("85") || 
                        (response.getServiceNumber().indexOf("1900") >= 0)) {                        
                    } else {
                        String postcode = response.getServiceNumber().substring(response.getServiceNumber().length() - 2);                        
                        info = info.replaceAll("8285", "82" + postcode);
                        info = info.replaceAll("8585", "85" + postcode);
                        info = info.replaceAll("8785", "87" + postcode);
                    }
                    response.setInfo(info);
                    this.getResponseQueue().enqueue(response);
                }


            } catch (Exception ex) {
                ex.printStackTrace();

                // On any failure the thread waits 10 seconds and puts the request back on its
                // queue, so it is processed again from the start.
                try {
                    Thread.sleep(10000);
                } catch (Exception ie) {}

                this.getRequestQueue().enqueue(request);
            }
        }
    }
}
