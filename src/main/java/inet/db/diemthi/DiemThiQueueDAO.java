package inet.db.diemthi;

import inet.db.common.BaseDAO;

import java.math.BigDecimal;

/** Look-ups of schools whose scores are not loaded yet (DTQUEUE), answered once they are. */
public class DiemThiQueueDAO extends BaseDAO {

    /**
     * Records who asked, through which service, for which candidate, to be answered once that
     * school's scores are loaded.
     */
    public void insertRow(String userId, String serviceId, String truong, String soBaoDanh, BigDecimal requestId) {
        update("INSERT INTO dtqueue (user_id, service_id, truong, so_bao_danh, request_id) VALUES (?, ?, ?, ?, ?)",
                userId, serviceId, truong, soBaoDanh, requestId);
    }
}
