package inet.db.message;

/** A row of MESSAGE: the texts (up to three SMS parts) stored under a code and its options. */
public class Message {
    private final String info1;
    private final String info2;
    private final String info3;
    /**
     * Read with getInt, so a NULL seq_num becomes 0.
     */
    private final int seqNum;

    /**
     * Package-private: only MessageDAO's mapper builds these.
     */
    Message(String info1, String info2, String info3, int seqNum) {
        this.info1 = info1;
        this.info2 = info2;
        this.info3 = info3;
        this.seqNum = seqNum;
    }

    public String getInfo1() {
        return info1;
    }

    public String getInfo2() {
        return info2;
    }

    public String getInfo3() {
        return info3;
    }

    /** The item's own number within its code, shown to users ("TC:10"). */
    public int getSeqNum() {
        return seqNum;
    }
}
