/*
 * Writes bytes to a file, either appending or overwriting. Failures are printed to the console
 * rather than thrown, so callers cannot tell whether the write succeeded.
 */
package inet.util;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileTool {
    public static void saveToFile(byte[] data, String file, boolean append) {
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        } catch (IOException e) {
            System.out.println("saveToFile " + file + ": " + e.getMessage());
        }
    }

    /** Appends data to the file. */
    public static void saveToFile(byte[] data, String file) {
        saveToFile(data, file, true);
    }
}
