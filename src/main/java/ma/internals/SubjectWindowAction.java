package ma.internals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.gregorie.environ.ReportError;

/**
 * ActionListener for the SubjectWindow
 * 
 *
 */
public class SubjectWindowAction implements ActionListener {
  // Instance variables
  private MAApplication theApp = null;
  private MAModel model = null;
  private SubjectWindow view = null;
  private int type = 0;

  // Debug control
  private int debug = 0;
  
  // Common error handler
  private ReportError re = null;

  // Request types - these values need to reflect the values below
  static final int EXIT_RQST = 0;
  static final int RELOAD_RQST = 1;

  // Request strings for tracing 
  static final String[] ts = {"EXIT_RQST", "RELOAD_RQST"};

  /*
   * Constructor 
   */
  public SubjectWindowAction(MAApplication theApp, SubjectWindow view, 
        int type, int debug, ReportError re) {
    this.theApp = theApp;
    this.view = view;
    this.type = type;
    this.debug = debug;
    this.re = re;
    
    // Get a reference to the data class
    model = theApp.getModel();
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e) {
    if (debug > 0) re.trace("actionPerformed: " + ts[type] + " (" + type + ")");

    switch(type) {

    case EXIT_RQST:
      // Just hide the window
      view.setVisible(false);
      break;

    case RELOAD_RQST:
      if (debug > 1) re.trace("RELOAD_RQST started");
      // This runs on the event thread, so the window does not respond until the reload returns.
      model.loadSubjects();
      if (debug > 1) re.trace("RELOAD_RQST finished");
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
