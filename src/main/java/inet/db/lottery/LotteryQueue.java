/*
 * Carries one LOTTERY_QUEUE row as findByCode reads it: the row id for deletion, the sender to
 * answer, the service number to answer on, and the command code to answer under.
 */
package inet.db.lottery;

import java.math.BigDecimal;

/** A request waiting (CHO) for the next result of its code. */
public class LotteryQueue {
    private final BigDecimal id;
    private final String userId;
    private final String serviceId;
    private final String commandCode;

    public LotteryQueue(BigDecimal id, String userId, String serviceId, String commandCode) {
        this.id = id;
        this.userId = userId;
        this.serviceId = serviceId;
        this.commandCode = commandCode;
    }

    public BigDecimal getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getCommandCode() {
        return commandCode;
    }
}
