/*
 * Answers queued SMS requests whose text starts with DT or DC, and returns the reply text and a
 * message type on the response queue. run first loads a code list from ./conf/diemthi.conf into
 * the static truongCodes. It then loops while Server.isRunning, passing each dequeued SMSRequest
 * to buildResponse. A DT request looks up a DiemThi row by code prefix and SBD, or lists Truong
 * codes for an area after DS. A DC request returns a Truong's getDiemChuan text, or lists codes
 * for an area. truongCodes and config are static, so every instance shares the list the last run
 * loaded.
 */
package inet.sms.process;

import inet.db.diemthi.DiemThi;
import inet.db.diemthi.DiemThiDAO;
import inet.db.diemthi.DiemThiQueueDAO;
import inet.db.diemthi.DiemThiTool;
import inet.db.diemthi.Truong;
import inet.db.diemthi.TruongDAO;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

public class DiemThiProcessor extends Processor {
	/**
	 * Filled only by run; buildResponse iterates it with no null check, so run must load it before
	 * any DT or DC lookup is built.
	 */
	private static Collection truongCodes = null;
	private DiemThiDAO diemThiDAO;
	private Logger logger = null;
	/**
	 * Static and loaded again by each run, so all instances read the same properties.
	 */
	private static Properties config = new Properties();
	private DiemThiQueueDAO diemThiQueueDAO;
	private TruongDAO truongDAO;

	public DiemThiProcessor(Queue requestQueue, Queue responseQueue) {
		this.setRequestQueue(requestQueue);
		this.setResponseQueue(responseQueue);
		logger = new Logger(this.getClass().getName());
		truongDAO = new TruongDAO();
		diemThiDAO = new DiemThiDAO();
		diemThiQueueDAO = new DiemThiQueueDAO();
	}

	/**
	 * Sets only the response queue, taken from Server; no request queue is set here, unlike the
	 * two-argument constructor.
	 */
	public DiemThiProcessor() {
		this.setResponseQueue(Server.getResponseQueue());
		logger = new Logger(this.getClass().getName());
		truongDAO = new TruongDAO();
		diemThiDAO = new DiemThiDAO();
		diemThiQueueDAO = new DiemThiQueueDAO();
	}

	/**
	 * Maps the four short area codes, in any case, to display names; any other value comes back
	 * unchanged.
	 */
	private static String normalizeKhuVuc(String khuVuc) {
		if ("HN".equalsIgnoreCase(khuVuc))
			return "HaNoi";
		else if ("HCM".equalsIgnoreCase(khuVuc))
			return "HCM";
		else if ("DN".equalsIgnoreCase(khuVuc))
			return "DaNang";
		else if ("CT".equalsIgnoreCase(khuVuc))
			return "CanTho";
		else
			return khuVuc;

	}

	/**
	 * Picks a branch by the prefix of the upper-cased text, and builds responseTxt and msgtype in
	 * it. It then writes both onto the request's own response object. msgtype is 1, 2 or 24
	 * depending on the branch reached.
	 */
	private SMSResponse buildResponse(SMSRequest request) {

		String h_sbd, content, truong, khoi, responseTxt;
		SMSResponse respObj;
		int msgtype;
		DiemThi h_diemthi;

		truong = "";
		khoi = "";
		h_sbd = "";
		responseTxt = "";
		msgtype = 0;

		// Upper-casing makes every later prefix test and code match case-insensitive, including
		// matches against the upper-cased truongCodes.
		content = request.getInfo().toUpperCase();

		if (content.startsWith("DT")) // tra diem thi
		{
			// The text after DT is cleaned by StringTool before HELP, DS or any code is matched.
			content = StringTool.removeSpecialCharsInString(content
					.substring("DT".length()));

			if (content.equals("HELP")) {
				responseTxt = "De tra cuu diem thi ban soan tin DT <SoBaoDanh>; De tra cuu diem chuan cua 1 truong ban soan tin DC <MaTruong>; HoTro:1900123456";
				msgtype = 1;
			} else if (!content.startsWith("DS")|| content.startsWith("DSG"))// khong
																// phai
																// la ds
			{
				// Reached when the text does not start with DS, or starts with DSG, so a code
				// beginning DSG is looked up rather than read as a list request. sbdInput keeps
				// the cleaned text for the not-found reply.
				String sbdInput = content;

				// lay truong
				Iterator i = truongCodes.iterator();
				// The first code in list order that prefixes the text wins, so a code that
				// prefixes a longer one shadows it. With no match, truong stays empty and the
				// reply is the SBD error.
				while (i.hasNext()) {
					String t = (String) i.next();

					if (content.startsWith(t)) {
						truong = t;
						content = content.substring(truong.length());
						// Block D takes two characters (D plus the next one, when there is one),
						// and any other letter takes one. For HCIB00155 this gives truong HCI, khoi B, h_sbd 00155.
						if (content.length() > 1 && content.charAt(0) == 'D') // khoi D
						{
							khoi = content.substring(0, 2);
							h_sbd = content.substring(2);
						} else if (content.length() > 0 && content.charAt(0) >= 'A'
								&& content.charAt(0) <= 'Z') // cac khoi khac
																// 'A', 'B', 'C'
						{
							khoi = content.substring(0, 1);
							h_sbd = content.substring(1);
						} else
							h_sbd = content;// neu ko co ma khoi... giu
												// nguyen
						break;
					}
				}

				/*
				 * Loai bo cac so 0 o dau cua SoBaoDanh VD: DT HCIB 00155 DT
				 * DTD 021417 ...
				 */
				try {
					// Strips leading zeros, e.g. "00155" becomes "155". Non-numeric, empty or
					// out-of-int-range text throws, and h_sbd is kept as it was.
					h_sbd = "" + Integer.parseInt(h_sbd);
				} catch (NumberFormatException ex) {
				}
				;

				logger.log("Truong=" + truong + "  Khoi=" + khoi + "  SBD="
						+ h_sbd);

				// truong is never null here; an empty value means no configured code matched.
				if (truong != null && !"".equals(truong)) {
					// kiem tra xem diem cua truong nay co trong database la chua
					if (truongDAO.getRow(truong) == null) {
						// truong chua cap nhat vao database
						// luu ban ghi yeu cau tra cuu vao dtqueue
						diemThiQueueDAO.insertRow(request.getSenderNumber(),
								request.getServiceNumber(), truong, h_sbd,
								request.getRequestId());

						// gui noi dung huong dan
						responseTxt = "He thong chua co diem cua truong "
								+ truong
								+ ".\n"
								+ "De lay danh sach truong da co diem, ban soan tin:\n"
								+ "DT DS <KhuVuc>\n" + "KhuVuc=\n"
								+ "HN -HaNoi\n" + "HCM -Tp HCM\n"
								+ "DN -DaNang\n" + "CT -CanTho";
						msgtype = 24;
					} else {
						// co du lieu ve truong, tiep tuc tim kiem diem trong
						// database

						h_diemthi = null;

						// Only the first DiemThi found is used for the reply; any further matches
						// are ignored.
						Collection collection = diemThiDAO
								.findByTruongAndSoBaoDanh(truong, h_sbd);
						// Tim tiep voi truong va sbd...
						if (collection != null && collection.size() > 0) {
							Iterator iterator = collection.iterator();
							if (iterator.hasNext()) {
								h_diemthi = (DiemThi) iterator.next();
								responseTxt = DiemThiTool
										.buildResponseInfo(h_diemthi);
								msgtype = 1;
							}
						}
						// khong tim thay... gui khuyen cao
						else {
							// Echoes sbdInput, the text as sent after cleaning, not the
							// zero-stripped h_sbd.
							responseTxt = "Xin loi ban! Chung toi chua co diem cua Thi Sinh co SBD: "
									+ sbdInput
									+ "\n"
									+ "HoTro:1900123456\n"
									+ "Website:exampleco-media.example";
							msgtype = 24;
						}
					}
				} else {
					responseTxt = "SoBaoDanh khong dung! SoBaoDanh phai ghi giong nhu tren phieu bao thi, bao gom ca ma truong.\n"
							+ "HoTro:1900123456\n" + "Website:exampleco-media.example";
					msgtype = 2;
				}
			} else {
				// yeu cau lay danh sach cac truong da co diem
				boolean khuvuc_dung = false;

				// Needs DS plus at least two characters; the rest must be exactly HN, HCM, DN or
				// CT. E.g. "DSHN" gives khuVuc "HN", while "DSX" (length 3) falls to the guidance
				// text.
				if (content.length() >= 4) {
					String khuVuc = content.substring(2);
					if (khuVuc.equals("HN") || khuVuc.equals("HCM")
							|| khuVuc.equals("DN") || khuVuc.equals("CT")) {
						khuvuc_dung = true;
						Collection danhSach = truongDAO
								.findByKhuVuc(khuVuc);
						if (danhSach != null && danhSach.size() > 0) {
							// Five or more codes get the shorter "HaNoi:" style header; fewer get
							// a full sentence. Each code then goes on its own line.
							if (danhSach.size() >= 5)
								responseTxt = normalizeKhuVuc(khuVuc) + ":\n";
							else
								responseTxt = "Cac truong tai "
										+ normalizeKhuVuc(khuVuc)
										+ " da co diem:\n";

							Iterator iterator = danhSach.iterator();
							while (iterator.hasNext()) {
								Truong truong_info = (Truong) iterator.next();
								responseTxt = responseTxt + truong_info.getCode() + "\n";
							}
							msgtype = 1;
						} else {
							// The empty-list reply shows the raw area code, not the normalized
							// name, and still uses type 1.
							responseTxt = "Chua co truong nao tai " + khuVuc
									+ " co diem. "
									+ "Ban vui long thuc hien lai sau. "
									+ "HoTro: 1900123456";
							msgtype = 1;
						}
					}
				}
				// False both when the text is too short and when the area is not one of the four
				// accepted codes.
				if (!khuvuc_dung) // khong
									// phai
									// la
									// tra
									// ve
									// ds
									// truong
				{
					// huong dan lay danh sach
					responseTxt = "De lay danh sach truong da co diem, ban soan tin:\n"
							+ "DT DS <KhuVuc>\n"
							+ "KhuVuc=\n"
							+ "HN -HaNoi\n"
							+ "HCM -Tp HCM\n"
							+ "DN -DaNang\n"
							+ "CT -CanTho\n"
							+ "Vidu: DT DS HN -lay DanhSach truong tai HaNoi da co DiemChuan";

					msgtype = 2;
				}
			}
		} else if (content.startsWith("DC")) // tra cuu diem chuan
		{
			content = StringTool.removeSpecialCharsInString(content
					.substring("DC".length()));

			if (content.equals("HELP")) {
				responseTxt = "De tra cuu diem thi ban soan tin DT <SoBaoDanh>; De tra cuu diem chuan cua 1 truong ban soan tin DC <MaTruong>; HoTro:1900123456";
				msgtype = 1;
			} else if (!content.startsWith("DS")|| content.startsWith("DSG"))// khong
																// phai
																// la ds
			{

				// For DC, only the code prefix matters; characters after a matched code are
				// ignored, e.g. "HCIXYZ" matches HCI.
				truong = "";
				boolean found = false;
				// lay truong
				Iterator i = truongCodes.iterator();
				while (i.hasNext()) {
					String t = (String) i.next();

					if (content.startsWith(t)) {
						truong = t;
						found = true;
						break;
					}
				}

				if (found) {
					// kiem tra da co danh sach truong tu trc hay chua
					Truong truong_info = (Truong) truongDAO.getRow(truong);

					// A missing row and a row with null getDiemChuan give the same type 24
					// guidance reply.
					if (truong_info == null || truong_info.getDiemChuan() == null) {
						responseTxt = "Truong "
								+ truong
								+ " chua co diem chuan.\n"
								+ "De lay danh sach truong da co diem chuan, ban soan tin:\n"
								+ "DC DS <KhuVuc>\n\n" + "KhuVuc=\n"
								+ "HN -HaNoi\n" + "HCM -Tp HCM\n"
								+ "DN -DaNang\n" + "CT -CanTho";

						msgtype = 24;
					} else {
						// The header depends on the length of getDiemChuan. Up to 100 characters
						// uses getName, 101–150 uses the shorter getCode, and anything longer is
						// sent alone. E.g. 120 characters gives "Truong:" + code + "\n" + text.
						if (truong_info.getDiemChuan().length() <= 100) {
							responseTxt = "Truong:" + truong_info.getName() + "\n"
									+ truong_info.getDiemChuan();
						} else if (truong_info.getDiemChuan().length() <= 150) {
							responseTxt = "Truong:" + truong_info.getCode() + "\n"
									+ truong_info.getDiemChuan();
						} else {
							responseTxt = truong_info.getDiemChuan();
						}
						msgtype = 24;
					}
				} else {
					// loi cu phap yeu cau
					responseTxt = "Ma Truong khong dung! "
							+ "Ban vui long kiem tra lai tin nhan hoac goi 1900123456 de duoc ho tro.\n"
							+ "Mau tin nhan:\n"
							+ "DT <SoBaoDanh> -Tra diem thi\n"
							+ "DC <MaTruong> -Tra diem chuan";
					msgtype = 2;
				}
			} else {
				// yeu cau lay danh sach cac truong co diem chuan
				boolean khuvuc_dung = false;
				if (content.length() >= 4) {
					// Same area check as the DT list, but the list comes from
					// findTruongDaCoDiemChuan and each code is followed by ":".
					String khuVuc = content.substring(2);
					if (khuVuc.equals("HN") || khuVuc.equals("HCM")
							|| khuVuc.equals("DN") || khuVuc.equals("CT")) {
						khuvuc_dung = true;
						Collection danhSach = truongDAO
								.findTruongDaCoDiemChuan(khuVuc);
						if (danhSach != null && danhSach.size() > 0) {
							if (danhSach.size() >= 5)
								responseTxt = normalizeKhuVuc(khuVuc) + "\n";
							else
								responseTxt = "Cac truong tai "
										+ normalizeKhuVuc(khuVuc)
										+ " da co diem chuan:\n";

							Iterator iterator = danhSach.iterator();
							while (iterator.hasNext()) {
								Truong truong_info = (Truong) iterator.next();
								responseTxt = responseTxt + truong_info.getCode() + ":\n";
							}
							msgtype = 1;
						} else {
							responseTxt = "Chua co truong nao tai " + khuVuc
									+ " co diem chuan. "
									+ "Ban vui long thuc hien lai sau. "
									+ "HoTro:1900123456";
							msgtype = 1;
						}
					}
				}

				if (!khuvuc_dung) {
					// huong dan lay danh sach
					responseTxt = "De lay danh sach truong da co diem chuan, ban soan tin:\n"
							+ "DC DS <KhuVuc>\n"
							+ "KhuVuc=\n"
							+ "HN -HaNoi\n"
							+ "HCM -Tp HCM\n"
							+ "DN -DaNang\n"
							+ "CT -CanTho\n"
							+ "Vidu: DC DS HN -lay DanhSach truong tai HaNoi da co DiemChuan";
					msgtype = 2;
				}
			}
		} else {
			// Any text not starting with DT or DC gets the format help, type 2.
			responseTxt = "Tin nhan sai mau! Ban vui long gui lai nhan theo mau DT <SoBanhDanh> "
					+ "de tra diem thi; hoac DC <MaTruong> de tra diem chuan. HoTro:1900123456";
			msgtype = 2;
		}

		// tao response
		respObj = request.getResponse();
		// The reply reuses the response object supplied by the request, with content type 0.
		respObj.setContentType(0);
		respObj.setMessageType(msgtype);
		respObj.setInfo(responseTxt);
		return respObj;
	}

	public void run() {
		SMSRequest req;
		SMSResponse res;

		logger.log("running...");

		try { // load cau hinh
			System.out
					.println("Reading configuration file ./conf/diemthi.conf...");
			// The path is relative, so it resolves against the process working directory.
			FileInputStream fs = new FileInputStream("./conf/diemthi.conf");
			config.load(fs);
			fs.close();

			// A missing danh_sach_truong key gives an empty string. It is upper-cased to match the
			// upper-cased request text.
			String danhSachTruong = config.getProperty("danh_sach_truong", "");
			truongCodes = StringTool.parseStringEx(danhSachTruong
					.toUpperCase());
			logger.log("Truong: " + truongCodes);
		} catch (IOException e) {
			// A configuration read failure ends run before the loop, so no requests are processed.
			logger.error("run: " + e.getMessage());
			logger.log("DiemThiProcessor is stopped.");
			return;
		}

		// Any exception for one request is logged and the loop moves to the next, so one bad
		// message does not stop the processor.
		while (Server.isRunning()) {
			try {
				req = (SMSRequest) this.getRequestQueue().dequeue();

				res = this.buildResponse(req);

				if (res != null) {
					this.getResponseQueue().enqueue(res);
				}
			} catch (Exception e) {
				logger.error("run: " + e.getMessage());
			}
		}
	}
}
