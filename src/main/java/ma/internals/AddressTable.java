package ma.internals;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import org.gregorie.environ.ReportError;

/*============================================================================*/
/**
 * This class provides a scrollable address list table that shows each
 * address from the model's AddressList.
 */

public class AddressTable
/*============================================================================*/
{
    /*------------------------------------------------*
     * Fields                                         *
     *------------------------------------------------*/
    MAApplication theApp            = null;
    MAModel model                   = null;    // dataprovider
    AddressList addressList         = null;    // address dataprovider
    AddressTableModel tableModel    = null;
    ListSelectionListener selectionListener = null;
    JTable addressTable             = null;
    JScrollPane scrollPane          = null;
    ListSelectionModel selectionModel  = null;

    int debug = 0;
    ReportError re = null;

    /*------------------------------------------------*
     * Constructors                                   *
     *------------------------------------------------*/
/**
 * Constructor -- creates a table showing the model's AddressList
 *
 * The "entries" parameter specifies the number of fixed-height entries that will
 * be visible at one time and is used to calculate how tall the table is in
 * pixel terms.
 *
 * @param theApp    - ptr to the MAApplication object
 * @param width     - width of the table in pixels
 * @param entries   - number of visible lines in table
 * @param listener  - row selection listener
 * @param showFlags - show the archived and self columns
 * @param separate  - not used
 * @param padWidth  - column padding passed to ColumnWidthCalculator
 * @param re        - error reporter/tracer
 */
    public AddressTable(MAApplication theApp,
                        int width,
                        int entries,
                        ListSelectionListener listener,
                        boolean showFlags,
                        boolean separate,
                        int padWidth,
                        ReportError re)
/*         ============*/
     {
        this.theApp = theApp;
        this.model = theApp.getModel();
        // The table model reads this list object directly, so the rows follow whatever the list
        // holds once fireTableDataChanged() is called.
        this.addressList = model.getAddressList();
        this.selectionListener =  listener;

        tableModel = new AddressTableModel(addressList, showFlags);
        addressTable = new JTable(tableModel);

        int rowHeight = addressTable.getRowHeight();
        // Height in pixels is row height times visible entries. With the default 16-pixel rows, 10
        // entries give 160 pixels.
        int height = rowHeight
                   *  entries;

        Dimension d = new Dimension(width, height);

        addressTable.setPreferredScrollableViewportSize(d);

        addressTable.setRowSelectionAllowed(true);

        addressTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // One row at a time, so findSelectedRow() only has to track a single row.
        addressTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        new ColumnWidthCalculator(addressTable, padWidth, re).setAllWidths(tableModel.getColumnWidths());

        selectionModel = addressTable.getSelectionModel();
        
        // The listener is on the selection model, so it sees every change, adjusting and final,
        // and must filter them itself, as findSelectedRow() does.
        selectionModel.addListSelectionListener(listener);

        scrollPane = new JScrollPane(addressTable);

     }

/*****************************************************
 * deselect() -- deselect all rows in the table. Use *
 * this to clean up after an AddressDialogue closes. *
 *****************************************************/
    public void deselect()
   /*          --------*/
     {
        // The resulting selection event is not adjusting, so findSelectedRow() returns null for it
        // and no listener reacts to the clear.
        addressTable.clearSelection();
     }

   /*****************************************************
    * getScrollPane() -- returns the scrollpane ptr for *
    * the table.                                        *
    *****************************************************/
    public JScrollPane getScrollPane()
    /*         ===============*/
      {
        return scrollPane;
      }

   /**
     * fireTableDataChanged -- passes the message on to the TableModel
     * object that manages contents of the table.
     *
     * <hr>
     */
    public void fireTableDataChanged()
/*                ================*/
      {
       /*
        * Pass the message on to the TableModel object associated with
        * this table.
        */
        tableModel.fireTableDataChanged();
       }
}
