/*
 * Waits for today's complete official result for one lottery code, then hands the formatted result
 * text to the scan threads. run first claims the code in the sender's shared activeCodes vector,
 * so a later poller for an already claimed code returns without doing anything. It then queries
 * the sender's result DAO until a row with a full result exists for today's date.
 */
package inet.sms.process;

import inet.db.lottery.LotteryResult;
import inet.db.lottery.LotteryTool;
import inet.util.Today;

/*
* Polls until the code has an official result for today, then starts the scan threads.
*/
final class ResultPollerThread extends Thread {
	private String code = null;
	private final XSDKnCHOSender sender;
	private String info = null;

	public ResultPollerThread(XSDKnCHOSender sender, String code) {
		this.sender = sender;
		this.code = code;
	}

	public final void run() {
		if (this.sender.getActiveCodes().contains(this.code)) {
			return;
		}
		this.sender.getActiveCodes().add(this.code);
		Today today = Today.getInstance();

		String day = (today.getDay() + "");
		String month = (today.getMonth() + "");
		String year = (today.getYear() + "");
		// Day and month are zero-padded so the query date has two-digit fields, e.g. day 7 and
		// month 3 become "07" and "03".
		if (day.length() == 1) {
			day = "0" + day;
		}
		if (month.length() == 1) {
			month = "0" + month;
		}
		String openDate = day + "/" + month + "/" + year;
		do {
			Today now = Today.getInstance();
			// Exit the program between 00:00 and 01:59
			if (now.getHour() <= 1) {
				System.exit(0);
			}
			System.out.println("-->" + this.code + ": Find offical result for date " + openDate);
			try {
				LotteryResult result = null;
				if ((this.code == null) || ("".equals(this.code))) {
					continue;
				}
				// XSMB and XSTD share the XSTD lookup, and XSTP reads the XSHCM row, so these
				// aliases poll the same draw as their base code.
				if (("XSMB".equals(this.code)) || ("XSTD".equals(this.code))) {
					result = this.sender.getResultDAO().getRowByXSTDOnDate(openDate);
				} else if ("XSTP".equals(this.code)) {
					result = this.sender.getResultDAO().getRowByCodeOnDate("XSHCM", openDate);
				} else {
					result = this.sender.getResultDAO().getRowByCodeOnDate(this.code, openDate);
				}
				// When there is no row or only a partial result, the thread waits 30 seconds and
				// queries again; a thrown error is printed and the loop retries at once without
				// sleeping.
				if ((result == null) || (!result.hasFullResult())) {
					Thread.sleep(30000L);
				} else {
					this.info = LotteryTool.buildResponseInfo(result);
					System.out.println("-->" + this.code + ": Found result\n" + this.info);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (true);
		// Each enabled mode gets its own scan thread, and both receive the same result text.
		if (ServiceConfig.xsChoMode > 0) {
			new ChoScanThread(this.sender, this.code, this.info).start();
		}
		if (ServiceConfig.xsDkMode > 0) {
			new DkScanThread(this.sender, this.code, this.info).start();
		}
	}
}
