package ma.internals;

import java.awt.event.ActionEvent;
import java.io.InputStream;

import javax.swing.JOptionPane;

import org.gregorie.environ.ReportError;

/**
 * Takes the actions coming out of MessageWindow
 * 
 */
public class MessageWindowAction extends MAListener {

	/**
	 * These values index ts for tracing, so ts must name each code in the same order.
	 */
	static final int EXIT_RQST = 0;
	static final int DO_SEND = 1;
	static final int DO_DELETE = 2;

	/* User action */
	private int actionButton = MessageWindow.SEND_BUTTON;
    /* Translation table */
    static final String[] ts = {"EXIT_RQST", "DO_SEND", "DO_DELETE"};
	/* If something fails */
	private String errorText = "";
	
    /**
	 * @param theApp The application structure
	 * @param view The message window that initiated this request
     * @param actionButton The user's selected action
	 * @param type Selects the action required
	 * @param debug Debugging level
	 * @param re Reporting setup
	 */
	public MessageWindowAction(MAApplication theApp, MAView view,
            int actionButton, int type, int debug, ReportError re)  {
		super(theApp, view, type, debug, re);
        this.actionButton = actionButton;
	}

	/**
	 * @param event The action
	 */
	@Override
	public void actionPerformed(final ActionEvent event) {
		MAView parentWindow = null;
		if (debug > 0) re.trace("actionPerformed: " + ts[type] + " (" + type +
				")");
		switch(type)
		{
		case EXIT_RQST:
			// Return to the correct parent window in the right mode
			view.dispose();
			parentWindow = theApp.getMessageWindowParent();
            // Only a window opened for deleting refreshes the parent's details on exit. A send
            // window leaves them untouched.
            if (actionButton == MessageWindow.DELETE_BUTTON) {
                parentWindow.displayDetails();
            }
            theApp.unsetMessageWindow();
			break;
		case DO_SEND:
            // A failed send is fatal: errorDialogue shows errorText and then exits the program.
            if (!sendMessage()) {
                errorDialogue(errorText);
            } else {
                view.dispose();
            	parentWindow = theApp.getMessageWindowParent();
                theApp.unsetMessageWindow();
            }
			break;
		case DO_DELETE:
                // The parent is always refreshed afterwards, because the listed message no longer
                // exists.
                deleteMessage();              
                view.dispose();
		// If we deleted the message it's gone
        parentWindow = theApp.getMessageWindowParent();
        parentWindow.displayDetails();
        theApp.unsetMessageWindow();
			break;
		default:
			errorDialogue("Undefined action requested");
		}
	}
    
    /**
     * Delete a message from the database
     */
    private void deleteMessage() {
        // Take the sdbk from the summary
        Summary summary = view.getSummary();
        theApp.getModel().deleteCompleteMessage(summary);      
    }
    
    /**
     * Display an error
     * @param message The message to be displayed
     */
    private void errorDialogue(String message) {
        // Every error reported here ends the JVM with status 1 once the dialog is dismissed.
        JOptionPane.showMessageDialog(null, message, "Fatal Error",
                JOptionPane.ERROR_MESSAGE);
        System.exit(1);
    }
	
    /**
     * Send a message
     * @return true for success
     */
    private boolean sendMessage() {
        String searchUser = null, mailArchiveUser = null, subjectLine = null;
        
        String smtpServer = model.getSmtpServer();
        String smtpUser = model.getSmtpUser();
        String smtpPassword = model.getSmtpPassword();
        OutputMessage archiveReturn = new OutputMessage(smtpServer, smtpUser,
                smtpPassword, debug, re);
        searchUser = theApp.getSearchUser();
        mailArchiveUser = theApp.getMailArchiveUser();
        Summary summary = view.getSummary();
        String summarySubject = summary.getSubject();
        // For example, the subject "Budget" becomes "Archived: Budget". The mail goes from the
        // archive user to the search user.
        subjectLine = "Archived: " + summarySubject;

        InputStream messageBody = null;
        
            // Create the message
            archiveReturn.createMessage(searchUser, mailArchiveUser, subjectLine);
            
            archiveReturn.addTextPart("This is the Mail Archive,\n\nYour " +
            		"archive retrieval is attached.");
                
            // Retrieve the full message body ready
            
            messageBody = model.getMessageBody(summary.getMdbk());
            
            archiveReturn.addMessagePart(messageBody, summarySubject);
        
        
        // Send the whole lot!
        final boolean success = archiveReturn.send();
		// Copied whatever the outcome, but it is shown only when the send fails.
		errorText = archiveReturn.getError();
		// Dump the completed message
        if (debug > 1) {
            // At debug level 2 and above, the built message is dumped after sending.
            new DiagnosePart(debug, re).dumpPart(archiveReturn.getMessageReference(), 0);
        }
        
		if (debug > 0)
			re.trace(success + " = sendMessage()");
		return success;
    }
}
