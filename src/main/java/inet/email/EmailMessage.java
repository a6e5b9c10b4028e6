/*
 * Collects the parts of one HTML mail, namely the sender display name, recipients, subject and
 * body, through public setters. EmailSender reads them back through the package-private getters.
 */
package inet.email;

import java.util.ArrayList;
import java.util.List;

/** An HTML mail to send through EmailSender: the sender's display name, recipients, subject, body. */
public class EmailMessage {
    private String senderName;
    /**
     * Recipients in the order added. Duplicates are kept, and each entry becomes one TO address.
     */
    private List<String> to = new ArrayList<>();
    private String subject;
    private String content;

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void addTo(String address) {
        to.add(address);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    String getSenderName() {
        return senderName;
    }

    List<String> getTo() {
        return to;
    }

    String getSubject() {
        return subject;
    }

    String getContent() {
        return content;
    }
}
