package ma.internals;

import org.gregorie.environ.ReportError;

/**
 * Base application class. Every method here only reports an error, and getters also return null,
 * so a concrete subclass must override each method it relies on.
 */
public class MAApplication 
{
    /**
     * Labels the shared logger and appears in the run() error message.
     */
    static final String       PROGNAME  = "MAApplication";
	/**
	 * getVersion() does not return this value; a subclass supplies its own.
	 */
	static final String       VERSION   = "1.0";
    static final String       COPYRIGHT = "(c) Jane Doe 2007";
    /**
     * One logger shared by all instances, created when the class loads.
     */
    static ReportError re       = new ReportError(PROGNAME);

    /**
     *    The main driver method
     *    - must be overridden by a subclass
     */
    public void run(String[] args) 
      {re.error(PROGNAME + ".run() was not overridden");}

    /** Get address details sub dialogue 
     *****************************************************/
    public MAView getAddressDialogue()
      {re.error("getAddressDialogue() not implemented"); return null;}
	
    /**  Get name of this application class
     *****************************************************/
    public String getAppName() 
      {re.error("getAppName() not implemented"); return null;}
	
    /** Get name of database user account for mail archive DB
     *****************************************************/
    public String getMailArchiveUser()
      {re.error("getMailArchiveUser() not implemewnted"); return null;}
	
    /** Get associated message display window 
     *****************************************************/
    public MessageWindow getMessageWindow()
      {re.error("getMessageWindow() not implemented"); return null;}
      
    /** Get owner window for  message display window 
     *****************************************************/
    public MAView getMessageWindowParent()
      {re.error("getMessageWindowParent() not implemented"); return null;}
      
    /** Get associated model 
     *****************************************************/
    public MAModel getModel()
      {re.error("getModel() not implemented"); return null;}
	
    /** Get name of database user account for address 
     *  and subject list update
     *****************************************************/
    public String getSearchUser()
      {re.error("getSearchUser() not implemented"); return null;}
      
    /** Get associated message summary display window 
     *****************************************************/
    public MAView getSummaryWindow()
      {re.error("getSummaryWindow() not implemented"); return null;}
	
    /** Get version code string for this version of MA
     *****************************************************/
    public String getVersion()
      {re.error("getVersion() not implemented"); return null;}
	
    /** Get main view 
     *****************************************************/
    public MAView getWindow()
      {re.error("getWindow() not implemented"); return null;}
    
    /** Complete the set-up of the application
     *****************************************************/
    public void init()
      {re.error("init() not implemented");}
    
    /** Set associated address details sub dialogue 
     *****************************************************/
    public void setAddressDialogue(MAView addressDialogue)
      {re.error("setAddressDialogue() not implemented");}
	
    /** Set associated message display window 
     *****************************************************/
    public void setMessageWindow(MessageWindow messageWindow)
      {re.error("setMessageWindow() not implemented");}
	
    /** Set associated message summary display window 
     *****************************************************/
    public void setSummaryWindow(SummaryWindow summaryWindow)
      {re.error("setSummaryWindow() not implemented");}
    
    /** zero associated message display window references
     *****************************************************/
    public void unsetMessageWindow()
      {re.error("unsetMessageWindow() not implemented");}
    
    /** zero associated address dialogue reference
     *****************************************************/
    public void unsetAddressDialogue()
      {re.error("unsetAddressDialogue() not implemented");}

}
