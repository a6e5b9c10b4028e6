/*
 * Answers daily-information SMS requests such as exchange rates, gold prices or film schedules by
 * reading a stored row for a command, optional region and city codes, and a date. processRequest
 * splits the upper-cased text into a command word, up to two code words and up to three numbers
 * read as day, month and year. Any missing date part is filled from today, and command aliases are
 * mapped to canonical codes. It then asks ServiceDailyDAO for the matching row. The row's two text
 * fields become up to two replies, and a missing row gives a command-specific hint. run feeds each
 * dequeued request through processRequest and enqueues every response it returns.
 */
package inet.sms.process;

import inet.db.servicedaily.ServiceDaily;
import inet.db.servicedaily.ServiceDailyDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;
import inet.util.Today;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class DailyProcessor extends Processor {
	private Logger logger = null;
	private static final String regionCodes[] = {
		"VCTV1","VCTV2","VTV1","VTV3","HTV","HTV7","HTV9","DC",
		"QG","FAN","T8","GC","LND","FC","CT","TT","QT","VQ","VH",
		"MC","CB","DD","DIA","TL","BM","NAC"};
	private ServiceDailyDAO dailyDao = null;
	
	/**
	 * This constructor takes both queues from the caller. The no-argument one below takes only the
	 * response queue from Server.
	 */
	public DailyProcessor(Queue requestQueue, Queue responseQueue) {
		super();
		this.setRequestQueue(requestQueue);
		this.setResponseQueue(responseQueue);
		this.logger = new Logger(this.getClass().getName());
		this.dailyDao = new ServiceDailyDAO();
	}

	public DailyProcessor() {
		super();
		this.setResponseQueue(Server.getResponseQueue());
		this.logger = new Logger(this.getClass().getName());
		this.dailyDao = new ServiceDailyDAO();
	}
	
	/**
	 * Always returns a non-null collection. It holds zero, one or two responses when a row is
	 * found, and exactly one response on the not-found and error paths.
	 */
	private Collection processRequest(SMSRequest msg) {
		String command = null;
		String regionCode = null;
		String cityCode = null;
		String day = null;
		String month = null;
		String year = null;
		Today today = Today.getInstance();
		Collection retVal = new Vector();
		String requestInfo = msg.getInfo().toUpperCase();
		
		Collection c = StringTool.parseStringEx(requestInfo);
		try {
			Iterator it = c.iterator();
			if (it.hasNext())
				command = (String) it.next();
			
			// extract region/city codes and the date
			while (it.hasNext()) {
				String s = (String) it.next();
				// Non-numeric tokens fill regionCode and then cityCode; any further words are
				// ignored.
				if (!StringTool.isNumberic(s)) {
					if (regionCode == null)
						regionCode = s;
					else if (cityCode == null)
						cityCode = s;
				} else {
					// Numeric tokens fill day, month and year in that order. An out-of-range value
					// leaves its slot empty, so the next number is tried for the same slot: "VS 40
					// 5" rejects 40 and takes 5 as the day.
					if (day == null) {
						int i = Integer.parseInt(s);
						if (i <= 31)
							day = "" + i;
					} else if (month == null) {
						int i = Integer.parseInt(s);
						System.out.println("Month=" + i);
						if (i <= 12)
							month = "" + i;
					}
					else if (year == null){
						int i = Integer.parseInt(s);
						// Two-digit years such as 24 pass this bound and are widened below. A
						// number too large for int throws, which sends the request to the catch.
						if (i < today.getYear()+10)
							year = "" + i;
					}
					else
						break;
				
				}
			}
			
			// A missing day means today's full date. A day without a month takes today's month and
			// year, so "VS 5" means the 5th of the current month.
			if (day == null) {
				day = "" + today.getDay();
				month = "" + today.getMonth();
				year = "" + today.getYear();
			} else if (month == null) {
				month = "" + today.getMonth();
				year = "" + today.getYear();
			} else if (year == null) {
				year = "" + today.getYear();
			}
			
			// Pads to the DAO's two-digit day and month: "5" becomes "05". A one-digit year "7"
			// becomes "2007" and "24" becomes "2024".
			if (day.length() == 1)
				day = "0" + day;
			if (month.length() == 1)
				month = "0" + month;
			if (year.length() == 1)
				year = "200" + year;
			else if (year.length() == 2)
				year = "20" + year;
			
			//Process command
			if ("VANSU".equals(command)) {
				// VANSU becomes VS, TYGIA and TIGIA become TG, and RAP becomes PHIM, so the query
				// and hints below see only these codes.
				command = "VS";
			}  else if ("TYGIA".equals(command) || "TIGIA".equals(command)) {
				command = "TG";
			} else if ("RAP".equals(command)) {
				command = "PHIM";
			}
			
			// An empty request leaves command null and throws here, which yields the menu reply.
			// TG and VANG are looked up by date alone.
			if (command.equals("TG") || command.equals("VANG")) {
				regionCode = null;
				cityCode = null;
			} else if (command.equals("PHIM")) {
				// PHIM keeps a city only when the region word is RAP or KENH and the city is HN,
				// HCM or DN. "PHIM QG HN" therefore queries with a null city.
				if (!("RAP".equals(regionCode) || "KENH".equals(regionCode)) ||
						!("HN".equals(cityCode) || "HCM".equals(cityCode) || "DN".equals(cityCode)))
					cityCode = null;
			}
			
			Collection rows = dailyDao.findByCodeOnDate(command, regionCode, cityCode, year, month, day);
			ServiceDaily daily = null;
			if (rows != null && rows.size() >0) {
				// Only the first row is used; extra rows are only logged.
				if (rows.size() > 1)
					logger.log("WARNING: There are " + rows.size() + " results for request: " + requestInfo);
				Iterator rowIter = rows.iterator();
				if (rowIter.hasNext())
					daily = (ServiceDaily) rowIter.next();
			}	
			if (daily != null) {
				// Each text field is sent only if longer than 10 characters, with type 1 for info
				// and type 11 for info2. When a row has neither, the returned collection is empty.
				if (daily.getInfo() != null && daily.getInfo().length() > 10) {
					SMSResponse smsMessage = msg.getResponse();
					smsMessage.setContentType(0);
					smsMessage.setMessageType(1);
					smsMessage.setInfo(daily.getInfo());	
					retVal.add(smsMessage);
				}
				if (daily.getInfo2() != null && daily.getInfo2().length() > 10) {
					SMSResponse smsMessage = msg.getResponse();
					smsMessage.setContentType(0);
					smsMessage.setMessageType(11);
					smsMessage.setInfo(daily.getInfo2());	
					retVal.add(smsMessage);
				}
				return retVal;
			} else {
				// The hint is picked by command prefix, so any command starting with "TG" gets the
				// TG hint.
				SMSResponse smsMessage = msg.getResponse();
				smsMessage.setContentType(0);
				smsMessage.setMessageType(24);
				String w = "Noi dung ban yeu cau khong co hoac chua duoc cap nhat. Ban vui long soan tin nhan theo mau ";
				String s = null;
				if ("VS".equals(command)) {
					s = w + "VS hoac VS ngay thang\nDT:1900123456";
				}
				else if (command.startsWith("TG")) {
					s = w + "TG hoac TG ngay thang\nDT:1900123456";
				}
				else if (command.startsWith("VANG")) {
					s = w + "VANG hoac VANG ngay thang\nDT:1900123456";
				}
				else if (command.startsWith("TK")) {
					s = w + "TK x; voi x: ten ngan hang [VCB, ACB, TCB, VIB]\nDT:1900123456";
				}
				else if (command.startsWith("TT")) {
					s = "Soan:\nTT -thoi tiet tai 3 tinh\nTT maTinh -thoi tiet tung tinh\nVidu:\nTT HCM -thoi tiet tp HCM\nMaTinh: HN,DN,HCM, HP-HaiPhong, NT-NhaTrang, VT-VietTri,VINH,PLEICU";
				} 
				else if (command.startsWith("PHIM")) {
					s = "Lich chieu phim,soan tin:\nPHIM maRap\nhoac\nPHIM maKenh\nRap=DC,QG,FAN,T8,GC,LND,FC,CT,TT,VH,DD,DIA,TL,NAC\nKenh=VTV1,VTV3,HTV,HTV7,HTV9,..\nVidu:Rap QuocGia\nPHIM QG";				
				}
				else if (command.startsWith("BAY")) {
					s = "De biet lich bay, ban soan tin:\nBAY GaDi GaDen\nBAY GaDi GaDen Ngay Thang\nVidu: BAY HN HCM\nHoTro:1900123456\nWebsite:www.dichvu.example";				
				}
				else
					s = "Noi dung ban yeu cau khong co hoac chua duoc cap nhat. Ban vui long kiem tra lai tin nhan hoac goi 1900123456 de duoc ho tro.\nXem chi tiet tai www.dichvu.example";	
				smsMessage.setInfo(s);	
				retVal.add(smsMessage);
				return retVal;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.logger.error("processRequest: " + e.getMessage());
			SMSResponse smsMessage = msg.getResponse();
			smsMessage.setContentType(0);
			smsMessage.setMessageType(22);
			String s = "Soan tin:\nTG: Ty Gia\nVANG: Gia vang\nVS: Van su\nTC: Truyen cuoi\nDD TenHang: Gia DT Di dong" +
				"\nATM: Diem dat may ATM\nLICH: Lich van nien\nNS: Ngay sinh\nXS: XoSo\nLOGO";
			smsMessage.setInfo(s);	
			retVal.add(smsMessage);
			return retVal;			
		}		
	}
		
	public void run() {
		while (Server.isRunning()) {
			try {
				SMSRequest msg = (SMSRequest) this.getRequestQueue().dequeue();
				Collection col = processRequest(msg);
				// An empty collection, from a row whose two fields are both short, sends nothing
				// and is logged.
				if (col != null && col.size() > 0) {
					Iterator it = col.iterator();
					while (it.hasNext()) {
						SMSResponse sms = (SMSResponse) it.next();
						this.getResponseQueue().enqueue(sms);
					}
				} else
					this.logger.log("run: processRequest returns null?");				
			} catch (Exception e) {
				this.logger.error("run: " + e.getMessage());
			}
		}
	}
}
