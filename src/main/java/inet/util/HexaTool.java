package inet.util;

public class HexaTool {
    /** Upper-case hex of the bytes, two digits a byte. */
    public static String toHexString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // & 0xFF keeps a negative byte to two digits: -1 gives FF.
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
