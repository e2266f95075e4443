package ma.internals;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.gregorie.environ.ReportError;

/**
 * Class for handling the main window.
 * 
 * This top-level window handles the display of addresses or domains. Most of the
 * work is done in the extended sub-classes.
 */
public class MAView extends JFrame
{
    private static final long serialVersionUID = 3279592308635619623L;
    protected MAApplication theApp = null;
    protected int debug = 0;
    protected ReportError re = null;
    protected Toolkit screenDets = null;
    protected Dimension screenSize = null;
    /**
     * When true, closing this window ends the application; setTermination(false) lets the window
     * close on its own.
     */
    protected boolean terminalAction = true;
    
    public MAView(MAApplication theApp,int debug,ReportError re)
    {
        this.theApp   = theApp;
        this.debug    = debug;
        this.re       = re; 
        
        // The screen size is read once here, so later changes to the screen are not seen.
        screenDets = this.getToolkit();
        screenSize = screenDets.getScreenSize();
    }

    /**
     * Adds a search panel.
     */
    public void addContent()
    {
        // Every content method in this class only reports an error and returns null or false, so
        // subclasses must override each one they use.
        re.error("addContent() not implemented");
    }
    

    /**
     * Deselects a previously selected line.
     */
    public void deselect()
    {
        re.error("deselect() not implemented");
    }

    /**
     * Displays the details of an address (new window).
     */
    public void displayDetails()
    {
        re.error("displayDetails() not implemented");
    }

    /**
     * Enables or disables searching.
     * 
     * @param enable true to enable searching
     */
    public void enableSearch(boolean enable)
    {
        re.error("enableSearch() not implemented");
    }

    /**
     * Returns the specified address in match format.
     * 
     * @return address field as a string
     */
    public SearchTerm getAddress()
    {
        re.error("getAddress() not implemented");
        return null;
    }
    
    /**
     * Returns the state of the archivable flag when saving details.
     * 
     * @return Saved state of the archivable flag
     */
    public boolean getAmendedArchivableFlag()
    {
        re.error("getAmendedArchivable() not implemented");
        return false;
    }

    /**
     * Returns the person name when saving details.
     * 
     * @return Saved people name
     */
    public String getAmendedName()
    {
        re.error("getAmendedName() not implemented");
        return null;
    }
   
    /**
     * Returns the state of the self-flag when being saved
     * 
     * @return Saved state of the self-flag
     */
    public boolean getAmendedSelfFlag()
    {
        re.error("getAmendedSelfFlag() not implemented");
        return false;
    }

    /**
     * Returns the specified body in match format.
     * 
     * @return body field as a string
     */
    public SearchTerm getBody()
    {
        re.error("getBody() not implemented");
        return null;
    }
  
    /**
     * Returns the selected time range for searching
     * 
     * @return DateRange containing the time range
     */
    public DateRange getDateRange()
    {
        re.error("getDateRange() not implemented");
        return null;
    }
  
    /**
     * Returns the address and other fields associated with the currently selected line
     * 
     * @return Pointer to StoredAddress
     */
    public StoredAddress getStoredAddress()
    {
        re.error("getStoredAddress() not implemented");
        return null;
    }
  
    /**
     * Returns the specified subject in match format.
     * 
     * @return subject field as a string
     */
    public SearchTerm getSubject()
    {
        re.error("getSubject() not implemented");
        return null;
    }
  
    /**
     * Returns the Summary panel details
     * 
     * @return Pointer to Summary object
     */
    public Summary getSummary()
    {
        re.error("getSummary() not implemented");
        return null;
    }
  
    /**
     * Processes window events, at present just close actions.
     * 
     * @see java.awt.Window#processWindowEvent(java.awt.event.WindowEvent)
     */
    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        // Only WINDOW_CLOSING is acted on; every event is still passed to JFrame below.
        if(e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            dispose();
            // With terminalAction off, the window is disposed but the model stays connected and
            // the process keeps running.
            if(terminalAction)
            {
                theApp.getModel().disconnect();
                System.exit(0);
            }
        }
        super.processWindowEvent(e);
    }
    
    
    /**
     * Replots the current list page.
     * 
     * @param recrawl Set to recrawl the whole list
     * @param mTerm   Search string
     * @param aTerm   Searchterm 1
     * @param sTerm   Searchterm 2
     * @param bTerm   Searchterm 3
     * @param dr      Date range
     * @param name    Amended name
     */
    public void refresh(boolean recrawl,
                        String  mTerm,
                        SearchTerm aTerm,
                        SearchTerm sTerm,
                        SearchTerm bTerm,
                        DateRange dr,
                        String name)
    {
        re.error("refresh() not implemented");
    }
    
    /**
     * Sets the values in the data panel for the current address.
     * 
     * @param a The address to save, if any
     * @param lineNo Line number of the saved address, if any
     */
    public void setAddress(StoredAddress a,int lineNo)
    {
        re.error("setAddress("+a+","+lineNo+") not implemented");
    }
    
    /**
     * Enables the menu items for choosing the list order.
     * 
     * @param s Enable the "list by address" menu item
     * @param u Enable the "list by domain" menu item
     * @param e Enable the "list by name" menu item
     */
    public void setMenu(boolean s,boolean u,boolean e)
    {
        re.error("setMenu() not implemented");
    }

   /**
   * Resizes a component based on a percentage of the screen dimension
   * 
   * @param dim Current dimension
   * @param pc Percentage (e.g. 75% = 75.0)
   * @return New size (int)
   */
    protected int setSize(int dim,double pc)
    {
        // Rounds to the nearest pixel: dim 1024 at pc 75.0 gives 768. Pass pc as a double, because
        // an int second argument selects JFrame.setSize(int,int) instead.
        return (int)Math.round((dim*pc)/100.0);
    }

    /**
     * Sets the system to do an exit call on a window close command.
     * 
     * @param t true if the command terminates the system.
     */
    public void setTermination(boolean t)
    {
        terminalAction = t;
    }
}
