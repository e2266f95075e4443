package ma.internals;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.gregorie.environ.ReportError;

/**
 * This is only a base class so it has no start-up main 
 * and is not stand-alone.
 * This class provides a generic listener for the subject 
 * selection table. 
 *
 */
public class SubjectTableSelector implements ListSelectionListener {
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
  public SubjectTableSelector(MAApplication theApp, int debug, ReportError re) {
    this.theApp = theApp;
    this.debug = debug;
    this.re = re;
    model = theApp.getModel();
  }

  /*
   * Base implementation: sub-classes override this to act on the selection.
   */
  public void valueChanged(ListSelectionEvent e) {
    Subject selected = findSelectedRow(e);
    if (selected != null) {
      // Any selection reaching this base version is reported as an error. A usable listener must
      // override valueChanged().
      re.error("valueChanged() is not implemented");
    }
  }

  /**
   * Find the selected subject if there is one
   * @param e
   */
  protected Subject findSelectedRow(ListSelectionEvent e) {
    // Initialize the search flags
    Subject selected = null;
    int first = e.getFirstIndex();
    int last = e.getLastIndex();
    boolean adjusting = e.getValueIsAdjusting();
    
    // The final, non-adjusting event of a mouse click or an arrow key picks the row.
    if (!adjusting) {
      // This was the one way or the other
      if (first == last || first != row) {
        row = first;
      } else {
        row = last;
      }
      
      // Get the selected Subject information
      selected = model.getSubject(row);
      // Traced only at debug level 3 and above.
      if (debug > 2) {
        re.trace(first + "," + last + "," + adjusting + " i=" + row + " : " + selected.toString());
      }
    } 
    
    // Null means the selection is still being adjusted, so there is nothing to act on yet.
    return(selected);
  }

}
