package ma.internals;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.gregorie.environ.ReportError;

/*============================================================================*/
/**
 * This is the button listener code for the address dialogue window. It
 * supports four buttons:
 *  - show all messages -- selects all messages, even if its a long list
 *  - apply changes -- commits changes to the database and closes the dialogue
 *  - delete address -- marks the address as deleted and updates the database
 *  - cancel edit -- closes the dialogue without applying any changes
 *
 * @see MAButton
 */

public class AddressButtonListener extends MAListener
/*============================================================================*/
{
   /**
     List of recognised actions
    */
    final static int EXIT_RQST     = 0;
    /**
     * These values index ts[] in the trace below, so they must stay 0 to 4 in the same order as
     * ts.
     */
    final static int SHOW_ALL_RQST = 1;
    final static int APPLY_RQST    = 2;
    final static int DELETE_RQST   = 3;
    final static int CANCEL_RQST   = 4;

    final static String[] ts = { "EXIT_RQST",
                                 "SHOW_ALL_RQST",
                                 "APPLY_RQST",
                                 "DELETE_RQST",
                                 "CANCEL_RQST"  };

/**

  AddressButtonListener() -- constructor, passes the application, the
  dialogue from which the request originated and the action type to the
  base class.

  @param mainApp   MAApplication of dialogue
  @param fromForm  the dialogue that signalled a request
  @param actionNum type of action requested
  @param debugNum  app's debug level
  @param re        error tracer

*/
    public AddressButtonListener(MAApplication mainApp,
                                 MAView fromForm,
                                 int actionNum,
                                 int debugNum,
                                 ReportError re)
/*      -------------------*/
      {
        super(mainApp, fromForm, actionNum, debugNum, re);
      }

    @Override              // from ActionListener interface
    public void actionPerformed(ActionEvent ae)
/*              -----------------*/
      {
        if ( debug > 0 ) re.trace("actionPerformed: " + ts[type] +
                                  " (" + type + ")");

       /*
        * Retrieve the StoredAddress presently being shown/edited
        */
        StoredAddress address = view.getStoredAddress();
        
        // The view must already hold an address; it is read for every request, Cancel included.
        if (debug > 2) re.trace("Address was " + address.toString());

        switch (type)
          {
           /*
            * show all messages for this address
            */
            case SHOW_ALL_RQST:
              // ALL_MESSAGES is 0, which displayDetails() never treats as over the limit, so Apply
              // becomes available and 'All messages' is disabled.
              view.setAddress(address, AddressDialogue.ALL_MESSAGES);
              view.setVisible(true);
              break;
              
           /*
            * Apply the presented changes to the database.
            */
            case APPLY_RQST:
              // Only the name and the two flags are taken from the dialogue; the e-mail address is
              // left as it was.
              address.setName(view.getAmendedName());
              address.setArchivable(view.getAmendedArchivableFlag());
              address.setSelf(view.getAmendedSelfFlag());
              // Apply always clears the deleted flag, so applying to an address marked deleted
              // restores it.
              address.setDeleted(false);
              
              if (debug > 2) re.trace("Address is  " + address.toString());
              
              model.update(address);
              disposeOfDialogue();
              break;
             
           /*
            * Apply the changes & mark this address as deleted.
            */
            case DELETE_RQST:
              // Delete saves the edited name and flags too, then marks the address deleted rather
              // than removing it.
              address.setName(view.getAmendedName());
              address.setArchivable(view.getAmendedArchivableFlag());
              address.setSelf(view.getAmendedSelfFlag());
              address.setDeleted(true);
              
              if (debug > 2) re.trace("Address is now " + address.toString());
              
              model.update(address);
              disposeOfDialogue();
              break;
              
           /*
            * Close the dialogue without applying any changes.
            */
            case CANCEL_RQST:
              disposeOfDialogue();
              break;
              
           /*
            * Hopefully impossible, but if it occurs...
            */
            default:
              // Reached for any type without a case, EXIT_RQST included, and ends the whole
              // program.
              JOptionPane.showMessageDialog(
                           null,                               // parent
                           "Undefined action requested",       // message
                           "Fatal Error",                      // title
                           JOptionPane.ERROR_MESSAGE);
              System.exit(1);
          }
      }

/**

  disposeOfDialogue() -- removes the address dialogue from view, deselects
  the main window's address list and tells the application it has gone.

*/
    private void disposeOfDialogue()
/*      -------------------*/
      {
        // Same clean-up as AddressDialogueListener.windowClosing(), with dispose() added.
        // Unsetting the dialogue lets AddressAmendmentListener open another one on the next
        // selection.
        view.dispose();
        theApp.getWindow().deselect();
        theApp.unsetAddressDialogue();
      }

}
