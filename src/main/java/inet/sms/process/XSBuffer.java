/*
 * Keeps one static, process-wide cache of info strings keyed by upper-cased code, with the day and
 * time at which it was last reset. put and lookup both upper-case the key, so lookups ignore case.
 * clear empties the map and restamps day and cacheTime. isTimeout reports true once more than five
 * minutes have passed since that stamp, so a caller can test isTimeout and then call clear to
 * refresh.
 */
package inet.sms.process;

import inet.util.Today;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class XSBuffer {
	private static long cacheTime = System.currentTimeMillis();
	private static int day = Today.getInstance().getDay();
	private static Map entries = new Hashtable();

	public static void clear() {
		System.out.print("Clearing XSBuffer... ");
		day = Today.getInstance().getDay();
		cacheTime = System.currentTimeMillis();

		synchronized (entries) {
			entries.clear();
		}

		System.out.println("OK");
	}

	public static int getDay() {
		return day;
	}

	public static boolean isTimeout() {
		boolean timeout = false;
		long diff = System.currentTimeMillis() - cacheTime;

		// 1000 * 60 * 5 is 300000 ms, or five minutes; a difference of exactly 300000 ms is not
		// yet a timeout.
		if (diff > 1000 * 60 * 5) {
			timeout = true;
		}

		return timeout;
	}

	public static String lookup(String code) {
		if (code != null) {
			code = code.toUpperCase();
		}

		String xsInfo = null;

		synchronized (entries) {
			xsInfo = (String) entries.get(code);
		}

		return xsInfo;
	}

	public static void print() {
		System.out.println("XSBuffer.size() = " + entries.size());
		synchronized (entries) {
			Iterator itr = entries.keySet().iterator();
			String code = null;
			String xsInfo = null;

			while (itr.hasNext()) {
				code = (String) itr.next();
				xsInfo = (String) entries.get(code);
				System.out.println("Code: " + code);
				System.out.println("Info: " + xsInfo);
			}
		}
	}

	public static void put(String code, String xsInfo) {
		// Returning early keeps the Hashtable from throwing NullPointerException, because it
		// accepts neither null keys nor null values.
		if (code == null || xsInfo == null) {
			return;
		}

		code = code.toUpperCase();

		synchronized (entries) {
			entries.put(code, xsInfo);
		}
	}

	public static void setCacheTime(long cacheTime) {
		XSBuffer.cacheTime = cacheTime;
	}

	public static void setDay(int day) {
		XSBuffer.day = day;
	}
}
