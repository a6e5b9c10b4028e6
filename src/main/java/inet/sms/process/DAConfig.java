/*
 * Holds the DA service's help texts, push server address and free-code list as static values, each
 * starting from a default that loadProperties can replace from a properties file.
 */
package inet.sms.process;

import inet.util.StringTool;

import java.io.FileInputStream;
import java.util.Collection;
import java.util.Properties;

public class DAConfig {
	public static String DEFAULT_DA_NEW = "Lay danh sach nhac chuong moi nhat,soan: DA NEW\n\n" +
			"HoTro:1900000000";

	public static String DEFAULT_DA_TOP = "Lay danh sach TOP nhac chuong,soan: DA TOP\n\n" +
			"HoTro:1900000000";

	public static String DEFAULT_DA_FREE = "Lay danh sach nhac chuong mien phi,soan: DA FREE\n\n"+
	"HoTro:1900000000\n";

	public static String PUSH_SERVER_URL = "http://203.0.113.13:12000/push";
	
	private static Collection freeCodes = null;

	private static Properties properties = new Properties();

	/**
	 * False for a null code and until loadProperties has set the list.
	 */
	public static boolean isFreeCode(String code){
		if (code == null || freeCodes == null) return false;
		return freeCodes.contains(code);
	}

	public static void loadProperties(){

		try{
			try (FileInputStream fis = new FileInputStream("./conf/service_da.conf")) {
				properties.load(fis);
			}

			// A key missing from the file keeps the field's current value; the static Properties
			// also keeps keys from any earlier load.
			DEFAULT_DA_NEW = properties.getProperty("default_da_new", DEFAULT_DA_NEW);
			DEFAULT_DA_TOP = properties.getProperty("default_da_top", DEFAULT_DA_TOP);
			DEFAULT_DA_FREE = properties.getProperty("default_da_free", DEFAULT_DA_FREE);
			PUSH_SERVER_URL = properties.getProperty("push_server_url", PUSH_SERVER_URL);

			freeCodes = StringTool.parseStringEx(properties.getProperty("free_codes"));
		}catch(Throwable t){
			// Any failure, such as a missing file, reaches the caller unwrapped; fields assigned
			// before it keep their new values.
			throw sneakyThrow(t);
		}
	}

	// rethrows the original throwable unchanged, checked or not
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
