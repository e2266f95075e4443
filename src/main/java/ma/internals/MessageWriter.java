package ma.internals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

import net.fortuna.mstor.MStorStore;
import net.fortuna.mstor.connector.mbox.MboxFolder;

import org.gregorie.environ.ReportError;

/**
 * Write messages to a named mbox file.
 */
public class MessageWriter {
	private Session session = null;
	private MStorStore store = null;
	private MboxFolder folder = null;
	/**
	 * Prefixes the file name to form the store URL. For example, "rejects.mbox" becomes
	 * "mstor:rejects.mbox".
	 */
	private String protocol = "mstor";
	private String outBoxName = null;
	/**
	 * Starts as "OK" and is only overwritten on failure. After a later success it still holds the
	 * last failure text.
	 */
	private String error = "OK";
	private int debug = 0;
	private ReportError re = null;
	
	/**
	 * Message writer constructor
	 * @param debug Debugging level
	 * @param re Reporting facility
	 */
	public MessageWriter(int debug, ReportError re) {
		this.debug = debug;
		this.re = re;
	}
	
	/**
	 * Return any error reason
	 * @return The error message for the last operation
	 */
	public String getError() {
		return error;
	}
	
	/**
	 * Open writer on a named file
	 * @param outBoxName The file to write to
	 * @return true if OK
	 */
	public boolean open(String outBoxName) {
		boolean rc = false;
		if (debug > 1) re.trace("open(" + outBoxName + ")");
		this.outBoxName = outBoxName;
		try {
			// Set up the access properties
			MailProperties props = new MailProperties();
			
			if (debug > 2) re.trace(props.toString());
			// getDefaultInstance returns the JVM-wide shared session, so properties passed on
			// later calls have no effect.
			session = Session.getDefaultInstance(props.get());
			// JavaMail protocol tracing starts at debug level 4.
			session.setDebug(debug >= 4);
			// Open the file through the store
			URLName url = new URLName(protocol + ":" + outBoxName);
			store = new MStorStore(session, url);
			store.connect();
			// Check that the mbox file exists
			File fd = new File(outBoxName);
			// A missing mbox file is created empty. createNewFile throws IOException if the parent
			// directory is absent, and that is reported as a creation error.
			if (!fd.exists()) fd.createNewFile();
			// The folder is built straight from the File, separate from the connected store.
			folder = new MboxFolder(fd);
			rc = true;
		} catch (MessagingException e) {
			error = e.toString() + " opening the mailbox";
		} catch (IOException e) {
			error = e.toString() + " creating the " + outBoxName + " mbox file";
		}
		if (debug > 0) re.trace(rc + " = open(" + outBoxName + ")");
		return rc;
	}
	
	/**
	 * Open writer for mailbox
	 * @param mailBox The mailboxes in use
	 * @param boxId The mailbox to write to
	 * @return Success flag
	 */
	public boolean open(MailBox mailBox, int boxId) {
		if (debug > 0) re.trace("open(" + mailBox + "," + boxId + ")");
		return open(mailBox.getFileName(boxId));
	}
	
	/**
	 * Write a message to the existing mailbox file
	 * @param message The message
	 * @return Success flag, error string, if any, in getError()
	 */
	public boolean write(Message message) {
		boolean rc = false;
		if (debug > 1) re.trace("write(" + message + ")");
		// Save the message to the mbox
		try {
			Message[] messages = new Message[1];
			messages[0] = message;
			// Requires a successful open, because folder stays null until then.
			folder.appendMessages(messages);
			rc = true;
		} catch (MessagingException exception) {
			error = exception.toString() + " writing a message to " + outBoxName;
		}
		if (debug > 0) re.trace(rc + " = write(" + message + ")");
		return rc;
	}
	
	/**
	 * Write a message generated from an input stream into an existing
	 * mailbox file
	 * @param inFile The message to be written
	 * @return Success flag, error string, if any, in getError()
	 */
	public boolean write(InputStream inFile) {
		boolean rc = false;
		if (debug > 1) {
			re.trace("write(InputStream)");
		}
		try {
			// Parses the whole stream as one MIME message, using the session set up by open.
			MimeMessage message = new MimeMessage(session, inFile);
			Message[] messages = new Message[1];
			messages[0] = message;
			folder.appendMessages(messages);
			rc = true;
		} catch (MessagingException exception) {
			error = exception.toString() + " writing a message to " + outBoxName;
		}
		if (debug > 0) re.trace(rc + " = write(InputStream)");
		return rc;
	}
	
	/**
	 * Close the mailbox store
	 * @return Success flag, error string, if any, in getError()
	 */
	public boolean close() {
		boolean rc = false;
		if (debug > 1) re.trace("close()");
		// Close the output mbox file
		try {
			store.close();
			rc = true;
		} catch (MessagingException exception) {
			error = exception.toString() + " closing " + outBoxName;
		}
		if (debug > 0) re.trace(rc + " = close()");
		return rc;
	}
	
	/**
	 * Write a message from some compound mailbox to the indexed part of
	 * a compound reject mailbox
	 * @param message The message to write
	 * @param mailBox The masterbox list
	 * @param boxId The index of the mailbox to write to in the master box list
	 * @return true if all went well
	 */
	public boolean writeReject(Message message, MailBox mailBox, int boxId) {
		if (debug > 1) re.trace("writeReject(" + message + "," + mailBox.toString() +
			 ","  + boxId + ")");
		// The message is written only if the mailbox opened, and an opened mailbox is always
		// closed. getError then holds the text from the step that failed, or from close if both
		// write and close failed.
		boolean rc = open(mailBox, boxId);
		// Right output mailbox open?
		if (rc) {
			rc = write(message);
			// Closed whether or not the message was written
			rc = close() && rc;
		}
		if (debug > 0) re.trace(rc + "writeReject(" + message + "," + 
				mailBox.toString() + "," + boxId + ")");
		return rc;
	}
}
