/*
 * Holds help texts keyed by service number in one static table loaded from a properties file, and
 * looks them up with a leading 84 or 04 stripped.
 */
package inet.sms.process;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class HelpConfig {

	private static Properties properties = new Properties();
	
	/**
	 * Reads ./conf/help.conf relative to the working directory. It must run before lookupHelp
	 * finds anything, and a repeat call adds to or overwrites existing keys.
	 */
	public static void loadProperties() throws IOException {
		try (FileInputStream fis = new FileInputStream("./conf/help.conf")) {
			properties.load(fis);
		}
	}

	public static String lookupHelp(String serviceNumber){
		String help = null;
		String key = serviceNumber;
		// Only one leading 84 or 04 is removed, so 8419001568 and 19001568 both look up the key
		// 19001568.
		if (serviceNumber.startsWith("84")) {
			key = serviceNumber.substring(2);
		} else if (serviceNumber.startsWith("04")) {
			key = serviceNumber.substring(2);
		}
		help = properties.getProperty(key);
		if (help == null) help = "Tin nhan sai! Soan HELP de lay danh sach dich vu hoac goi 1900000000 de duoc ho tro.\nXem chi tiet tai http://helpdesk.example";
		return help;
	}
	
	public static void main(String[] args) {
		try {
			HelpConfig.loadProperties();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println(HelpConfig.lookupHelp("19001568"));
		System.out.println(HelpConfig.lookupHelp("8419001568"));
	}
}
