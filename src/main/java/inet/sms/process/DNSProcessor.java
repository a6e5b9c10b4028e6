/*
 * Answers SMS requests of the form "DNS <domain>" by checking whether the domain resolves, and
 * queues one reply per request. The run loop takes a request, cuts the domain out of its text, and
 * asks a single configured resolver for NS, then A, then CNAME records. It stops at the first type
 * that returns a successful lookup and lists that type's records in the reply. If none succeed,
 * the reply says the domain is not registered. A missing or malformed domain gets a usage or
 * invalid-domain text instead.
 */
package inet.sms.process;

import inet.pdu.SMSRequest;
import inet.pdu.SMSResponse;
import inet.util.Logger;
import inet.util.StringTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DNSProcessor extends Processor {
	private Logger logger = null;
	
	public DNSProcessor() {
		super();
		// Only the response queue is set here; run reads the request queue from whatever the
		// Processor base holds.
		this.setResponseQueue(Server.getResponseQueue());
		this.logger = new Logger(this.getClass().getName());
	}
	
	/**
	 * The order sets priority: NS is tried first and A only if NS fails, so a domain with NS
	 * records never reports its A address.
	 */
	private static int type[] = {Type.NS, Type.A, Type.CNAME};

	/** The resolver setting of ./conf/dns.conf; the provider's own server when unset. */
	private static String resolverAddress() throws IOException {
		Properties conf = new Properties();
		File file = new File("./conf/dns.conf");
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				conf.load(in);
			}
		}
		// The default is used when the file is absent or has no resolver key. The file is re-read
		// on every lookup, so an edit takes effect without a restart, and a read error reaches
		// run's generic catch as an IOException.
		return conf.getProperty("resolver", "203.0.113.10");
	}

	public void run() {
		this.logger.log("running...");
		while (Server.isRunning()) {
			try {
				SMSRequest msg = (SMSRequest) this.getRequestQueue().dequeue();
				String domain = null;
				String command = null;
				String replyText = null;
				int messageType = 0;
				
				String requestInfo = msg.getInfo();
				try {
					// The prefix check ignores case, but the domain is cut from the original text.
					// So "dns Abc.vn" is accepted and keeps "Abc.vn" after the three command
					// letters are dropped and StringTool strips leading characters.
					if (requestInfo.toUpperCase().startsWith("DNS")) {
						command = "DNS";
						domain = StringTool.removeSpecialCharsInFront(requestInfo.substring(3));
						int j;
						// The test is "> 0", so a '>' or '/' at the very start is kept. "abc.vn/x"
						// becomes "abc.vn" and "abc.vn>y" becomes "abc.vn".
						if ((j = domain.indexOf(">")) > 0) {
							domain = domain.substring(0, j);
						}
						
						if ((j = domain.indexOf("/")) > 0) {
							domain = domain.substring(0, j);
						}
					}
					
					// Text not starting with DNS, or an empty domain, gets the usage reply rather
					// than a lookup.
					if (!"DNS".equals(command) || domain == null || domain.length() <= 0) {
						replyText = "De tra cuu xem ten mien da duoc dang ky hay chua, soan tin:\nDNS <domain>\nVidu:\nDNS dichvu.example\n\nGui Email, soan:\nEMAIL <D/cEmail>#Noi dung\n\nHoTro:1900123456";						
						messageType = 22;
					} else {
						
						
						boolean registered = false;
						
						for (int i = 0; i < type.length; i++) {
							this.logger.log("Lookup with type=" + type[i]);
							
				            // The Lookup constructor throws TextParseException for a name it
				            // cannot parse, which lands in the invalid-domain catch below.
				            Lookup look = new Lookup(domain, type[i]);
				            // Every lookup goes to this one resolver (resolver in ./conf/dns.conf) rather
				            // than the system resolver.
				            look.setResolver(new SimpleResolver(resolverAddress()));			            
				            Record []records = look.run();
							
							/** Check whether the request was successful */
				            if (look.getResult() != Lookup.SUCCESSFUL) {
	                            /**
                                 * The request was not successful
								 * obtain and log the error */
			                    int errorNum = look.getResult();
			                    // A failed type is only logged, and the loop moves on to the next
			                    // record type.
			                    if (errorNum == Lookup.HOST_NOT_FOUND)
			                    	this.logger.log("The host does not exist.");
			                    else if (errorNum == Lookup.TRY_AGAIN)
			                    	this.logger.log("The lookup failed due to a network error.");
			                    else if (errorNum == Lookup.TYPE_NOT_FOUND)
			                    	this.logger.log("The host exists, but has no records associated with the queried type.");
			                    else if (errorNum == Lookup.UNRECOVERABLE)
			                    	this.logger.log("The lookup failed due to a data or server error.");
			                    else
			                    	this.logger.log(look.getErrorString());
				            } else {
								// Each branch casts to the record class of the queried type and
								// adds one line per record under a header naming the upper-cased
								// domain.
								if (type[i] == Type.NS) {
									replyText = domain.toUpperCase() + " da duoc dang ky tren cac may chu:";
									NSRecord rc;
									/** ...append the records to the reply. */
									for (int j = 0; j < records.length; j++) {
										rc = (NSRecord) records[j];
										replyText = replyText + "\n" + rc.getTarget().toString().toLowerCase();
									}
								} else if (type[i] == Type.A) {
									replyText = domain.toUpperCase() + " da duoc dang ky voi dia chi:";
									ARecord rc;
									/** ...append the records to the reply. */
									for (int j = 0; j < records.length; j++) {
										rc = (ARecord) records[j];
										replyText = replyText + "\n" + rc.getAddress().getHostAddress();
									}
								} else if (type[i] == Type.CNAME) {
									replyText = domain.toUpperCase() + " da duoc dang ky tren cac may chu:";
									CNAMERecord rc;
									/** ...append the records to the reply. */
									for (int j = 0; j < records.length; j++) {
										rc = (CNAMERecord) records[j];
										replyText = replyText + "\n" + rc.getTarget().toString().toLowerCase();
									}
								} 

								// The break keeps later types from being queried once one has
								// answered.
								registered = true;
								break;
				            }
						}
						
						// Reached only when all three lookups failed.
						if (!registered)
							replyText = domain.toUpperCase() + " chua ton tai tren he thong may chu DNS.\nHay lien he so 1900123456 de dang ky ten mien nay; Xem chi tiet tai http://dichvu.example.";
											
					}
				} catch (TextParseException e) {
					// The message type is 22 on this path and on both help paths, while lookup
					// replies keep 0.
					replyText = "Ten mien khong hop le! Trong ten mien phai co dau cham (.) phan cach; ket thuc bang .com, .net, .org, .vn,...\nVidu: dichvu.example\nGoi 1900123456 de duoc ho tro";
					messageType = 22;
				} catch (Exception e) {
					this.logger.error("processRequest: " + e.getMessage());
					replyText = "De tra cuu xem ten mien da duoc dang ky hay chua, soan tin:\nDNS <domain>\nVidu:\nDNS dichvu.example\n\nGui Email, soan:\nEMAIL <D/cEmail>#Noi dung\n\nHoTro:1900123456";						
					messageType = 22;
				}
								
				// The command code is always "DNS", whatever the request text was.
				SMSResponse smsMessage = msg.getResponse();
				smsMessage.setCommandCode("DNS");
				smsMessage.setContentType(0);
				smsMessage.setMessageType(messageType);
				smsMessage.setInfo(replyText);	
				this.getResponseQueue().enqueue(smsMessage);
			} catch (Exception e) {
				this.logger.error("run: " + e.getMessage());
			}
		}
	}
}
