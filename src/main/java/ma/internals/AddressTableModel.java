package ma.internals;

import javax.swing.table.AbstractTableModel;

/*============================================================================*/
/**
 * This class provides a swing TableModel implementation that provides the
 * data to displayed in the AddressList UI component within the ma.internal
 * package.
 */

public class AddressTableModel extends AbstractTableModel
/*============================================================================*/
{
    /*------------------------------------------------*
     * Fields                                         *
     *------------------------------------------------*/
    private static final long serialVersionUID = 8303373201064153331L;

    private AddressList list          = null;  // data source
    private boolean showFlags         = true;
    private String[]  columnNames     = null;
    private int[]  columnWidths       = null;
    /**
     * All four entries are false, so JTable never starts in-cell editing and changes go through
     * the address dialogue. Four entries cover the widest column set.
     */
    private boolean[] editable        = {false, false, false, false};

/**
 * Constructor. Saves the AddressList and sets up the column names and widths.
 *
 * @param list The AddressList instance from which the data is supplied
 * @param showFlags Whether the archived and self columns are shown
 */
    public AddressTableModel(AddressList list, boolean showFlags)
/*         =================*/
      {
        this.list = list;
        this.showFlags = showFlags;
        
        if ( showFlags )
          {
            columnNames = new String[4];

            columnNames[0] = "E-mail address";
            columnNames[1] = "Personal name";
            columnNames[2] = "Archived";
            columnNames[3] = "Self";
            
            columnWidths = new int[4];

            columnWidths[0] = 0;
            columnWidths[1] = 0;
            // 8 and 4 equal the lengths of the headers 'Archived' and 'Self'.
            columnWidths[2] = 8;
            columnWidths[3] = 4;
          }
        else
          {
            columnNames = new String[2];
         
            columnNames[0] = "E-mail address";
            columnNames[1] = "Personal name";
            
            columnWidths = new int[2];
            
            columnWidths[0] = 0;
            columnWidths[1] = 0;
          }
      }

/////////////////////////////////////////////////////
// columnCount -- just get the number of columns.
/////////////////////////////////////////////////////
    @Override
    public int getColumnCount()
/*              ===============*/
      {
        // This is 2 or 4 depending on showFlags, so getValueAt() reaches cases 2 and 3 only when
        // the flag columns are shown.
        return  columnNames.length;
      }

    public int[] getColumnWidths()
      {
        return  columnWidths;
      }

/////////////////////////////////////////////////////
// rowCount -- just get the number of rows.
/////////////////////////////////////////////////////
    @Override
    public int getRowCount()
/*              ============*/
      {
        // Read live from the list, so the row count follows additions and clear() once the table
        // is told the data changed.
        return list.size();
      }

/////////////////////////////////////////////////////
// getColumnName -- just get the column's name.
/////////////////////////////////////////////////////
    @Override
    public String getColumnName(int columnIndex)
/*                ===============*/
      {
        return columnNames[columnIndex];
      }

/////////////////////////////////////////////////////
// getValueAt -- just get the entry's value.
/////////////////////////////////////////////////////
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
/*                ==========*/
      {
        StoredAddress addr = list.get(rowIndex);

        Object text = null;

        switch (columnIndex)
          {
            case 0:
              text = addr.getEmail();
              break;
            case 1:
              text = addr.getName();
              break;
            case 2:
              // Wrapped as Boolean so getColumnClass() reports Boolean, which JTable renders as a
              // check box.
              text = Boolean.valueOf(addr.isArchivable());
              break;
            case 3:
              text = Boolean.valueOf(addr.isSelf());
              break;
            default:
              // Only reached for a column index above 3, which getColumnCount() never allows.
              text = "??WTF??";
              break;
          }
        return text;
      }

/**
 * getColumnClass(int columnIndex) -- returns the class of the value in a
 * column, taken from the first row.
 *
 * @param columnIndex  the column
 */
    @Override
    public Class getColumnClass(int columnIndex)
/*                     =============*/
      {
        return getValueAt(0,columnIndex).getClass();
      }

/**
 * isCellEditable(int rowIndex, int columnIndex) -- checks whether the user may
 * alter a cell or not.
 *
 * @param rowIndex     irrelevant here
 * @param columnIndex  the column
 */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
  /*            ===============*/
      {
       /*
        * The editable[] flags decide which columns may be edited.
        */
        return editable[columnIndex];
      }

   /**
     * setValueAt(Object value, int row, int col) -- sets value in the given
     * row to the user's changed value.
     *
     * <hr>
     * @param value   new value, see getColumnClass()
     * @param row     the row
     * @param col     1 to 3; other columns are ignored
     */
    @Override
    public void setValueAt(Object value, int row, int col)
/*                ==========*/
      {
       /*
        * Write the amended value back to the AddressList.
        */
         
        StoredAddress addr = list.get(row);
        
        // Column 0, the e-mail address, is never written; the default case ignores it and any
        // other column.
        switch (col)
          {
            case 1:
              addr.setName((String)value);
              break;
            case 2:
              // The value must be a Boolean for columns 2 and 3, or the cast throws
              // ClassCastException.
              addr.setArchivable((Boolean)value);
              break;
            case 3:
              addr.setSelf((Boolean)value);
              break;
            default:
              break;
          }
        
        // The setters already changed the stored object. set() puts the same object back, then the
        // table is told that one cell changed.
        list.set(row, addr);
        fireTableCellUpdated(row,col);
      }
}
