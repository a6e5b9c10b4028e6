package inet.db.pool;

import java.io.IOException;
import java.util.Vector;

/** The names of the pools that DBPoolX keeps: key "poolx" of ./conf/database.conf. */
public class DBPoolXData {
    static Vector names = new Vector();

    public static void loadData() throws IOException {
        // Rereads the file, so loadData also refreshes every DBConfig setting.
        DBConfig.loadProperties();
        // The names come from a bare "poolx" key; by default both SMS pools are used.
        names = inet.util.StringTool.parseStringEx(DBConfig.get("", "poolx", DBPoolXName.SMS_8x85 + "," + DBPoolXName.SMS_8x41));
    }
}
