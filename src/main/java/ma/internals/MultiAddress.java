package ma.internals;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.gregorie.environ.ReportError;

/**
 * Builds a read-only table of one end of a message's addresses, wrapped in a scroll pane.
 */
public class MultiAddress {
	MAApplication theApp = null;
	
	MAModel model = null;
	
	AddressList al = null;
	AddressTableModel atm = null;
	JTable at = null;
	JScrollPane scrollPane = null;

	int debug = 0;
	ReportError re = null;
	/**
	 * @param theApp The application structure
	 * @param rows The number of rows to be displayed
	 * @param columns The number of columns (character positions)
	 * @param mdbk The message to be selected
	 * @param from Which end of the message (to or from)
	 * @param debug Debugging level
	 * @param re Reporting object
	 */
	public MultiAddress (MAApplication theApp, int rows, int columns, 
			int mdbk, boolean from, int debug, ReportError re)
	{
		this.theApp = theApp;
		this.debug = debug;
		this.re = re;
		if (debug > 1 ) re.trace("MultiAddress(theApp," + rows + "," + columns	
				+ "," + mdbk + "," + from + "," + debug + ",re)");
		
		model = theApp.getModel();
		// Get the existing addresses
		al = model.getMessageAddressList(mdbk, from);
		// They're not removable for now
		atm = new AddressTableModel(al, false);
		at = new JTable(atm);
		// Allows 11 pixels per character and 20 per row. For example, 50 columns and 3 rows give
		// 550 x 60.
		Dimension dim = new Dimension(columns * 11, rows * 20);
		at.setPreferredScrollableViewportSize(dim);
		// Addresses are shown only, so rows cannot be selected.
		at.setRowSelectionAllowed(false);
		at.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		scrollPane = new JScrollPane(at);
	}
	
	/**
	 * Accessor for the newly created scroll pane
	 * @return The scroll pane with a prefilled list of addresses in place
	 */
	public JScrollPane getScrollPane() {
		return scrollPane;
	}
}
