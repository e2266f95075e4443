package ma.internals;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.gregorie.environ.ReportError;

import se.datadosen.component.ControlPanel;

/**
 * Class MASView manages the user interface of a non-modal
 * <i>MASearch</i> dialog which is used to request searches
 * of the Mail Archive.
 * 
 * It contains fields which can be accessed by the view action and 
 * model classes.
 * 
 * It has methods that allow the control class to get the search terms
 * from the fields, to control which buttons are enabled and, optionally
 * to reset all the search terms to blanks.
 * 
 * The window contains:
 * a menu, a number of search parameter input fields, a status message output 
 * field and a controlling button panel with these buttons:             
 * <ul>                                                                         
 * <li>Reset - to reset all the search terms
 * <li>Exit - to leave the program
 * <li>Search - to do a conventional search of the Mail archive
 * <li>Show Matches - to display the results of a search as a list
 * </ul>                                                                        
 */
public class MASView extends MAView  {

  /*************************************************************************
   *  MASearch dialog control elements
   *******/
  private static final long serialVersionUID = 2917258678694111188L;
  
  /**
   * The menu items are private. The fields below are package-private so that the action and model
   * classes in ma.internals can reach them directly.
   */
  private JMenu         fileMenu        = null;
  private JMenuItem     reset           = null;
  private JMenuItem     quit            = null;
	private JMenu         helpMenu        = null;
	private JMenuItem     helpText        = null;
	private JMenuItem     about           = null;
	
	/**
	 * These stay null until addContent() runs, so the getters, refresh() and enableSearch() must
	 * not be called before it.
	 */
	SearchUser      destination   = null;
	SearchTermInput address       = null;
	SearchTermInput subject       = null;
	SearchTermInput body          = null;
	DateRangeInput  dateRange     = null;
	/**
	 * This is built at construction with a width of 52 columns, so it exists even before
	 * addContent(), where it is made read-only.
	 */
	JTextField      messageLine   = new JTextField(52);
	
	MAButton        doSearch      = null;
	MAButton        doShow        = null;
	MAButton        doReset       = null;
	MAButton        doExit        = null;

	/*************************************************************************
   * MASView constructor.
   * 
   * The window bounds are derived from the screen size.
   */
  public MASView(MAApplication app, int debug, ReportError re) {
    super(app, debug, re);
    
    if (debug>0) re.trace("MASView constructor started");

    	// Position and size are scaled from the screen dimensions by setSize(), using 20 and 10
    	// for the offsets and 60 for both extents. The pack() call in addContent() later replaces
    	// this size with the preferred size of the content.
    	setBounds(setSize(screenSize.width, 20.0),
        setSize(screenSize.height, 10.0),
        setSize(screenSize.width, 60.0),
        setSize(screenSize.height, 60.0));

    // Lets window events, such as a close click, reach processWindowEvent() even though no
    // WindowListener is added here.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    
    if (debug>0) re.trace("MASView constructor finished");
  }
  
	/*************************************************************************
	 * Method addContent()
	 * 
	 * It adds the content to the MASView panel and sets up
	 * the menu and button bar:
	 */
	@Override
	public void addContent() {
		
		if (debug>0) re.trace("addContent() - MASView menu");
		
    setTitle("Mail Archive search control panel");
    
    // Set up File menu
    
    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    
    fileMenu = new JMenu("File");
    
    reset = new JMenuItem("Reset search terms");
    // The menu item and the Reset button both use RESET_RQST, so they behave identically.
    reset.addActionListener(new MASViewAction(theApp, this,
        MASViewAction.RESET_RQST, debug, re));
    fileMenu.add(reset);
		
    quit = new JMenuItem("Exit");
    quit.addActionListener(new MASViewAction(theApp, this,
        MASViewAction.EXIT_RQST, debug, re));
    fileMenu.add(quit);
		
		// Set up Help menu
		
		helpMenu = new JMenu("Help");
		
		helpText = new JMenuItem("Description");
    helpText.addActionListener(new MASViewAction(theApp, this,
        MASViewAction.HELP_RQST, debug, re));
    helpMenu.add(helpText);

		about = new JMenuItem("About");
    about.addActionListener(new MASViewAction(theApp, this,
        MASViewAction.ABOUT_RQST, debug, re));
    helpMenu.add(about);

    // Add menu items to menu bar
    
    menuBar.add(fileMenu);
    menuBar.add(helpMenu);
    
    if (debug>1) re.trace("addContent() - menu structure built");
		
		// Set up content pane
    
    BorderFactory.createLineBorder(Color.black);
    
    Box vertPane = Box.createVerticalBox();
    
    if (debug>1) re.trace("addContent() - filling MASView content pane");
    
    getContentPane().add(vertPane);
		
		// Search parameters panel
		
		ControlPanel search = new ControlPanel("Search parameters");
		
		// The strings are ControlPanel layout constraints: "p" starts a new paragraph, "br" a new
		// line and "tab" aligns to the next tab stop, so labels and inputs line up in two columns.
		search.add("left", new JLabel("Results sent to: "));
		destination = new SearchUser(debug, re);
		search.add("tab", destination);
		
		// Add address input section
		
		search.add("p", new JLabel("Address: "));
		address = new SearchTermInput(theApp,
		    SearchTerm.ADDRESS, debug, re);
		search.add("tab", address);
    
		// Add subject input section
		
		search.add("br", new JLabel("Subject: "));
    subject = new SearchTermInput(theApp,
        SearchTerm.SUBJECT, debug, re);
    search.add("tab", subject);
    
		// Add message body input section

		search.add("br", new JLabel("Body text: "));
    body = new SearchTermInput(theApp,
        SearchTerm.BODY, debug, re);
    search.add("tab", body);
		
		// Add date range input section

		search.add("br", new JLabel("Date range: "));
    dateRange = new DateRangeInput(debug, re);
    search.add("tab", dateRange);
		
		vertPane.add(search);
		
		// Action button panel
		
		ControlPanel actions = new ControlPanel("Actions");
		
		// One Dimension of 135 by 30 pixels gives all four buttons the same size.
		Dimension  size = new Dimension(135, 30);
		doSearch = new MAButton("Search",
		    size, new MASViewAction(theApp, this, MASViewAction.DO_SEARCH,
		    debug, re));
		actions.add("center", doSearch);
    
		doShow = new MAButton("Show Matches",
        size, new MASViewAction(theApp, this, MASViewAction.DO_SHOW,
            debug, re));
		// Only the first button carries "center". The others are added without a constraint and
		// follow it on the same row.
		actions.add(doShow);

		doReset = new MAButton("Reset search terms",
		    size, new MASViewAction(theApp, this, MASViewAction.RESET_RQST,
			  debug, re));
		actions.add(doReset);

		doExit = new MAButton("Exit",
		    size, new MASViewAction(theApp, this, MASViewAction.EXIT_RQST,
			  debug, re));
		actions.add(doExit);
		
		vertPane.add(actions);
		
		// Status / message panel
		
		ControlPanel message = new ControlPanel("Status message");
		message.add("center", messageLine);
		// The user cannot type here. The text changes only through refresh().
		messageLine.setEditable(false);
		vertPane.add(message);
		
    // Sizes the window to fit its content, overriding the extents set in the constructor.
    pack();
    
    if (debug>1) re.trace("addContent() - MASView content pane complete");

  	if (debug>0) re.trace("addContent() - MASView finished");
	}

	/*************************************************************************
	 * Various small methods
	 */
	@Override
	public SearchTerm getAddress()    {return address.getValues();}
  @Override
  public SearchTerm getBody()       {return body.getValues();}
  @Override
  public DateRange  getDateRange()  {return dateRange.getValues();}
  @Override
  public SearchTerm getSubject()    {return subject.getValues();}
  
	/*************************************************************************
	 * Method refresh()
	 * 
	 * This method is called by the model after updating to refresh the
	 * search destination if it has changed and to reset the message 
	 * line and the search parameter fields.
	 */
	@Override
	public void  refresh(
    boolean    all,
		String     destinationAddress,
		SearchTerm addressSearchInfo,
		SearchTerm subjectSearchInfo,
		SearchTerm bodySearchInfo,
		DateRange  searchDates,
		String     message)
  {
  	// Destination, dates and message are always replaced. The three search term fields change only
  	// when all is true, so a partial refresh keeps what the user typed.
  	destination.setUser(destinationAddress);
  	dateRange.setValues(searchDates);
    messageLine.setText(message);
  	if (all){
    	address.setValues(addressSearchInfo);
    	subject.setValues(subjectSearchInfo);
    	body.setValues(bodySearchInfo);
    }
	}
	
	/*************************************************************************
	 * Method enableSearch()
	 * 
	 * This method enables and disables the Search and Show buttons
	 */
	@Override
	public void enableSearch(boolean set){
	  // Search and Show Matches are always switched together.
	  doSearch.setEnabled(set);
	  doShow.setEnabled(set);
	  
	  if (debug>0)
	    re.trace("Search button "+(set ? "enabled" : "disabled"));
	}
	
}
