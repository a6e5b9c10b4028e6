/*
 * Holds one candidate's score row as DiemThiDAO reads it, with no setters, for DiemThiTool to
 * format into an SMS reply.
 */
package inet.db.diemthi;

/** The exam scores of a candidate: school, block, number, name, the three subjects and the total. */
public class DiemThi {
    private String truong;
    /**
     * May be null; DiemThiTool then leaves it out of the candidate number it prints.
     */
    private String khoi;
    private String soBaoDanh;
    private String hoTen;
    /**
     * Scores stay strings, as getString returned them, so no number formatting or rounding happens
     * here.
     */
    private String mon1;
    private String mon2;
    private String mon3;
    private String tong;

    public DiemThi(String truong, String khoi, String soBaoDanh, String hoTen, String mon1, String mon2,
            String mon3, String tong) {
        this.truong = truong;
        this.khoi = khoi;
        this.soBaoDanh = soBaoDanh;
        this.hoTen = hoTen;
        this.mon1 = mon1;
        this.mon2 = mon2;
        this.mon3 = mon3;
        this.tong = tong;
    }

    public String getTruong() {
        return truong;
    }

    public String getKhoi() {
        return khoi;
    }

    public String getSoBaoDanh() {
        return soBaoDanh;
    }

    public String getHoTen() {
        return hoTen;
    }

    public String getMon1() {
        return mon1;
    }

    public String getMon2() {
        return mon2;
    }

    public String getMon3() {
        return mon3;
    }

    public String getTong() {
        return tong;
    }
}
