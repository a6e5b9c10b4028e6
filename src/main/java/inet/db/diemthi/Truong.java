package inet.db.diemthi;

/** A school whose scores are loaded: code, name and its cutoff scores text (null until known). */
public class Truong {
    private String code;
    private String name;
    /**
     * Null until the cutoff scores are known. findTruongDaCoDiemChuan lists only schools where it
     * is set.
     */
    private String diemChuan;

    public Truong(String code, String name, String diemChuan) {
        this.code = code;
        this.name = name;
        this.diemChuan = diemChuan;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDiemChuan() {
        return diemChuan;
    }
}
