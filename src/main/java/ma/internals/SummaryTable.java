package ma.internals;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * This is the class that does all the work relating to the summary window.
 * JTable can be found in javax.swing.JTable.  JTables are served by a TableModel:  
 * JTable extends JComponent, which extends Component.  A JTable uses a 
 * ListSelectionModel to identify selection.  The ascending class diagram is:
 *   - javax.swing.JComponent extends java.awt.Container implements Accessible 
 *   - java.awt.Container extends Component
 *   - java.awt.Component extends Object implements ImageObserver, MenuContainer, Serializable
 * 
 *
 */
public class SummaryTable {
  // Local variables
  MAApplication theApp = null;
  MAModel model = null;
  SummaryList summaryList = null;
  SummaryModel sm = null;
  ListSelectionListener lsl = null;
  JTable summaryTable = null;
  JScrollPane scrollPane = null;
  
  // Selection model of the table
  ListSelectionModel lsm = null;
  
  /**
   * Display-only variant: no listener is attached and rows cannot be selected.
   */
  public SummaryTable(MAApplication theApp, int width, int height,
                       boolean includeAddress) {
    this.theApp = theApp;
    model = theApp.getModel();
    summaryList = model.getSummaryList();
    
    // Set up the table
    sm = new SummaryModel(summaryList, includeAddress);
    summaryTable = new JTable(sm);
    // The height argument is a number of rows. For example, 16-pixel rows times 25 give a
    // 400-pixel-high viewport.
    int lineHeight = (summaryTable.getRowHeight() * height);
    Dimension d = new Dimension(width, lineHeight);
    summaryTable.setPreferredScrollableViewportSize(d);
    summaryTable.setRowSelectionAllowed(false);
    // Resizing one column adjusts only the columns to its right.
    summaryTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    ColumnWidthCalculator cw = new ColumnWidthCalculator(summaryTable); 
    cw.setAllWidths(sm.getColumnWidths());
    
    scrollPane = new JScrollPane(summaryTable);
  }

  /**
   * Selectable variant: lsl receives every selection change.
   */
  public SummaryTable(MAApplication theApp, int width, int height,
                      ListSelectionListener lsl, boolean includeAddress) {
    this.theApp = theApp;
    model = theApp.getModel();
    summaryList = model.getSummaryList();
    this.lsl = lsl;
        
    // Set up the table
    sm = new SummaryModel(summaryList, includeAddress);
    summaryTable = new JTable(sm);
    int lineHeight = (summaryTable.getRowHeight() * height);
    Dimension d = new Dimension(width, lineHeight);
    summaryTable.setPreferredScrollableViewportSize(d);
    summaryTable.setRowSelectionAllowed(true);
    summaryTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    // Single selection matches findSelectedRow(), which resolves each event to one row.
    summaryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ColumnWidthCalculator cw = new ColumnWidthCalculator(summaryTable); 
    cw.setAllWidths(sm.getColumnWidths());
    
    // The listener goes on the selection model, not the table, so it receives ListSelectionEvents.
    lsm = summaryTable.getSelectionModel();
    lsm.addListSelectionListener(lsl);
    
    scrollPane = new JScrollPane(summaryTable);
  }

  /**
   * This function prepares the summary table to deselect entries.  It simply
   * removes any selections that may exist.  A fireTableDataChanged() is 
   * required to make it work properly.
   */
  public void deselect() {
    summaryTable.clearSelection();
  }
  
  public void fireTableDataChanged() {
    // Lets the owning window refresh the table after the shared summary list changes.
    sm.fireTableDataChanged();
  }
  
  public JScrollPane getScrollPane() {
    return(scrollPane);
  }
}
