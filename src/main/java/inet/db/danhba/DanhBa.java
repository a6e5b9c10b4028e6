package inet.db.danhba;

/** A fixed-line subscriber of the telephone directory: area code, number, name and address. */
public class DanhBa {
    private String maTinh;
    private String soMay;
    private String tenTB;
    private String diaChi;

    /**
     * All four values are kept as given, null included. With no setters, an instance never
     * changes.
     */
    public DanhBa(String maTinh, String soMay, String tenTB, String diaChi) {
        this.maTinh = maTinh;
        this.soMay = soMay;
        this.tenTB = tenTB;
        this.diaChi = diaChi;
    }

    public String getMaTinh() {
        return maTinh;
    }

    public String getSoMay() {
        return soMay;
    }

    public String getTenTB() {
        return tenTB;
    }

    public String getDiaChi() {
        return diaChi;
    }
}
