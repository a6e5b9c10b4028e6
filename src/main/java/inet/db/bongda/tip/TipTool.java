package inet.db.bongda.tip;

import inet.db.bongda.buffer.CodeBuffer;
import inet.db.bongda.wait.BDMessage;
import inet.db.common.BaseDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;

import java.util.Collection;
import java.util.Vector;

/**
 * Answers the tip requests from today's tips (table football_tip): TIP the best match of the day,
 * G the special match, TAI / XIU over / under, LC the tip for a club or championship code.
 */
public class TipTool {

    private static class TipDAO extends BaseDAO {
        String today(String type, String code) {
            // coalesce lets the empty code match rows whose code is NULL. The newest row of the
            // day wins.
            return (String) queryOne("SELECT info FROM football_tip WHERE tip_type = ? AND tip_date = current_date"
                    + " AND coalesce(code, '') = ? ORDER BY id DESC", rs -> rs.getString(1), type, code);
        }
    }

    private static Collection answer(SMSRequest request, String type, String code) {
        Vector v = new Vector();
        String info = new TipDAO().today(type, code);
        SMSResponse response = request.getResponse();
        if (info != null) {
            response.setInfo(info);
            // Type 1 carries a tip; type 2 carries the notice that none is there yet.
            response.setMessageType(1);
        } else {
            response.setInfo("Hien chua co nhan dinh " + type + (code.length() > 0 ? " " + code : "")
                    + " cho hom nay. Ban vui long quay lai sau. Tran NGON NHAT trong ngay: TIP gui 8785");
            response.setMessageType(2);
        }
        v.add(response);
        return v;
    }

    /**
     * The tip the text asks for: the words after the command code (and after TIP) may name G, TAI,
     * XIU or LC code; anything else gets the tip of the day.
     */
    public static Collection registerTIP(SMSRequest request) {
        // The command code is cut off the front of the upper-cased text. Text shorter than the
        // command code makes substring throw.
        BDMessage message = BDMessage.parseMessage(request.getInfo().toUpperCase().substring(request.getCommandCode().length()));
        // The words after TIP are parsed again, so "TIP G" and "G" both reach registerG.
        if (message.getCommand() == BDMessage.COMMAND_TIP) message = BDMessage.parseMessage(message.getCode());
        switch (message.getCommand()) {
            case BDMessage.COMMAND_G:
                return registerG(request);
            case BDMessage.COMMAND_TAI:
                return registerTAI(request);
            case BDMessage.COMMAND_XIU:
                return registerXIU(request);
            case BDMessage.COMMAND_LC:
                return registerLC(request, message.getCode());
            default:
                // Text with no keyword (parsed as KQ) and empty text both end here.
                return answer(request, "TIP", "");
        }
    }

    public static Collection registerG(SMSRequest request) {
        return answer(request, "G", "");
    }

    public static Collection registerTAI(SMSRequest request) {
        return answer(request, "TAI", "");
    }

    public static Collection registerXIU(SMSRequest request) {
        return answer(request, "XIU", "");
    }

    /** The tip for a club or championship, by its SMS code or alias. */
    public static Collection registerLC(SMSRequest request, String code) {
        // Club codes are tried before championship codes. A code found in neither is looked up as
        // sent.
        String codeSMS = CodeBuffer.getTeamCodeSMS(code);
        if (codeSMS == null) codeSMS = CodeBuffer.getChampionCodeSMS(code);
        return answer(request, "LC", codeSMS == null ? code : codeSMS);
    }
}
