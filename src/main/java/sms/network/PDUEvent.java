/*
 * An immutable record that a Session passes to its PDUListener. It holds the session, which
 * doubles as the source, a text, a status and the PDU concerned, which may be null.
 */
package sms.network;

import sms.pdu.PDU;

public class PDUEvent {
    private final Object source;
    private final String info;
    private final int status;
    private final PDU pdu;
    private final Session session;

    public PDUEvent(Session session, String info, int status, PDU pdu) {
        this.source = session;
        this.session = session;
        this.info = info;
        this.status = status;
        this.pdu = pdu;
    }

    public Object getSource() { return source; }
    public String getInfo() { return info; }
    public int getStatus() { return status; }
    public PDU getPdu() { return pdu; }
    public Session getSession() { return session; }
}
