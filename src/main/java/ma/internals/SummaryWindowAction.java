package ma.internals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.gregorie.environ.ReportError;

/**
 * ActionListener for the SummaryWindow
 * 
 *
 */
public class SummaryWindowAction implements ActionListener {
  // Instance variables
  private MAApplication theApp = null;
  private MAModel model = null;
  private MAView mainWindow = null;
  private SummaryWindow view = null;
  private int type = 0;

  // Debug control
  private int debug = 0;
  
  // Common error handler
  private ReportError re = null;

  // Request types - these values need to reflect the values below
  static final int EXIT_RQST = 0;

  // Request strings for tracing 
  static final String[] ts = {"EXIT_RQST"};

  /*
   * Constructor 
   */
  public SummaryWindowAction(MAApplication theApp, SummaryWindow view, 
        int type, int debug, ReportError re) {
    this.theApp = theApp;
    this.view = view;
    this.type = type;
    this.debug = debug;
    this.re = re;
    
    // Get a reference to the data class
    model = theApp.getModel();
    
    // Get a reference to the main window
    mainWindow = theApp.getWindow();
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e) {
    if (debug > 0) re.trace("actionPerformed: " + ts[type] + " (" + type + ")");

    switch(type) {

    case EXIT_RQST:
      // Re-enable the main window and hide the summary window
      mainWindow.enableSearch(true);
      view.setVisible(false);
      break;

    default:
      // Any unknown request type shows a dialog and ends the process with status 1.
      JOptionPane.showMessageDialog(view, "Undefined action requested", 
          "Fatal Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
      break;
    }
  }
}
