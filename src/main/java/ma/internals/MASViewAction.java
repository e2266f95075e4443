package ma.internals;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.gregorie.environ.HelpDialog;
import org.gregorie.environ.ReportError;

/**
 * The MASViewAction class is used to handle all actions
 * initiated by the user from the <i>MASearch</i> dialog box,
 * including the menu bar actions and button clicks.
 * 
 * Actions invoked here include:
 * <ul>
 * <li>Exit from <i>MASearch</i>
 * <li>Show a help message
 * <li>Display a program About message
 * <li>Reset all of the searvh parameter fields to blank
 * <li>Call the MAModel class to search the Mail Archive using the
 * information the user has supplied in <i>MASearch</i>
 * <li>Call the <i>SummaryWindow</i> class to display a list of the 
 * messages found by the search.
 * </ul>
 */
public class MASViewAction extends MAListener  {

  /**
	 * Listener commands to be used by MASViewAction
	 */
	final static int EXIT_RQST    = 0;
  final static int HELP_RQST    = 1;
  final static int ABOUT_RQST   = 2;
  final static int RESET_RQST   = 3;
	final static int SEL_ADDRESS  = 4;
	final static int DO_SEARCH    = 5;
	final static int DO_SHOW      = 6;
	
	/**
	 * This array is indexed by type for trace output, so its entries must stay in the same order
	 * as the constants above, 0 to 6.
	 */
	final static String[] ts = {
    "EXIT_RQST",
    "HELP_RQST",
    "ABOUT_RQST",
    "RESET_RQST",
    "SEL_ADDRESS",
    "DO_SEARCH",
    "DO_SHOW"};

  /*************************************************************************
   * Constructor.
   */
  public MASViewAction(MAApplication app, MAView win, int type,
      int debug, ReportError re)
  {
    super(app, win, type, debug, re);
  }
  
  /*************************************************************************
   * Method actionPerformed()
   * 
   * This method is invoked when a user clicks on a button or a menu item.
   * 
   * It handles the MASearch combination action and reset buttons.
   */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// With debug on, a type outside 0 to 6 throws here before the default case is reached.
		if (debug>0)
      re.trace("actionPerformed: "+ts[type]+" ("+type+")");
		
		switch (type) {
			
			/*************************************************************
			 * Switch for buttons and menu items
			 */  
		  
		  /*************************************************************
       * EXIT_RQST
       * 
       * Disconnects from database, destroys dialog, exits program.
       */
      case EXIT_RQST:  // File menu | Exit or close click
        // Disconnects before disposing and exiting. System.exit() does not return, so the break is
        // never reached.
        model.disconnect();
        view.dispose();
        System.exit(0);
      break;
		  
			/*************************************************************
			 * HELP_RQST
			 * 
			 * Shows a HelpDialog.
			 */
			case HELP_RQST:
			  String helpText = MASHelpContent.getText();
			  new HelpDialog("MASearch help", helpText).setVisible(true);
			break;
			
			/*************************************************************
			 * ABOUT_RQST
			 * 
			 * Shows an "about" message dialog.
			 */
			case ABOUT_RQST:
		    // A null parent lets JOptionPane use its default frame. The message is the
		    // application's version string.
		    JOptionPane.showMessageDialog( null,
		    	  theApp.getVersion(),
		    	  "About MASearch",
		        JOptionPane.PLAIN_MESSAGE);
			break;
		
			/*************************************************************
			 * RESET_RQST
			 * 
			 * Resets all search terms and dates
			 */
			case RESET_RQST:
			  if (debug>1) re.trace("RESET_RQST started");
			  model.reset();
        if (debug>1) re.trace("RESET_RQST finished");
      break;
		
			/*************************************************************
			 * DO_SEARCH
			 * 
			 * Invoke the search with the current search parameter information
			 */
			case DO_SEARCH:
			  
			  // The terms are read from the view at the moment of the click.
			  SearchTerm address = view.getAddress();
	  		SearchTerm subject = view.getSubject();
	  		SearchTerm body    = view.getBody();
        DateRange dates    = view.getDateRange();
		      
        // Do the query
		    
        model.doQuery(address, subject, body, dates);
			break;
		
			/*************************************************************
       * DO_SHOW
       * 
       * Show the matches as a table of messages from
       * which the user may follow up the query as they choose.
       */
		  case DO_SHOW:
        // When nothing was found, only an information dialog appears and the view stays as it is.
        if(!model.hasMessages()) {
          JOptionPane.showMessageDialog(null,
              "No messages are available",
              "Information", JOptionPane.INFORMATION_MESSAGE);
        }
        else{
          SummaryWindow sumWin = new SummaryWindow(theApp, debug, re);
          sumWin.setTitle("Mail Archive selected messages");
          sumWin.addContent();
          // Search and Show Matches are disabled while the summary window is in use. They stay off
          // until enableSearch(true) is called.
          view.enableSearch(false);
          theApp.setSummaryWindow(sumWin);
        }
      break;
      
      /***********************************************************
       * Switch to display error message if undefed command received
       */
      default:
        // Any type without a case here ends the program with status 1 once the dialog is closed.
        JOptionPane.showMessageDialog(null,
          "Undefined action requested",
		      "Fatal Error",
    	    JOptionPane.ERROR_MESSAGE);
	      System.exit(1);
	    break;
			
		}
		
	}
  
}
