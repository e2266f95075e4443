package ma.internals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.gregorie.environ.HelpDialog;
import org.gregorie.environ.ReportError;

/**
 * Class for listening to events in the MAView window.
 * 
 * Each listener handles one type of request, set when it is created. The
 * listener can exit the application, show help and version details, reload
 * the list, change the order in which addresses are listed, rebuild the
 * domain list and tidy the address and subject lists.
 */
public class MAUViewAction implements ActionListener
{
    static final int EXIT_RQST    = 0;
    static final int HELP_RQST    = 1;
    static final int ABOUT_RQST   = 2;
    static final int RELOAD_RQST  = 3;
    static final int EMAIL_RQST   = 4;
    static final int NAME_RQST    = 5;
    static final int DOMAIN_RQST  = 6;
    static final int REBUILD_RQST = 7;
    static final int TIDYA_RQST   = 8;
    static final int TIDYS_RQST   = 9;
    
    /**
     * Indexed by the request type for trace output, so the names must stay in the same order as
     * the constants above.
     */
    static final String ts[] = 
    { 
        "EXIT_RQST", "HELP_RQST", "ABOUT_RQST", "RELOAD_RQST", 
        "EMAIL_RQST", "NAME_RQST", "DOMAIN_RQST", "REBUILD_RQST",
        "TIDYA_RQST", "TIDYS_RQST"
    };
    
    private MAApplication theApp = null;
    private MAModel model = null;
    private MAView  view = null;
    private int type = 0;
    private int debug = 0;
    private ReportError re = null;
    
    /**
     * Creator method for the MAUViewAction class.
     *  
     * Sets the type of request that is handled by this listener.
     * 
     * @param theApp Pointer to the main application object
     * @param type   Type of request handled by the listener
     * @param debug  Debugging level
     * @param re     Exception reporter
     */
    public MAUViewAction(MAApplication theApp, int type, int debug, ReportError re)
    {
        this.theApp   = theApp;
        this.type     = type;
        this.debug    = debug;
        this.re       = re;
        
        // The application must already hold its model and window when a listener is built; both
        // are read once here and never refreshed.
        model = theApp.getModel();
        view  = theApp.getWindow();
    }

    /**
     * Carries out the request this listener was created for.
     * 
     * The event itself is not used.
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        int count = 0;
        String helpText = null;
        
        if(debug > 0)
            re.trace("actionPerformed: "+ts[type]+" ("+type+")");
        
        switch(type)
        {
        case EXIT_RQST:                             // We want out!
            // Disconnect before the window goes and the process ends, since System.exit does not
            // return.
            model.disconnect();
            view.dispose();
            System.exit(0);
            break;
        case HELP_RQST:                             // Show the help
            // Each request clears the current selection first, because the list may be replotted
            // or a dialog opened over it.
            view.deselect();
            helpText = MAUHelpContent.getText();
            new HelpDialog("MAUpdate help",helpText).setVisible(true);
            break;
        case ABOUT_RQST:                            // Show the "About" 
            view.deselect();
            JOptionPane.showMessageDialog(null,
                                          theApp.getVersion(),
                                          "About MAUpdate",
                                          JOptionPane.PLAIN_MESSAGE);
            break;
        case RELOAD_RQST:                            // Reload the list
            view.deselect();
            model.reload(MAModel.FULL);
            break;
        case EMAIL_RQST:                             // List by email address
            view.deselect();
            // The reload must follow so the list uses the new order.
            model.setOrder(SortOrder.EMAIL);
            model.reload(MAModel.FULL);
            // The menu item for the order now in force is disabled and the other two are enabled;
            // argument order is address, domain, name.
            view.setMenu(false,true,true);
            break;
        case NAME_RQST:                              // List by name
            view.deselect();
            model.setOrder(SortOrder.NAME);
            model.reload(MAModel.FULL);
            view.setMenu(true,true,false);
            break;
        case DOMAIN_RQST:                            // List by domain
            view.deselect();
            model.setOrder(SortOrder.DOMAIN);
            model.reload(MAModel.FULL);
            view.setMenu(true,false,true);
            break;
        case REBUILD_RQST:                           // Rebuild the list of domains
            {
                view.deselect();
                // The count shown is whatever the model returns for the rebuild.
                count = model.rebuildDomains();
                JOptionPane.showMessageDialog(null,
                                              count+" addresses processed",
                                              "Rebuild domain list",
                                              JOptionPane.PLAIN_MESSAGE);
            }
            break;
        case TIDYA_RQST:                             // Tidy the list of addresses
            {
                view.deselect();
                count = model.tidyAddresses();
                JOptionPane.showMessageDialog(null,
                                              count + " addresses deleted",
                                              "Tidy address list",
                                              JOptionPane.PLAIN_MESSAGE);
            }
            break;
        case TIDYS_RQST:                             // Tidy the list of subjects
            {
                view.deselect();
                count = model.tidySubjects();
                JOptionPane.showMessageDialog(null,
                                              count + " subjects deleted",
                                              "Tidy Subject list",
                                              JOptionPane.PLAIN_MESSAGE);
            }
            break;
        // Any type outside 0..9 ends the process with status 1 once the dialog is closed.
        default:                                    // Invalid command
            JOptionPane.showMessageDialog(null,
                                          "Undefined action requested",
                                          "Fatal Error",
                                          JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            break;
        }
    }
}
