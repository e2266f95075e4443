package ma.internals;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import org.gregorie.environ.ReportError;

import se.datadosen.component.ControlPanel;
import se.datadosen.component.RiverLayout;

/*============================================================================*/
/**
 * This class provides the UI shown when the user clicks on the address list in
 * the MA main window. It displays the details of the selected address and
 * allows the user to amend its name and the two flags: archived and self.
 *
 * It also shows the details about the address, namely:
 *  - the number of messages sent & received
 *  - the messages to/from the address, limited to MESSAGES rows unless
 *    all messages were requested
 */

public class AddressDialogue extends MAView
  /*============================================================================*/
{
    /*------------------------------------------------*
     * Constants.                                     *
     *------------------------------------------------*/
    private static final long serialVersionUID = 214563063821204336L;

    /*------------------------------------------------*
     * Fields.                                        *
     *------------------------------------------------*/
    public static int MESSAGES = 12;
    /**
     * A row limit of 0 means no limit, because displayDetails() only counts a list as over the
     * limit when the limit is above 0. MESSAGES is both the default limit and the summary table
     * height.
     */
    public static int ALL_MESSAGES = 0;

    /**
     * Each of these is paired with the screen width or height through setSize(). FRAME_W also sets
     * the summary table width in addContent().
     */
    private static double OFFSET_H =  20.0 ,
                          OFFSET_V =  10.0 ,
                          FRAME_W  =  50.0 ,
                          FRAME_D  =  75.0   ;
    /**
     * Button size in pixels, shared by all four buttons.
     */
    private static int BUTTON_W = 135,
                       BUTTON_D = 30;
    
    private JTextField    email = new JTextField ("", 30), name = new JTextField ("", 30);
    private JCheckBox     archivable = new  JCheckBox(), self = new  JCheckBox();
    private JTextField    sent = new JTextField ("", 5), received = new JTextField ("", 5);
    private SummaryTable  summaryTable = null;
    private JTextField    status = new JTextField("", 30);
    private MAButton      showAll = null, apply = null, cancel = null, delete = null;

    /**
     * storedRows holds the limit given to setAddress(); allMessages holds the full count from the
     * model.
     */
    private StoredAddress storedAddress = null;
    private int storedRows = 0;
    private int allMessages = 0;

    /*------------------------------------------------*
     * Methods.                                       *
     *------------------------------------------------*/

   /**
     * Constructor -- create the dialogue's main window frame
     *
     * Calls the MAView base class to create the frame, turns off termination
     * on close and sets the size and location. The window close request is
     * trapped and handled by the close listener, which deselects the address
     * and tells the application the dialogue has gone.
     *
     * @param application  ptr to the MAApplication object
     * @param debugNum     application debug level
     * @param re           the error & message tracer
     */
    public AddressDialogue(MAApplication application, int debugNum, ReportError re)
    /*      ----------------*/
    {
        super(application, debugNum, re);

        // Swing does nothing on the close box. AddressDialogueListener handles it instead, so the
        // application's dialogue reference is released.
        setTermination(false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new AddressDialogueListener(application, debugNum, re));

        if ( debugNum > 0 ) re.trace("AddressDialogue constructor started");
      
        // Position and size follow the screen size, so the dialogue scales with the display.
        setBounds(setSize(screenSize.width,  OFFSET_H),    // X
                  setSize(screenSize.height, OFFSET_V),    // Y
                  setSize(screenSize.width,  FRAME_W),     // width
                  setSize(screenSize.height, FRAME_D));    // depth

        if ( debugNum > 0 ) re.trace("AddressDialogue constructor finished");
    }

   /**
     * addContent() -- add the content to the frame
     */
    @Override
    public void addContent()
    /*     -----------*/
    {
        if ( debug > 0 ) re.trace("addContent() - AddressDialogue window");

        Border border = BorderFactory.createLineBorder(Color.black);
        
        Container cp = getContentPane();

        Box bcp = Box.createVerticalBox();

       /*
        * Create top panel of wrapping layout with e-mail address, personal name
        * and two flags. The address is not editable, the user can change the
        * name and flags if (s)he wishes.
        */
        JPanel details = new JPanel(new RiverLayout());
        details.setLayout(new RiverLayout());

        details.add("left", new JLabel("E-mail address"));
        // The address stays read-only; the button listener copies back only the name and the two
        // flags.
        email.setEditable(false);
        details.add("tab", email);
        
        details.add("br left", new JLabel("Personal name"));
        name.setEditable(true);
        details.add("tab", name);

        details.add("br left", new JLabel("Archivable"));
        archivable.setBorder(border);
        archivable.setBackground(Color.WHITE);
        details.add("tab", archivable);
        
        details.add("br left", new JLabel("Own address"));
        self.setBorder(border);
        self.setBackground(Color.WHITE);
        details.add("tab", self);

        details.add("p left", new JLabel("Messages"));
        
        details.add("tab", new JLabel("sent"));
        sent.setAlignmentX(JTextField.RIGHT_ALIGNMENT);
        sent.setEditable(false);
        details.add("tab", sent);
        
        details.add("tab", new JLabel("received"));
        received.setAlignmentX(JTextField.RIGHT_ALIGNMENT);
        received.setEditable(false);
        details.add("tab", received);

        bcp.add(details);

       /*
        * Add central panel with the messages for this sender or recipient.
        * 
        * This uses the same SummaryTable class as MAWindow though in this case
        * the list is limited to one address. If there are more messages than
        * fit, an 'All messages' button provides access to the rest of the list.
        */
        // Same width as the frame, so the table fills the dialogue.
        int width = setSize(screenSize.width, FRAME_W);

        SummarySelectionListener ssListener
          = new SummarySelectionListener(theApp, debug, re);

        // Table height is MESSAGES rows, the same count displayDetails() uses to decide whether
        // the list is cut short.
        summaryTable = new SummaryTable(theApp,     // MAApplication
                        width,                      // width in screen pixels
                        MESSAGES,                   // table size (lines)
                        ssListener,                 // table line item listener
                        false);

        bcp.add(summaryTable.getScrollPane());

        status.setEditable(false);
        status.setText("");
        bcp.add(status);

        ControlPanel buttonBox = new ControlPanel();

        Dimension b = new Dimension(BUTTON_W, BUTTON_D);

        // Each button gets its own listener holding its request code. This dialogue is passed as
        // the view the listener reads and disposes.
        showAll = new MAButton("All messages",
                                b, new AddressButtonListener(theApp, this, AddressButtonListener.SHOW_ALL_RQST, debug, re));
        showAll.debug(debug, re);
        buttonBox.add("center", showAll);

        apply = new MAButton("Apply",
                              b, new AddressButtonListener(theApp, this, AddressButtonListener.APPLY_RQST, debug, re));
        apply.debug(debug, re);
        buttonBox.add(apply);

        delete = new MAButton("Delete",
                              b, new AddressButtonListener(theApp, this, AddressButtonListener.DELETE_RQST, debug, re));
        delete.debug(debug, re);
        buttonBox.add(delete);
       
        cancel = new MAButton("Cancel",
                              b, new AddressButtonListener(theApp, this, AddressButtonListener.CANCEL_RQST, debug, re));
        buttonBox.add(cancel);

        bcp.add(buttonBox);

        cp.add(bcp);

        // Left hidden after packing. setAddress() fills the fields and displayDetails() makes the
        // dialogue visible.
        pack();
        setVisible(false);

        if ( debug > 0 ) re.trace("addContent() finished");
    }

   /**
     * deselect() - deselect whatever is selected in the message summary
     * table on this dialogue.
     */
    @Override
    public void deselect()
    /*     ------*/
    {
        // Needs addContent() to have run, since summaryTable is created there.
        summaryTable.deselect();
    }

   /**
     * getAmendedArchivableFlag() - returns the state of the 'archivable' flag in
     * the StoredAddress dialogue.
     */
    @Override
    public boolean getAmendedArchivableFlag()
    /*             -----------------------*/
    {
        return archivable.isSelected();
    }

   /**
     * getAmendedName() - returns the text of the "personal name" field in a
     * StoredAddress dialogue.
     */
    @Override
    public String getAmendedName()
    /*     --------------*/
    {
        return name.getText();
    }

   /**
     * getAmendedSelfFlag() - returns the state of the "self" flag in a
     * StoredAddress dialogue.
     */
    @Override
    public boolean getAmendedSelfFlag()
    /*             -----------------*/
    {
        return self.isSelected();
    }

   /**
     * getStoredAddress() - returns the StoredAddress instance in this dialogue.
     */
    @Override
    public StoredAddress getStoredAddress()
    /*     ------------------*/
    {
        return storedAddress;
    }

   /**
     * setAddress() - copy a StoredAddress object into the local copy in this
     * dialogue and fill in all the fields that will be displayed.
     *
     * The message limit is copied into storedRows and used by displayDetails()
     * to decide how many messages to display and whether the 'All messages'
     * button should be enabled.
     *
     * @param address  the address to be displayed
     * @param rows     the message limit
     */
    @Override
    public void setAddress(StoredAddress address, int rows)
    /*     ----------*/
    {
        if ( debug > 0 ) re.trace("setAddress(" + address.toString() +
                                                "," + rows + ")");
        // Keeps the reference passed in, not a copy, so the button listener's setters change the
        // caller's object.
        storedAddress =  address;
        // 0 (ALL_MESSAGES) asks for every message; a positive value caps the list.
        storedRows = rows;
        displayDetails();
    }

   /**
     * displayDetails() - fill in the dialogue from the stored address and
     * the model, then show it.
     */
    @Override
    public void displayDetails()
    /*     --------------*/
    {
        MAModel model = null;

        email.setText(storedAddress.getEmail());
        name.setText(storedAddress.getName());
        archivable.setSelected(storedAddress.isArchivable());
        self.setSelected(storedAddress.isSelf());
       
       /*
        * Request the messages sent/received values and update
        * sent and received fields.
        */
        model = theApp.getModel();
        sent.setText(model.getMessagesSent(storedAddress.getSdbk()));
        received.setText(model.getMessagesReceived(storedAddress.getSdbk()));
       
       /*
        * Load up to the correct number of messages into the model's message
        * summary and then update the SummaryTable UI widget.
        */
        model.loadMessageSummary(storedAddress.getSdbk(), storedRows);
        // Tells the table its rows changed after the model reloaded them.
        summaryTable.fireTableDataChanged();

       /*
        * Ask the model to check for and warn about any conditions that might make
        * changes to this address impossible.
        * 
        * If possible deletions or warnings have been issued, display them on the
        * status line.
        */
        allMessages = model.getMessageCount(storedAddress.getSdbk());

        // Compared against MESSAGES, not storedRows. With the default limit of 12 and 30 messages,
        // overLimit is true. After 'All messages' storedRows is 0 and overLimit is false. An
        // address with 12 or fewer messages is never over the limit.
        boolean overLimit = allMessages > MESSAGES && storedRows > 0;

        model.setDeletionConditions(storedAddress.getSdbk(), overLimit);

        if ( model.possibleDeletions() )
            {
              status.setForeground(Color.RED);
              status.setBackground(Color.WHITE);
            }
        // The status text is replaced on every display, so earlier warnings do not stay on screen.
        status.setText(model.getWarnings());
      
       /*
        * The 'All messages' button should be enabled only if there are
        * more messages than are being shown.
        * 
        * The 'Apply' button should not be enabled if only part of the full list
        * of messages is being displayed.
        * 
        * The 'Delete' button should be enabled only if the model allows the
        * deletion and the full list of messages is being displayed.
        */
        showAll.setEnabled(overLimit);
        // While the list is cut short, Apply and Delete are both disabled. Delete also needs the
        // model's consent from isDeletionOK().
        apply.setEnabled(! overLimit);
        delete.setEnabled(model.isDeletionOK() && ! overLimit);
       
       /*
        * Now show the updated dialogue.
        */
        setVisible(true);
        
        if ( debug > 0 ) re.trace("setAddress() finished");
    }
}
