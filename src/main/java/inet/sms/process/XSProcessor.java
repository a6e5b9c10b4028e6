/*
 * Answers SMS requests for lottery results: run takes each SMSRequest from the request queue,
 * processRequestALL picks a route and puts every returned response on the response queue.
 * Stop-type requests and most requests not flagged is1000orLess go to an XSDKProcessor, "mn"/"mt"
 * text is forwarded to a configured queue, and the rest go to buildXSResponses. That method
 * resolves a province code and a date from the text, then answers from the XSBuffer cache, from
 * LotteryResultDAO, or by adding a subscription row through LotteryQueueDAO. Per-request values
 * live in instance fields, so each call overwrites the previous call's values. The waitQueue and
 * the notifying flag are shared with XSProcessorThread through the package-private accessors at
 * the end.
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
 * A Processor whose run loop feeds each request through processRequestALL; validCodes and
 * companiesByCode are filled once in the constructor from LotteryCompanyDAO.
 */
public class XSProcessor extends Processor {
    /**
     * Collection produced by the latest processRequestALL call; it is also the collection returned
     * to the caller.
     */
    private Collection processedResponses;
    /**
     * Filled by loadValidCodes with every company from findAll; read when a dated lookup finds no
     * row, to check the company's open days.
     */
    private Map companiesByCode;
    /**
     * Hour value from Timer at the last open-today reload; compared with the current hour to
     * decide whether to query again.
     */
    private int cachedHour;
    private XSDKProcessor dkProcessor;
    /**
     * First character of the response's service number, used when rewriting short codes in reply
     * text.
     */
    private String servicePrefix;
    private String requestInfo;
    /**
     * Set when a token of the request contains the wait keyword; sends buildXSResponses down the
     * subscription path instead of a lookup.
     */
    private boolean waitingForResult;
    /**
     * Last two characters of the response's service number, paired with servicePrefix in the
     * rewrite.
     */
    private String serviceSuffix;
    private Logger logger;
    private LotteryQueueDAO queueDao;
    private LotteryResultDAO resultDao;
    /**
     * Header plus one "code: name" line per company open today, rebuilt by loadOpenTodayText.
     */
    private String openTodayText;
    /**
     * Codes of the companies open today, reloaded together with openTodayText.
     */
    private Vector openTodayCodes;
    /**
     * Message type for the final reply of a lookup: 1 for a result or a same-day subscription, 24
     * for a no-result reply with instructions.
     */
    private int messageType;
    private String provinceCode;
    /**
     * Requested date; used only to work out its weekday when a dated lookup finds no row.
     */
    private DateTime targetDate;
    private String dayText;
    private String weekdayText;
    private String filteredInfo;
    private String monthText;
    private String yearText;
    private SMSResponse response;
    private String resultCode;
    private String responseInfo;
    /**
     * True when no valid day was parsed, so the latest stored result is used; false once a day
     * number from 1 to 31 is read.
     */
    private boolean latestDateMode;
    /**
     * Responses built by one buildXSResponses call; a new Vector each call, so that method never
     * returns null.
     */
    private Vector pendingResponses;
    /**
     * Codes recognised as prefixes of the request text, in descending order after loadValidCodes.
     */
    private Vector validCodes;
    /**
     * Requests held back because the XSTD result lacks only its special prize; read by
     * XSProcessorThread through getWaitQueue.
     */
    private Queue waitQueue;
    /**
     * True while an XSProcessorThread is working on waitQueue; checked before starting another
     * one.
     */
    private boolean notifying;
    /**
     * Codes answered with the single XSTD result; buildXSResponses maps all of them to XSTD before
     * any lookup.
     */
    private static Vector northCodes;
    
    static {
        XSProcessor.northCodes = new Vector<String>();
        XSProcessor.northCodes.add("XSTD");
        XSProcessor.northCodes.add("XSMB");
        XSProcessor.northCodes.add("XSHN");
        XSProcessor.northCodes.add("XSBN");
        XSProcessor.northCodes.add("XSHP");
        XSProcessor.northCodes.add("XSQN");
        XSProcessor.northCodes.add("XSND");
        XSProcessor.northCodes.add("XSTB");
        XSProcessor.northCodes.add("XSTT");
    }
    
    /**
     * Builds a processor bound to the given queues; loadValidCodes runs a database query here, so
     * construction needs the company table to be reachable.
     */
    public XSProcessor(final Queue requestQueue, final Queue responseQueue) {
        this.processedResponses = null;
        this.logger = null;
        this.validCodes = new Vector();
        this.companiesByCode = new HashMap();
        this.resultDao = null;
        this.queueDao = null;
        this.dkProcessor = null;
        this.waitQueue = new MOQueue("xs_wait_queue");
        this.notifying = false;
        this.servicePrefix = null;
        this.serviceSuffix = null;
        this.requestInfo = null;
        this.provinceCode = null;
        this.filteredInfo = null;
        this.resultCode = null;
        this.responseInfo = null;
        this.dayText = null;
        this.monthText = null;
        this.yearText = null;
        this.targetDate = null;
        this.weekdayText = null;
        this.messageType = 0;
        this.waitingForResult = false;
        this.latestDateMode = true;
        this.pendingResponses = null;
        this.response = null;
        this.openTodayCodes = new Vector();
        this.openTodayText = null;
        this.cachedHour = 0;
        this.setRequestQueue(requestQueue);
        this.setResponseQueue(responseQueue);
        this.resultDao = new LotteryResultDAO();
        this.queueDao = new LotteryQueueDAO();
        this.logger = new Logger(this.getClass().getName());
        this.loadValidCodes();
        this.dkProcessor = new XSDKProcessor();
    }
    
    /**
     * Same state as the other constructor, but only the response queue is set, taken from Server;
     * the request queue is left to whatever Processor provides.
     */
    public XSProcessor() {
        this.processedResponses = null;
        this.logger = null;
        this.validCodes = new Vector();
        this.companiesByCode = new HashMap();
        this.resultDao = null;
        this.queueDao = null;
        this.dkProcessor = null;
        this.waitQueue = new MOQueue("xs_wait_queue");
        this.notifying = false;
        this.servicePrefix = null;
        this.serviceSuffix = null;
        this.requestInfo = null;
        this.provinceCode = null;
        this.filteredInfo = null;
        this.resultCode = null;
        this.responseInfo = null;
        this.dayText = null;
        this.monthText = null;
        this.yearText = null;
        this.targetDate = null;
        this.weekdayText = null;
        this.messageType = 0;
        this.waitingForResult = false;
        this.latestDateMode = true;
        this.pendingResponses = null;
        this.response = null;
        this.openTodayCodes = new Vector();
        this.openTodayText = null;
        this.cachedHour = 0;
        this.setResponseQueue(Server.getResponseQueue());
        this.resultDao = new LotteryResultDAO();
        this.queueDao = new LotteryQueueDAO();
        this.logger = new Logger(this.getClass().getName());
        this.loadValidCodes();
        this.dkProcessor = new XSDKProcessor();
    }
    
    private boolean isOpenToday(final String code) {
        // refreshes the open-today list at most once per hour
        this.loadOpenTodayText();
        return this.openTodayCodes.contains(code);
    }
    
    private String loadOpenTodayText() {
        // Cache hit only when the hour is unchanged and text exists. Example: calls at 17:05 and
        // 17:40 run one query, a call at 18:00 runs another. If the query returns null, the old
        // text and codes stay; with no text yet, the next call in the same hour queries again.
        if (this.cachedHour == Timer.getHour() && this.openTodayText != null) {
            return this.openTodayText;
        }
        this.cachedHour = Timer.getHour();
        final LotteryCompanyDAO dao = new LotteryCompanyDAO();
        final Collection collection = dao.findCompaniesOpenToday();
        if (collection != null) {
            // Text and codes are rebuilt from scratch, so both reflect only this query; each
            // company name goes through UTF8Tool.coDau2KoDau before it is appended.
            this.openTodayText = "Hom nay:\n";
            this.openTodayCodes.clear();
            for (final LotteryCompany company : (Collection<LotteryCompany>) collection) {
                this.openTodayCodes.add(company.getCode());
                this.openTodayText = this.openTodayText + company.getCode() + ": " + UTF8Tool.coDau2KoDau(company.getName()) + "\n";
            }
        }
        return this.openTodayText;
    }
    
    /**
     * Hard-coded aliases are added every time; company codes from findAll are added trimmed, and
     * four fixed codes are used instead when findAll gives null or an empty collection. A code can
     * appear twice, which contains and startsWith tolerate.
     */
    private void loadValidCodes() {
        this.validCodes.add("XSMB");
        this.validCodes.add("XSHN");
        this.validCodes.add("XSTP");
        this.validCodes.add("XSHUE");
        this.validCodes.add("XSBRVT");
        this.validCodes.add("XSBR-VT");
        this.validCodes.add("XSBDI");
        this.validCodes.add("XSSB");
        this.validCodes.add("XSLD");
        this.validCodes.add("XSTRV");
        final LotteryCompanyDAO dao = new LotteryCompanyDAO();
        final Collection collection = dao.findAll();
        if (collection != null && collection.size() > 0) {
            for (final LotteryCompany company : (Collection<LotteryCompany>) collection) {
                this.validCodes.add(company.getCode().trim());
                // The map key is the code exactly as findAll returns it, while validCodes gets the
                // trimmed form.
                this.companiesByCode.put(company.getCode(), company);
            }
        }
        else {
            this.validCodes.add("XSTD");
            this.validCodes.add("XSHCM");
            this.validCodes.add("XSBD");
            this.validCodes.add("XSDNG");
        }
        this.validCodes.add("XSBT");
        // reverse order so that longer codes sharing a prefix are matched first
        Collections.sort(this.validCodes);
        Collections.reverse(this.validCodes);
    }
    
    public Collection processRequestALL(final SMSRequest request) {
        // Lower-cased so that the keyword checks below ignore case.
        this.requestInfo = request.getInfo().toLowerCase();
        Queue queue = null;
        // STOP and HUY commands, or "stop"/"st0p" found past the first character of the text, are
        // answered wholly by dkProcessor and go through the rewrite loop below.
        if (request.getCommandCode().equalsIgnoreCase("STOP") || request.getCommandCode().equalsIgnoreCase("HUY") || this.requestInfo.indexOf("stop") > 0 || this.requestInfo.indexOf("st0p") > 0) {
            System.out.println("   --> Processed by DKProcessor");
            this.processedResponses = this.dkProcessor.processRequest(request);
        }
        else if (this.requestInfo.indexOf("mn") > 0 || this.requestInfo.indexOf("mt") > 0) {
            queue = (Queue) ServiceConfig.codeQueues.get("XSMN");
            if (queue == null) {
                queue = (Queue) ServiceConfig.codeQueues.get("KQMN");
            }
            if (queue != null) {
                queue.enqueue(request);
                System.out.println("   --> Forward to queue " + queue.getName());
                return null;
            }
            // no processor of the southern/central lists: answered here
            this.processedResponses = this.buildXSResponses(request);
        }
        else {
            // Requests not flagged is1000orLess whose service number does not start with "82" are
            // answered by dkProcessor, get their text adjusted, and return here without reaching
            // buildXSResponses.
            if (!request.is1000orLess() && !request.getServiceNumber().startsWith("82")) {
                System.out.println("   --> Processed by DKProcessor");
                this.processedResponses = this.dkProcessor.processRequest(request);
                for (final SMSResponse response : (Collection<SMSResponse>) this.processedResponses) {
                    this.responseInfo = response.getInfo();
                    // The rewrite applies only when the service number neither ends in "85" nor
                    // contains "1900", and the text has no "-".
                    if (!response.getServiceNumber().endsWith("85") && response.getServiceNumber().indexOf("1900") < 0 && response.getInfo().indexOf("-") < 0) {
                        // Example: service number 6754 gives prefix "6" and suffix "54", so "8185"
                        // in the text becomes "6154" and "8x85" becomes "6x54". replaceAll takes a
                        // regex, but none of these patterns contains a metacharacter.
                        this.servicePrefix = response.getServiceNumber().substring(0, 1);
                        this.serviceSuffix = response.getServiceNumber().substring(response.getServiceNumber().length() - 2);
                        this.responseInfo = this.responseInfo.replaceAll("8085", this.servicePrefix + "0" + this.serviceSuffix);
                        this.responseInfo = this.responseInfo.replaceAll("8185", this.servicePrefix + "1" + this.serviceSuffix);
                        this.responseInfo = this.responseInfo.replaceAll("8285", this.servicePrefix + "2" + this.serviceSuffix);
                        this.responseInfo = this.responseInfo.replaceAll("8385", this.servicePrefix + "3" + this.serviceSuffix);
                        this.responseInfo = this.responseInfo.replaceAll("8585", this.servicePrefix + "5" + this.serviceSuffix);
                        this.responseInfo = this.responseInfo.replaceAll("8785", this.servicePrefix + "7" + this.serviceSuffix);
                        this.responseInfo = this.responseInfo.replaceAll("8x85", this.servicePrefix + "x" + this.serviceSuffix);
                        // Numbers starting with "6" and ending in "54" get two footer lines, each
                        // only while the text is under its length limit. Example: 130 characters
                        // plus the 16-character phone line gives 146, still under 148, so the
                        // second line is added too.
                        if (response.getServiceNumber().startsWith("6") && response.getServiceNumber().endsWith("54")) {
                            if (this.responseInfo.length() < 142) {
                                this.responseInfo = this.responseInfo + "\n\nDT: 1900555010";
                            }
                            if (this.responseInfo.length() < 148) {
                                this.responseInfo = this.responseInfo + "\nresults.example";
                            }
                        }
                        response.setInfo(this.responseInfo);
                    }
                    else {
                        // Texts containing "-" are left exactly as dkProcessor built them.
                        if (response.getInfo().indexOf("-") >= 0) {
                            continue;
                        }
                        // Service numbers ending in "85" or containing "1900" get the same
                        // length-limited footers without any code rewrite.
                        if (this.responseInfo.length() < 142) {
                            this.responseInfo = this.responseInfo + "\n\nDT: 1900555010";
                        }
                        if (this.responseInfo.length() < 148) {
                            this.responseInfo = this.responseInfo + "\nresults.example";
                        }
                        response.setInfo(this.responseInfo);
                    }
                }
                return this.processedResponses;
            }
            // Service numbers starting with "82", and requests flagged is1000orLess, are answered
            // locally.
            this.processedResponses = this.buildXSResponses(request);
        }
        // rewrite the short codes in the text to match the service number the request came in on
        for (final SMSResponse response : (Collection<SMSResponse>) this.processedResponses) {
            this.responseInfo = response.getInfo();
            // Same rewrite and footer rules as in the dkProcessor branch, applied to the stop-type
            // replies and the locally built ones.
            if (!response.getServiceNumber().endsWith("85") && response.getServiceNumber().indexOf("1900") < 0 && response.getInfo().indexOf("-") < 0) {
                this.servicePrefix = response.getServiceNumber().substring(0, 1);
                this.serviceSuffix = response.getServiceNumber().substring(response.getServiceNumber().length() - 2);
                this.responseInfo = this.responseInfo.replaceAll("8085", this.servicePrefix + "0" + this.serviceSuffix);
                this.responseInfo = this.responseInfo.replaceAll("8185", this.servicePrefix + "1" + this.serviceSuffix);
                this.responseInfo = this.responseInfo.replaceAll("8285", this.servicePrefix + "2" + this.serviceSuffix);
                this.responseInfo = this.responseInfo.replaceAll("8385", this.servicePrefix + "3" + this.serviceSuffix);
                this.responseInfo = this.responseInfo.replaceAll("8585", this.servicePrefix + "5" + this.serviceSuffix);
                this.responseInfo = this.responseInfo.replaceAll("8785", this.servicePrefix + "7" + this.serviceSuffix);
                this.responseInfo = this.responseInfo.replaceAll("8x85", this.servicePrefix + "x" + this.serviceSuffix);
                if (response.getServiceNumber().startsWith("6") && response.getServiceNumber().endsWith("54")) {
                    if (this.responseInfo.length() < 142) {
                        this.responseInfo = this.responseInfo + "\n\nDT: 1900555010";
                    }
                    if (this.responseInfo.length() < 148) {
                        this.responseInfo = this.responseInfo + "\nresults.example";
                    }
                }
                response.setInfo(this.responseInfo);
            }
            else {
                if (response.getInfo().indexOf("-") >= 0) {
                    continue;
                }
                if (this.responseInfo.length() < 142) {
                    this.responseInfo = this.responseInfo + "\n\nDT: 1900555010";
                }
                if (this.responseInfo.length() < 148) {
                    this.responseInfo = this.responseInfo + "\nresults.example";
                }
                response.setInfo(this.responseInfo);
            }
        }
        return this.processedResponses;
    }
    
    private Collection buildXSResponses(final SMSRequest request) {
        // Every per-request field is reset, so nothing carries over from the previous request.
        this.provinceCode = null;
        this.filteredInfo = null;
        this.resultCode = null;
        this.responseInfo = null;
        this.dayText = null;
        this.monthText = null;
        this.yearText = null;
        this.weekdayText = null;
        this.waitingForResult = false;
        this.latestDateMode = true;
        this.pendingResponses = new Vector();
        // The text is normalised by LotteryTool.filterRequestInfo, and the alias checks below
        // compare the result with upper-case codes.
        this.filteredInfo = LotteryTool.filterRequestInfo(request.getInfo());
        // XST always maps to XSMB. XSL and XSN are only mapped from 16:00, to whichever of their
        // two codes is open today; earlier they fall through to the prefix scan.
        if ("XST".equals(this.filteredInfo)) {
            this.provinceCode = "XSMB";
            this.filteredInfo = "XSMB";
        }
        else if ("XSL".equals(this.filteredInfo) && Timer.getHour() >= 16) {
            if (this.isOpenToday("XSDL")) {
                this.provinceCode = "XSDL";
                this.filteredInfo = "XSDL";
            }
            else if (this.isOpenToday("XSLD")) {
                this.provinceCode = "XSLD";
                this.filteredInfo = "XSLD";
            }
        }
        else if ("XSN".equals(this.filteredInfo) && Timer.getHour() >= 16) {
            if (this.isOpenToday("XSDN")) {
                this.provinceCode = "XSDN";
                this.filteredInfo = "XSDN";
            }
            else if (this.isOpenToday("XSND")) {
                this.provinceCode = "XSND";
                this.filteredInfo = "XSND";
            }
        }
        else if ("XSB".equals(this.filteredInfo)) {
            this.provinceCode = "XSBD";
            this.filteredInfo = "XSBD";
        }
        else if ("XSNG".equals(this.filteredInfo)) {
            this.provinceCode = "XSDNG";
            this.filteredInfo = "XSDNG";
        }
        else {
            // Takes the first code that prefixes the text; thanks to the descending order, the
            // longest of several codes sharing a prefix wins.
            for (int i = 0; i < this.validCodes.size(); ++i) {
                final String code = (String) this.validCodes.get(i);
                if (this.filteredInfo.startsWith(code)) {
                    this.provinceCode = code;
                    break;
                }
            }
        }
        // Falls back to a lookup by province name. The code found must have at least four
        // characters and be in validCodes; it is prepended so that the cut at the code's length
        // removes exactly the code and leaves the original text to parse.
        if (this.provinceCode == null || this.provinceCode.equals("")) {
            final String shortCode = LotteryTool.getCodeByName(this.filteredInfo);
            if (shortCode != null && shortCode.length() >= 4 && this.validCodes.contains(shortCode)) {
                this.provinceCode = shortCode;
                this.filteredInfo = shortCode + this.filteredInfo;
                this.logger.log("Updated to: " + this.filteredInfo);
            }
        }
        // No code could be found: one messageType 21 reply is sent. From 16:00 it lists today's
        // open companies; before that it shows usage built from the request's command code.
        if (this.provinceCode == null || this.provinceCode.equals("")) {
            this.response = request.getResponse();
            this.response.setContentType(0);
            this.response.setMessageType(21);
            if (Timer.getHour() >= 16) {
                this.response.setInfo("Ban nhan sai ma tinh!\n\n" + this.loadOpenTodayText());
            }
            else {
                this.response.setInfo("Lay KQ XoSo,soan:\n" + request.getCommandCode() + " <Tinh/TP>\nVidu: " + request.getCommandCode() + "MB \n\nDang ky KQ lan quay tiep theo, soan:\n" + request.getCommandCode() + " <Tinh/TP> CHO\n\nLuu y tieng viet KO dau.");
            }
            this.pendingResponses.add(this.response);
            return this.pendingResponses;
        }
        // Later steps read this rewritten command code, including the acknowledgement text for
        // subscriptions.
        request.setCommandCode(this.provinceCode);
        // What is left after the code holds the optional date numbers and the wait keyword.
        this.filteredInfo = this.filteredInfo.substring(this.provinceCode.length());
        this.filteredInfo = this.filteredInfo.toLowerCase();
        Collection collection = StringTool.parseStringEx(this.filteredInfo);
        try {
            for (final String arg : (Collection<String>) collection) {
                String tok = arg;
                // Every "o" becomes "0", so a token typed as "1o" parses as 10 and "cho" becomes
                // "ch0".
                tok = tok.replaceAll("o", "0");
                // Tokens that are not numbers are skipped, except one containing the wait keyword,
                // which sets waitingForResult and ends parsing.
                if (!StringTool.isNumberic(tok)) {
                    if (tok.indexOf("ch0") < 0 && tok.indexOf("cho") < 0) {
                        continue;
                    }
                    this.waitingForResult = true;
                    break;
                }
                else if (this.dayText == null) {
                    final int day = Integer.parseInt(tok);
                    if (day <= 0 || day > 31) {
                        this.latestDateMode = true;
                        break;
                    }
                    this.latestDateMode = false;
                    this.dayText = "" + day;
                }
                else if (this.monthText == null) {
                    final int mon = Integer.parseInt(tok);
                    if (mon <= 0 || mon > 12) {
                        this.latestDateMode = true;
                        break;
                    }
                    this.monthText = "" + mon;
                }
                else {
                    // A fourth number ends parsing; a year more than ten past the current one is
                    // dropped and inferred below.
                    if (this.yearText != null) {
                        break;
                    }
                    final int year = Integer.parseInt(tok);
                    if (year > Timer.getYear() + 10) {
                        this.latestDateMode = true;
                        break;
                    }
                    this.yearText = "" + year;
                }
            }
        }
        catch (Exception ex) {
            // A token that fails to parse ends the loop; the fields parsed before it are kept and
            // the date is completed as usual.
            this.logger.error("processXSRequest: " + ex.getMessage());
        }
        // No day means today's full date.
        if (this.dayText == null) {
            this.dayText = "" + Timer.getDay();
            this.monthText = "" + Timer.getMonth();
            this.yearText = "" + Timer.getYear();
        }
        else if (this.monthText == null) {
            // Only a day was given. During the first three days of a month, a two-digit day is
            // taken from the previous month (December of last year in January). Example: on the
            // 2nd, "28" means the 28th of last month, but "2" means today.
            if (Timer.getDay() <= 3 && this.dayText.length() == 2) {
                if (Timer.getMonth() == 1) {
                    this.monthText = "12";
                    this.yearText = "" + (Timer.getYear() - 1);
                }
                else {
                    this.monthText = "" + (Timer.getMonth() - 1);
                    this.yearText = "" + Timer.getYear();
                }
            }
            else {
                this.monthText = "" + Timer.getMonth();
                this.yearText = "" + Timer.getYear();
            }
        }
        else if (this.yearText == null) {
            if ("12".equals(this.monthText) && Timer.getMonth() == 1) {
                this.yearText = "" + (Timer.getYear() - 1);
            }
            else {
                this.yearText = "" + Timer.getYear();
            }
        }
        // Padding makes the date text two-digit. A one-digit year becomes "200x", a two-digit year
        // "20xx"; three- and four-digit years are kept.
        if (this.dayText.length() == 1) {
            this.dayText = "0" + this.dayText;
        }
        if (this.monthText.length() == 1) {
            this.monthText = "0" + this.monthText;
        }
        if (this.yearText.length() == 1) {
            this.yearText = "200" + this.yearText;
        }
        else if (this.yearText.length() == 2) {
            this.yearText = "20" + this.yearText;
        }
        this.targetDate = DateTime.getInstance(Integer.parseInt(this.yearText), Integer.parseInt(this.monthText), Integer.parseInt(this.dayText));
        // codeToTime is the code used for the cache, the database and subscriptions; aliases map
        // to their stored code, and every north code maps to XSTD.
        String codeToTime = this.provinceCode;
        if (XSProcessor.northCodes.contains(this.provinceCode)) {
            codeToTime = "XSTD";
        }
        else if ("XSTP".equals(this.provinceCode)) {
            codeToTime = "XSHCM";
        }
        else if ("XSHUE".equals(this.provinceCode)) {
            codeToTime = "XSTTH";
        }
        else if ("XSBR-VT".equals(this.provinceCode) || "XSBRVT".equals(this.provinceCode)) {
            codeToTime = "XSVT";
        }
        else if ("XSBDI".equals(this.provinceCode)) {
            codeToTime = "XSBDH";
        }
        else if ("XSSB".equals(this.provinceCode)) {
            codeToTime = "XSBD";
        }
        else if ("XSLD".equals(this.provinceCode)) {
            codeToTime = "XSDL";
        }
        else if ("XSTRV".equals(this.provinceCode)) {
            codeToTime = "XSTV";
        }
        else if ("XSBT".equals(this.provinceCode)) {
            // XSBT is resolved by today's weekday from Timer, not by the requested date: 3 gives
            // XSBTR, 5 gives XSBTH. Any other day returns a messageType 21 text that names both
            // codes.
            final int dow = Timer.getDayOfWeek();
            if (dow == 3) {
                codeToTime = "XSBTR";
            }
            else if (dow == 5) {
                codeToTime = "XSBTH";
            }
            else {
                this.response = request.getResponse();
                this.response.setContentType(0);
                this.response.setMessageType(21);
                this.response.setInfo("Lay ket qua XoSo Ben Tre, soan: XSBTR\nXoSo Binh Thuan, soan: XSBTH\nGui den: 8185\n\nKQXS cac tinh Mien nam: XSMN\nKQXS cac tinh Mien Trung: XSMT\nGui den: 8285");
                this.pendingResponses.add(this.response);
                return this.pendingResponses;
            }
        }
        // Wait path: an immediate answer is possible only while the buffer holds today's day and
        // the hour is 16 to 20 inclusive.
        if (this.waitingForResult) {
            System.out.print("  ->CHO: ");
            if (XSBuffer.getDay() == Timer.getDay()) {
                System.out.print("da chua kq hom nay");
                if (Timer.getHour() >= 16 && Timer.getHour() <= 20) {
                    this.responseInfo = XSBuffer.lookup(codeToTime);
                    if (this.responseInfo != null) {
                        System.out.println("; Tim thay kq --> tra kq ngay.");
                        this.response = request.getResponse();
                        this.response.setContentType(0);
                        this.response.setMessageType(1);
                        this.response.setInfo(this.responseInfo);
                        this.pendingResponses.add(this.response);
                        return this.pendingResponses;
                    }
                    System.out.print("; Chua thay kq");
                }
            }
            System.out.println(" --> add 2 queue.");
            // Adds the subscription row with the sender, service number, lookup code, province
            // code and request id.
            this.queueDao.insertRow(request.getSenderNumber(), request.getServiceNumber(), codeToTime, this.provinceCode, request.getRequestId());
            // Service numbers starting with "80" or containing "1900" get no acknowledgement; the
            // empty collection means nothing is sent now.
            if (request.getServiceNumber().startsWith("80") || request.getServiceNumber().indexOf("1900") >= 0) {
                return this.pendingResponses;
            }
            this.response = request.getResponse();
            this.response.setContentType(0);
            this.response.setMessageType(1);
            // North subscriptions name the draw date: today, or after 20:59 the date returned by
            // DateTime.getNextDay.
            if (XSProcessor.northCodes.contains(codeToTime)) {
                String resultDay = "" + Timer.getDay() + "/" + Timer.getMonth() + "/" + Timer.getYear();
                if (Timer.getHour() > 20) {
                    final DateTime nextDate = DateTime.getNextDay(Timer.getDay(), Timer.getMonth(), Timer.getYear());
                    resultDay = nextDate.getDay() + "/" + nextDate.getMonth() + "/" + nextDate.getYear();
                }
                this.response.setInfo("Ket qua XoSo MienBac ngay " + resultDay + " se duoc gui den ban ngay khi he thong co kq chinh thuc. Soan tin XSMB gui 8785 de nhan kq trong 21 ngay.");
            }
            else if (request.getCommandCode().startsWith("XS")) {
                this.response.setInfo("Ket qua XoSo " + LotteryTool.buildFullName(codeToTime) + " se duoc gui den ban ngay khi he thong co kq chinh thuc. " + "Soan tin " + codeToTime + " gui 8785 de nhan kq trong 21 ngay.");
            }
            else {
                this.response.setInfo("Ket qua XoSo " + LotteryTool.buildFullName(codeToTime) + " se duoc gui den ban ngay khi he thong co kq chinh thuc. " + "Soan tin " + codeToTime.replaceFirst("XS", request.getCommandCode()) + " gui 8785 de nhan kq trong 21 ngay.");
            }
            this.pendingResponses.add(this.response);
            return this.pendingResponses;
        }
        else {
            // An expired buffer is cleared before any lookup, so stale cached texts are not
            // returned.
            if (XSBuffer.isTimeout()) {
                XSBuffer.clear();
            }
            LotteryResult result = null;
            // Latest-result mode: a cached text is returned directly; otherwise the newest stored
            // row is read, with a dedicated query for XSTD.
            if (this.latestDateMode) {
                this.responseInfo = XSBuffer.lookup(codeToTime);
                if (this.responseInfo != null) {
                    this.response = request.getResponse();
                    this.response.setContentType(0);
                    this.response.setMessageType(1);
                    this.response.setInfo(this.responseInfo);
                    this.pendingResponses.add(this.response);
                    return this.pendingResponses;
                }
                if ("XSTD".equals(codeToTime)) {
                    result = this.resultDao.getRowByXSTDOnLastestDate();
                }
                else {
                    result = this.resultDao.getRowByCodeOnLastestDate(codeToTime);
                }
                if (result != null) {
                    final DateTime resultDate = DateTime.getInstance(result.getOpen_date());
                    // A row dated today with a full result is cached. For XSTD it also adds a
                    // messageType 0 copy with command XSMBC to a fixed number; execution then
                    // continues to the reply built at the end, so the requester gets a reply as
                    // well.
                    if (Timer.getDay() == resultDate.getDay() && Timer.getMonth() == resultDate.getMonth() && Timer.getYear() == resultDate.getYear()) {
                        this.responseInfo = LotteryTool.buildResponseInfo(result);
                        if (result.hasFullResult()) {
                            this.logger.log("   Add to XSBuffer: code=" + codeToTime);
                            XSBuffer.put(codeToTime, this.responseInfo);
                            if ("XSTD".equals(codeToTime)) {
                                // At most one notifier thread starts, and only when requests are
                                // held in waitQueue. The notifying flag is read here and set
                                // by XSProcessorThread through setNotifying.
                                if (this.waitQueue.size() > 0 && !this.notifying) {
                                    new XSProcessorThread(this, this.responseInfo).start();
                                }
                                this.response = request.getResponse();
                                this.response.setContentType(0);
                                this.response.setMessageType(0);
                                this.response.setInfo(this.responseInfo);
                                this.response.setCommandCode("XSMBC");
                                this.response.setReceiverNumber("84555000111");
                                this.response.setSenderNumber("84555000111");
                                this.pendingResponses.add(this.response);
                            }
                        }
                        else {
                            // If the XSTD row lacks only the special prize, the request is held in
                            // waitQueue and nothing is sent now.
                            if ("XSTD".equals(codeToTime) && result.hasFullResultButSpecial()) {
                                // only the special prize is missing: hold the request until it arrives
                                this.waitQueue.enqueue(request);
                                System.out.println("   Doi co giai DB thi tra ve [" + this.waitQueue.size() + "]");
                                return this.pendingResponses;
                            }
                            // Other incomplete results: requests not flagged is1000orLess also get
                            // a subscription row, and in both cases the partial result is still
                            // sent by the reply at the end.
                            if (!request.is1000orLess()) {
                                System.out.println("   KQ chua chinh thuc --> to CHO!");
                                this.queueDao.insertRow(request.getSenderNumber(), request.getServiceNumber(), codeToTime, this.provinceCode, request.getRequestId());
                            }
                            else {
                                System.out.println("   KQ chua chinh thuc!");
                            }
                        }
                    }
                    else if (Timer.getHour() < 16) {
                        this.responseInfo = LotteryTool.buildResponseInfo(result);
                        this.logger.log("   Add to XSBuffer: code=" + codeToTime);
                        XSBuffer.put(codeToTime, this.responseInfo);
                        XSBuffer.setDay(Timer.getDay() - 1);
                    }
                }
                else {
                    // Without a row, the "no result yet" reply below is built.
                    this.logger.error(codeToTime + ":  lay kq ngay moi nhat, tra ve null");
                }
            }
            else {
                // Day and month are already zero-padded, so this matches the string form that the
                // date queries receive.
                final String requestedDate = this.dayText + "/" + this.monthText + "/" + this.yearText;
                if ("XSTD".equals(codeToTime)) {
                    result = this.resultDao.getRowByXSTDOnDate(requestedDate);
                }
                else {
                    result = this.resultDao.getRowByCodeOnDate(codeToTime, requestedDate);
                    // No row for the date: if the company's open days do not contain the requested
                    // weekday, a messageType 24 reply explains on which days it draws.
                    if (result == null) {
                        final LotteryCompany company = (LotteryCompany) this.companiesByCode.get(codeToTime);
                        if (company != null) {
                            // Calendar.DAY_OF_WEEK counts Sunday as 1. Sunday is shown
                            // as "CN" and the other days as 2..7. This text is matched against the
                            // company's open days.
                            final int dow = this.targetDate.getCalendar().get(Calendar.DAY_OF_WEEK);
                            // Example: a requested Sunday gives "CN" and a Tuesday gives "3"; that
                            // text is searched for in the open-days string.
                            this.weekdayText = (dow == 1) ? "CN" : "" + dow;
                            if (company.getOpen_days().toString().indexOf(this.weekdayText) < 0) {
                                final String provinceFullname = LotteryTool.buildFullName(codeToTime);
                                String dateText = this.weekdayText;
                                if (this.weekdayText.length() == 1) {
                                    dateText = "Thu " + dateText;
                                }
                                else if (this.weekdayText.equals("CN")) {
                                    dateText = "ChuNhat";
                                }
                                // Dashes between open days become commas; an open-days value of
                                // exactly "CN" gets its own wording instead of the weekday prefix.
                                String openDayText = company.getOpen_days().replaceAll("-", ",");
                                if ("CN".equals(openDayText)) {
                                    openDayText = "Chu nhat";
                                }
                                else {
                                    openDayText = "thu " + openDayText;
                                }
                                this.responseInfo = dateText + ", " + requestedDate + " ko co Kq XoSo " + provinceFullname + ".\n" + "XoSo " + provinceFullname + " mo thuong cac ngay " + openDayText + " hang tuan.\n" + "Dang ky nhan Kq lan quay tiep theo,soan:\n" + codeToTime + " CHO\n\n" + "DT: 1900555010";
                                this.response = request.getResponse();
                                this.response.setContentType(0);
                                this.response.setMessageType(24);
                                this.response.setInfo(this.responseInfo);
                                this.pendingResponses.add(this.response);
                                return this.pendingResponses;
                            }
                        }
                    }
                }
            }
            if (this.dayText.length() == 1) {
                this.dayText = "0" + this.dayText;
            }
            if (this.monthText.length() == 1) {
                this.monthText = "0" + this.monthText;
            }
            // A row was found: its text is built by LotteryTool.buildResponseInfo and sent with
            // messageType 1.
            if (result != null) {
                this.resultCode = result.getCode();
                this.messageType = 1;
                this.responseInfo = LotteryTool.buildResponseInfo(result);
            }
            else {
                String provinceFullname;
                // North codes are reported under XSTD, so the instruction line names XSTD.
                if (XSProcessor.northCodes.contains(codeToTime)) {
                    this.resultCode = "XSTD";
                    provinceFullname = "Mien Bac";
                }
                else {
                    this.resultCode = codeToTime;
                    provinceFullname = LotteryTool.buildFullName(this.resultCode);
                }
                final String dateText = this.dayText + "/" + this.monthText + "/" + this.yearText;
                this.responseInfo = provinceFullname + " ngay " + dateText;
                // For a request for today's date, on a number without "1900", a subscription row
                // is added and the reply promises the result (type 1); otherwise the reply tells
                // how to subscribe (type 24).
                if (request.getServiceNumber().indexOf("1900") < 0 && Timer.getDay() == Integer.parseInt(this.dayText) && Timer.getMonth() == Integer.parseInt(this.monthText) && Timer.getYear() == Integer.parseInt(this.yearText)) {
                    this.queueDao.insertRow(request.getSenderNumber(), request.getServiceNumber(), codeToTime, this.provinceCode, request.getRequestId());
                    this.responseInfo = this.responseInfo + " chua co ket qua XoSo.\nBan se nhan duoc kq ngay khi he thong co kq chinh thuc.\n";
                    this.messageType = 1;
                }
                else {
                    this.responseInfo = this.responseInfo + " chua co ket qua XoSo.\nDe dang ky nhan ket qua cua lan quay tiep theo,soan:\n" + this.resultCode + " CHO\n\n";
                    this.messageType = 24;
                }
                // Every no-result reply ends with the same registration line naming resultCode.
                this.responseInfo = this.responseInfo + "Soan tin " + this.resultCode + " gui 8785 de dang ky nhan kq trong 21 ngay";
            }
            // All lookup paths that reach here share this single reply, built from messageType and
            // responseInfo.
            this.response = request.getResponse();
            this.response.setContentType(0);
            this.response.setMessageType(this.messageType);
            this.response.setInfo(this.responseInfo);
            this.pendingResponses.add(this.response);
            return this.pendingResponses;
        }
    }
    
    /**
     * Runs until Server reports shutdown, moving each request's responses onto the response queue
     * in order.
     */
    @Override
    public void run() {
        SMSRequest request = null;
        while (Server.isRunning()) {
            try {
                // Takes the next request; every request passes through processRequestALL,
                // including those forwarded to other queues.
                request = (SMSRequest)this.getRequestQueue().dequeue();
                final Collection responses = this.processRequestALL(request);
                // Null means the request went to another queue; the pause below is skipped.
                if (responses == null) {
                    continue;
                }
                final Iterator it = responses.iterator();
                while (it.hasNext()) {
                    this.getResponseQueue().enqueue(it.next());
                }
                // Short pause after each answered request.
                Thread.sleep(1L);
            }
            catch (DBException dbEx) {
                // A database failure rebuilds the shared pool; the request that failed is not
                // queued again.
                this.logger.error("run: " + dbEx.getMessage());
                Server.rebuildDBPool();
            }
            catch (Exception ex) {
                // Any other failure is logged with its stack trace, and the loop goes on with the
                // next request.
                this.logger.log("run: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
    
    // accessors used by XSProcessorThread
    boolean isNotifying() {
        return this.notifying;
    }
    
    /**
     * Written by XSProcessorThread; buildXSResponses reads the flag before starting a new
     * notifier.
     */
    void setNotifying(final boolean notifying) {
        this.notifying = notifying;
    }
    
    /**
     * Returns the same queue instance that buildXSResponses fills with held XSTD requests.
     */
    Queue getWaitQueue() {
        return this.waitQueue;
    }
}
