package ma.internals;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.gregorie.environ.ReportError;

/** 
 * GUI for selecting a subject 
 * 
 * 
 **/ 
public class SubjectWindow extends JFrame {
  private static final long serialVersionUID = -748943322627823126L;

  // Instance variables
  private MAApplication theApp = null;
  private MAModel model = null;
  private SearchTermInput sti = null;
   
  // Menu components
  private JMenu fileMenu = null;
  private JMenuItem reload = null;
  private JMenuItem quit = null;

  // List for the subject table 
  private SubjectTable subjectTable = null;

  private int debug = 0;

  // Error handler
  private ReportError re = null;
  
  /**
   * Constructor for the GUI
   * 
   * This method initializes the GUI and sets the size and location
   * of the window.
   *
   * @param debug - debug flag for output control
   */
  public SubjectWindow(MAApplication theApp, SearchTermInput sti, int debug, 
        ReportError re) {
    Dimension screenSize = getToolkit().getScreenSize();
    
    // Initialize
    this.theApp = theApp;
    this.sti = sti;
    this.debug = debug;
    this.re = re;
    
    if (debug > 0) re.trace("SubjectWindow constructor started");

    // Get the data model back reference
    model = theApp.getModel();
     
    // Put a back pointer to this view in the model
    model.setSubjectWindow(this);
    
    // Set the size and location of the main window
    setBounds(setSize(screenSize.width, 20.00),
              setSize(screenSize.height, 10.00),
              setSize(screenSize.width, 60.00),
              setSize(screenSize.height, 60.00));

    if (debug > 0) re.trace("SubjectWindow constructor finished");
  }
  
  /**
   * Build the menu strip and content panes 
   *
   */
  public void addContent() {
    if (debug > 0) re.trace("addContent() - SubjectWindow menu");

    // Initialize the window menu structure - a menu and 2 options
    JMenuBar menuStrip = new JMenuBar();
    setJMenuBar(menuStrip);
    fileMenu = new JMenu("File");
    
    // Option to reload addresses from the database
    reload = new JMenuItem("Reload addresses");
    reload.addActionListener(new SubjectWindowAction(theApp, this, SubjectWindowAction.RELOAD_RQST, 
        debug, re));
    fileMenu.add(reload);
                   
    // Option to hide the subject selection window
    quit = new JMenuItem("Exit subject selection");
    quit.addActionListener(new SubjectWindowAction(theApp, this, SubjectWindowAction.EXIT_RQST, 
        debug, re));
    fileMenu.add(quit);

    menuStrip.add(fileMenu);
    if (debug > 1) re.trace("addContent() - menu structure built");
    
    // Create a border
    BorderFactory.createLineBorder(Color.black);
    
    // Arrange the tables and labels vertically
    Box vbox = Box.createVerticalBox();
    
    if (debug > 1) re.trace("addContent() - filling SubjectWindow content pane");
    Container c = getContentPane();
    c.add(vbox);
    
    // Subject selection table
    SubjectSelectionListener subjectListener = 
      new SubjectSelectionListener(theApp, sti, debug, re);
    // The table is built only here, so deselect() must not be called before addContent().
    subjectTable = new SubjectTable(theApp, subjectListener, debug, re);
    c.add(subjectTable.getScrollPane());
    
    // pack() resizes the frame to its contents' preferred size, replacing the size set in the
    // constructor. The location is kept.
    pack();
    if (debug > 1) re.trace("addContent() - SubjectWindow content pane complete");
    
    if (debug > 0) re.trace("addContent() - SubjectWindow finished");
  }
  
  /**
   * Deselects any entries in the subject table.  
   */
  public void deselect() {
    subjectTable.deselect();
    // The data-changed event follows the cleared selection so the table redraws without the old
    // highlight.
    subjectTable.fireTableDataChanged();
  }
  
  /**
   * Trace the dispose() logic
   */
  public void dispose() {

    if (debug > 0) re.trace("SubjectWindow.dispose() called");

    // We have disappeared so clear the subject window reference
    model.setSubjectWindow(null);
    super.dispose();
  }
  
  // Application title - see java.awt.Frame
  public void setTitle() {
    super.setTitle("Mail Archive subject selection list");
  }
  
  // Returns the given percentage of a horizontal or vertical dimension
  private int setSize(int dimension, double percentage) {
    return((int)Math.round((dimension * percentage)/100.00));
  }
  
}
