package inet.app.thongke;

/** Yesterday's MO/MT counts of the partner logs per mobile operator (THONGKE_TELCO). */
public class SMSThongkeTelco {

    public static void doThongke() {
        // These are the same counts as THONGKE_DAILY, grouped by mobile_operator alone.
        SMSThongkeDaily.store("thongke_telco", "mobile_operator");
    }
}
