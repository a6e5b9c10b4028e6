package inet.ymsg;

/** Part of the messenger service's stand-in (YMSender): a message for a messenger nick. */
public class YMMessage {
    private String nickName;
    private String info;
    private String commandCode;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setCommandCode(String commandCode) {
        this.commandCode = commandCode;
    }
}
