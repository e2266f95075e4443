/*
 * Reads the system configuration through ConfigData and prints each setting, marking absent
 * mandatory ones and counting problems. getOptions sets debug and includeLoader, getConfigData
 * copies ConfigData values into static fields, and validateRunParameters prints and checks those
 * fields. With -l, the loader settings are also fetched and checked: protocol, mailbox, server
 * login, error output template, undisclosed recipient, name servers and the known address list.
 * The program always ends with exit status 0, and problems show only in the printed total.
 */
package ma;

import ma.internals.ConfigData;
import ma.internals.KnownAddressList;
import ma.internals.MAApplication;
import ma.internals.MailBox;

import org.gregorie.environ.ArgParser;
import org.gregorie.environ.ArgumentException;
import org.gregorie.environ.ReportError;

/** Test program for Mail Archive configuration data. This reads the 
 * system configuration data, lists the items that have been retrieved 
 * and validates them. 
 * 
 */
public class MATestConfig extends MAApplication {

	private static final String PROGNAME      = "MATestConfig";
    private static final String VERSION       = "1.0";    
    private static final String COPYRIGHT     = "(c) Alex Example 2008";
    /**
     * When the configured protocol equals this, the mail server, logon and password are not
     * required and messages are reported as retained.
     */
    private static final String MSTOR         = "mstor";

	/**
	 * Filled only by getConfigData. The loader fields stay null unless -l set includeLoader.
	 */
	static String dbDriver = null,
				  dbName = null, 
				  dbUser = null,
				  dbPassword = null,
                  dnsList[] = null,
                  mailArchiveUser = null,
                  searchUser = null,
                  smtpServer = null,				  
				  host = null,
				  mbox = null,
				  password = null,
	              protocol = null,
				  user = null;

	static MailBox errorOutput = null;     

	static KnownAddressList kaList = null;
    private static String undisclosedRecipient = null;

    /**
     * includeLoader is set by -l and decides both which values getConfigData fetches and which
     * checks validateRunParameters runs.
     */
    private static boolean includeLoader = false,
						   help = false;
    private static int debug = 0;
    private static ReportError re = new ReportError(PROGNAME);


	//=========================================================================
    public void run(String[] argv) {
        
        getOptions(argv);

        if ( help ) {
        	showHelp();
        	System.exit(0);
        }

        // The ConfigData flag is WITH_LOADER whether or not -l was given; includeLoader alone
        // decides which loader values are read.
        ConfigData cfgData = new ConfigData(ConfigData.WITH_LOADER, this, debug, re);
        getConfigData(cfgData);

        validateRunParameters();

        // Exits with status 0 even when errors were printed.
        System.exit(0);
    }

    //=========================================================================
    //      I n t e r n a l   r o u t i n e s
    //=========================================================================

    //=========================================================================
	private static int checkMandatory(String oflab,String ofval) {
	    // Returns 1 for a null or empty value and 0 otherwise, and the callers sum these. For
	    // example, an empty dbName prints "Database name:         ***** MISSING *****" and adds 1.
	    int missing = 0;

	    if ( ofval == null || ofval.length() == 0 ) {
	    	missing = 1;
	    }	    
	    outLine(oflab + (missing == 0 ? ofval : "***** MISSING *****"));
	    return missing;
	}
	
	//=========================================================================
	private static void getConfigData(ConfigData cd) {
		// Must run before the getters below, which return what readConfig loaded.
		cd.readConfig();
		  
        dbDriver = cd.getDBDriver();
        dbName = cd.getDBName();
        dbUser = cd.getDBUser();
        dbPassword = cd.getDBPassword();
        mailArchiveUser = cd.getArchiveUser();
        searchUser = cd.getSearchUser();
        smtpServer = cd.getSmtpServer();
        if ( includeLoader ) {
        	dnsList = cd.getNameServers();
        	// Wraps the configured error output template so validateRunParameters can ask whether
        	// it is present and valid.
        	errorOutput = new MailBox(cd.getErrorOutput(), debug, re);
        	kaList = cd.getKnownAddressList();
        	host = cd.getMailServer();
        	mbox = cd.getInbox();
        	password = cd.getMailPassword();
        	protocol = cd.getProtocol();
        	user = cd.getMailLogon();
        	undisclosedRecipient = cd.getUndisclosedRecipient();
        }
	}
    
    //=========================================================================
    private static void getOptions(String[] argv) {
        String optLetter;
        // All three options are value-less flags: -? for help, -d to raise debug, -l to include
        // the loader checks.
        ArgParser ap = new ArgParser("MALoader", argv, "?dl");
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
            else if( optLetter.compareTo("l") == 0 ) {
                includeLoader = true;
            }
            else {
                 re.error("Impossible happened: option -" + optLetter + " found");
            }
        }
    }

    // ==========================================================================================
    private static void outLine(String olin) {
        System.out.println(olin);
    }

    // ==========================================================================================
    private static void showHelp() {
    	re.trace(PROGNAME + " v" + VERSION + ", " + COPYRIGHT + "\n");
    	re.trace("Syntax:   java -jar MailArchive.jar " + PROGNAME + " [options]");
        re.trace("Function: List and validate configuration parameters ");
        re.trace("Options:  -d           Set debugging level, default is off.");
        re.trace("          -l           Check maloader.conf.");
    }

    // ==========================================================================================
    private static void validateRunParameters() {
    	// blankServers is counted separately and adds only one error in total, however many
    	// entries are blank.
    	int blankServers = 0, errs = 0;

        errs += checkMandatory("JDBC driver:           ",dbDriver);
        errs += checkMandatory("Database name:         ",dbName);
        errs += checkMandatory("Database user:         ",dbUser);
        errs += checkMandatory("Database password:     ",dbPassword);
        errs += checkMandatory("Search user:           ",searchUser);
        errs += checkMandatory("Archive user:          ",mailArchiveUser);
        errs += checkMandatory("SMTP server:           ",smtpServer);

        if ( includeLoader ) {       	
        	// errorOutput is non-null here because getConfigData built it under the same
        	// includeLoader condition.
        	boolean errorOutputPresent = errorOutput.isPresent();
        	boolean retain = MSTOR.equals(protocol);

        	errs += checkMandatory("Protocol:              ",protocol);
        	errs += checkMandatory("Mailbox:               ",mbox);
        	// A null protocol does not equal mstor, so server, logon and password then count as
        	// mandatory.
        	if ( !MSTOR.equals(protocol) ) {
        		errs += checkMandatory("Mail server:           ",host);
        		errs += checkMandatory("Mail logon:            ",user);
        		errs += checkMandatory("Mail password:         ",password);
        	}
        	if ( errorOutputPresent ) {
        		outLine("Error output:          " + errorOutput.getTemplate());
        		if ( errorOutput.invalid() ) {
        			outLine("Invalid error_output: ***** " + errorOutput.getError());
        			errs++;
        		}
        	}
        	else {
        		outLine("Error output:          NOT captured for repair");
        	}
        	if ( retain ) {
        		outLine("Retain messages:       yes");
        	}
        	else {
        		outLine("Retain messages:       no");
        	}
        	
        	errs += checkMandatory("Undisclosed recipient: ",undisclosedRecipient);
        	
        	outLine("DNS server list:");
        	// A null list is reported as DNS lookup not being used and is not an error. Only null
        	// or empty entries inside a list count as blank.
        	if ( dnsList == null ) {
        		outLine("    DNS lookup will not be used");
        	}
        	else {
        		for ( int i=0 ; i < dnsList.length ; i++ ) {
        			outLine("     " + dnsList[i]);
        			if ( dnsList[i] == null || dnsList[i].length() == 0 ) {
        				blankServers++;
        			}
        		}
        	}

        	// For example, a list of three with two blank entries prints "*****2 blank
        	// nameserver(s) *****" and adds just 1 to errs.
        	if ( blankServers > 0 ) {
        		outLine("     *****" + blankServers + " blank nameserver(s) *****");
        		errs++;
        	}

        	outLine("Domain list:\n" + kaList.toString());
        }

        // The total is printed only when at least one problem was found.
        if ( errs > 0 ) {
            outLine("\n***** " + errs + " errors found.");
        }        
    }
}
