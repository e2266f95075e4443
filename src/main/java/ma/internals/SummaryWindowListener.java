package ma.internals;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.gregorie.environ.ReportError;

/**
 * Listener for the summary window (MASearch or MAUpdate application)
 *
 */
public class SummaryWindowListener extends WindowAdapter {
  // Instance variables
  private MAApplication theApp = null;
  private MAView window = null;
  private int debug = 0;
  private ReportError re = null;

  public SummaryWindowListener(MAApplication theApp, int debug, ReportError re) {
    this.theApp = theApp;
    this.debug = debug;
    this.re = re;
    
    // Get a reference to the main window
    window = theApp.getWindow();
    if (debug > 3) re.trace("SummaryWindowListener created");
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
   */
  public void windowClosing(WindowEvent e) {
    if (debug > 0) re.trace("SummaryWindow window closing");
    // This only re-enables search. Nothing else is done to the summary window here.
    window.enableSearch(true);
  }}
