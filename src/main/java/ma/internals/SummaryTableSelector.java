package ma.internals;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.gregorie.environ.ReportError;

/**
 * This is only intended to be used as a base class so it has no start-up main 
 * and is not stand-alone.
 * 
 * This class provides a generic listener for the summary selection table.
 *
 */
public class SummaryTableSelector implements ListSelectionListener {
  // Local references
  protected MAApplication theApp = null;
  protected MAModel model = null;
  
  // Debug control
  protected int debug = 0;
  
  // Error handler
  protected ReportError re = null;
  
  // Row number of the selected row
  private int row = 0;
  
  /**
   * Constructor 
   */
  public SummaryTableSelector(MAApplication theApp, int debug, ReportError re) {
    this.theApp = theApp;
    this.debug = debug;
    this.re = re;
    model = theApp.getModel();
  }

  /**
   * Base implementation: sub-classes override this to act on the selection.
   * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  public void valueChanged(ListSelectionEvent e) {
    Summary selected = findSelectedRow(e);
    if (selected != null) {
      // Any selection reaching this base version is reported as an error, so usable listeners
      // override this method.
      re.error("valueChanged() is not implemented");
    }
  }

  /**
   * Find the selected summary if there is one
   * @param e
   */
  protected Summary findSelectedRow(ListSelectionEvent e) {
    // Initialize the search flags
    Summary selected = null;
    int first = e.getFirstIndex();
    int last = e.getLastIndex();
    boolean adjusting = e.getValueIsAdjusting();
    
    // Special processing for control clicks etc.
    if (!adjusting) {
      // This was the one way or the other
      if (first == last || first != row) {
        row = first;
      } else {
        row = last;
      }
      
      // Get the selected Summary information
      selected = model.getSummary(row);
    } 
    
    // Traced at debug level 3 and above. A null result is printed as "null".
    if (debug > 2) {
      re.trace((selected == null ? "null" : selected.toString()) +
          " = findSelectedRow() - " + "first=" + first + " last=" + last + " adj=" +
          adjusting + " i=" + row);
    }

    return(selected);
  }

}
