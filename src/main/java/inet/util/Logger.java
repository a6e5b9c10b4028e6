/*
 * Prints timestamped lines to standard output, made of the time, the level, the logger name and
 * the message.
 */
package inet.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Console logger: log() prints only while verbose, error() always prints. */
public class Logger {
    /**
     * The flag is static, so setVerbose switches INFO output for every logger at once.
     */
    private static boolean verbose = true;
    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static void setVerbose(boolean v) {
        verbose = v;
    }

    private String line(String level, String message) {
        // The stamp holds the time of day only, as in 14:05:09 INFO name: text.
        return new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + level + " " + name + ": " + message;
    }

    public void log(String message) {
        if (verbose) System.out.println(line("INFO", message));
    }

    public void error(String message) {
        System.out.println(line("ERROR", message));
    }
}
