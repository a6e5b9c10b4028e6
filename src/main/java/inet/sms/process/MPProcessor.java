/*
 * Turns a text-on-picture SMS request into a reply that links to a generated image. run takes
 * requests from the request queue. processRequest splits each message into a media code, a photo
 * id and the text, draws the text onto the stored photo through Text2Image, stores the result with
 * TextPhotoDAO and builds the link reply. For gift requests, prepareTangBanBeMessages adds two
 * plain text notices, and every reply is then put on the response queue. The response and
 * requestInfo fields are overwritten by each request.
 */
package inet.sms.process;

import inet.db.media.MediaDAO;
import inet.db.media.ThongKeDAO;
import inet.db.myphoto.MyPhoto;
import inet.db.myphoto.MyPhotoDAO;
import inet.db.push.TextPhotoDAO;
import inet.image.Text2Image;
import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.Queue;
import inet.util.StringTool;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class MPProcessor extends Processor {

	private Logger logger = null;
	private MyPhotoDAO myPhotoDao = new MyPhotoDAO();
	private Text2Image textRenderer = new Text2Image();
	private TextPhotoDAO textPhotoDao = new TextPhotoDAO();
	private ThongKeDAO statsDao = new ThongKeDAO();

	/**
	 * Codes are tried in list order as prefixes of the leading digits, so the first one that
	 * matches wins. Only the no-argument constructor fills this list, from MediaDAO plus "9". With
	 * the queue constructor it stays empty, and every request falls to the two-digit rule in
	 * processRequest.
	 */
	private Vector mediaCodes = new Vector();
	private String helpText = null;

	private String requestInfo = null;
	private SMSResponse response = null;

	public MPProcessor(Queue requestQueue, Queue responseQueue) {
		setRequestQueue(requestQueue);
		setResponseQueue(responseQueue);
		logger = new Logger(this.getClass().getName());
	}

	public MPProcessor() {
		setResponseQueue(Server.getResponseQueue());
		logger = new Logger(this.getClass().getName());
		mediaCodes.addAll((new MediaDAO()).findAllCodes());
		mediaCodes.add("9");
		logger.log(" MediaCodes = " + mediaCodes);
	}

	/**
	 * @param request SMSRequest
	 * @return Collection
	 */
	private Collection processRequest(SMSRequest request) {

		// Returns a help reply when the text is empty or when any lookup, rendering or storage
		// step throws. Otherwise it returns the link reply plus, for gifts, the two notices. The
		// two help texts differ only in the sample image code.
		Vector responses = new Vector();
		response = request.getResponse();

		requestInfo = request.getInfo();
		// Everything after the command code: info "MP 912 Chuc vui ve" with code "MP" gives "912
		// Chuc vui ve". An info shorter than the code throws here, outside the try block, so run
		// catches it and no reply is sent.
		String imageInfo = requestInfo.substring(request.getCommandCode().length()).trim();

		/**
		 * get all digit & test if request contains good images info
		 */
		String mediaCode = "";
		char c;
		String imageId = "";

		// Collects only the unbroken run of digits at the start, and the text begins at the first
		// non-digit. So "912 Chuc" yields id "912" and text " Chuc" before
		// StringTool.removeSpecialCharsInFront.
		for (int ii = 0; ii < imageInfo.length(); ii++) {
			c = imageInfo.charAt(ii);
			if (c >= '0' && c <= '9') {
				imageId += c;
			}
			else {
				break; //all digits until first special chars, else text
			}
		}
		String text = imageInfo.substring(imageId.length());
		text = StringTool.removeSpecialCharsInFront(text);

		/**
		 * search known mediaCodes at the start of the digits
		 */
		for (int ii = 0; ii < mediaCodes.size(); ii++) {
			// With "9" in the list and no earlier code matching, digits "912" become media code
			// "9" and id "12".
			String rMediaCode = (String) mediaCodes.get(ii);
			if (imageId.startsWith(rMediaCode)) {
				mediaCode = rMediaCode;
				imageId = imageId.substring(rMediaCode.length());
				break;
			}
		}

		//no known mediaCode: 3+ digits take the first 2 digits as mediaCode
		if ("".equals(mediaCode)) {
			// With no known code, digits "912" give media code "91" and id "2". A two-digit id
			// such as "12" stays whole under media code "0".
			if (imageId.length() >= 3) {
				mediaCode = imageId.substring(0, 2);
				imageId = imageId.substring(2);
			}
			else {
				mediaCode = "0"; //default
			}
		}
		logger.log("  MediaCode=" + mediaCode + "  ImageId = " + imageId + "  Text = " +
				   text);

		// An empty text leaves nothing to draw, so the sender gets usage help instead of an image.
		if (text.length() <= 0) {
			helpText = "Them chu vao hinh nen co san,soan:\n" +
					   request.getCommandCode() +
					   " MaHinh NoiDung\nMaHinh=1,2,..\n"
					   + "NoiDung < 50 ky tu, khong dau.\nVidu: " +
					   request.getCommandCode() +
					   " 1 Chuc vui ve\n\nwww.textportal.example\nDT:1900000000";
			response.setInfo(helpText);
			response.setContentType(0);
			response.setMessageType(2);

			responses.add(response);
			return responses;
		}

		try {
			// An empty id, as when the message has no leading digits, makes the BigDecimal
			// constructor throw NumberFormatException, which ends in the help reply of the catch
			// block.
			BigDecimal quizId = new BigDecimal(imageId);
			byte[] imageContent = myPhotoDao.getContentOta(quizId);

			MyPhoto myPhoto = myPhotoDao.getRow(quizId);
			// The photo bytes and their alignment and color settings are loaded into the renderer
			// before the text is drawn, and getBytes then supplies the rendered image that is
			// stored.
			textRenderer.reset(imageContent, myPhoto.getHAlign(), myPhoto.getVAlign(), myPhoto.getTextColor());
			textRenderer.drawString(text);

			// Truncation happens after drawing, so the image carries the full text while the SMS
			// repeats at most 20 characters plus "..".
			if (text.length() > 20) {
				text = text.substring(0, 20) + "..";
			}

			// The returned id goes into the link's query string, which ties the image URL under
			// PUSH_SERVER_URL/textimage/ to this stored row.
			String id = textPhotoDao.insertRow(request.getReceiverNumber(), request.getSenderNumber(), textRenderer.getBytes());
			String info = request.getCommandCode() + " " + mediaCode +
						  imageId + " " + text + ":" +
						  DAConfig.PUSH_SERVER_URL + "/textimage/" + imageId +
						  ".gif?id=" + id;

			response.setInfo(info);
			response.setContentType(8);
			if (request.isTangBanBe()) {
				response.setMessageType(11);
			}
			else {
				response.setMessageType(1);
			}

			responses.add(response);

			/**
			 * SMS cho người tặng và người được tặng để cùng tải ảnh
			 * Hệ thống sẽ gửi tin tặng tới người được tặng
			 * Hệ thống gửi 1 tin tới người tặng: xác nhận đã gửi
			 */
			if (request.isTangBanBe()) {
				StringBuffer sb = new StringBuffer();
				sb.append("Hinh anh ban yeu cau da duoc gui den so ").append(
						request.getReceiverNumber());
				sb.append(".\nXem chi tiet tai www.textportal.example\nHoTro: 1900000000");
				String moMsgForBanNhan = sb.toString();

				sb = new StringBuffer();
				sb.append("So DT ").append(request.getSenderNumber()).append(
						" tang ban hinh anh nay (").append(request.getCommandCode());
				sb.append(" ").append(mediaCode).append(imageId).append(" ").append(text).
						append(").\n");
				sb.append("Chi tiet tai http://textportal.example\nHoTro: 1900000000");
				String moMsgForSender = sb.toString();

				Collection tangBanBeMessages = prepareTangBanBeMessages(request,
						moMsgForBanNhan, moMsgForSender);
				responses.addAll(tangBanBeMessages);
			}

			// Counted only after all replies are built; a request that fails reaches the catch
			// block first and is not counted.
			statsDao.increaseDownloadCounter(request.getCommandCode(), "mp", mediaCode);

			return responses;
		}
		catch (Exception e) {
			e.printStackTrace();
			//response with help message
			helpText = "Them chu vao hinh nen co san,soan:\n" +
					   request.getCommandCode() +
					   " MaHinh NoiDung\nMaHinh=1,2,..\n"
					   + "NoiDung < 50 ky tu, khong dau.\nVidu: " +
					   request.getCommandCode() +
					   " 91 Chuc vui ve\n\nwww.textportal.example\nDT:1900000000";

			response.setInfo(helpText);
			response.setContentType(0);
			response.setMessageType(2);

			responses.add(response);
			return responses;
		}

	}

	/**
	 * Gift messages: a text back to the sender and a text to the receiver.
	 */
	private Collection prepareTangBanBeMessages(SMSRequest request, String msgForSender, String msgForReceiver) {
		// Each notice comes from its own request.getResponse() call. The second parameter goes
		// back to the response's sender number, and the third keeps the response's default
		// addressing. processRequest passes the delivery confirmation second and the notice naming
		// the giver third.
		Vector messages = new Vector();

		SMSResponse senderResponse = request.getResponse();
		senderResponse.setContentType(0);
		senderResponse.setMessageType(1);
		senderResponse.setReceiverNumber(senderResponse.getSenderNumber());
		senderResponse.setInfo(msgForSender);
		messages.add(senderResponse);

		SMSResponse receiverResponse = request.getResponse();
		receiverResponse.setContentType(0);
		receiverResponse.setMessageType(11);
		receiverResponse.setInfo(msgForReceiver);
		messages.add(receiverResponse);

		return messages;
	}

	/**
	 * Loops until Server stops running. An exception from dequeue, processing or enqueue is logged
	 * and the loop takes the next request, so a request that failed before its replies were built
	 * gets no reply.
	 */
	public void run() {
		Collection responses;
		// processRequest() while the server is running
		while (Server.isRunning()) {
			try {
				SMSRequest request = (SMSRequest)getRequestQueue().dequeue();
				responses = processRequest(request);
				for (Iterator i = responses.iterator(); i.hasNext(); )
				{
					getResponseQueue().enqueue(i.next());
				}
			}
			catch (Exception e) {

				logger.error("run: " + e.getMessage());
				e.printStackTrace();
				continue;
			}
		}
	}

}
