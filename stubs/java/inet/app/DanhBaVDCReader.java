package inet.app;

import inet.db.danhba.DanhBa;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the telephone directory web site: looks numbers up in the local file
 * ./stubs/danhba.txt, one subscriber a line: areaCode|number|name|address.
 */
public class DanhBaVDCReader {
    public static final String FILE = "stubs/danhba.txt";

    /** The subscriber, or null when the directory has no such number. */
    public DanhBa download(String maTinh, String soMay) throws DownloadDeniedException {
        try {
            for (String line : Files.readAllLines(Paths.get(FILE), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", -1);
                if (f.length == 4 && f[0].equals(maTinh) && f[1].equals(soMay)) {
                    return new DanhBa(maTinh, soMay, f[2], f[3]);
                }
            }
            return null;
        } catch (IOException e) {
            throw new DownloadDeniedException(FILE + ": " + e.getMessage());
        }
    }
}
