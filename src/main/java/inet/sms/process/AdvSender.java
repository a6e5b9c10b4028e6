/*
 * Advertising sender with the same config, time window and number handling as AdvBDProcessor, but
 * it builds each SMSResponse itself, using the fixed info text from ./conf/filesender.conf, and
 * puts it straight on the server response queue. Each valid line of mobile.txt is normalized to
 * the 84 form and skipped if already sent in this run. Otherwise it is queued, followed by a pause
 * of timeBetweenSms milliseconds.
 */
package inet.sms.process;

import inet.pdu.SMSResponse;
import inet.util.SMSTool;
import inet.util.Today;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Properties;
import java.util.Vector;

/**
 *  Gui tin quang cao toi cac so trong file mobile.txt
 */
public class AdvSender extends Processor {

    /**
     * In-memory record of numbers already queued in this run; later repeats in the file are
     * printed as Existed.
     */
    private Collection sentNumbers = new Vector();

    private String fileName = "mobile.txt";

    private BufferedReader reader = null;

    // System configuration
    private static String info = null;

    /**
     * The static config fields are reloaded and overwritten by every new instance.
     */
    private static Properties properties = new Properties();

    private SMSResponse response = null;

    private static int sendAfterHour = 7;

    private static String serviceNumber = "19001588";

    private static long timeBetweenSms = 1000;
    
    public AdvSender() {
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
            // Blank or non-numeric values leave the defaults of 1000 ms and hour 7.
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
            // Any failure reading the config exits the JVM with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        Server.main(args);
        (new AdvSender()).start();
    }

    public void run() {
        System.out.println("AdvServer started");

        // Doi den gio blaxao di
        while (true) {
            // Sending starts only while the hour is between sendAfterHour and sendAfterHour + 2
            // inclusive, 7 to 9 by default; otherwise the thread rechecks each minute. The window
            // is not checked again once reading has begun.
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
                    // A 10-character line of 09 plus eight digits becomes 84 plus the nine digits
                    // after the 0, 11 characters in all; 11-character lines starting 849 pass
                    // through, and other lines are skipped as Inv and not counted.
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
                    response = new SMSResponse();
                    response.setCommandCode("ADV");
                    // Sender and receiver are both the target number; the service number comes
                    // from config.
                    response.setSenderNumber(msisdn);
                    response.setReceiverNumber(msisdn);
                    response.setServiceNumber(serviceNumber);
                    response.setMobileOperator(mobileOperator);
                    // Content type 0, message type 0 and requestId 0 are fixed for every advert.
                    response.setContentType(0);
                    response.setMessageType(0);
                    response.setInfo(info);
                    response.setRequestId(new BigDecimal(0.0));
                    getResponseQueue().enqueue(response);
                    sentNumbers.add(msisdn);
                    System.out.println("OK");
                    sent++;
                    // Only a newly queued number waits timeBetweenSms; invalid and duplicate lines
                    // wait 10 ms.
                    Thread.sleep(timeBetweenSms);
                } else {
                    System.out.println("Existed");
                    Thread.sleep(10);
                }
                stat++;
                line = reader.readLine();
            }
        } catch (Exception e) {
            // An exception stops the pass at the current line; the file is closed in finally and
            // the stop message is printed either way.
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
