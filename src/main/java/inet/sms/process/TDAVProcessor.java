/*
 * Runs as a processor thread that answers dictionary lookups from its own request queue and puts
 * each reply on the server's shared response queue. A message starting with TDAV yields the stored
 * meaning of the word after it, fixed text for HELP or an empty word, or a not-found text while
 * the word is recorded through TdavNewDAO. Any other message gets the fixed text as message type
 * 2. An exception while handling a request is logged and the loop goes on to the next.
 */
package inet.sms.process;

import inet.db.tdav.Tdav;
import inet.db.tdav.TdavDAO;
import inet.db.tdav.TdavNewDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.StringTool;

import java.util.Collection;
import java.util.Iterator;

public class TDAVProcessor extends Processor {
    private Logger logger = null;
    private TdavDAO tdavDAO;
    private TdavNewDAO tdavNewDAO;

    public TDAVProcessor() {
        setResponseQueue(Server.getResponseQueue());
        this.logger = new Logger(getClass().getName());
        this.tdavDAO = new TdavDAO();
        this.tdavNewDAO = new TdavNewDAO();
    }

    public void run() {
        this.logger.log("running...");
        while (Server.isRunning()) {
            try {
                SMSRequest request = (SMSRequest) getRequestQueue().dequeue();
                int messageType = 1;
                String meaning;
                // Upper-casing first means the TDAV test and the lookup both see upper case, so
                // findByWord receives LOVE for love.
                String info = request.getInfo().toUpperCase();
                if (info.startsWith("TDAV")) {
                    String word = StringTool.removeSpecialCharsInFront(info.substring("TDAV".length()));
                    // Only the part before the first > is looked up, so LOVE>ABC becomes LOVE; a >
                    // at the very start is not cut.
                    int idx = word.indexOf(">");
                    if (idx > 0) {
                        word = word.substring(0, idx);
                    }
                    word = word.trim();
                    if (word.equals("HELP") || word.equals("")) {
                        meaning = "De tim y nghia cua 1 tu tieng anh, ban soan tin:\nTDAV tuCanTra\nVidu:\nDe biet nghia cua tu love, ban soan tin:\nTDAV love\n\n[provider.example]\nHoTro:1900000000";
                        messageType = 1;
                    } else {
                        Tdav tdav = null;
                        Collection c = this.tdavDAO.findByWord(word);
                        if (c == null || c.size() <= 0) {
                            meaning = "Xin loi ban! " + word.toUpperCase() + " ko co trong tu dien. Chung toi se cap nhat tu nay vao cuoi ngay. Ban vui long thuc hien lai sau hoac tra cac tu khac.";
                            messageType = 1;
                            this.tdavNewDAO.insertRow(word);
                        } else {
                            // When several rows match, only the first the collection returns is
                            // used.
                            Iterator it = c.iterator();
                            while (it.hasNext()) {
                                tdav = (Tdav) it.next();
                                break;
                            }
                            meaning = tdav.getMeaning();
                            messageType = 1;
                        }
                    }
                } else {
                    meaning = "De tim y nghia cua 1 tu tieng anh, ban soan tin:\nTDAV tuCanTra\nVidu:\nDe biet nghia cua tu love, ban soan tin:\nTDAV love\n\n[provider.example]\nHoTro:1900000000";
                    messageType = 2;
                }
                SMSResponse response = request.getResponse();
                response.setContentType(0);
                response.setMessageType(messageType);
                response.setInfo(meaning);
                if (response != null) {
                    getResponseQueue().enqueue(response);
                } else {
                    this.logger.log("run: processRequest returns null.");
                }
            } catch (Exception e) {
                this.logger.error("run: " + e.getMessage());
            }
        }
    }
}
