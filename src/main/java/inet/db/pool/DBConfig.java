/*
 * Keeps the settings of ./conf/database.conf in one shared Properties and answers key lookups for
 * the pools, loading the file on the first lookup if nothing has loaded it yet.
 */
package inet.db.pool;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/** Database settings of ./conf/database.conf, shared by every pool. */
public class DBConfig {
    private static Properties properties = null;

    public static synchronized void loadProperties() throws IOException {
        Properties p = new Properties();
        FileInputStream fis = new FileInputStream("./conf/database.conf");
        p.load(fis);
        fis.close();
        // The field is replaced only after a full load, so a failed reload leaves the earlier
        // settings in place.
        properties = p;
    }

    static synchronized String get(String prefix, String key, String defaultValue) {
        if (properties == null) {
            try {
                loadProperties();
            } catch (IOException e) {
                throw new IllegalStateException("./conf/database.conf: " + e.getMessage());
            }
        }
        // Tries PREFIX.key, then the bare key, then the default. For prefix "db" and key "size",
        // that is db.size, then size, then "2".
        return properties.getProperty(prefix + "." + key, properties.getProperty(key, defaultValue));
    }

    static String get(String prefix, String key) {
        return get(prefix, key, null);
    }
}
