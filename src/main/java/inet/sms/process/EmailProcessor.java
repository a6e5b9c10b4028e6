/*
 * Turns SMS text of the form "EMAIL address#text" or "MAIL address#text" into an HTML email and
 * replies by SMS. parseEmailCommand splits the text into command, address and content.
 * buildEmailResponse checks the address, builds the message, and tries the configured senders in
 * order until one succeeds. It then records the address and sets the reply type and text. run
 * dequeues requests and enqueues replies while Server.isRunning.
 */
package inet.sms.process;

import inet.email.EmailMessage;
import inet.email.EmailSender;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.sms.exception.IncorrectInputException;
import inet.util.FileTool;
import inet.util.Logger;
import inet.util.StringTool;

import javax.mail.MessagingException;

public class EmailProcessor extends Processor {

	/**
	 * Built in the constructor in a fixed order; index 0 is always tried first.
	 */
	private EmailSender[] emailSenders = null;
	private Logger logger = null;

	public EmailProcessor() {
		this.setResponseQueue(Server.getResponseQueue());
		logger = new Logger(this.getClass().getName());

		emailSenders = new EmailSender[2];

		emailSenders[0] = new EmailSender("mail.exampleco.example", "19009999@exampleco.example",
				"<smtp-password>", "19009999@exampleco.example");
		emailSenders[1] = new EmailSender("mail.exampleco-media.example",
				"19009999@exampleco-media.example", "<smtp-password>", "19009999@exampleco-media.example");
	}

	/**
	 * Runs the parser on a sample. " Email #  xin chao" is matched as EMAIL, but after skipping to
	 * "xin chao" no '#' remains, so it prints the "Could not find #" error.
	 */
	public static void main(String[] args) {
		EmailProcessor p = new EmailProcessor();

		try {
			String[] emailInfo = p.parseEmailCommand(" Email #  xin chao");
			System.out.println("code=" + emailInfo[0]);
			System.out.println("to=" + emailInfo[1]);
			System.out.println("content=" + emailInfo[2]);
		} catch (IncorrectInputException ex) {
			System.out.println("error: " + ex.getMessage());
		}
	}

	/**
	 * Returns {command, address, content}. The trimmed text must have at least 4 characters, or 5
	 * when it is not MAIL, or getChars throws an unchecked exception rather than
	 * IncorrectInputException.
	 */
	private String[] parseEmailCommand(String request)
			throws IncorrectInputException {

		String code, s, content;
		char c, a[];
		int i, dataIndex;
		String[] result = null;

		if (request == null)
			throw new IncorrectInputException("   Sai cu phap: " + request);

		request = request.trim();
		a = new char[4];
		request.getChars(0, 4, a, 0);

		s = charsToString(a);
		s = s.trim();

		if ("MAIL".equalsIgnoreCase(s)) {
			code = "MAIL";
			// dataIndex skips the 4-letter prefix plus one more character, whatever that character
			// is; EMAIL does the same with 6.
			dataIndex = 5;
		} else // co the la EMAIL (5 ky tu) nen lay them 1 ky tu nua
		{
			a = new char[5];
			request.getChars(0, 5, a, 0);
			System.out.println(a);

			s = charsToString(a);
			s = s.trim();

			if (("EMAIL").equalsIgnoreCase(s)) {
				code = "EMAIL";
				dataIndex = 6;
			} else {
				throw new IncorrectInputException(
						"Prefix is not valid, required EMAIL or MAIL");
			}
		}

		// Requires more than dataIndex+10 characters in total, e.g. at least 17 for EMAIL, before
		// the address and content are read.
		if (request.length() <= dataIndex + 10)
			throw new IncorrectInputException("Prefix OK, but invalid syntax.");

		a = new char[request.length() - dataIndex];
		request.getChars(dataIndex, request.length(), a, 0);

		s = charsToString(a);

		// tim ky tu chu/so dau tien cua phan du lieu
		i = 0;
		// Skips leading non-alphanumeric characters, so extra separators after the prefix are
		// dropped.
		while (i < s.length()) {
			c = s.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
					|| (c >= 'A' && c <= 'Z'))
				break;
			i++;
		}

		s = s.substring(i);

		// The first '#' splits address from content; later '#' characters stay in the content, and
		// i>0 requires at least one address character.
		i = s.indexOf("#");
		if (i > 0) {
			String to = s.substring(0, i);
			content = s.substring(i + 1);

			result = new String[3];
			result[0] = code;
			result[1] = to.trim();
			result[2] = content.trim();
			return result;
		} else
			throw new IncorrectInputException(
					"Could not find # character between address and content");
	}

	/**
	 * Builds the string one character at a time from the array.
	 */
	private static String charsToString(char[] data) {
		String s = "";
		for (int i = 0; i < data.length; i++)
			s += data[i];

		return s;
	}

	// escape HTML-sensitive characters of user-supplied text
	private static String escapeHtml(String text) {
		// Replaces &, <, > and " with entities; every other character is copied unchanged.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Always returns a response. Parse and validation errors become a usage reply of type 22;
	 * other runtime exceptions propagate to run.
	 */
	private SMSResponse buildEmailResponse(SMSRequest req) {
		String replyMsg;
		int msgtype;
		SMSResponse response;
		String[] parsedSMSCommand;
		String destAddress, content;
		EmailMessage email;
		String adr;
		int successCount = 0;

		try {
			parsedSMSCommand = parseEmailCommand(req.getInfo());
			destAddress = parsedSMSCommand[1];
			content = parsedSMSCommand[2];

			// validate email
			if (destAddress.indexOf("@") <= 0 || destAddress.indexOf(".") <= 0) {
				throw new IncorrectInputException("Invalid email address: "
						+ destAddress);
			}

			// loai bo dau space trong dia chi email
			destAddress = inet.util.StringTool.removeChar(destAddress, ' ');
			// chuyen thanh chi thuong
			adr = destAddress.toLowerCase();

			// Only the content is HTML-escaped; the sender number is inserted into the subject and
			// body as received.
			email = new EmailMessage();
			email.setSenderName("19009999 & 8099");
			email.addTo(adr);
			email.setSubject("Tin nhan tu " + req.getSenderNumber());
			email
					.setContent("<font face=\"arial\" size=2>So dien thoai "
							+ req.getSenderNumber()
							+ " gui cho ban tin nhan voi noi dung:"
							+ "<br><br><font color=blue>" + escapeHtml(content)
							+ "</font><br>"
							+ "<font color=\"#9E9E9E\">"
							+ "<br>________________________"
							+ "<br>BAN VUI LONG KHONG TRA LOI (REPLY) VAO DIA CHI EMAIL NAY."
							+ "<br>Day la dich vu SMS2EMAIL 19009999 va 8099 cua Cong ty ExampleCo."
							+ "<br>De su dung dich vu, ban soan tin nhan:"
							+ "<br><b>EMAIL</b> diaChiEmail<b>#</b>Noi dung tin nhan"
							+ "<br>Gui den so: <b>19009999 hoac 8099</b>"
							+ "<br><i>Vidu: EMAIL contact@exampleco.example#Chao ban</i>"
							+ "<br>________________________" + "</font>"
							+ "<br>ExampleCo Co."
							+ "<br><a href='http://exampleco.example'>http://exampleco.example</a>"
							+ "<br>Hotro: 19001234568 </font>");

			// The senders are tried in turn until one sends without a MessagingException; that
			// success gives the positive reply.
			for (int i = 0; i < emailSenders.length && successCount == 0; i++) {
				try {
					emailSenders[i].send(email);
					successCount++;
				} catch (MessagingException e) {
					logger.error("Send failt: " + e.getMessage());
				}
			}

			if (successCount > 0) {
				// On success the reply is type 1, and "\n" plus the lower-cased address is saved
				// to email_addresses.txt.
				msgtype = 1;
				replyMsg = "Tin nhan cua ban da duoc gui den dia chi email "
						+ adr + "\n\n[exampleco.example]" + "\n" + "Hotro: 1900123456";

				// lưu địa chỉ email accept
				String data = "\n" + adr;

				FileTool.saveToFile(data.getBytes(), "email_addresses.txt");
			} else {
				// Type 24 is used only when every sender threw MessagingException.
				msgtype = 24;

				replyMsg = "Khong gui duoc den dia chi email " + adr
						+ "; Ban vui long kiem tra lai dia chi email hoac"
						+ " thuc hien lai sau." + "\n" + "[ExampleCo,1900123456]";
			}
		} catch (IncorrectInputException e) {
			msgtype = 22;
			replyMsg = "Gui tin nhan den dia chi email, soan:" + "\n"
					+ "EMAIL diaChiEmail#Noi dung" + "\n"
					+ "Vidu:" + "\n" + "EMAIL contact@exampleco.example#Xin chao" + "\n"
					+ "Luu y: Noi dung < 160 ky tu va ko co dau" + "\n"
					+ "HoTro: 1900123456";
		}

		response = req.getResponse();
		// The command code is "EMAIL" even for a MAIL request.
		response.setCommandCode("EMAIL");
		response.setContentType(0);
		response.setMessageType(msgtype);
		response.setInfo(replyMsg);

		return response;
	}

	public void run() {
		SMSRequest request;
		SMSResponse response;

		logger.log("running...");
		// Exceptions are logged with a stack trace and the loop continues; a null response is
		// logged instead of being enqueued.
		while (Server.isRunning()) {
			try {
				request = (SMSRequest) (getRequestQueue()).dequeue();

				response = buildEmailResponse(request);

				if (response != null) {
					(getResponseQueue()).enqueue(response);
				} else {
					logger.log("run: processRequest returns null.");
				}
			} catch (Exception e) {
				logger.error("run: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
