package inet.ymsg;

import inet.util.FileTool;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Stand-in for the instant messenger service, which no longer exists: a session that delivers each
 * message by appending it to the file ./ym_messages.txt (time, nick, text).
 */
public class YMSender {
    public static final String FILE = "ym_messages.txt";
    private boolean loggedIn;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void login() {
        loggedIn = true;
    }

    public void logout() {
        loggedIn = false;
    }

    public void stopSession() {
        loggedIn = false;
    }

    public void sendMessage(String nick, String text) {
        if (!loggedIn) {
            throw new YMException("not logged in");
        }
        String entry = new Date() + " to " + nick + ":\n" + text + "\n\n";
        FileTool.saveToFile(entry.getBytes(StandardCharsets.UTF_8), FILE);
    }
}
