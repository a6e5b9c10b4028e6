/*
 * Builds logo replies from a font code and a short text in the request. The text after the command
 * code is cut to its first line; its leading digits select a FontLogo font, and the rest is drawn
 * and sent as a hex OTB payload. Clear-logo keywords get a fixed payload, bad input gets usage
 * text back to the sender, and gift requests add notices for both parties. run passes each
 * dequeued request to processRequest and enqueues the returned list in order. processRequest keeps
 * its working values in instance fields, which each call overwrites.
 */
package inet.sms.process;

import inet.otb.FontIdNotFoundException;
import inet.otb.FontLogo;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class LGProcessor extends Processor {
	/**
	 * Per-request working state, overwritten by each processRequest call. response is the main
	 * reply that most branches fill and add.
	 */
	private Logger logger = null;
	private FontLogo fontLogo = null;
	private String commandCode = null;
	private String replyText = null;
	private String requestInfo = null;
	private SMSResponse response = null;

	public LGProcessor(Queue requestQueue, Queue responseQueue) {
		super.setRequestQueue(requestQueue);
		super.setResponseQueue(responseQueue);
		logger = new Logger(getClass().getName());
	}

	public LGProcessor() {
		setResponseQueue(Server.getResponseQueue());
		logger = new Logger(getClass().getName());
	}

	public Collection processRequest(SMSRequest request) {
		Collection responses = new Vector();

		response = request.getResponse();
		requestInfo = request.getInfo();
		commandCode = request.getCommandCode().toUpperCase();
		// cat duoi OTB tra ve cho mobilelog
		// Assumes the message text begins with the command code. A shorter text throws, and run
		// logs and drops the request.
		String info = requestInfo.substring(commandCode.length());
		// Only the first line is used, so "16 Em Yeu\nabc" becomes "16 Em Yeu". trim runs first,
		// so a newline is never at index 0 here.
		info = info.trim();
		int na = info.indexOf("\n");
		if (na > 0) info = info.substring(0, na);
		// check mobilelog o day
		if (request.getServiceNumber().endsWith("85")) {
			String mobileLogContent = MobileLogProcess.lookupHelp(request.getSenderNumber(),request.getCommandCode());
			if (mobileLogContent != null && mobileLogContent.length() > 100) {
				SMSResponse responseML = request.getResponse();
				responseML.setInfo(mobileLogContent);
				responseML.setMessageType(0);
				responses.add(responseML);
			}
		}
		// gui lenh xoa logo
		if (info.toUpperCase().startsWith("XOA") || info.toUpperCase().startsWith("BLANK") || info.toUpperCase().startsWith("TRANG")) {
			response.setContentType(2);
			response.setMessageType(1);
			response.setInfo("00480E01000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
			responses.add(response);
			return responses;
		}
		// gui logo OTB
		String maLogo = "";
		char ch;
		// Collects the leading digits as the font code and stops at the first non-digit. For "16
		// Em Yeu", maLogo is 16 and the remainder " Em Yeu" goes through
		// removeSpecialCharsInFront.
		for (int i = 0; i < info.length(); i++) {
			ch = info.charAt(i);
			if (ch >= '0' && ch <= '9')
				maLogo += ch;
			else
				break;
		}
		String noiDung = info.substring(maLogo.length());
		noiDung = StringTool.removeSpecialCharsInFront(noiDung);
		logger.log("  MaChu = " + maLogo + "  NoiDung = " + noiDung);
		// No leading digits means font 9.
		if ("".equals(maLogo)) maLogo = "9";
		// Drawing happens only for 1 to 12 characters of remaining text. Empty or longer text goes
		// to the usage replies in the else branch.
		if (noiDung.length() > 0 && noiDung.length() <= 12) {
			try {
				fontLogo = new FontLogo();
				// parseInt throws NumberFormatException for a digit run beyond int range, such as
				// 99999999999. That exception and FontIdNotFoundException from the FontLogo calls
				// both land in the catch below.
				fontLogo.drawString(noiDung, Integer.parseInt(maLogo));
				response.setInfo(fontLogo.getHexOTB());
				response.setContentType(2);
				// Gift requests send the logo with message type 11, and other requests with
				// message type 1.
				if (request.isTangBanBe() == true) 
					response.setMessageType(11);
				else
					response.setMessageType(1);
				responses.add(response);
				if (request.isTangBanBe() == true) {
					String senderNotice = "Logo ban yeu cau da duoc gui den so "
							+ request.getReceiverNumber()
							+ ".\nXem chi tiet tai www.textservice.example\nHoTro: 1900000000";
					String receiverNotice = "So DT " + request.getSenderNumber()
							+ " tang ban Logo nay (" + commandCode + " "
							+ maLogo + " " + noiDung
							+ ").\nChi tiet tai www.textservice.example\nHoTro: 1900000000";
					// notices go out only on service numbers above 1000
					if (!request.is1000orLess()) {
						SMSResponse rp1 = request.getResponse();
						rp1.setContentType(0);
						rp1.setMessageType(1);
						// The sender notice is redirected to the requester by copying the
						// response's sender into its receiver. rp2 keeps the default receiver and
						// tells that party who sent the logo.
						rp1.setReceiverNumber(rp1.getSenderNumber());
						rp1.setInfo(senderNotice);
						responses.add(rp1);
						SMSResponse rp2 = request.getResponse();
						rp2.setContentType(0);
						rp2.setMessageType(11);
						rp2.setInfo(receiverNotice);
						responses.add(rp2);
					}
				}
				return responses;
			} catch (FontIdNotFoundException | NumberFormatException fidnf) {
				replyText = "Sai ma chu!\nTu tao Logo,soan:\n" + commandCode
						+ " MaChu NoiDung\nMaChu=1-25\nNoiDung <12 ky tu"
						+ "\nVidu: " + commandCode
						+ " 16 Em Yeu\n\nDT:1900000000\n\n--\nUSB Internet 3G : www.dongle-shop.example";
				response.setInfo(replyText);
				response.setContentType(0);
				response.setMessageType(2);
				response.setReceiverNumber(response.getSenderNumber());
				responses.add(response);
				return responses;
			}
		} else {
			// Text over 12 characters gets the length warning, and empty text gets the general
			// usage text.
			if (noiDung.length() > 12) {
				replyText = "Noi dung Logo phai it hon 12 ky tu, tieng viet ko dau\nVi du: "
						+ commandCode
						+ " 9 Het Tien\n\nTai mien phi 10.000 bai hat trong 30 ngay\nSoan: ADQ gui 8785\n\nDT:1900000000";
			} else {
				replyText = "Tu tao Logo,soan:\n" + commandCode
						+ " MaChu NoiDung\nMaChu=1-25\nNoiDung < 12 ky tu"
						+ "\nVidu: "
						+ commandCode
						+ " 16 Em Yeu\n\nTai logo theo MaSo:\nLOGO maSo(1,2,..)\nVidu: LOGO 1"
						+ "\nDT:1900000000";
			}
			response.setInfo(replyText);
			response.setContentType(0);
			response.setMessageType(2);
			response.setReceiverNumber(response.getSenderNumber());
			responses.add(response);
			return responses;
		}
	}

	/**
	 * Failures are logged with a stack trace, and the request is dropped.
	 */
	public void run() {
		while (Server.isRunning()) {
			try {
				SMSRequest request = (SMSRequest) getRequestQueue().dequeue();
				Collection responses = processRequest(request);
				Iterator iterator = responses.iterator();
				while (iterator.hasNext()) {
					getResponseQueue().enqueue(iterator.next());
				}
			} catch (Exception e) {
				logger.error("run: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
