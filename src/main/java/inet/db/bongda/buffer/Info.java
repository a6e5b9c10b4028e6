package inet.db.bongda.buffer;

import java.util.List;
import java.util.Vector;

/**
 * A text in two forms: cut into parts of at most 160 characters for the 8xxx numbers (the header
 * heads the first part, lines are never split), and whole for one long concatenated message.
 */
public class Info {
    private Vector info8xxx = new Vector();
    private String infoLong;

    /**
     * For example, header "KQ X:" (5 characters) and a 160-character line give 5 + 1 + 160 > 160,
     * so the header stands alone. A single line longer than 160 becomes a part on its own, over
     * the limit.
     */
    public Info(String header, List lines) {
        StringBuffer all = new StringBuffer(header);
        String part = header;
        for (Object o : lines) {
            String line = (String) o;
            all.append("\n").append(line);
            // The empty-part test keeps an empty header from becoming a part by itself.
            if (part.length() > 0 && part.length() + 1 + line.length() > 160) {
                info8xxx.add(part);
                part = line;
            } else {
                part = part.length() == 0 ? line : part + "\n" + line;
            }
        }
        // An empty header with no lines gives no parts at all.
        if (part.length() > 0) info8xxx.add(part);
        infoLong = all.toString();
    }

    public int size8xxx() {
        return info8xxx.size();
    }

    public List getInfo8xxx() {
        return info8xxx;
    }

    public String getInfoLong() {
        return infoLong;
    }
}
