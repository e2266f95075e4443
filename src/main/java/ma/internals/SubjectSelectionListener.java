/*
 * Reacts to a row picked in the subject table: it passes that subject's key and text to the owning
 * SearchTermInput, which records it as a selection, then disposes the subject window the model
 * returns.
 */
package ma.internals;

import javax.swing.event.ListSelectionEvent;

import org.gregorie.environ.ReportError;

public class SubjectSelectionListener extends SubjectTableSelector {
    private SearchTermInput sti = null;
    public SubjectSelectionListener(MAApplication theApp, SearchTermInput sti, int debug, ReportError re) {
    super(theApp, debug, re);
    this.sti   = sti;
    }

    public void valueChanged(ListSelectionEvent e) {
    Subject sub = findSelectedRow(e);
    if (sub != null) { // only act when a row is selected
        sti.setSelectedValue(sub.getSdbk(),sub.getText());
        model.getSubjectWindow().dispose();
    } /* != null */
    } /* valueChanged() */
} /* SubjectSelectionListener */
