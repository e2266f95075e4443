package ma.internals;

import javax.swing.event.ListSelectionEvent;

import org.gregorie.environ.ReportError;

/**
 * Listener for the selected row 
 * 
 *
 */
public class SummarySelectionListener extends SummaryTableSelector {
  //Instance variables
  private String appName = null;
  
  public SummarySelectionListener(MAApplication theApp, int debug, ReportError re) {
    super(theApp, debug, re);
    appName = theApp.getAppName();
  }

  /*
   * (non-Javadoc)
   * @see ma.internals.SummaryTableSelector#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  public void valueChanged(ListSelectionEvent e) {
    int window_type = -1;
    MessageWindow messageWindow = null;
    Summary selected = null;
    
    if (debug > 2) re.trace("SummarySelectionListener.valueChanged() called");
    
    // This is here to stop multiple display windows
    if (theApp.getMessageWindow() == null) {
      // There is no message window so determine the window type
      selected = findSelectedRow(e);

      // If there is a selected row, open the Message window
      if (selected != null) {
        // Window type: send for the reader, delete for the updater
        if (appName.compareTo("MASearch") == 0) {
          window_type = MessageWindow.SEND_BUTTON;
        } else if (appName.compareTo("MAUpdate") == 0) {
          window_type = MessageWindow.DELETE_BUTTON;
        } else {
          re.error("Unknown application name: " + appName);
        }
        
        // Get a Message window and a reference to it 
        messageWindow = new MessageWindow(theApp, window_type, debug, re);
        // Registered before its content is built, so the guard above already sees a window during
        // addContent().
        theApp.setMessageWindow(messageWindow);
        
        // Fill in the content of the Message window
        messageWindow.setTitle("Mail Archive message");
        messageWindow.addContent(selected);
      } else {
        if (debug > 2) re.trace("valueChanged(): Nothing selected");
      }
    }
  }
}
