package ma.internals;

import javax.swing.event.ListSelectionEvent;

import org.gregorie.environ.ReportError;

/*============================================================================*/
/**
 *  This listens for clicks on the email address list on the main application
 *  window.
 *
 *<PRE>
 * An AddressAmendmentListener instance has to be registered with an AddressTable
 * instance that is displaying a list of e-mail addresses. When one of the table
 * rows is highlighted with a single mouse click the valueChanged() method will
 * be called to locate the selected AddressList entry and display its contents
 * to the user.
 *
 * While an address dialogue is registered with the main application this
 * listener ignores further selections, so the user can finish editing the
 * entry before another one is opened.
 *
 * It is quite possible for two clicks to arrive before the dialogue opens,
 * so an additional test is made before creating the dialogue so additional
 * dialogues can't be created.
 * </PRE>
 */

public class AddressAmendmentListener
  extends AddressTableSelector
/*============================================================================*/
{
    private MAApplication theApp = null;                    // Structure ref

/**

  Constructor - passes its arguments to the base class and keeps the
  program structure ref.

  @param mainApp       the main program structure
  @param debugLevel    (for convenience) debug level
  @param re            (for convenience) tracer & error reporter

*/
    public AddressAmendmentListener(MAApplication mainApp,
                                    int debugLevel,
                                    ReportError re)
/*      ---------------------*/
      {
        super(mainApp, debugLevel, re);
        
        theApp = mainApp;
      }

/**

  valueChanged() - listener that is called when an AddressTable row is selected.
  It locates the address that was selected and then displays it for editing.

  @param lse  List Selection Event

*/
    @Override
    public void valueChanged(ListSelectionEvent lse)
/*           --------------*/
      {
        StoredAddress address = null;
        AddressDialogue addressForm = null;
        
        if (debug > 2)
          {
            re.trace("AddressAmendmentListener.valueChanged() called");
          }
        
       /*
        * Don't respond to a row selection if the address dialogue is open for
        * editing. Otherwise locate the address corresponding to the row clicked
        * and display it for editing.
        */
        if ( theApp.getAddressDialogue() == null )
          {
            // findSelectedRow() returns null for non-adjusting events, so only the adjusting part
            // of a click can open a dialogue.
            if ( (address = findSelectedRow(lse)) != null )
              {
                addressForm = new AddressDialogue(theApp, debug, re);
                // Registered straight after construction, before the content and model queries, so
                // a second selection event arriving meanwhile finds a dialogue already set and is
                // ignored by the test above.
                theApp.setAddressDialogue(addressForm);

                // Must run before setAddress(), because displayDetails() uses the summary table
                // and buttons that addContent() creates, and they are null until then.
                addressForm.addContent();
                addressForm.setTitle("Mail Archive address maintenance");

               /*
                * Show the address with the message table limited to
                * AddressDialogue.MESSAGES rows.
                */
                addressForm.setAddress(address, AddressDialogue.MESSAGES);
              }
          }
      }
}
