package ma.internals;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the Subject list that fills the subject selection table.
 */
public class SubjectModel extends AbstractTableModel {
  private static final long serialVersionUID = 4510372216683412395L;

  // Instance variable
  private SubjectList list = null;

  // Constructor
  public SubjectModel(SubjectList list) {
    this.list = list;
  }

  public int getColumnCount() {
    return 1;
  }

  public int getRowCount() {
    return(list.size());
  }

  public String getColumnName(int columnIndex) {
    return("Subject");
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    return(list.get(rowIndex).getText());
  }
}
