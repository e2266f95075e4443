package ma.internals;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.gregorie.environ.ReportError;

/*============================================================================*/
/**
 * This class listens for AddressDialogue windowClosing() events and asks
 * theApp to clean up the address dialogue.
 */

public class AddressDialogueListener extends WindowAdapter
/*============================================================================*/
{
    /******************************************************
     * Fields.                                            *
     ******************************************************/
    private MAApplication theApp = null;                     // Main app object
    private int           debug = 0;                         // Debug level
    private ReportError   re = null;                         // Exception handler

    /******************************************************
     * Methods.                                           *
     ******************************************************/
    /**
     * AddressDialogueListener() -- constructor
     *
     */
    public AddressDialogueListener(MAApplication mainApp,
                                   int debugLevel,
                                   ReportError er)
    /*      -----------------------*/
      {
        theApp = mainApp;
        debug = debugLevel;
        re = er;
        
        if ( debug > 3 ) re.trace("AddressDialogueListener created");
      }

   /****************************************************
    * windowClosing() -- release the dialogue          *
    ****************************************************/
    @Override
    public void windowClosing(WindowEvent e)
    /*     --------------*/
      {
        if ( debug > 0 ) re.trace("AddressDialogue window closing");

        // Same state changes as AddressButtonListener.disposeOfDialogue(), minus dispose(). The
        // dialogue uses DO_NOTHING_ON_CLOSE, so this is the only reaction to the close box.
        theApp.getWindow().deselect();           // release selected row too
        // Until this runs, AddressAmendmentListener ignores selections in the main window's
        // address list.
        theApp.unsetAddressDialogue();           // tells the app "dialogue gone"
      }
}
