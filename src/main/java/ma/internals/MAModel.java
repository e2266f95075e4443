package ma.internals;

import java.io.InputStream;
import java.util.Observable;

import org.gregorie.environ.ReportError;

/**
 * MAModel - maintains data for use by the
 * MA MVC application. The Model in
 * this MVC pattern includes InteractiveAccess,
 * which does nearly all of the database access.
 */

public class MAModel extends Observable 
{
	// ----------------------------------------------------
	// The following specify the columns of the Address
	// or Subject lists
	public static final boolean EMAIL =  true; 
	/**
	 * EMAIL, SENDER and FULL are all true, and NAME, RECIPIENT and SELECTIVE are all false. The
	 * compiler cannot tell them apart, so pass the constant named for the parameter's meaning.
	 */
	public static final boolean NAME  = false;
	
	// ----------------------------------------------------
	// These specify one of two address lists - the 
	// sender or recipient addresses of messages
	public static final boolean RECIPIENT = false;
	public static final boolean SENDER    = true;
	
	// ---------------------------------------------------
	// Load selective or complete address lists
	public static final boolean FULL       = true;
	public static final boolean SELECTIVE  = false;

	// ---------------------------------------------------
	// Model state
	private int                 debug            = 0;  // trace flag
	private ReportError         re				= null; // error logger
	private String              dbDriver		= null; // DB driver name
	private String              dbName			= null; // DB name
	private String              dbUser			= null; // DB user
	private String              dbPassword		= null; // DB password
	private String              searchUser		= null; // for update operations
	private String	            smtpServer	    = null; // remote SMTP server to use
	private String              smtpUser        = null; // ...and user...
	private String              smtpPassword    = null; // ...and password.
	/**
	 * ia stays null until connect() runs. Every method that uses ia needs connect() to have been
	 * called first.
	 */
	private InteractiveAccess   ia              = null; // Database access class
	/**
	 * reset() and setSelectedAddress() recreate these terms with the same term types.
	 */
	private SearchTerm          address         = new SearchTerm(SearchTerm.ADDRESS); // address search term
	private SearchTerm          subject         = new SearchTerm(SearchTerm.SUBJECT); // subject search term
	private SearchTerm          body            = new SearchTerm(SearchTerm.BODY); // body search term
	private DateRange           dateRange       = new DateRange();    // date range
	private AddressList         addressList     = new AddressList();  // current full list of email addresses with counts
	private AddressWindow       addressWindow   = null; // address selection list window
	/**
	 * canDelete, deletableMessages, messageCount, possibleDeletions and notAllShown are all set
	 * together by setDeletionConditions.
	 */
	private boolean             canDelete       = false; // true if message count = deletable count
	private int                 deletableMessages = 0;
	private int                 hitCount        = 0;  // Number of messages found by query
	private int                 messageCount    = 0;
	private AddressList         messageFrom     = new AddressList(); // sender(s) of selected message
	private AddressList         messageTo       = new AddressList(); // recipient(s).......
	private boolean             notAllShown     = false;
	private boolean             possibleDeletions = false;
	private boolean             reloaded        = false;
	private boolean             resetRequested  = false; // true: reset everything in search and summary
	private StoredAddress       selectedAddress = null;
	/**
	 * Starts empty, then holds either the date-range error or the hit count from the last query.
	 */
	private String              status          = new String(); // status message from last Interactive Acccess operation
	private SubjectList         subjectList     = new SubjectList();  // current list of subjects with count
	private	boolean             subjectLoaded   = false;
	private SubjectWindow       subjectWindow   = null;
	private SummaryList         summaryList     = new SummaryList();
	private	boolean             summarySet      = false; // message list set and loaded when true
	
	public MAModel(           // constructor used when e-mail posting and update of address and subject lists
			String     dbDriver, 
			String     dbName,
			String     dbUser,
			String     dbPassword,
			String     searchUser,
			String	   smtpServer,
			String     smtpUser,
			String     smtpPassword,
			int        debugLevel,
			ReportError er)
	{
		super();
		this.dbDriver = dbDriver;
		this.dbName   = dbName;
		this.dbUser   = dbUser;
		this.dbPassword = dbPassword;
		this.searchUser = searchUser;
		this.smtpServer  = smtpServer;
		this.smtpUser    = smtpUser;
		this.smtpPassword = smtpPassword;
		debug  = debugLevel;
		re	   = er;
		setChanged();
		this.notifyObservers();
	}

	public MAModel(          // constructor used for search operations only
			String             dbDriver, 
			String             dbName,
			String             dbUser,
			String             dbPassword, 
			int                debugLevel,
			ReportError        er)
	{
		super();
		this.dbDriver = dbDriver;
		this.dbName   = dbName;
		this.dbUser   = dbUser;
		this.dbPassword = dbPassword;
		debug  = debugLevel;
		re	   = er;
		setChanged();
		this.notifyObservers();
	}
	
	// -----------------------------------------------------------
	
    /** connect to the database
	 ****************************/
	public void connect()
	{
		// Each call builds a new InteractiveAccess. A failed connect is reported, but ia is still
		// replaced.
		ia = new InteractiveAccess(debug,re);
				
		if (!ia.connectDB(dbDriver, dbName, dbUser, dbPassword))
			re.error(ia.getError());
		
		if (debug>1) re.trace("connect()");
	}
    
    /** disconnect from the database
	 ***************************/
	public void disconnect()
	{
		// Requires an earlier connect(), since ia is null until then.
		if (!ia.closeDB()) // false  => error
			re.error(ia.getError());
		
		if (debug>1) re.trace("disconnect()");
	}
    
    /** Delete all messages
     *  associated with the given summary.
	 **********************************************/
	public void deleteCompleteMessage(Summary summary)
	{
		ia.deleteCompleteMessage(summary);
	}
	
    /** scan the mail archive for the given search data
	 **************************************************/
	public void doQuery(
				SearchTerm addressTerm,
				SearchTerm subjectTerm,
				SearchTerm bodyTerm,
				DateRange  dateRng)
	{
		if (debug>0) re.trace("doQuery(" + addressTerm + "\n        " + 
													subjectTerm + "\n        " + 
													bodyTerm + "\n        " + 
													dateRng + ")");
		
		 address   = addressTerm;
		 subject   = subjectTerm;
		 body	   = bodyTerm;
		 dateRange = dateRng;
		 
		 // If the date range has errors, only status changes. summaryList and hitCount keep their
		 // earlier values, but observers are still notified.
		 if (dateRng.hasErrors())
		 {
			 status = dateRng.getError();
		 }
		 else
		 {
			 // Cleared first so that the list holds only this query's results.
			 summaryList.clear();  
			 ia.getMatchingMessages(addressTerm,
								 subjectTerm,
								 bodyTerm,
								 dateRng,
								 summaryList);
			 hitCount = summaryList.size();
			 status = new String(hitCount + " messages matched");
		 }
		 
		// Observable.notifyObservers does nothing unless setChanged has set the changed flag.
		// Every notify in this class is therefore preceded by setChanged.
		setChanged();
		this.notifyObservers();
		if (debug>0) re.trace("doQuery() finished: "+ status);
	}
	
    /** get address at index position in list managed by model
	 ******************************************************/
	public StoredAddress getAddress(int index)
	{
		return addressList.get(index);
	}
	
    /** get list of addresses 
	 ******************************************************/
	public AddressList getAddressList()
	{
		if (debug>1) re.trace("getAddressList()");
		return addressList;
	}

    /** Get terms used in current query
	 **************************************************/
	public SearchTerm getAddressTerm()
	{
		return address;
	}

    /** Get window opened to choose address list row
	 ***********************************************/
	public AddressWindow getAddressWindow()
	{
		return addressWindow;
	}

    /** Get terms used in current query
	 **************************************************/
	public SearchTerm getBodyTerm()
	{
		return body;
	}

    /** Get terms used in current query
	 **************************************************/
	public DateRange getDateRange()
	{
		return dateRange;
	}
	
    /** Get last error message
	 **************************/
	public String getError()
	{
		return ia.getError();
	}
    
    /** Retrieve addresses associated with messages
     *  for a specific sender or recipient DBkey.
	 *******************************************************/
	public AddressList getMessageAddressList(int mdbk, boolean addrtype)
	{
	    // Returns one of two shared lists, cleared and refilled. A list obtained earlier for the
	    // same address type is overwritten by the next call.
	    AddressList al = (addrtype==SENDER ? messageFrom : messageTo);
	    al.clear();
	    if (!ia.getMessageAddressList(al, mdbk, addrtype))
	    {
	        re.error("getMessageAddressList failed: " + ia.getError());
	    }
	    return al;
	}
    
    /** Return message body of selected message.
	 *************************************************/
	public InputStream getMessageBody(int mdbk)
	{
		return ia.getByteStream(mdbk, "content");
	}
	
    /** Get count of number of distinct dbkeys in the current
     *  search result set.
	 ***********************************************************/
	public int getMessageCount(int sdbk)
	{
		return ia.getMessageCount(sdbk);
	}
	
    /** Return string representing total of messages received by given address
	 *******************************************************/
	public String getMessagesReceived(int sdbk)
	{
	    // countMessages returns null on failure. The error is reported and the null is still
	    // returned.
	    String result = ia.countMessages(sdbk, RECIPIENT);
	    if (result==null) re.error(ia.getError());
	    if (debug>1) re.trace(result + " = getMessagesReceived(" + sdbk + ")");
	    return result;
	}
	
    /** Return string representing total of messages sent by given address
	 *******************************************************/
	public String getMessagesSent(int sdbk)
	{
	    String result = ia.countMessages(sdbk, SENDER);
	    if (result==null) re.error(ia.getError());
	    if (debug>1) re.trace(result + " = getMessagesSent(" + sdbk + ")");
	    return result;
	}
	
    /** Return search terms specified for matched messages. Used for message dialogue popups
	 ******************************************************/
	public String getSearchText(int mdbk)
	{
		return ia.getSearchText(mdbk);
	}
	
	/**********************************************
	 * Return the address of the user for update operations
	 ***********************************************/
	public String getSearchUser()
	{
		return searchUser;
	}
    
    /** Get address selected from address list
	 *****************************************************/
	public StoredAddress getSelectedAddress()
	{
		return selectedAddress;
	}

	/** Return name of SMTP gateway to use
	 ***********************************************/
	public String getSmtpServer()
	{
		return smtpServer;
	}
	
	public String getSmtpUser()
		{return smtpUser;}
	
	public String getSmtpPassword()
		{return smtpPassword;}
	
    /** return sort order of address list
	 ************************************/
	public String getSortOrder()
	{
		return ia.getSortOrder();
	}
	
    /** Get the current status string for searches
	 ********************************************/
	public String getStatus()
	{
		return status;
	}

    /** get subject at index position in list managed by model
	 ******************************************************/
	public Subject getSubject(int index)
	{
		return subjectList.get(index);
	}
	
    /** Get list of subjects in current search set
	 ************************************************/
     public SubjectList getSubjectList()
     {
         return subjectList;
     }
     
    /** Get terms used in current query
	 **************************************************/
	public SearchTerm getSubjectTerm()
	{
		return subject;
	}
	
    /** Get window opened for subject selection from list
	 ****************************************************/
	public SubjectWindow getSubjectWindow()
	{
		return subjectWindow;
	}
    
    /** get summary at index position in list managed by model
	 ******************************************************/
	public Summary getSummary(int index)
	{
		return summaryList.get(index);
	}
	
    /** Get summary of matched messages
	 ************************************************/
	public SummaryList getSummaryList()
	{
	    if (debug>1) re.trace("getSummaryList()");
	    return summaryList;
	}
	
    /** Acquire combined warnings from available data,
     *  Return null if nothing is to be said.
	 *******************************************************/
	public String getWarnings()
	{
	    StringBuffer s = null;
	    String val     = null;
		
		// With messageCount 3, deletableMessages 2 and all messages shown, the result is "Found 3
		// associated messages. 2 messages will be deleted if Archivable is unchecked." With 3 and
		// 3, " or Delete is clicked" is added before the final full stop.
		if (messageCount > 0)
		{
		    s = new StringBuffer();
		    s.append("Found ");
		    s.append(messageCount);
		    if (messageCount == 1)
			{
		        s.append(" associated message. ");
			}
		    else
			{
		        s.append(" associated messages. ");
			}
		    if (deletableMessages > 0)
		    {
		        if (notAllShown)
		        {
		            s.append("You must show all messages to enable Apply and Delete");
		        }
		        else
		        {
		            s.append(deletableMessages);
		            if (deletableMessages == 1) 
					{
		            	s.append(" message");
					}
		            else
					{
		            	s.append(" messages");
					}
		            s.append(" will be deleted");
		            s.append(" if Archivable is unchecked");
		            if (canDelete)
					{
		            	s.append(" or Delete is clicked");
					}
		        }
		        s.append(".");
		    }
		}
		

		// null when messageCount is 0 or less.
		val =   (s==null ? null : s.toString());
		if (debug>1) re.trace(val + " = getWarnings()");
		return val;
	}

	/**********************************************
	 * check if any data's been retrieved
	 ***********************************************/
	public boolean hasMessages()
	{
		return (hitCount>0);
	}	
	
	/*************************************************
	 * check if it's possible to delete
	 * any messages, when confirmation is 
	 * given by actually clicking "Delete".
	 * True if all matched messages can be deleted.
	 ************************************************/
	public boolean isDeletionOK()
	{
		if (debug>1) re.trace(canDelete + " = isDeletionOK()");
		return canDelete;
	}
    
    /** Retrieve message summary for the given subject tuple.
	 ***********************************************************/
	public void loadMessageSummary(int sdbk, int limit)
	{
		if (debug>0) re.trace("loadMessageSummary(" + sdbk + "," + limit + ")");
		 
		 summaryList.clear();
		 summarySet = false;
		 if (ia.getMessageSummary(summaryList,sdbk,limit))
		 {
			 summarySet = true;
		 }
		 else
		 {
			re.error("message summary load failed " + ia.getError()); 
		 }
		 
		setChanged();
		this.notifyObservers();
		if (debug>0) re.trace("loadMessageSummary(" + sdbk +") finished");
	}

	/*******************************************************************
	 * reload the subject list in the current sort order
	 *******************************************************************/
	public void loadSubjects()
	{
		if (debug>0) re.trace("loadSubjects()");
		subjectList.clear();
		if (!ia.getSubjectList(subjectList))
		{
			re.error("subject load failed " + ia.getError());
		}
		subjectLoaded = true;
		setChanged();
		this.notifyObservers();
		if (debug>0) re.trace("loadSubjects() finished");
	}

	public boolean possibleDeletions()
	{
		return possibleDeletions;
	}
	
	/*******************************************************
     * Recreate domain display strings from stored addresses
     *******************************************************/
    public int rebuildDomains()
    {
        return ia.rebuildDomains();
    }
	
	/*************************************************
	 * reload entire address list from the database
	 * ***********************************************/
	public void reload(boolean reloadAll)
	{
		if (debug>0) re.trace("reload() - in " + ia.getSortOrder() + " sort order");
		
		addressList.clear();
		// FULL loads every address. SELECTIVE uses the selective query.
		if (!(reloadAll ? 
		             ia.getFullAddressList(addressList) :
		             ia.getSelectiveAddressList(addressList)))
		{
			re.error("address reload failed " + ia.getError());
		}
		
		// wasReloaded() reads and clears this flag, so the controller can tell a reload from other
		// notifications.
		reloaded = true;
		setChanged();
		this.notifyObservers();
		if (debug>0) re.trace("reload() finished");
	}

	/*******************************************************************
	 * reset queries to "all mail received" and clear status and summary
	 *******************************************************************/
	public void reset()
	{
		address		= new SearchTerm(SearchTerm.ADDRESS);
		subject		= new SearchTerm(SearchTerm.SUBJECT);
		body		= new SearchTerm(SearchTerm.BODY);
		dateRange	= new DateRange();
		// Requires a connection. The default range spans the earliest and latest stored message
		// dates.
		dateRange.setStart(ia.getLimitDate(InteractiveAccess.FIRST));
		dateRange.setEnd(ia.getLimitDate(InteractiveAccess.LAST));
		status		= new String();
		summaryList.clear();

		// Always 0 here, since the list was just cleared.
		hitCount		= summaryList.size();
		resetRequested = true;
		setChanged();
		this.notifyObservers();
	}
	
	/************************************************
	 * Did the app reset the model since last query?
	 ***********************************************/
	public boolean resetRequired()
	{
		// Read-and-clear: the first caller after reset() sees true, and later callers see false.
		boolean val = resetRequested;
		resetRequested = false;
		return val;
	}

    /**************************************************
     * Parked address window is available
     *************************************************/
    public void setAddressWindow(AddressWindow window)
    {
        addressWindow = window;
    } 

    /* ***************************************************
     * Set flags that indicate whether messages associated
     * with the given address can be deleted
     *****************************************************/
	public void setDeletionConditions(int sdbk, boolean notAllShown)
    {
	    if (debug > 2)
	    {
	        re.trace("setDeletionConditions(" + sdbk + "," + notAllShown + ") started");
	    }
	    this.notAllShown = notAllShown;
	    // A failed count is reported, but the counts below are still read from ia.
	    if (!ia.countDeletableMessages(sdbk))
	    {
	        re.error(ia.getError());
	    }
	    deletableMessages = ia.getDeletableMessageCount();
	    messageCount = ia.getMessageCount(sdbk);
	    // Deletion is allowed only when every message for the address is deletable. 0 deletable
	    // out of 0 messages also counts as equal.
	    canDelete = (deletableMessages == messageCount);
	    possibleDeletions = (deletableMessages > 0);
	    if (debug>1)
	    {
	        re.trace("setDeletionConditions(" + sdbk + "," + notAllShown + ") - "
	                + "messages=" + messageCount + " deletable=" + deletableMessages
	                + " [" + (canDelete ? "delete OK" : "NO delete") 
	                + (possibleDeletions ? ",del.msgs" : "") + "]");
	    }
	}	
	
    /** Set reporting order on address list 
	 ******************************************************/
	public void setOrder(int reportOrder)
	{
		ia.setSortOrder(reportOrder);
	}
	
    /** Set new address as current selection
	 ************************************************************/
	public void setSelectedAddress(StoredAddress sa)
	{
	    selectedAddress = sa;
	    address         = new SearchTerm(SearchTerm.ADDRESS);
	    // sa must not be null. The address term is rebuilt from its database key and name.
	    address.setValues(SearchTerm.SELECT, sa.getSdbk(), sa.getName());
	    if (debug > 2)
	        re.trace("setSelectedAddress(" + sa + ") -> " + address);
	    setChanged();
	    this.notifyObservers();
	}
	
	/******************************************************
	 * Parked subject window is available
	 *****************************************************/
	public void setSubjectWindow(SubjectWindow window)
	{
		subjectWindow = window;
	}
	
	/**************************************************
	 * Clean up the address list by rebuilding it
	 *************************************************/
    public int tidyAddresses()
    {
        // Observers are notified before the tidy runs, so they see the state from before it.
        setChanged();
        this.notifyObservers();
        // Returns whatever count ia.tidyAddresses() produces.
        return ia.tidyAddresses();
    }
	
    /**************************************************
    * Clean up the subject list by rebuilding it
    *************************************************/
	public int tidySubjects()
    {
        setChanged();
        this.notifyObservers();
        return ia.tidySubjects();
    }
		
    /** Update address, archivable and deleted columns
	 *****************************************************/
	public void update(StoredAddress sa)
	{
		if (debug>2) re.trace("update(" + sa.toString() + ") called");
		
		// A deletion is refused unless the last setDeletionConditions found every message
		// deletable. A successful update reloads the full list, and that reload notifies
		// observers.
		if (sa.isDeleted() && !canDelete)
		{
		    re.error("Deletion request wrongly accepted for " + sa.toString());
		}
		else
		{
    		ia.updateDB(sa,summaryList);
    		reload(FULL);
		}
		if (debug>2) re.trace("update(" + sa.toString() + ") finished");
	}
	
    /** completion for updates 
     *****************************************************/
	public void updateCompleted()
	{
		if (debug>0) re.trace("updateCompleted()");
		// Clears the changed flag, so a later notifyObservers without a new setChanged reaches no
		// one.
		clearChanged();
	}
	
	/******************************************************
	 * Did we reload address list since last query?
	 *****************************************************/
	public boolean wasReloaded()
	{
		// Read-and-clear, like resetRequired().
		boolean val = reloaded;
		reloaded = false;
		return val;
	}
	
	/******************************************************
	 * Did we reload subject list since last query?
	 *****************************************************/
	public boolean wasSubjectReload()
	{
		// Read-and-clear. loadSubjects() sets this flag even when the load failed.
		boolean val = subjectLoaded;
		subjectLoaded = false;
		return val;
	}
}
