/*
 * Answers SMS phone-directory requests by finding the holder of a fixed-line number. The
 * constructor loads a map from province code to a province name from ThanhPhoDAO. The run loop
 * splits each request into a command, a province code matched as a prefix of a token, and a phone
 * number. It looks the number up through DanhBaDAO first and falls back to DanhBaVDCReader,
 * storing any record found that way back to the database. Per-request values live in instance
 * fields that are reset at the start of each loop pass.
 */
package inet.sms.process;

import inet.app.DanhBaVDCReader;
import inet.app.DownloadDeniedException;
import inet.db.danhba.DanhBa;
import inet.db.danhba.DanhBaDAO;
import inet.db.danhba.ThanhPho;
import inet.db.danhba.ThanhPhoDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;
import inet.util.UTF8Tool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DanhBaProcessor extends Processor {
	private String command;
	private Logger logger = null;
	private DanhBaDAO danhBaDao = null;
	private DanhBaVDCReader vdcReader = null;
	private String provinceCode;
	/**
	 * Maps each province code to the name from ThanhPho, as converted by UTF8Tool.coDau2KoDau. The
	 * map is filled once at construction and only read afterwards.
	 */
	private Map provinceNames = new Hashtable();	
	private String requestInfo;
	private String replyText;
	private String phoneNumber;
	private String cityName;
	
	public DanhBaProcessor(Queue requestQueue, Queue responseQueue) {
		command = null;
		provinceCode = null;
		cityName = null;
		phoneNumber = null;
		requestInfo = null;
		replyText = null;
		this.setRequestQueue(requestQueue);
		this.setResponseQueue(responseQueue);
		this.logger = new Logger(this.getClass().getName());	
		this.danhBaDao = new DanhBaDAO();
		this.vdcReader = new DanhBaVDCReader();
		this.loadProvinces();
	}

	public DanhBaProcessor() {
		command = null;
		provinceCode = null;
		cityName = null;
		phoneNumber = null;
		requestInfo = null;
		replyText = null;
		this.setResponseQueue(Server.getResponseQueue());
		this.logger = new Logger(this.getClass().getName());
		this.danhBaDao = new DanhBaDAO();
		this.vdcReader = new DanhBaVDCReader();
		this.loadProvinces();
	}
	
	/**
	 * Returns false and leaves the map empty when findAll returns null. Then no token matches a
	 * code, and every request gets the usage reply.
	 */
	private boolean loadProvinces() {
		ThanhPhoDAO thanhPhoDao = new ThanhPhoDAO();
		Collection c = thanhPhoDao.findAll();
		if (c == null)
			return false;
		else {
			Iterator it = c.iterator();	
			while (it.hasNext()) {
				ThanhPho thanhPho = (ThanhPho) it.next();
				
				provinceNames.put(thanhPho.getCode(), UTF8Tool.coDau2KoDau(thanhPho.getName()));
			}
		}
		return true;
	}

	public void run() {
		this.logger.log("running...");
		Iterator tokenIter;
		Collection<String> c;
		while (Server.isRunning()) 
			try {
				SMSRequest msg = (SMSRequest) getRequestQueue().dequeue();
				// These fields carry over between requests, so they must be cleared before
				// parsing. replyText is overwritten wherever it is used.
				this.command = null;
				this.provinceCode = null;
				this.cityName = null;
				this.phoneNumber = null;
				this.requestInfo = msg.getInfo().trim().toUpperCase();
				c = StringTool.parseStringEx(this.requestInfo);
				
				try {
					// extract provinceCode and phoneNumber
					tokenIter = c.iterator();
					if (tokenIter.hasNext())
						this.command = (String) tokenIter.next();
					
					// The label lets a matched token skip straight to the next token.
					scan:
					while (tokenIter.hasNext()) {
						String token = (String) tokenIter.next();
						if (this.provinceCode == null) {
							Set provSet = provinceNames.keySet();
							Iterator provIt = provSet.iterator();
							
							String prov;
							while (provIt.hasNext()) {
								prov = (String) provIt.next();
								if (prov == null)
									continue;
								
								// The first code in Hashtable iteration order that prefixes the
								// token wins, so when one code prefixes another, the choice is not
								// fixed. With a code "04", the token "041234567" gives province
								// "04" and phone "1234567".
								if (token.startsWith(prov)) {
									this.provinceCode = prov;
									if (token.length() > prov.length())
										this.phoneNumber = "" + Integer.parseInt(token.substring(prov.length()));
									this.cityName = (String) this.provinceNames.get(this.provinceCode);
									continue scan;
								}
							}
	 
						} else if (this.phoneNumber == null) {
							// When the code stood alone, the next token is the number and scanning
							// stops. Tokens matching no code are skipped.
							this.phoneNumber = "" + Integer.parseInt(token);
							break;
						}	
					}
				} catch (Exception e1) {
					logger.error("processRequest: " + e1.getMessage());
					SMSResponse smsMessage = msg.getResponse();
					// The command code gets ".INV" appended, and this text is the same as the
					// reply for a missing code or number.
					smsMessage.setCommandCode(command + ".INV");
					smsMessage.setContentType(0);
					smsMessage.setMessageType(22);
					smsMessage.setInfo("Tra cuu DanhBa. dien thoai co dinh,soan tin:\nDB <SoDienThoai>\nLuu y: SDT bao gom ca MaVung\nVidu:\nDB 041234567\n\nHoTro:1900123456\nhttp://dichvu.example");
					getResponseQueue().enqueue(smsMessage);
					continue;
				}
				
				if (this.provinceCode == null || this.phoneNumber == null) {
					SMSResponse smsMessage = msg.getResponse();
					smsMessage.setCommandCode(command + ".INV");
					smsMessage.setContentType(0);
					smsMessage.setMessageType(22);
					smsMessage.setInfo("Tra cuu DanhBa. dien thoai co dinh,soan tin:\nDB <SoDienThoai>\nLuu y: SDT bao gom ca MaVung\nVidu:\nDB 041234567\n\nHoTro:1900123456\nhttp://dichvu.example");
					getResponseQueue().enqueue(smsMessage);
					continue;
				}

				// Only the first database row is used.
				Collection col = this.danhBaDao.findByMaTinhAndSoMay(this.provinceCode, this.phoneNumber);
				DanhBa danhBa = null;
				if (col != null && col.size() > 0)
					danhBa = (DanhBa) col.iterator().next();
				else {
					this.logger.log(provinceCode + this.phoneNumber + " not found in DB, find in website");
					try {
						// DownloadDeniedException is only logged and leaves danhBa null, while
						// other exceptions go to the outer catch with no reply.
						danhBa = this.vdcReader.download(this.provinceCode, this.phoneNumber);
					} catch (DownloadDeniedException e) {
						this.logger.error("download: " + e.getMessage());
					} 
					if (danhBa != null) {
						this.logger.log("Found in website --> add to database");
						// Storing the downloaded record lets the next request for this number be
						// answered from the database.
						this.danhBaDao.insertRow(danhBa.getMaTinh(), danhBa.getSoMay(), danhBa.getTenTB(), danhBa.getDiaChi());
					}
				}				
				
				// A record with neither a name nor an address counts as not found and gets message
				// type 24.
				if (danhBa == null || (danhBa.getTenTB() == null && danhBa.getDiaChi() == null)) {
					SMSResponse smsMessage = msg.getResponse();
					smsMessage.setContentType(0);
					smsMessage.setMessageType(24);
					smsMessage.setInfo("So dien thoai " + this.provinceCode + this.phoneNumber +
							" khong dang ky chi dan hoac khong ton tai. Xem chi tiet tai http://dichvu.example hoac goi 1900123456 de duoc tro giup.");	
					getResponseQueue().enqueue(smsMessage);
					continue;
				} else {
					// The reply is the code and number, then the province name in brackets, the
					// holder name and "D/C:" with the address, each line only when present.
					this.replyText = this.provinceCode + this.phoneNumber;
					if (cityName != null)
						this.replyText += " (" + cityName + ")";
					if (danhBa.getTenTB() != null)
						this.replyText += "\n" + danhBa.getTenTB();
					if (danhBa.getDiaChi() != null)
						this.replyText += "\nD/C: " + danhBa.getDiaChi();
					SMSResponse smsMessage = msg.getResponse();
					smsMessage.setContentType(0);
					smsMessage.setMessageType(1);
					smsMessage.setInfo(this.replyText);	
					getResponseQueue().enqueue(smsMessage);
					continue;
				}
			} catch (Exception e) {
				// A failure here, such as in dequeue or a DAO call, drops the request without a
				// reply.
				this.logger.error("run: " + e.getMessage());
				e.printStackTrace();
			} 
	}
}
