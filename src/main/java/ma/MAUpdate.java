package ma;

import ma.internals.ConfigData;
import ma.internals.MAApplication;
import ma.internals.MAModel;
import ma.internals.MAUControl;
import ma.internals.MAUView;
import ma.internals.MAView;
import ma.internals.MessageWindow;
import ma.internals.SortOrder;

import org.gregorie.environ.ArgParser;
import org.gregorie.environ.ArgumentException;
import org.gregorie.environ.ReportError;

/** Maintains the mail archive database, using the database details read 
 * from the system configuration data
 * 
 */
public class MAUpdate extends MAApplication {
	static final String PROGNAME  = "MAUpdate";
	static final String VERSION   = "1.2";    
    static final String COPYRIGHT = "(c) Alex Example 2008,2009";
    static final String PROGID    = PROGNAME + " v" + VERSION + ", " + COPYRIGHT;

	/**
	 * These are static, so the instance that reads the configuration and theApp, which init runs
	 * on, share the same values.
	 */
	static String dbDriver = null,		// JDBC driver name
	              dbName = null,		// name of database to be used
	              dbUser = null, 		// user name of database user
	              dbPassword = null;	// password of user
	
	static boolean help = false;		// true if '-?' option is present
	static int debug = 0;				// controls diagnostic tracing

	// application instance
	private static MAApplication theApp = null;

	// main application window
	private static MAView view = null;
	
	// main model
	private static MAModel model = null;

	// main controller
    private static MAUControl controller = null;

    // current address dialogue, if any
	private static MAView addressDialogue = null;

    // shared message window instance, if any
	private static MessageWindow messageWindow = null;
	
    static ReportError re = new ReportError(PROGNAME);
    
    // ==========================================================================================
    public void run(String[] argv) {
        getOptions(argv);

        if ( help ) {
        	showHelp();
        	System.exit(0);
        }

        showVersion();
        ConfigData cfgData = new ConfigData(ConfigData.NO_LOADER, this, debug, re);
        getConfigData(cfgData);
        validateRunParameters();
        // A fresh instance is built for the GUI. Its init still sees the configuration read above
        // because the fields are static.
        theApp = new MAUpdate();
        
        theApp.init();
    }    
    
    // ==========================================================================================
    public void init() {
        // The model is built first, and the view and controller get theApp rather than this
        // instance.
        model = new MAModel(dbDriver, dbName, dbUser, dbPassword, debug, re);
        view = new MAUView(theApp, debug, re);
        controller = new MAUControl(theApp, debug, re);

        /*
    	 * connect to the database and load the main model
    	 */
        model.connect();
        // The sort order is set before the first reload so that load uses e-mail order. The window
        // title below shows the same order via getSortOrder.
        model.setOrder(SortOrder.EMAIL);
        model.reload(MAModel.FULL);
        
    	/*
    	 * bind the controller to the model as an observer
    	 */
        model.addObserver(controller);
		
        /*
         *  populate the main display window
         */
        view.addContent();
        view.setTitle(model.getSortOrder());
        /*
         * make the main display window visible
         */
        view.setVisible(true);
    }


    /**
     * @return the current addressDialogue instance (if any)
     */
    public MAView getAddressDialogue() {    
    	// Traces only at debug level 3 and above.
    	if ( debug > 2 ) {
    		re.trace(((addressDialogue == null) ? "null" : "AD-ref") + " = getAddressDialogue()");
    	}
    	
    	return addressDialogue;
	}


    public String getAppName() {	
		return PROGNAME;
	}

    //=========================================================================
    //      I n t e r n a l   r o u t i n e s
    //=========================================================================

    // ==========================================================================================
    private static void getConfigData(ConfigData cd) {	
		cd.readConfig();
		  
        dbDriver = cd.getDBDriver();
        dbName = cd.getDBName();
        dbUser = cd.getDBUser();
        dbPassword = cd.getDBPassword();
	}
	
    // ==========================================================================================
	/**
	 * @return the controller
	 */
	public MAUControl getController() {
		return controller;
	}


    /*==============================================================================================
    /* return the reference to the message window.
    */	
    public MessageWindow getMessageWindow() {
    	if ( debug > 2 ) {
    		re.trace(((messageWindow == null) ? "null" : "MW-ref") + " = getMessageWindow()");
    	}
    	
    	return messageWindow;
    }
    
    /*==============================================================================================
    /* return the current addressDialogue, which is used as the parent of the message window.
    */
    public MAView getMessageWindowParent() {
    	// Returns the same reference as getAddressDialogue. It is null when no dialogue is set, so
    	// callers must allow for null.
    	if ( debug > 2 ) {
    		re.trace(((addressDialogue == null) ? "null" : "AD-ref") + " = getMessageWindowParent()");
    	}
    	
    	return addressDialogue;
    }

	// ==========================================================================================
	/**
	 * @return the model
	 */
	public MAModel getModel() {
		return model;
	}
    
    // ==========================================================================================
    private static void getOptions(String[] argv) {
        String optLetter;
        ArgParser ap = new ArgParser(PROGNAME, argv, "?d");
        try {
            ap.parse();
        }
        catch (ArgumentException e) {
            re.error(e.getMessage());
        }
        while ((optLetter = ap.nextOption()) != null) {
            if( optLetter.compareTo("?") == 0 ) {
               help = true;
            }
            else if( optLetter.compareTo("d") == 0 ) {
            	debug++;
            }
            else {
                re.error("Impossible happened: option -" + optLetter + " found");
            }
        }
    }

    /**
	 * @return the program identification string
	 */
	public String getVersion() {
		return PROGID;
	}

	/**
	 * @return the main application window
	 */
	public MAView getWindow() {
		return view;
	}


    /**
	 * @param dialogue the new address dialogue
	 */
	public void setAddressDialogue(MAView dialogue) {
		if ( debug > 2 ) {
			re.trace((debug > 2 ? "setAddressDialogue(" + ((dialogue == null) ? "null" : "AD-ref") + ")" : ""));
		}
    	
    	// Replaces any earlier dialogue reference. Passing null has the same effect as
    	// unsetAddressDialogue.
    	addressDialogue = dialogue;
	}


    /**
    /* set the reference to the message window.
    */
    public void setMessageWindow(MessageWindow msgw) {
    	if ( debug > 2 ) {
    		re.trace((debug > 2 ? "setMessageWindow(" + ((msgw == null) ? "null" : "MW-ref") + ")" : ""));
    	}
    	
    	messageWindow = msgw;
    }


    // ==========================================================================================
    private static void showHelp() {
    	showVersion();
        re.trace("\nSyntax:   java -jar MailArchive.jar MAUpdate options....");
        re.trace("Function: Maintain the mail archive database.");
        re.trace("          Options override configured values.");
        re.trace("Options:  -d           Set debugging level, default is off");
        re.trace("                       1   - trace outline program activity");
        re.trace("                       2,3 - add detail");
    }

    // ==========================================================================================
    public static void showVersion() {
        re.trace(PROGID);
    }
    
    
    /** Clears the shared address dialogue reference.
     */
    public void unsetAddressDialogue() {
    	// Unlike the setters, this traces from debug level 1.
    	if ( debug > 0 ) {
    		re.trace("unsetAddressDialogue()");
    	}
    	
    	addressDialogue = null;
    }
    
    
    /** Clears the shared message window reference.
     */
    public void unsetMessageWindow() {
    	if ( debug > 0 ) {
    		re.trace("unsetMessageWindow()");
    	}
    	
    	messageWindow = null;
    }


    /* ============================================================================== *
    /*                       I n t e r n a l   M e t h o d s                          *
    /* ============================================================================== */
	
    // ==========================================================================================
    private static void validateRunParameters() {
    	// All four database values are required here, including the password. Every missing one is
    	// listed before the single error call.
    	int errorCount = 0;

    	if ( debug > 0 ) {
			re.trace("JDBC driver:       " + dbDriver);
			re.trace("Database name:     " + dbName);
			re.trace("Database user:     " + dbUser);
			re.trace("Database password: " + (dbPassword == null ? "null" : "********"));
		}


		if ( dbDriver == null ) {
			errorCount++;
			re.trace("    Database JDBC driver name not specified");
		}

		if ( dbName == null ) {
			errorCount++;
			re.trace("    Database name not specified");
		}

		if ( dbUser == null ) {
			errorCount++;
			re.trace("    Database user not specified");
		}

		if ( dbPassword == null ) {
			errorCount++;
			re.trace("    Database password not specified");
		}

        if ( errorCount > 0 ) {
            re.error(errorCount + " errors found. Run abandoned");
        }
    }

}
