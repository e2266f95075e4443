package ma.internals;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.gregorie.environ.ReportError;

/**
 * Create a message as an output message ready to be sent.
 * 
 */
public class OutputMessage {
    /**
     * Starts as "OK" and is never reset, so it holds the most recent failure.
     */
    private String error = "OK";

    private String host, user, password;
    
    private int debug = 0;
    private ReportError re = null;

    // Session properties
    private Session session = null;
    // Message components
    
    // From and to addresses (we use only one recipient)
    InternetAddress[] recipient = new InternetAddress[1];
    InternetAddress sender = null;
    
    private MimeMessage msg = null;
    private MimeMultipart body = null;
    
    // Have text or mime parts been added
    private boolean msgReady = false;
    
    /**
     * Must be cleared by allowArchiving before createMessage, because the header is added there.
     */
    private boolean useMailArchiveMessageHeader = true;
    
    public OutputMessage(String host, String user, String password, int debug, ReportError re)
    {
        this.host = host;
        this.user = user;
        this.password = password;
        this.debug = debug;
        this.re = re;
    }
    
    /**
     * Must run before addTextPart, addMessagePart and send, which all depend on the session,
     * message and body set here.
     */
    public boolean createMessage(String searchUser, String mailArchiveUser, String subject) {
    boolean rc = true;
    MailArchiveMessageHeader mailArchiveMessageHeader = new MailArchiveMessageHeader();
    if (debug > 1) {
        re.trace("createMessage(" + searchUser + "," + mailArchiveUser + "," + subject + ")");
    }
    try {
        // getInstance creates a fresh session from the system properties rather than the shared
        // default one.
        session = Session.getInstance(System.getProperties());
        session.setDebug(debug >= 4);
        msg = new MimeMessage(session);
        recipient[0] = new InternetAddress(searchUser);
        sender = new InternetAddress(mailArchiveUser);
        msg.setFrom(sender);
        msg.setRecipients(Message.RecipientType.TO, recipient);
        msg.setSubject(subject);
        msg.setSentDate(new Date());
        if (useMailArchiveMessageHeader) {
            msg.addHeader(mailArchiveMessageHeader.getName(), mailArchiveMessageHeader.getValue());
        }
        // The multipart is filled by the add methods and set into the message only in send.
        body = new MimeMultipart();
    } catch (AddressException e) {
        // AddressException extends MessagingException, so its catch must come first for this text
        // to be used.
        error = e.getMessage() + " adding headers";
        rc = false;
    } catch (MessagingException e) {
        error = e.getMessage(); 
        rc =  false;
    }
	if (debug > 1) {
		re.trace(rc + " = createMessage()" + (rc? "" : " " + error));
	}
    return rc;
}
    
    /**
     * Failure is recorded only in error, because nothing is returned.
     */
    public void addTextPart(String text) {
    boolean rc = true;
    // Add the plain text part of the message.
    MimeBodyPart mbp = new MimeBodyPart();
    try {
        mbp.setText(text);
        body.addBodyPart(mbp);
        msgReady = true;
    } catch (MessagingException e) {
        error = e.getMessage() + " adding text part";
        rc = false;
    }
    if (debug > 1) {
        re.trace(rc + " = addTextPart()");    
    }
}
    
    /**
     * Add a new file as a message attachment for later forwarding
     * @param inputStream The message to send
     * @param subject The subject heading of the message
     * @return The success state of the operation
     */  
    public boolean addMessagePart(InputStream inputStream, String subject) {
    boolean rc = true;
    final String suffix = ".eml";
    String name = null;
    // For example, "Budget" gives "Budget.eml", and an empty subject gives "no_name.eml".
    if (subject.length() == 0) {
        name = new String("no_name" + suffix);
    } else {
        name = new String(subject + suffix);
    }
    try {
        // Pull the whole content from the inputstream into a byte array
        byte[] content = inputStream.readAllBytes();
        inputStream.close();
        if (debug > 3) {
            re.trace("Content is " + content.length + " bytes");
            // Decodes with the platform default charset, for tracing only.
            String text = new String(content);
            re.trace("Message Part is " + text.length() + " chars");
            re.trace("---------------Message Part contents---------------");
            re.trace(text);
            re.trace("-----------End of Message Part contents------------");
        }
        // The raw bytes become a message/rfc822 part, offered as an attachment under the name
        // built above.
        MimeBodyPart mbp1 = new MimeBodyPart(MimeType.attachedMessage(), content);
        mbp1.setDisposition(Part.ATTACHMENT);
        mbp1.setFileName(name);
        body.addBodyPart(mbp1);
        msgReady = true;
    } catch (MessagingException e) {
        error = e.getMessage() + " adding message part";
		rc = false;
    } catch (IOException e) {
        error = e.getMessage() + " adding message part";
		rc = false;
    }
	if (debug > 1) {
		re.trace(rc + " = addMessagePart()");
	}
	return rc;
}

    /**
     * Leave out the mail archive header so that the message can be archived.
     */
    public void allowArchiving() {
        useMailArchiveMessageHeader = false;
    }
    
    /**
     * Return any error message
     * @return The error from the last action
     */
    public String getError() {
        return error;
    }
    
    /**
     * Return the new message reference
     * @return The new message
     */
    public Message getMessageReference() {
        return this.msg;
    }
    
    /**
     * Send the message out to the SMTP server.
     * @return The success state of the operation
	 */
	public boolean send() {
		boolean rc = false;
		if (debug > 0)
			re.trace("send() - MTA=" + host + ", user=" + user + ", password=" + 
				"********");
		// Refuses to send until at least one part has been added successfully.
		if (msgReady) {
			try {
				Transport transport = session.getTransport("smtp");
				transport.connect(host, user, password);
				if (debug > 1) {
					URLName  uName = transport.getURLName();
					re.trace("Connected to " +  uName.toString());
				}
				// The body is set only now. saveChanges then updates the MIME headers before the
				// message is sent.
				msg.setContent(body);
				msg.saveChanges();
				// Delivery goes to the recipient array, whatever addresses the headers hold.
				transport.sendMessage (msg, recipient);
				transport.close();
				rc = true;
			} catch (NoSuchProviderException e) {
				// NoSuchProviderException extends MessagingException, so it must be caught first.
				error = "Getting transport: " + e.toString();
			} catch (MessagingException e) {
				error = "Sending a message: " + e.toString();
			}
		} else {
			error = "No message to send";
		}
		if (debug > 0)
			re.trace(rc + " = send()" + (rc ? "" : " - " + error));
		return rc;
	}
}
