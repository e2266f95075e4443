package ma.internals;

import javax.swing.event.ListSelectionEvent;

import org.gregorie.environ.ReportError;

/*============================================================================*/
/**
 *  This listens for clicks on the email address list from SearchTermInput.
 *
 * An AddressSelectionListener instance has to be registered with an AddressTable
 * instance that is displaying a list of e-mail addresses. When one of the table
 * rows is highlighted with a single mouse click the valueChanged() method will
 * be called to locate the selected address entry and pass it to
 * SearchTermInput.
 */

public class AddressSelectionListener
  extends AddressTableSelector
  /*============================================================================*/
{
    // ptr to the search term input dialogue.
    private SearchTermInput sti = null;

   /****************************************************
    * AddressSelectionListener() -- constructor.       *
    *                                                  *
    * Passes the program structure ref to the base     *
    * class and keeps the search term input dialogue.  *
    *                                                  *
    * @param mainApp     main program structure        *
    * @param searchTerm  search term input dialogue    *
    * @param debugLevel  debug level for convenience   *
    * @param re          tracer & error reporter       *
    ****************************************************/
    public AddressSelectionListener(MAApplication mainApp,
                                    SearchTermInput searchTerm,
                                    int debugLevel,
                                    ReportError re)
  /*        -------------------------*/
      {
        super(mainApp, debugLevel, re);

        // Selected addresses are handed to this dialogue rather than shown in a dialogue of their
        // own.
        sti = searchTerm;
      }
    /*****************************************************
     * valueChanged() -- listen to SearchTermInput table *
     *                                                   *
     * Called when an e-mail address is selected from    *
     * the address table.                                *
     *                                                   *
     * @param lse  List Selection Event                  *
     ****************************************************/
    @Override
    public void valueChanged(ListSelectionEvent lse)
  /*      --------------*/
      {
        StoredAddress xa;

        if (debug > 2)
          {
            re.trace("AddressSelectionListener.valueChanged() called");
          }

        // The result is null unless the event is adjusting, so non-adjusting events do nothing
        // here.
        xa = findSelectedRow(lse);

        if (xa != null)
          {
            // Only the key from getSdbk() and the name are passed on. The address window is then
            // disposed, so one selection ends the window.
            sti.setSelectedValue(xa.getSdbk(), xa.getName());
            
           /*
            * The selection has been made, so close the address window.
            */
            model.getAddressWindow().dispose();
          }
      }
}
