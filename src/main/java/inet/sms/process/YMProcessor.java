/*
 * Forwards SMS text to a Yahoo Messenger nick and answers the sender by SMS. run takes each
 * request from the request queue, and deliverToYahoo parses the nick and message, sends it through
 * the YMSender session and builds the reply. run then puts that reply on the response queue.
 */
package inet.sms.process;

import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.sms.exception.IncorrectInputException;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;
import inet.ymsg.YMException;
import inet.ymsg.YMMessage;
import inet.ymsg.YMSender;

/**
 * Khi yeu cau co tien to YM. Day se coi la yeu cau MT chat voi Yahoo!
 */
public class YMProcessor extends Processor{
	private YMMessage message;
	private int messageType;
	private String replyText;
	private String content;
	private YMSender ymSender = null;
	private Logger logger = null;

	public YMProcessor(Queue requestQueue, Queue responseQueue){
		this.message = null;
		this.replyText = "";
		this.messageType = 0;
		this.content = "";
		this.setRequestQueue(requestQueue);
		this.setResponseQueue(responseQueue);
		this.logger = new Logger(this.getClass().getName());
		this.ymSender = new YMSender();
	}

	public YMProcessor(){
		this.message = null;
		this.replyText = "";
		this.messageType = 0;
		this.content = "";
		this.setResponseQueue(Server.getResponseQueue());
		this.logger = new Logger(this.getClass().getName());
		this.ymSender = new YMSender();
	}

	/**
	 * Strips the command code and requires at least 10 characters. It then splits at the first ':'
	 * found after position 0, else '#', else a space; e.g. "banbe:Chao ban" gives nick "banbe" and
	 * text "Chao ban". Bad syntax yields a help reply with messageType 22, while YMException from
	 * the sender is not caught here and reaches run.
	 */
	private SMSResponse deliverToYahoo(SMSRequest r){
		try{
			//Parse content;
			this.content = r.getInfo().substring(r.getCommandCode().length());
			this.content = StringTool.removeSpecialCharsInFront(this.content);
			// The length check runs before trim, so leading or trailing spaces count toward the 10
			// characters.
			if (content == null || content.length()<10){
				throw new IncorrectInputException("   Sai cu phap, info = " + content);
			}
			content = content.trim();
			int i = content.indexOf(":");
			// An index of 0 means the text starts with the separator, which would leave an empty
			// nick, so the next separator is tried.
			if (i <= 0){
				i = content.indexOf("#");
			}
			if (i <= 0){
				i = content.indexOf(" ");
			}
			if (i <= 0){
				throw new IncorrectInputException("Could not find character '#' or ':' or ' ' between nick and content");
			}
			String nick = content.substring(0, i);
			String mcontent = content.substring(i+1);
			this.message = new YMMessage();
			this.message.setNickName(nick.trim());
			this.message.setInfo(mcontent.trim());
			this.message.setCommandCode(r.getCommandCode());
			//Try to send message now;
			if (!ymSender.isLoggedIn()){
				// A login happens here only when the session is down, so a lost login is restored
				// before sending.
				this.ymSender.login();
			}
			this.ymSender.sendMessage(
						this.message.getNickName(),
						"<b>Bạn có tin nhắn từ số "
						+ r.getSenderNumber() + "</b>:\n"
						+ message.getInfo()
						+ "\n\n(Dịch vụ của www.textservice.example)");
			replyText = "Tin nhan cua ban da duoc gui vao nick "
				+ this.message.getNickName().toUpperCase() + " cua Yahoo Messenger"
				+ "\n\nwww.textservice.example"
				+ "\nDT: 1900000123";
			messageType = 1;
		}catch(IncorrectInputException iie){
			logger.error("processRequest: " + iie.getMessage());
			replyText = "Nhan tin den Yahoo Messenger," +
				"soan:\nYM.tenNick:Noi dung" +
				"\nVidu:YM.banbe:Chao ban" +
				"\n\nD.ky nick:\nYM.DK.tenNick" +
				"\n\nNap tien cho nick:\nYM.NAP.tenNick" +
				"\n\nDT:1900000123";
			messageType = 22;
		}
		SMSResponse response = r.getResponse();
		response.setContentType(0);
		response.setMessageType(messageType);
		response.setInfo(replyText);
		return response;
	}

	/**
	 * Lay yeu cau tu hang doi va gui tin den Yahoo! Messenger;
	 */
	public void run() {
		// The first login happens before the loop; later logins come from deliverToYahoo or from
		// the YMException handler.
		this.ymSender.login();
		SMSRequest r = null;
		SMSResponse response;
		while(Server.isRunning()){
			try{
				r = (SMSRequest) getRequestQueue().dequeue();
				//process the request;
				if ((response = deliverToYahoo(r)) != null){
					getResponseQueue().enqueue(response);
				}else{
					logger.log("run: processRequest returns null.");
				}
			} catch (YMException ymex){
				// On a Messenger failure the request is queued again and the session is restarted,
				// so the message is retried after a fresh login; other exceptions drop the
				// request.
				logger.error("run: " + ymex.getMessage());
				//Put the request into the queue again;
				this.getRequestQueue().enqueue(r);
				//Reset the session; Try to login now;
				this.ymSender.stopSession();
				this.ymSender.login();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}//while
		//Ensure logout the Yahoo! Service
		this.ymSender.logout();
	}

}
