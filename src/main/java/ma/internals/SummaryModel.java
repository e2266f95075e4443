/*
 * Shows a SummaryList as a read-only Swing table with three columns: the direction or address, the
 * subject and the date sent. Row count and cell values are read from the list on every call. After
 * the list is refilled, the view only needs fireTableDataChanged.
 */
package ma.internals;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the Summary list that fills the table.
 * 
 *
 */
public class SummaryModel extends AbstractTableModel {
  private static final long serialVersionUID = -6799436444888294744L;

  // Instance variable
  private SummaryList list = null;
  private boolean includeAddress = false;
  /**
   * Column 0 has no header here because each constructor sets it.
   */
  private String[] columnNames = 
    { "", "Subject", "Date sent" } ;
  private int[] columnWidths = 
    { 0, 0, 18 } ;
  private boolean[] editable = 
    { false, false, false } ;
    
  // Constructor
  public SummaryModel(SummaryList list) {
    this.list = list;
    this.includeAddress = false;
    this.columnNames[0] = "Direction";
  }
  
  public SummaryModel(SummaryList list, boolean includeAddress) {
    this.list = list;
    this.includeAddress = includeAddress;
    // When includeAddress is true the header is "Address" and cells join type and address, for
    // example "To: x"; otherwise the header is "Direction" and cells show only the type.
    this.columnNames[0] = this.includeAddress ? "Address" : "Direction";
  }
  
  public int getColumnCount() {
    return (columnNames.length);
  }

  public int[] getColumnWidths() {
    return(columnWidths);
  }
  
  public int getRowCount() {
    return(list.size());
  }
  
  /* 
   * (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnName(int)
   */
  public String getColumnName(int columnIndex) {
    return(columnNames[columnIndex]);
  }
  
  public Object getValueAt(int rowIndex, int columnIndex) {
    Summary summary = list.get(rowIndex);
    String s = null;
    
    switch(columnIndex) {

    case 0:
      s = this.includeAddress ? summary.getAddressDetail() : 
        summary.getAddressType();
      break;

    case 1:
      s = summary.getSubject();
      break;
      
    case 2:
      s = summary.getDate();
      break;

    default:
      s = "??WTF??";
      break;
    }
    
    return(s);
  }
  
  /*
   * (non-Javadoc)
   * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
   */
  public Class getColumnClass(int c) {
    // Takes the class from row 0, so the list must hold at least one row when this is called;
    // every column here returns a String.
    return getValueAt(0, c).getClass();
  }    

  /*
   * (non-Javadoc)
   * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
   */
  public boolean isCellEditable(int row, int col) {
    // Every entry in editable is false, so no cell can be edited.
    return(editable[col]);
  }

}
