/*
 * Turns incoming SMS requests into content replies. run takes each request from the request queue,
 * rewrites its text into a command code and up to three arguments, looks up matching message IDs
 * through MessageDAO, loads one row and queues one or more responses. When no row is found,
 * buildHelpText supplies a usage text instead, which goes back to the sender, and
 * MobileLogProcess.updateLog records the miss. Gifts sent to another number are throttled per
 * receiver through two static maps and a static hour field, so every MessageProcessor instance in
 * the process shares the same counts.
 */
package inet.sms.process;

import inet.db.message.Message;
import inet.db.message.MessageDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.SMSTool;
import inet.util.StringTool;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MessageProcessor extends Processor
{
    /**
     * Bank codes accepted as the first ATM argument. buildHelpText compares them with
     * case-sensitive equals, which works because run upper-cases the request text first. Both
     * constructors fill the same nine entries.
     */
    private String bankCodes[];
    /**
     * Hour of day (0 to 23) of the last gift handled. It starts at 0, so the first gift after
     * startup resets the counters only if it arrives outside hour 0.
     */
    private static int currentHour = 0;
    private Logger logger = null;
    private MessageDAO messageDAO = null;
    /**
     * Maps a receiver number to a BigDecimal count of gifts sent to it in the current hour. The
     * field is static, so all instances share it.
     */
    private static Map sentCountByReceiver = new Hashtable();
    /**
     * Maps a receiver number to the message seq number, stored as a String, of the last gift sent
     * to it this hour. It is used to drop an identical repeat.
     */
    private static Map lastSeqByReceiver = new Hashtable();

    /**
     * Uses the given queues. Both constructors build their own Logger and MessageDAO.
     */
    public MessageProcessor(Queue requestQueue, Queue responseQueue)
    {
        bankCodes = (new String[]
        {
            "VCB", "ICB", "TCB", "EAB", "EIB", "ANZ", "BIDV", "VBARD", "SACOMBANK"
        });
        setRequestQueue(requestQueue);
        setResponseQueue(responseQueue);
        logger = new Logger(getClass().getName());
        messageDAO = new MessageDAO();
    }

    /**
     * Only the response queue is set here, taken from Server. The request queue is left as
     * Processor holds it, and run dequeues from it.
     */
    public MessageProcessor()
    {
        bankCodes = (new String[]
        {
            "VCB", "ICB", "TCB", "EAB", "EIB", "ANZ", "BIDV", "VBARD", "SACOMBANK"
        });
        setResponseQueue(Server.getResponseQueue());
        logger = new Logger(getClass().getName());
        messageDAO = new MessageDAO();
    }

    /**
     * Returns a usage hint chosen by the prefix of code. For ATM, content1 is checked against
     * bankCodes first. content2 is then checked against the area codes stored for that bank, and
     * on a mismatch the valid codes are listed, for example "VCB dat may ATM tai cac tinh/TP co ma
     * vung [04,08]". If no bank is given, or the bank and area are both valid, the general ATM text
     * is kept.
     */
    private String buildHelpText(String code, String content1, String content2)
    {
        String help = null;
        if(code.startsWith("TAU"))
        {
            help = "Soan tin:\nTAU GaDi GaDen -de biet lich tau tu GaDi toi GaDen trong ngay.\nTAU SoHieuTau -de xem lich trinh cua tau cu the\nVidu:\nTAU HN HCM\nTAU S1\nDT:1900000000";
        } else
        if(code.startsWith("ATM"))
        {
            help = "Soan ATM x y;Voi\nx-MaNganHang\ny-MaDTTinh\nVidu:\nATM VCB 04 - tim vi tri dat may ATM cua NH VCB tai HaNoi\nMaNH: VCB,ICB,TCB,EAB,EIB,ANZ,BIDV,VBARD,SACOMBANK";
            boolean found = false;
            for(int i = 0; i < bankCodes.length; i++)
            {
                if(!bankCodes[i].equals(content1))
                    continue;
                found = true;
                break;
            }

            if(!found && content1 != null)
            {
                help = "Sai MaNganHang!\nBan vui long soan lai voi ma NH sau:VCB,ICB,TCB,EAB,EIB,ANZ,BIDV,VBARD,SACOMBANK\nVidu:ATM VCB 04 - tim vi tri dat may ATM cua NH VCB tai HaNoi";
            } else
            if(content2 != null)
            {
                // Area codes stored for the code and bank. Each element is cast to String when
                // compared with content2.
                Collection listOfOption2 = messageDAO.getListOfOption2(code, content1);
                found = false;
                for(Iterator itr = listOfOption2.iterator(); itr.hasNext();)
                {
                    String option2 = (String)itr.next();
                    if(content2.equals(option2))
                    {
                        found = true;
                        break;
                    }
                }

                if(!found)
                {
                    // For a standard collection, toString gives "[04, 08]", and removing the
                    // spaces yields "[04,08]" for the reply.
                    String areaCodes = listOfOption2.toString().replaceAll(" ", "");
                    help = content1 + " dat may ATM tai cac tinh/TP co ma vung " + areaCodes;
                }
            }
        } else
        if(code.startsWith("TC"))
            help = "Lay TruyenCuoi, soan:\nTC\nTC <maSo>\nTC <chuDe>\nChuDe:TINHYEU,TIEULAM,GIADINH,HOCSINH,CUOCSONG\nVidu:\nTC 10\nTC TINHYEU\nTC TINHYEU 1\nTang ban be`:\nTC 10 0912345678";
        else
        if(code.startsWith("DN"))
            help = "Danh Ngon noi tieng, soan tin:\nDN TINHYEU\nDN HANHPHUC\nDN TINHBAN\nDN DANONG\nDN DANBA\nMoi cau DN deu co MaSo rieng\nVidu:\nDN 1\nDN TINHYEU 1\nDN 1 0912345678";
        else
        if(code.startsWith("LH"))
            help = "De lay 1 Loi Hay, ban soan tin:\nLH TINHYEU\nLH TINHBAN\nLH XUTHE\n...\nMoi LH deu co MaSo rieng;\nVidu: LH TINHYEU 1 -Tai ve LoiHay TinhYeu voi maSo 1";
        else
        if(code.startsWith("VUI"))
            help = "Lay cau noi VUI, soan tin:\nVUI\nhoac\nVUI maSo(1,2..)\n-Tai TruyenCuoi,soan: TC\n-Tai DanhNgon,soan: DN\n-NgaySinh,soan: NS ngay thang\n-Ten,soan: TEN hoTen";
        else
            help = "Noi dung ban yeu cau khong co hoac chua duoc cap nhat. Ban vui long kiem tra lai tin nhan hoac goi 1900000000 de duoc ho tro.\nXem chi tiet tai sms-portal.example";
        // Every branch assigns help, so the result is never null.
        return help;
    }

    public void run()
    {
        logger.log("running...");
        while(Server.isRunning())
            try
            {
                SMSRequest req = (SMSRequest)getRequestQueue().dequeue();
                // Upper-casing here makes every later match independent of how the user typed the
                // text. It also lets the code names and bankCodes be compared exactly.
                String content = req.getInfo().toUpperCase();
                // Only a leading long name is shortened. For example, "TRUYENCUOI 5" becomes "TC
                // 5", because substring(10) keeps the space after the name; the extra space is
                // handled when the text is split into words.
                if(content.startsWith("TRUYENCUOI"))
                    content = "TC " + content.substring(10);
                else
                if(content.startsWith("DANHNGON"))
                    content = "DN " + content.substring(8);
                // These are plain regex substring replacements, so the two-letter topic codes
                // match anywhere, including inside other words (but not HP in HANHPHUC). Each
                // topic is padded with spaces so it stands as its own word after parsing. Changing
                // the order changes what a later pattern can still match.
                content = content.replaceAll("CHUDE", " ");
                // Removes later occurrences of the long names, which the prefix rewrite above
                // leaves untouched.
                content = content.replaceAll("TRUYENCUOI", " ");
                content = content.replaceAll("TRUYEN CUOI", " ");
                content = content.replaceAll("DANHNGON", " ");
                content = content.replaceAll("DANH NGON", " ");
                content = content.replaceAll("Y\u03ff\ufffdU", "YEU");
                content = content.replaceAll("S\u03ff\ufffd", "SU");
                content = content.replaceAll("TY", " TINHYEU ");
                content = content.replaceAll("TB", " TINHBAN ");
                content = content.replaceAll("HS", " HOCSINH ");
                content = content.replaceAll("(?<!HAN)HP", " HANHPHUC ");
                content = content.replaceAll("DO", " DANONG ");
                content = content.replaceAll("GD", " GIADINH ");
                content = content.replaceAll("DB", " DANBA ");
                // The spaced forms run after the two-letter codes. For example, "DN TY 3" has
                // already become "DN  TINHYEU  3" by this point.
                content = content.replaceAll("TINH YEU", " TINHYEU ");
                content = content.replaceAll("TINH BAN", " TINHBAN ");
                content = content.replaceAll("HANH PHUC", " HANHPHUC ");
                content = content.replaceAll("DAN ONG", " DANONG ");
                content = content.replaceAll("DAN BA", " DANBA ");
                content = content.replaceAll("XU THE", " XUTHE ");
                content = content.replaceAll("TIEN BAC", " TIENBAC ");
                content = content.replaceAll("GIAU NGHEO", " GIAUNGHEO ");
                content = content.replaceAll("CUOC SONG", " CUOCSONG ");
                content = content.replaceAll("HOC SINH", " HOCSINH ");
                content = content.replaceAll("TIEU LAM", " TIEULAM ");
                content = content.replaceAll("TIU LAM", " TIEULAM ");
                logger.log("Updated to: " + content);
                Collection words = StringTool.parseStringEx(content);
                String code = null;
                String content1 = null;
                String content2 = null;
                String content3 = null;
                int seqNum = 0;
                String marketCode = "";
                try
                {
                    // The first word is always taken as the command code.
                    Iterator itr = words.iterator();
                    if(itr.hasNext())
                        code = (String)itr.next();
                    // Mobile numbers are skipped; the first three other words are kept
                    while(itr.hasNext())
                    {
                        String word = (String)itr.next();
                        // A valid mobile number, such as a gift target, never takes an argument
                        // slot, so "TC 10 0912345678" leaves content1 as "10".
                        if(!SMSTool.isValidMobileNumber(word))
                        {
                            if(content1 == null)
                            {
                                content1 = word;
                                continue;
                            }
                            if(content2 == null)
                            {
                                content2 = word;
                                continue;
                            }
                            content3 = word;
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    // A failure while reading the words is only logged. Processing goes on with
                    // whatever fields were filled before it.
                    logger.error("processRequest: " + e.getMessage());
                }
                // A code written together with HELP is split off. For example, "HELPTC" becomes
                // code HELP with content1 "TC", and the other arguments are dropped.
                if(code.startsWith("HELP"))
                {
                    content2 = null;
                    content3 = null;
                    if(code.length() > 4)
                    {
                        content1 = code.substring(4);
                        code = "HELP";
                    }
                } else
                if(code.equals("ATM") && content1 == null)
                {
                    SMSResponse res = req.getResponse();
                    res.setCommandCode("ATM");
                    res.setContentType(0);
                    res.setMessageType(1);
                    String helpString = buildHelpText(code, null, null);
                    res.setInfo(helpString);
                    res.setReceiverNumber(res.getSenderNumber());
                    getResponseQueue().enqueue(res);
                    continue;
                }
                // For TC, DN and LH, a numeric first argument is a sequence number and clears
                // every filter, as in "TC 10". Otherwise a numeric second argument picks within
                // the topic: "TC TINHYEU 1" keeps content1 "TINHYEU" and sets seqNum to 1. The
                // catch covers digit strings too long for an int.
                if(content1 != null && (code.equals("TC") || code.equals("DN") || code.equals("LH")))
                {
                    if(StringTool.isNumberic(content1))
                    {
                        try
                        {
                            seqNum = Integer.parseInt(content1);
                            content1 = null;
                            content2 = null;
                            content3 = null;
                        }
                        catch(NumberFormatException e) { }
                    } else
                    if(StringTool.isNumberic(content2))
                    {
                        try
                        {
                            seqNum = Integer.parseInt(content2);
                            content2 = null;
                            content3 = null;
                        }
                        catch(NumberFormatException e) { }
                    }
                } else
                if(code.equals("ATM") && content3 != null)
                {
                    try
                    {
                        seqNum = Integer.parseInt(content3);
                        content3 = null;
                    }
                    catch(NumberFormatException e)
                    {
                        marketCode = content3;
                    }
                } else
                if(code.equals("VUI") && content1 != null)
                {
                    try
                    {
                        seqNum = Integer.parseInt(content1);
                    }
                    catch(NumberFormatException e) { }
                    content1 = null;
                    content2 = null;
                    content3 = null;
                }
                Collection collIDs = null;
                // The seq path looks up by code and number, and falls back to the largest ID of
                // the code when nothing matches. The other path filters by the arguments, with a
                // fallback to the largest ID for the topic for TC, DN and LH.
                if(seqNum > 0 && content1 == null && (code.equals("TC") || code.equals("DN") || code.equals("LH")))
                {
                    collIDs = messageDAO.findIDByCode(code, seqNum);
                    if(collIDs == null || collIDs.size() == 0)
                        collIDs = messageDAO.findMaxIdOfCode(code);
                } else
                {
                    collIDs = messageDAO.findIDByCode(code, content1, content2, content3);
                    if((collIDs == null || collIDs.size() == 0) && (code.equals("TC") || code.equals("DN") || code.equals("LH")))
                        collIDs = messageDAO.findMaxIdOfCode(code, content1);
                }
                Message message = null;
                if(collIDs != null && collIDs.size() > 0)
                {
                    BigDecimal arrIDs[] = new BigDecimal[collIDs.size()];
                    collIDs.toArray(arrIDs);
                    int count = arrIDs.length;
                    int rnd = 0;
                    // With a single ID, rnd stays 0 and seqNum keeps its value. With several, an
                    // in-range seqNum picks by position, so seqNum 2 of 5 takes arrIDs[1].
                    // Otherwise ATM takes the first ID and reports it as 1, and any other code
                    // picks at random, with seqNum recording the choice.
                    if(count >= 2)
                    {
                        if(seqNum > 0 && seqNum <= count && (code.equals("TC") || code.equals("DN") || code.equals("LH") || code.equals("ATM") || code.equals("VUI")))
                            rnd = seqNum - 1;
                        else
                        if(code.equals("ATM"))
                        {
                            rnd = 0;
                            seqNum = 1;
                        } else
                        {
                            rnd = (int)(Math.random() * count);
                            seqNum = rnd + 1;
                        }
                        logger.log("   Seq#: " + (rnd + 1) + "/" + count);
                    }
                    BigDecimal id = arrIDs[rnd];
                    message = messageDAO.getRow(id);
                }
                if(message != null)
                {
                    // When isTangBanBe() holds, the hourly per-receiver limits below apply before
                    // anything is sent.
                    if(req.isTangBanBe())
                    {
                        // Gifts to another number: counters are reset every hour
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date(System.currentTimeMillis()));
                        // The first gift seen in a new hour
                        // clears both maps, is counted, and skips the duplicate check for that
                        // request.
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        if(hour != currentHour)
                        {
                            lastSeqByReceiver.clear();
                            sentCountByReceiver.clear();
                            currentHour = hour;
                            sentCountByReceiver.put(req.getReceiverNumber(), BigDecimal.ONE);
                        } else
                        {
                            // put returns the previous seq and stores the new one in one step, so
                            // the current seq is recorded even when this response is dropped.
                            String seq = (String)lastSeqByReceiver.put(req.getReceiverNumber(), String.valueOf(message.getSeqNum()));
                            if(seq != null && message.getSeqNum() == Integer.parseInt(seq))
                            {
                                logger.log("   Same seqnum with last message, seq = " + message.getSeqNum() + " --> drop response.");
                                continue;
                            }
                            // The value checked below is the one read before this increment, the
                            // number of earlier gifts in the hour. So the apology goes out once, on
                            // the sixth gift, and later gifts are dropped silently.
                            BigDecimal sentCount = (BigDecimal)sentCountByReceiver.get(req.getReceiverNumber());
                            if(sentCount == null)
                                sentCount = BigDecimal.ZERO;
                            sentCountByReceiver.put(req.getReceiverNumber(), sentCount.add(BigDecimal.ONE));
                            if(sentCount.intValue() == 5)
                            {
                                SMSResponse res = req.getResponse();
                                res.setContentType(0);
                                res.setMessageType(1);
                                res.setReceiverNumber(res.getSenderNumber());
                                String helpString = "Xin loi ban! Ban chi co the gui tang cho SDT khac toi da 05 tin nhan moi gio. Vui long lien he 1900000000 de duoc tro giup.";
                                res.setInfo(helpString);
                                getResponseQueue().enqueue(res);
                                continue;
                            }
                            if(sentCount.intValue() > 5)
                            {
                                logger.log("   Gui tang qua 5 tin --> drop response.");
                                continue;
                            }
                        }
                    }
                    String prefix = "";
                    // With several ATM results, the prefix shows position and total. For example,
                    // marketCode "Q1", seqNum 2 and 5 IDs give "Q1:2/5\n". Text codes instead use
                    // the row's own seq number, as in "DN:12\n".
                    if(code.equals("ATM") && collIDs.size() > 1)
                    {
                        if(marketCode != null && marketCode.length() > 0)
                            prefix = marketCode + ":";
                        prefix = prefix + seqNum + "/" + collIDs.size() + "\n";
                    } else
                    if(code.equals("DN") || code.equals("TC") || code.equals("LH") || code.equals("VUI"))
                    {
                        prefix = code + ":" + message.getSeqNum() + "\n";
                    }
                    String info = message.getInfo1();
                    // The prefix is added only if the whole text fits in 160 characters. A
                    // 155-character info with a 7-character prefix makes 162, so it is sent
                    // without the prefix.
                    if(prefix.length() + info.length() <= 160)
                        info = prefix + info;
                    String info2 = message.getInfo2();
                    SMSResponse res = req.getResponse();
                    // The command code is overwritten only for a non-empty code; otherwise the
                    // response keeps the value it already had.
                    if(code.length() > 0)
                        res.setCommandCode(code);
                    res.setContentType(0);
                    res.setMessageType(1);
                    res.setInfo(info);
                    getResponseQueue().enqueue(res);
                    // A second text longer than 10 characters goes out as a separate message of
                    // type 11. It is cloned from res, so it carries the same receiver and command
                    // code.
                    if(info2 != null && info2.length() > 10)
                    {
                        SMSResponse res2 = (SMSResponse)res.clone();
                        res2.setInfo(info2);
                        res2.setMessageType(11);
                        getResponseQueue().enqueue(res2);
                    }
                    // Only when the raw text is exactly TC or DN, ignoring case, a follow-up help
                    // is sent, and only if the stored help is longer than 100 characters.
                    // Otherwise, on a service number containing "1900", the "DA" help is tried
                    // under the same length rule.
                    if(req.getInfo().equalsIgnoreCase("TC") || req.getInfo().equalsIgnoreCase("DN"))
                    {
                        String helpString = MobileLogProcess.lookupHelp(req.getSenderNumber(), req.getCommandCode());
                        if(helpString != null && helpString.length() > 100)
                        {
                            SMSResponse res2 = (SMSResponse)res.clone();
                            res2.setInfo(helpString);
                            res2.setMessageType(0);
                            getResponseQueue().enqueue(res2);
                        } else
                        if(req.getServiceNumber().indexOf("1900") >= 0)
                        {
                            helpString = MobileLogProcess.lookupHelp(req.getSenderNumber(), "DA");
                            if(helpString != null && helpString.length() > 100)
                            {
                                res = req.getResponse();
                                // This follow-up is addressed back to the sender, whatever
                                // receiver the request named.
                                res.setReceiverNumber(res.getSenderNumber());
                                res.setInfo(helpString);
                                res.setMessageType(0);
                                getResponseQueue().enqueue(res);
                            }
                        }
                    }
                } else
                {
                    // With no row found, the sender gets a help text with message type 24, and the
                    // miss is logged against the sender and command.
                    logger.log("   Not found");
                    SMSResponse res = req.getResponse();
                    res.setContentType(0);
                    res.setMessageType(24);
                    res.setReceiverNumber(res.getSenderNumber());
                    String helpString = buildHelpText(code, content1, content2);
                    res.setInfo(helpString);
                    getResponseQueue().enqueue(res);
                    MobileLogProcess.updateLog(req.getSenderNumber(), req.getCommandCode());
                }
            }
            catch(Exception e)
            {
                // Any exception while handling one request, including from the lookups, is logged
                // here and the loop moves on to the next request, so a single bad message does not
                // stop the processor.
                logger.error("run: " + e.getMessage());
                e.printStackTrace();
            }

    }

}
