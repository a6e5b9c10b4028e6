/*
 * Static holder for connection settings read from ./conf/network.conf. SessionManager reads
 * IP_ADDRESS, PORT, USERNAME and PASSWORD directly when it builds its session, so loadProperties
 * has to run first. The stored password is replaced by its decrypted form, and network_enabled
 * decides what isNetworkEnabled reports.
 */
package inet.sms.network;

import java.io.FileInputStream;
import java.util.Properties;

import sms.util.Encrypter;

/**
 *  Config từ source conf file
 */
public class NetworkConfig {

    public static String IP_ADDRESS = null;

    /**
     * port dung de ket noi
     */
    public static int PORT = 0;

    /**
     * username dung de ket noi
     */
    public static String USERNAME = null;

    /**
     * password dung de ket noi
     */
    public static String PASSWORD = null;

    private static boolean networkEnabled = false;

    private static Properties properties = new Properties();

    private static int getIntProperty(String property, int defaultValue) {
        // The default is used only when the key is absent; a present but non-numeric value throws
        // NumberFormatException, which loadProperties rethrows.
        String value = properties.getProperty(property, Integer.toString(defaultValue));
        return Integer.parseInt(value.trim());
    }

    public static boolean isNetworkEnabled() {
        return networkEnabled;
    }

    /**
     *  Chỉ có doc tu file conf
     */
    public static void loadProperties() {
        try {
            // Load properties
            FileInputStream fis = new FileInputStream("./conf/network.conf");
            properties.load(fis);
            fis.close();
            IP_ADDRESS = properties.getProperty("ip_address");
            // Passing PORT as the default keeps its current value, 0 before the first load, when
            // the file has no port key.
            PORT = getIntProperty("port", PORT);
            USERNAME = properties.getProperty("username");
            PASSWORD = properties.getProperty("password");
            // giai ma password
            if(PASSWORD != null){
				try{
					// If decryption fails, the stack trace is printed and PASSWORD keeps the raw
					// text from the file.
					PASSWORD = Encrypter.decrypt(PASSWORD);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
            int intConnected = getIntProperty("network_enabled", 0);
            // Only the value 1 enables the network; 0, a missing key or any other number disables
            // it.
            if (intConnected == 1) {
                networkEnabled = true;
            } else {
                networkEnabled = false;
            }
            System.out.println("Network\t" + (isNetworkEnabled() ? "enabled" : "disabled"));

        } catch (Throwable t) {
            throw NetworkConfig.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Nem lai exception goc ma khong can khai bao
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged
        // while callers need not declare it.
        throw (T) t;
    }
}
