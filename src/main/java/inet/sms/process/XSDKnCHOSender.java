/*
 * Starts one ResultPollerThread per lottery company that opens today, plus pollers for XSTP and
 * XSMB, and stays alive while any code is still being worked on. The activeCodes, queuedCodes and
 * choScanCodes vectors and the DAOs reach those pollers and their scan threads through
 * package-private getters. run returns once activeCodes and queuedCodes are both empty, checking
 * once a second.
 */
package inet.sms.process;

import inet.db.dk.DKDAO;
import inet.db.lottery.LotteryCompany;
import inet.db.lottery.LotteryCompanyDAO;
import inet.db.lottery.LotteryQueueDAO;
import inet.db.lottery.LotteryResultDAO;
import inet.util.Queue;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class XSDKnCHOSender extends Processor {

    private DKDAO dkDao;
    private LotteryQueueDAO queueDao;
    private LotteryResultDAO resultDao;
    /**
     * Holds codes claimed by pollers; a poller returns at once if its code is already here, and
     * run keeps waiting while this vector or queuedCodes is non-empty.
     */
    private Vector activeCodes;
    private Vector queuedCodes;
    private Vector choScanCodes;

    public XSDKnCHOSender() {
        dkDao = null;
        queueDao = null;
        resultDao = null;
        activeCodes = new Vector();
        queuedCodes = new Vector();
        choScanCodes = new Vector();
        setResponseQueue(Server.getResponseQueue());
        dkDao = new DKDAO();
        resultDao = new LotteryResultDAO();
        queueDao = new LotteryQueueDAO();
    }

    public XSDKnCHOSender(Queue inqueue, Queue outqueue) {
        dkDao = null;
        queueDao = null;
        resultDao = null;
        activeCodes = new Vector();
        queuedCodes = new Vector();
        choScanCodes = new Vector();
        setRequestQueue(inqueue);
        setResponseQueue(outqueue);
        dkDao = new DKDAO();
        resultDao = new LotteryResultDAO();
        queueDao = new LotteryQueueDAO();
    }

    Vector getActiveCodes() {
        return activeCodes;
    }

    LotteryResultDAO getResultDAO() {
        return resultDao;
    }

    Vector getChoScanCodes() {
        return choScanCodes;
    }

    LotteryQueueDAO getQueueDAO() {
        return queueDao;
    }

    Vector getQueuedCodes() {
        return queuedCodes;
    }

    DKDAO getDKDAO() {
        return dkDao;
    }

    public void run() {
        //if is not running in DK nor in CHO mode, exit;
        if ((ServiceConfig.xsDkMode <= 0) && (ServiceConfig.xsChoMode <= 0)) {
            return;
        }
        System.out.println("XSDKnCHOSender: started");
        //Load list of companies who open result today;
        LotteryCompanyDAO companyDao = new LotteryCompanyDAO();
        Collection collection = companyDao.findCompaniesOpenToday();
        LotteryCompany company = null;
        if (collection != null) {
            for (Iterator iterator = collection.iterator(); iterator
                    .hasNext();) {
                company = (LotteryCompany) iterator
                        .next();
                // Codes are trimmed so the poller's duplicate check and its lookups use the bare
                // code.
                Thread thread = new ResultPollerThread(this,
                        company.getCode().trim());
                thread.start();
                try {
                    // A 30 ms pause between starts staggers the poller threads.
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                }
                //Poll result for HCM province and the Company as well;
                if (company.getCode().trim().equalsIgnoreCase("XSHCM")) {
                    // XSTP gets its own poller, which reads the XSHCM result under the XSTP code,
                    // so both codes get their own scan threads.
                    thread = new ResultPollerThread(this, "XSTP");
                    thread.start();
                }
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                }
            }
        }
        // XSMB is polled on every run, whether or not the company list contains it; its poller
        // reads the XSTD result.
        new ResultPollerThread(this, "XSMB").start();
        do {
            // Pollers and scan threads change these vectors from their own threads, and the sender
            // keeps sleeping while either vector still holds a code.
            if (activeCodes.size() > 0 || queuedCodes.size() > 0) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            } else {
                System.out.println("--> XSDKnCHOSender stopped.");
                break;
            }

        } while (true);
    }
}
