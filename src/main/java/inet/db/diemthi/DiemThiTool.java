/*
 * Turns a DiemThi into a newline-separated SMS reply.
 */
package inet.db.diemthi;

/** The SMS text of a candidate's scores. */
public class DiemThiTool {

    public static String buildResponseInfo(DiemThi d) {
        // Example: truong A, khoi null and number 12 give the first line SBD:A12.
        return "SBD:" + d.getTruong() + (d.getKhoi() == null ? "" : d.getKhoi()) + d.getSoBaoDanh()
                + "\n" + d.getHoTen()
                + "\nMon1:" + d.getMon1() + "\nMon2:" + d.getMon2() + "\nMon3:" + d.getMon3()
                + "\nTong:" + d.getTong();
    }
}
