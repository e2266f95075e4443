/*
 * Builds a single-selection table over the model's subject list and wraps it in a scroll pane for
 * the caller to place. Row picks go to the given SubjectSelectionListener. The list is fetched
 * once, in the constructor. After that list is reloaded, fireTableDataChanged() passes a change
 * notice through SubjectModel so the table can refresh. deselect() clears the current pick.
 */
package ma.internals;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.gregorie.environ.ReportError;

/**
* This class controls the display of subjects which can be selected from the
* subject list and transferred to a {@link SearchTermInput SearchTermInput()} object.
*/
public class SubjectTable  {

    MAApplication  	   theApp       = null;
    MAModel            model        = null;
    SubjectList        subjectList  = null;
    SubjectModel       sm           = null;
    SubjectSelectionListener ssl    = null;
    JTable             subjectTable = null;
    JScrollPane        scrollPane   = null;
    ListSelectionModel lsm          = null;
    int debug               = 0;
    ReportError            re      = null;

    /**
     * Constructor
     */
    public SubjectTable(MAApplication theApp, SubjectSelectionListener ssl, int debug, ReportError re) {
    this.theApp   = theApp;
    this.model    = theApp.getModel();
    subjectList   = model.getSubjectList();
    this.ssl      = ssl;
    sm            = new SubjectModel(subjectList);
    subjectTable  = new JTable(sm);
    subjectTable.setRowSelectionAllowed(true); /* Require rows */
    subjectTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    subjectTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    lsm = subjectTable.getSelectionModel();
    // Listening on the selection model means each change of selected row reaches ssl's
    // valueChanged(). SINGLE_SELECTION keeps that to one row at a time.
    lsm.addListSelectionListener(ssl);
    scrollPane = new JScrollPane(subjectTable);
    } /* SubjectTable() */
    
    public void deselect() {
    subjectTable.clearSelection();
    } /* deselect() */

    public JScrollPane getScrollPane() {
    return scrollPane;
    } /* getScrollPane() */
    
    public void fireTableDataChanged() {
    sm.fireTableDataChanged();
    }
} /* SubjectTable() */
