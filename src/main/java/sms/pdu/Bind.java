package sms.pdu;

/** Opens a session: user name and MD5 of the password. */
public class Bind extends PDU {
    private final String user;
    private final String md5Password;

    public Bind(String user, String md5Password) {
        // Has no sequence until Session calls assignSequence before writing it.
        super(BIND);
        this.user = user;
        this.md5Password = md5Password;
    }

    public String getUser() {
        return user;
    }

    public String getMd5Password() {
        return md5Password;
    }
}
