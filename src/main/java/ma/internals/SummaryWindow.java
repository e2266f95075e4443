package ma.internals;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.gregorie.environ.ReportError;

/** 
 * GUI for selecting the message summary 
 * 
 */
public class SummaryWindow extends MAView {
  private static final long serialVersionUID = -7290778315345027042L;

  // Instance variables including constant parts of GUI quantities
  private static double OFFSET_H = 20.00;
  private static double OFFSET_V = 10.00;
  private static double FRAME_W = 50.00;
  private static double FRAME_D = 60.00;
  private static int MESSAGES = 25;
   
  // Menu components
  private JMenu fileMenu = null;
  private JMenuItem quit = null;
  
  // List for the summary table 
  private SummaryTable summaryTable = null;
  
  // Dimension for the scroll pane and summary update
  private Dimension tableSize = null;
  
  /**
   * Constructor for the GUI
   * 
   * This method initializes the GUI, catches the close events and sets the
   * size and location of the window.
   *
   * @param debug - debug flag for output control
   */
  public SummaryWindow(MAApplication application, int debug, ReportError re) {
    super(application, debug, re);
    
    // Catch the close events
    setTermination(false);
    // With DO_NOTHING_ON_CLOSE, the frame's own close handling does nothing. The window listener
    // below is the only reaction to the close button.
    setDefaultCloseOperation(MAView.DO_NOTHING_ON_CLOSE);
    addWindowListener(new SummaryWindowListener(application, debug, re));
    
    if (debug > 0) re.trace("SummaryWindow constructor started");

    // Get the model back reference
    application.getModel();
     
    // Set the size and location of the main window
    setBounds(setSize(screenSize.width, OFFSET_H),
              setSize(screenSize.height, OFFSET_V),
              setSize(screenSize.width, FRAME_W),
              setSize(screenSize.height, FRAME_D));

    if (debug > 0) re.trace("SummaryWindow constructor finished");
  }
  
  /*
   * (non-Javadoc)
   * @see ma.internals.MAView#addContent()
   */
  public void addContent() {
    if (debug > 0) re.trace("addContent() - SummaryWindow menu");

    // Initialize the window menu structure - a menu and 1 option
    JMenuBar menuStrip = new JMenuBar();
    setJMenuBar(menuStrip);
    fileMenu = new JMenu("File");
    
    // Option to leave the summary selection
    quit = new JMenuItem("Exit summary selection");
    quit.addActionListener(new SummaryWindowAction(theApp, this, SummaryWindowAction.EXIT_RQST,
        debug, re));
    fileMenu.add(quit);
                    
    menuStrip.add(fileMenu);
    if (debug > 1) re.trace("addContent() - menu structure built");
    
    // Create a border
    BorderFactory.createLineBorder(Color.black);
    
    // Arrange the tables and labels vertically
    Box vbox = Box.createVerticalBox();
    
    if (debug > 1) re.trace("addContent() - filling SummaryWindow content pane");
    Container c = getContentPane();
    c.add(vbox);
    
    // Message selection table
    SummarySelectionListener summaryListener = 
      new SummarySelectionListener(theApp, debug, re);
    // The table is given the same width as the frame, 50% of the screen.
    int w = setSize(screenSize.width, FRAME_W);
    // The table is 25 rows high. true puts the full address in column 0.
    summaryTable = new SummaryTable(theApp, w, MESSAGES, summaryListener, true);
    c.add(summaryTable.getScrollPane());
    
    // pack() resizes the frame to its content, replacing the constructor's size. Unlike
    // SubjectWindow, this window is shown here.
    pack();
    setVisible(true);
    if (debug > 0) re.trace("addContent() - SummaryWindow finished");
  }
  
  /* (non-Javadoc)
   * @see ma.internals.MAView#deselect()
   */
  public void deselect() {
    if (debug > 0) re.trace("SummaryWindow.deselect()");
    // Only the selection is cleared here. No data-changed event is fired.
    summaryTable.deselect();
    if (debug > 0) re.trace("SummaryWindow.deselect() finished");
  }
  
  /*
   * (non-Javadoc)
   * @see ma.internals.MAView#displayDetails()
   */
  public void displayDetails() {
    // Redraws the table from the shared summary list after the model has refilled it.
    summaryTable.fireTableDataChanged();
  }

  // Application title - see java.awt.Frame
  public void setTitle() {
    super.setTitle("Message selection list");
  }
  
}
