package ma.internals;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.gregorie.environ.ReportError;

import se.datadosen.component.ControlPanel;

/**
 * Display an archived message with its headers and body
 * 
 */
public class MessageWindow extends MAView {
    private static final long serialVersionUID = -2921867481798965351L;
    // Action buttons
    public final static int SEND_BUTTON = 0;
    public final static int DELETE_BUTTON = 1;
    
	/**
	 * Used as an index into both actionLabel and actionCode, so it must be SEND_BUTTON or
	 * DELETE_BUTTON. Any other value makes addContent throw ArrayIndexOutOfBoundsException.
	 */
	private int action = SEND_BUTTON;
    /**
     * Entries are ordered by the button constants (0 = send, 1 = delete). actionLabel and
     * actionCode must stay aligned entry for entry.
     */
    private String[] actionLabel = {"Send to user", "Delete message"};
    private int[] actionCode = {MessageWindowAction.DO_SEND,
            MessageWindowAction.DO_DELETE};
	
	// Menu elements
	private JMenu fileMenu = null;
	private JMenuItem quit = null;

	// Summary record
	private Summary summary = null;
	
	// Display elements of summary record
	private JTextField subject = null;
	private JTextField dateSent = null;
	private MultiAddress from = null;
	private MultiAddress to = null;
	private JTextField multipart = null;
	private BodyText body = null;
	
	/**
	 * @param theApp The application structure
	 * @param debug Debugging level
	 * @param re Reporting setup
     * @param action The action to be performed
	 */
	public MessageWindow(MAApplication theApp, int action, int debug,
			ReportError re) {
		super(theApp, debug, re);
		super.setTermination(false);
		this.action = action;
		// Window stays open on Cancel, etc
		// window actions handle closure
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// Add the listener to deal with actions such as close
		addWindowListener(new MessageWindowListener(theApp, debug, re));
		
		if (debug > 0) re.trace("MessageWindow constructor started");
		// Select size based on the size of the screen
		setBounds(setSize(screenSize.width, 10.0), setSize(screenSize.height, 5.0),
				setSize(screenSize.width, 60.0), setSize(screenSize.height, 60.0));
		if (debug > 0) re.trace("MessageWindow constructor finished");
	}
	
	/**
	 * Add the message information
     * 
     * @param summary The record summarising the message
	 */
	public void addContent(Summary summary) {
		if (debug > 0) re.trace("addContent(" + summary + ")");
		
		// Kept so that MessageWindowAction can fetch it through getSummary when sending or
		// deleting.
		this.summary = summary;
		
		// Menu structure
		JMenuBar mb = new JMenuBar();
		setJMenuBar(mb);
		fileMenu = new JMenu("File");
		// Exit
		quit = new JMenuItem("Exit");
		// The Exit menu item and the Cancel button both issue EXIT_RQST, so they close the window
		// in the same way.
		quit.addActionListener (new MessageWindowAction(theApp, this, action,
                MessageWindowAction.EXIT_RQST, debug, re));
		fileMenu.add(quit);
		mb.add(fileMenu);
		
		if (debug > 1) re.trace("addContent() - menu structure built");
		
		// Put lines around items for testing
		BorderFactory.createLineBorder(Color.black);
		
		// Content is vertical box
		Box content = Box.createVerticalBox();
		
		if (debug > 1)
			re.trace("addContent() - filling MessageWindow content pane");
		getContentPane().add(content);
		
		// Start with header information
		ControlPanel panel = new ControlPanel("Headings");
		panel.add("left", new JLabel("Subject: "));
		// Moving the caret to 0 makes a subject wider than the 50 visible columns show its start
		// rather than its end.
		subject = new JTextField(summary.getSubject(), 50);
		subject.setCaretPosition(0);
		subject.setEditable(false);
		subject.setBackground(Color.WHITE);
		panel.add("tab", subject);
		panel.add("br", new JLabel("Sent: "));
		dateSent = new JTextField(summary.getDate(), 20);
		dateSent.setEditable(false);
		dateSent.setBackground(Color.WHITE);
		panel.add("tab", dateSent);
		panel.add("br", new JLabel("From: "));
		// Add as much as we know (the archived form may have more)
		from = new MultiAddress(theApp, 1, 50, summary.getMdbk(), MAModel.SENDER, debug, re);
		panel.add("tab", from.getScrollPane());
		panel.add("br", new JLabel("To: "));
		// Add as much as we know (the archived form may have more)
		to = new MultiAddress(theApp, 3, 50, summary.getMdbk(), MAModel.RECIPIENT, debug, re);
		panel.add("tab", to.getScrollPane());
		panel.add("br", new JLabel("Multi-part? "));
		multipart = new JTextField(summary.getMultiPartFlag(), 5);
		multipart.setCaretPosition(0);
		multipart.setEditable(false);
		multipart.setBackground(Color.WHITE);
		panel.add("tab", multipart);
		content.add(panel);
		
		// Add the body of the message
		body = new BodyText(theApp, 10, 50, summary.getMdbk(), debug, re);
		content.add(body.getScrollPane());
		
		// Finish off with the action buttons
		ControlPanel actPanel = new ControlPanel("Actions");
		// One shared size keeps the action button and the Cancel button the same width.
		Dimension defActButtDim = new Dimension(135, 30);
		actPanel.add("center", new MAButton(actionLabel[action],
                defActButtDim, new MessageWindowAction(theApp, this, action,
					actionCode[action], debug, re)));
		actPanel.add(new MAButton("Cancel", defActButtDim, new
                MessageWindowAction(theApp, this, action,
				MessageWindowAction.EXIT_RQST, debug, re)));
		content.add(actPanel);
		
		// Display the window
		pack();
		// Shown only after every component is added and pack() has sized the window to them.
		setVisible(true);
		if (debug > 0) re.trace("addContent() - MessageWindow finished");
	}
    
    /**
     * @return the summary
     */
    @Override
    public Summary getSummary() {
        return summary;
    }
}
