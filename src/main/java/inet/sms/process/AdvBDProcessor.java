/*
 * Advertising sender that, within a time window, reads phone numbers from mobile.txt, normalizes
 * each to the 84 form and sends it the current BD result for ITA. For every new number it builds a
 * BD request, passes it to WaitTool.layKetQuaGiai for the replies, relabels them with command code
 * ADV and puts them on the server response queue, pausing timeBetweenSms between numbers. Settings
 * come from ./conf/filesender.conf when the object is built; main starts the Server and then this
 * thread.
 */
package inet.sms.process;

import inet.db.bongda.wait.BDMessage;
import inet.db.bongda.wait.WaitTool;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.SMSTool;
import inet.util.Today;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 *  Quáº£ng cÃ¡o gá»­i tiáº¿p káº¿t quáº£
 */
public class AdvBDProcessor extends Processor {

    /**
     * Numbers already handled in this run, checked with a linear contains and kept only in memory,
     * so a restart sends to them again.
     */
    private Collection sentNumbers = new Vector();

    /**
     * Relative path, resolved against the working directory.
     */
    private String fileName = "mobile.txt";

    private BufferedReader reader = null;

    // System configuration
    private static String info = null;

    /**
     * The config fields are static, so each new instance reloads them and overwrites earlier
     * values.
     */
    private static Properties properties = new Properties();

    private SMSRequest request = null;

    private SMSResponse response = null;

    private static int sendAfterHour = 7;

    private static String serviceNumber = "19001588";

    private static long timeBetweenSms = 1000;
    
    public AdvBDProcessor() {
        setResponseQueue(Server.getResponseQueue());
        try {
            System.out.println("Reading configuration file ./conf/filesender.conf...");
            FileInputStream fis = new FileInputStream("./conf/filesender.conf");
            properties.load(fis);
            fis.close();
            
            // kiá»ƒm tra
            serviceNumber = properties.getProperty("service_number", serviceNumber);
            System.out.println("serviceNumber: " + serviceNumber);
            // thá»i gian ghi cÃ¡ch nhau
            String str = properties.getProperty("time_between_sms");
            // Empty or non-numeric values are ignored and the defaults stay: 1000 ms here and hour
            // 7 below.
            if ((str != null) && (str.length() > 0)) {
                try {
                    timeBetweenSms = Long.parseLong(str);
                } catch (NumberFormatException e) {
                }
            }
            System.out.println("time_between_sms: " + timeBetweenSms);
            // thá»i Ä‘iá»ƒm báº¯t Ä‘áº§u ghi
            String sendAfterHourStr = properties.getProperty("send_after_hour");
            if ((sendAfterHourStr != null) && (sendAfterHourStr.length() > 0)) {
                try {
                    sendAfterHour = Integer.parseInt(sendAfterHourStr);
                } catch (NumberFormatException e) {
                }
            }
            System.out.println("send_after_hour: " + sendAfterHour);
            info = properties.getProperty("info", "");
            System.out.println("info: " + info);

        } catch (IOException e) {
            // A missing or unreadable config file stops the whole JVM with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        Server.main(args);
        (new AdvBDProcessor()).start();
    }

    public void run() {
        System.out.println("AdvServer started");

        // Doi den gio blaxao di
        while (true) {
            // The window is inclusive at both ends: with sendAfterHour 7, sending starts at any
            // hour from 7 to 9. Outside it the thread rechecks once a minute, so a start at hour
            // 10 waits until 7 the next day. Once inside, the file is read to the end whatever the
            // hour.
            if ((Today.getInstance().getHour() >= sendAfterHour)
                    && (Today.getInstance().getHour() <= sendAfterHour + 2)) {
                break;
            } else {
                System.out.println("Wait until " + sendAfterHour + "h.");
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {
                }
            }
        }

        System.out.println("Start reading file " + fileName);
        try {
            reader = new BufferedReader(new FileReader(fileName));
            int stat = 1;
            int sent = 0;
            String line = reader.readLine();
            while (line != null) {
                // remove beginning and last whitesaces
                line = line.trim();
                String msisdn = null;
                // convert 09 --> 849
                if (line.startsWith("09") && (line.length() == 10)) {
                    // A 10-character line starting with 09 drops its 0 and gains 84, giving 11
                    // characters starting 849; an 11-character line already starting with 849 is
                    // used as is. Anything else is printed as Inv and skipped without counting in
                    // stat.
                    msisdn = "84" + line.substring(1);
                } else if (line.startsWith("849") && (line.length() == 11)) {
                    msisdn = line;
                } else {
                    System.out.println("Inv: " + line);
                    line = reader.readLine();
                    Thread.sleep(10);
                    continue;
                }
                // check MobileOperator thÃ¬ má»›i xem Ä‘Æ°á»£c
                String mobileOperator = SMSTool.buildMobileOperator(line);
                System.out.print(stat + " [" + sent + "]: " + line + " <-- " + serviceNumber
                        + "...");
                if (!sentNumbers.contains(msisdn)) {
                    request = new SMSRequest();
                    request.setCommandCode("BD");
                    request.setSenderNumber(msisdn);
                    request.setReceiverNumber(msisdn);
                    request.setServiceNumber(serviceNumber);
                    request.setMobileOperator(mobileOperator);
                    request.setInfo("BD KQ ITA");
                    request.setRequestId(new BigDecimal(0.0));
                    
                    // The request itself is not queued; it is passed with the parsed "KQ ITA"
                    // query to WaitTool, and only the replies it returns are sent.
                    BDMessage bdInfo = BDMessage.parseMessage("KQ ITA");
                    Collection responseList = WaitTool.layKetQuaGiai(request, bdInfo, "ITA");
                    for (Iterator it = responseList.iterator(); it.hasNext();) {
                        response = (SMSResponse) it.next();
                        response.setCommandCode("ADV");
                        getResponseQueue().enqueue(response);
                    }
                    sentNumbers.add(msisdn);
                    System.out.println("OK");
                    sent++;
                    // stat counts valid lines and sent counts new numbers; only a new number waits
                    // the full timeBetweenSms, while invalid and duplicate lines wait 10 ms.
                    Thread.sleep(timeBetweenSms);
                } else {
                    System.out.println("Existed");
                    Thread.sleep(10);
                }
                stat++;
                line = reader.readLine();
            }
        } catch (Exception e) {
            // Any exception, including an unreadable mobile.txt, ends the pass at that line; the
            // reader is closed in finally.
            System.out.println("send: " + e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        System.out.println("ADVSender stoped!!!");
    }
}
