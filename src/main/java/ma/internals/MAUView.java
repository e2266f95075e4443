package ma.internals;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.gregorie.environ.ReportError;

/**
 * Class MAUView manages the user interface of the <i>MAUpdate</i> 
 * application.
 * The window contains:
 * <ul>                                                                         
 * <li>the address list and
 * <li>the menu bar.
 * </ul>                                                                        
 */
public class MAUView extends MAView  {

  /*************************************************************************
   * MAUpdate main window.
   * 
   * Address update control elements:
   */
  private static final long serialVersionUID = 3079847926361251814L;
  
  // Initial window size control values
  
  private static double OFFSET_H    = 20;  // window offset
  /**
   * These are passed to setSize() in the constructor. The offsets match MASView, while the width
   * of 50 is narrower than its 60.
   */
  private static double OFFSET_V    = 10;
  private static double FRAME_W     = 50;  // window size
  private static double FRAME_D     = 60;
  /**
   * The number of address rows the table is asked to show, passed to AddressTable.
   */
  private static int    ADDRESSES   = 25;  // Addresses rows shown in list
  
  // Menu components
  
  private JMenu         fileMenu        = null;
  private JMenuItem     reload          = null;
  private JMenuItem     quit            = null;
  private JMenu         viewMenu        = null;
  private JMenuItem     emailOrder      = null;
  private JMenuItem     domainOrder     = null;
  private JMenuItem     nameOrder       = null;
  private JMenu         toolMenu        = null;
  private JMenuItem     rebuildDomains  = null;
  private JMenuItem     tidyAddress     = null;
  private JMenuItem     tidySubject     = null;
  private JMenu         helpMenu        = null;
  private JMenuItem     helpText        = null;
  private JMenuItem     about           = null;
  
  // Content pane itme
  
  private AddressTable  addressTable    = null;
  /**
   * The pixel width of the frame, computed in the constructor and handed to AddressTable. It is 0
   * until the constructor has run.
   */
  private int width = 0;
	
	/*************************************************************************
	 * Constructor.
	 * 
	 * The window bounds are derived from the screen size.
	 */
	public MAUView(MAApplication app, int debug, ReportError re) {
		super(app, debug, re);
		
		if (debug>0) re.trace("MAUView constructor started");
		
  	// No pack() follows in addContent(), so these bounds remain the initial window size.
  	setBounds(setSize(screenSize.width, OFFSET_H),
		    setSize(screenSize.height, OFFSET_V),
        setSize(screenSize.width, FRAME_W),
        setSize(screenSize.height, FRAME_D));
  	
  	// Save pixel width for table
  	width = setSize(screenSize.width, FRAME_W);

		// Lets window events, such as a close click, reach processWindowEvent() without an added
		// WindowListener.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		
		if (debug>0) re.trace("MAUView constructor finished");
	}

	/*************************************************************************
	 * Method addContent()
	 * 
	 * It adds the content to the MAUView and sets up
	 * the menu and button bar:
	 */
	@Override
	public void addContent() {
		
		if (debug>0) re.trace("addContent() - MAUView menu");
		
    // Set up File menu
		
    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    
    fileMenu = new JMenu("File");
    
    reload = new JMenuItem("Reload addresses");
    reload.addActionListener(new MAUViewAction(theApp,
        MAUViewAction.RELOAD_RQST, debug, re));
    fileMenu.add(reload);
		
    quit = new JMenuItem("Exit");
    quit.addActionListener(new MAUViewAction(theApp,
        MAUViewAction.EXIT_RQST, debug, re));
    fileMenu.add(quit);

    // Set up View menu
    
    viewMenu = new JMenu("View");
    
    emailOrder = new JMenuItem("Sort by e-mail address");
    emailOrder.addActionListener(new MAUViewAction(theApp, 
        MAUViewAction.EMAIL_RQST, debug, re));
    viewMenu.add(emailOrder);
		
    domainOrder = new JMenuItem("Sort by domain name");
    domainOrder.addActionListener(new MAUViewAction(theApp, 
        MAUViewAction.DOMAIN_RQST, debug, re));
    viewMenu.add(domainOrder);
		
    nameOrder = new JMenuItem("Sort by personal name");
    nameOrder.addActionListener(new MAUViewAction(theApp, 
        MAUViewAction.NAME_RQST, debug, re));
    viewMenu.add(nameOrder);
		
    // Initial state is sort by e-mail address
    
    setMenu(false, true, true);
		
    // Set up Tools menu
		
    toolMenu = new JMenu("Tools");
    
    rebuildDomains = new JMenuItem("Rebuild domain list");
    rebuildDomains.addActionListener(new MAUViewAction(theApp, 
        MAUViewAction.REBUILD_RQST, debug, re));
		toolMenu.add(rebuildDomains);
		
		tidyAddress = new JMenuItem("Tidy address list");
		tidyAddress.addActionListener(new MAUViewAction(theApp, 
        MAUViewAction.TIDYA_RQST, debug, re));
		toolMenu.add(tidyAddress);
		
    tidySubject = new JMenuItem("Tidy subject list");
    tidySubject.addActionListener(new MAUViewAction(theApp, 
		    MAUViewAction.TIDYS_RQST, debug, re));
		toolMenu.add(tidySubject);
		
		// Set up Help menu
		
		helpMenu = new JMenu("Help");
		
		helpText = new JMenuItem("Description");
    helpText.addActionListener(new MAUViewAction(theApp,
        MAUViewAction.HELP_RQST, debug, re));
    helpMenu.add(helpText);

		about = new JMenuItem("About");
    about.addActionListener(new MAUViewAction(theApp,
        MAUViewAction.ABOUT_RQST, debug, re));
    helpMenu.add(about);

    // Add items to menu bar
    
    menuBar.add(fileMenu);
    menuBar.add(viewMenu);
    menuBar.add(toolMenu);
    menuBar.add(helpMenu);
    
    if (debug>1) re.trace("addContent() - menu structure built");
    
    // Set up content pane
    
    BorderFactory.createLineBorder(Color.black);
    
    Box vertPane = Box.createVerticalBox();
    
    if (debug>1) re.trace("addContent() - filling MAUView content pane");
    
    Container contentPane = getContentPane();
    contentPane.add(vertPane);
		
		// Address list panel
		
		AddressAmendmentListener list =
		    new AddressAmendmentListener(theApp, debug, re);
    addressTable = new AddressTable(theApp, 
    		width, ADDRESSES, list, true, true, debug, re);
		// The table's scroll pane is added rather than the table itself, so long lists can be
		// scrolled.
		contentPane.add(addressTable.getScrollPane());
    
    if (debug>1) re.trace("addContent() - MAUView content pane complete");

  	if (debug>0) re.trace("addContent() - MAUView finished");
	}
  
  /*************************************************************************
   * Deselect the address list (e.g. after reloading it)
   */
  @Override
  public void deselect() {
    // Clearing the selection alone does not refresh the display. fireTableDataChanged() makes the
    // table redraw from the reloaded data.
    addressTable.deselect();
    addressTable.fireTableDataChanged();
    
    if (debug>0) re.trace("addressTable deselected");
  }
	
  /*************************************************************************
   * Method setMenu()
   * 
   * Enable and arm each View sort item according to its argument.
   */
  @Override
  public void setMenu(boolean email, boolean domain, boolean name) {
    
    // Passing false disables an item, so the current order cannot be picked again. setMenu(false,
    // true, true) in addContent() marks e-mail order as current. The items exist only after
    // addContent(), so this must not run before it.
    emailOrder.setEnabled(email);
    emailOrder.setArmed(email);
    
    domainOrder.setEnabled(domain);
    domainOrder.setArmed(domain);
    
    nameOrder.setEnabled(name);
    nameOrder.setArmed(name);
  }

	/*************************************************************************
	 * setTitle()
	 * 
	 * Set up window title
	 */
	@Override
	public void setTitle(String sortOrder){
    // This overrides the frame's setTitle(), so every caller, including MAUControl, gets this
    // prefix. Calling super avoids recursing into this method.
    super.setTitle("Mail Archive address list, sorted by "+sortOrder);
  }
}
