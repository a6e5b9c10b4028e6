/*
 * Reads ./conf/service.conf once at startup into static settings for the rest of the package.
 * Blank lines, lines starting with # and lines without a key before = are skipped. The keys port,
 * xs_cho_enabled, xs_dk_enabled and thongke_enabled set options; every other key names command
 * codes for the processor class given as its value. Each such line creates one processor with its
 * own request queue, and codes and codeQueues record which queue serves which code.
 */
package inet.sms.process;

import inet.util.MOQueue;
import inet.util.StringTool;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ServiceConfig {
    /**
     * Every configured command code, sorted in descending order once loading ends; a code listed
     * on two lines appears twice.
     */
    static Vector codes = new Vector();
    /**
     * Command code to the request queue of its processor; a code listed again later points to the
     * later queue.
     */
    static Map codeQueues = new Hashtable();
    static Vector processors = new Vector();
    static boolean statsEnabled = false;
    static int port = 1122;
    static int xsChoMode = 0;
    private static int choModeOff = 0;
    private static int choMode1 = 1;
    static int choMode2 = 2;
    static int choMode3 = 3;
    static int xsDkMode = 0;
    private static int dkModeOff = 0;
    private static int dkMode1 = 1;
    static int dkMode2 = 2;
    static int dkMode3 = 3;

    public static void loadProcessors() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader("./conf/service.conf"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String entry = line.trim();
            if ("".equals(entry) || entry.startsWith("#")) {
                continue;
            }
            int separator = entry.indexOf("=");
            if (separator <= 0) {
                System.out.println("   Seperator '=' is NOT found.");
                continue;
            }
            String key = entry.substring(0, separator).trim();
            String value = entry.substring(separator + 1).trim();
            if (key == null || key.equals("") || value == null || value.equals("")) {
                continue;
            }
            if (key.equalsIgnoreCase("port")) {
                try {
                    port = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    System.out.println("   Invalid PORT value in ./conf/service.conf: " + entry);
                }
            } else if (key.equalsIgnoreCase("xs_cho_enabled")) {
                // Only 1, 2 and 3 change the mode; another number such as 5 keeps the value
                // already held, and a non-number turns it off.
                try {
                    int mode = Integer.parseInt(value);
                    if (mode == 1) {
                        xsChoMode = choMode1;
                    }
                    if (mode == 2) {
                        xsChoMode = choMode2;
                    }
                    if (mode == 3) {
                        xsChoMode = choMode3;
                    }
                } catch (NumberFormatException e) {
                    xsChoMode = choModeOff;
                }
                System.out.println("   xs_cho_enabled = " + xsChoMode);
            } else if (key.equalsIgnoreCase("xs_dk_enabled")) {
                // Same rule as xs_cho_enabled.
                try {
                    int mode = Integer.parseInt(value);
                    if (mode == 1) {
                        xsDkMode = dkMode1;
                    }
                    if (mode == 2) {
                        xsDkMode = dkMode2;
                    }
                    if (mode == 3) {
                        xsDkMode = dkMode3;
                    }
                } catch (NumberFormatException e) {
                    xsDkMode = dkModeOff;
                }
                System.out.println("   xs_dk_enabled = " + xsDkMode);
            } else if (key.equalsIgnoreCase("thongke_enabled")) {
                // 1 turns statistics on; another number leaves the flag as it was, and a
                // non-number turns it off.
                try {
                    if (Integer.parseInt(value) == 1) {
                        statsEnabled = true;
                    }
                } catch (NumberFormatException e) {
                    statsEnabled = false;
                }
                System.out.println("   thongke_enabled = " + statsEnabled);
            } else {
                // any other key lists command codes handled by the processor class given as value
                try {
                    // The value must name a Processor class with a public no-argument constructor;
                    // a class of another type throws ClassCastException, which is not caught here
                    // and stops loading.
                    Processor processor = (Processor) Class.forName(value).newInstance();
                    // Example: inet.sms.process.TDAVProcessor has its last dot at 16, so the queue
                    // is TDAVProcessor_queue; a value with no dot uses the whole value.
                    int nameStart = value.lastIndexOf(".");
                    if (nameStart > 0) {
                        nameStart++;
                    } else {
                        nameStart = 0;
                    }
                    MOQueue queue = new MOQueue(value.substring(nameStart) + "_queue");
                    processor.setRequestQueue(queue);
                    processors.add(processor);
                    Collection codeList = StringTool.parseStringEx(key.toUpperCase());
                    for (Object item : codeList) {
                        String code = (String) item;
                        codeQueues.put(code, queue);
                        codes.add(code);
                    }
                    processor.addCodes(codeList);
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        reader.close();
        // Sorting then reversing gives descending order, which puts a code such as XSA ahead of
        // XS, which it extends.
        Collections.sort(codes);
        Collections.reverse(codes);
    }

    public static void main(String[] args) {
        try {
            loadProcessors();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(codes);
    }
}
