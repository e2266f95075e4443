package ma.internals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.gregorie.environ.ReportError;

/**
 * There is one listener per menu item. The action type is fixed when the listener is built.
 */
public class AddressWindowAction implements ActionListener {
  private MAApplication  theApp = null;
  private MAModel        model  = null;
  private AddressWindow  view   = null;
  private int            type   = 0;
  private int            debug  = 0;
  private ReportError    re     = null;

  /**
   * Constants to define the action types.
   */

  final static int EXIT_RQST   = 0;
  final static int RELOAD_RQST = 1;
  final static int EMAIL_RQST  = 2;
  final static int NAME_RQST   = 3;
  final static int DOMAIN_RQST = 4;

  /**
   * ts is indexed by the action type, so its entries must stay in the same order as the constants
   * 0 to 4.
   */
  final static String ts[] =
    { "EXIT_RQST", "RELOAD_RQST", "EMAIL_RQST", "NAME_RQST", "DOMAIN_RQST" };

  /**
   * Store the reference to the Model, View and the action type.
   */

  public AddressWindowAction(MAApplication theApp,
                       AddressWindow view,
                       int type,
                       int debug,
                       ReportError re) {
    this.theApp = theApp;
    this.view = view;
    this.type = type;
    this.debug = debug;
    this.re = re;
    model = theApp.getModel();
  }

  /**
   * Dispatch the action based on its type.
   * The actions are selected from the address selection frame's
   * menubar.
   */

  public void actionPerformed(ActionEvent event) {
    if (debug > 0) re.trace("actionPerformed: "+ts[type]+" ("+type+")");

    switch (type) {
      case EMAIL_RQST:
        // After each sort the chosen item is disabled and the other two are enabled.
        model.setOrder(SortOrder.EMAIL);
        model.reload(MAModel.SELECTIVE);
        view.setMenu(false,true,true);
        break;

      case NAME_RQST:
        model.setOrder(SortOrder.NAME);
        model.reload(MAModel.SELECTIVE);
        view.setMenu(true,true,false);
        break;

      case DOMAIN_RQST:
        model.setOrder(SortOrder.DOMAIN);
        model.reload(MAModel.SELECTIVE);
        view.setMenu(true,false,true);
        break;

      case RELOAD_RQST:
        if (debug > 1) re.trace("RELOAD_RQST started");
        model.reload(MAModel.SELECTIVE);
        if (debug > 1) re.trace("RELOAD_RQST finished");
        break;

      case EXIT_RQST:
        // Exit only hides the frame. It is not disposed, and the model still refers to it.
        view.setVisible(false);
        break;

      default:
        JOptionPane.showMessageDialog(view,
          "Undefined action requested",
          "Fatal Error",JOptionPane.ERROR_MESSAGE);

        // Any type not handled above ends the whole program with status 1.
        System.exit(1);
    }
  }
}
/* =================  End of AddressWindowAction class  ================= */
