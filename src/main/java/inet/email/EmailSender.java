/*
 * Builds and sends one MIME message for each send call. It makes a fresh mail session on the
 * system properties plus the host and auth settings, adds a From address with the message's
 * display name, the TO recipients, a UTF-8 subject and an HTML body, then sends with the user and
 * password.
 */
package inet.email;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through one SMTP server, logging in with the given user and password. The session is
 * built on the system properties, so -Dmail.smtp.port=... picks the server's port.
 */
public class EmailSender {
    private String host;
    private String user;
    private String password;
    private String from;

    public EmailSender(String host, String user, String password, String from) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.from = from;
    }

    public void send(EmailMessage email) throws MessagingException {
        // System properties serve only as defaults here, so the host and auth values put below win
        // over any set on the command line.
        Properties props = new Properties(System.getProperties());
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.auth", "true");
        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        try {
            msg.setFrom(new InternetAddress(from, email.getSenderName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset is rethrown as MessagingException, so callers handle one
            // exception type.
            throw new MessagingException(e.getMessage(), e);
        }
        for (String to : email.getTo()) {
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        }
        msg.setSubject(email.getSubject(), "UTF-8");
        msg.setContent(email.getContent(), "text/html; charset=UTF-8");
        Transport.send(msg, user, password);
    }
}
