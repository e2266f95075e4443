/*
 * Command-line tool that reads the MailArchive configuration and either prints every parameter or
 * prints only the one named as its single argument on stdout. run parses options first, then
 * builds a ConfigData, copies each setting into a static field, and finally hands control to
 * valueOutput, which passes every known name through singletonValue. The static flags listAll,
 * parameterName and valueWritten are shared between argument parsing and output. listAll chooses
 * between listing and lookup, and valueWritten records whether lookup found a match, so that a
 * fallback message can be produced for multivalue, optional or unknown names.
 */
package ma;

import ma.internals.ConfigData;
import ma.internals.KnownAddressList;
import ma.internals.MAApplication;

import org.gregorie.environ.ArgParser;
import org.gregorie.environ.ArgumentException;
import org.gregorie.environ.ReportError;

public class MAParm extends MAApplication {
    private static final String PROGNAME  = "MAParm";
    private static final String VERSION   = "1.3";
    private static final String COPYRIGHT = "(c) Alex Sample 2008-2010";

    /**
     * Used as the last argument of singletonValue: OPTIONAL lets a null value be skipped silently,
     * while MANDATORY turns a null into a missing-parameter marker.
     */
    private static final boolean OPTIONAL    = true;
    private static final boolean MANDATORY   = false;

    private static String  addressFile;
    private static String  archiveUser;
    private static String  backupDirectory;
    private static String  controlFile;
    private static String  dbDriver;
    private static String  dbName;
    private static String  dbUser;
    private static String  dbPassword;
    private static String  errorOutput;
    private static String  homeDirectory;
    private static String  inbox;
    private static KnownAddressList kaList;
    private static String  mailLogon;
    private static String  mailPassword;
    private static String  mailServer;
    /**
     * Stays -1 until getConfigData overwrites it with the configured size.
     */
    private static int     maxFileSize     = -1;
    private static String  messageFile;
    private static String  nameServers[];
    private static String  parseMode;
    private static String  protocol;
    private static String  searchUser;
    private static String  smtpServer;
    private static String  undisclosedRecipient;
    private static String  workFile;

    private static int     debug           = 0;
    private static ReportError re          = new ReportError(PROGNAME);

    /**
     * Set by getRunParameters: help comes from -?, listAll is cleared as soon as any positional
     * argument appears, and parameterName holds the first such argument. valueWritten is set by
     * singletonValue when lookup mode prints a match.
     */
    private static boolean help            = false;
    private static boolean listAll         = true;
    private static String  parameterName   = null;
    private static boolean valueWritten    = false;

    @Override
    public void run(String[] args) {
        // Options are parsed before anything else because the help flag and the debug level decide
        // whether configuration is read at all, and how verbosely.
        getRunParameters(args);
        if (help) {
            showHelp();
            System.exit(0);
        }
        showVersion();
        
        // The configuration object receives the debug level and the shared reporter, so its own
        // tracing follows the -d count given on the command line.
        ConfigData cd = new ConfigData(ConfigData.WITH_LOADER, ConfigData.WITH_BACKUP,
                                       this, debug, re);
        cd.setReporting(ConfigData.SKIP_FILE, ConfigData.REPORT_MISSING_FILE);
        getConfigData(cd);
        // Output reads the static fields just filled, so getConfigData must run first.
        valueOutput();
        System.exit(0);
    }
    
    private static void getConfigData(ConfigData cd) {
        // readConfig must complete before any getter is called. Each getter result is stored
        // unchanged, including nulls, which singletonValue later reports.
        cd.readConfig();
        addressFile         = cd.getAddressFile();
        archiveUser         = cd.getArchiveUser();
        backupDirectory     = cd.getBackupDirectory();
        controlFile         = cd.getControlFile();
        dbDriver            = cd.getDBDriver();
        dbName              = cd.getDBName();
        dbPassword          = cd.getDBPassword();
        dbUser              = cd.getDBUser();
        errorOutput         = cd.getErrorOutput();
        homeDirectory       = cd.getHomeDirectory();
        inbox               = cd.getInbox();
        kaList              = cd.getKnownAddressList();
        mailLogon           = cd.getMailLogon();
        mailPassword        = cd.getMailPassword();
        mailServer          = cd.getMailServer();
        maxFileSize         = cd.getMaxFileSize();
        messageFile         = cd.getMessageFile();
        nameServers         = cd.getNameServers();
        parseMode           = cd.getParseMode();
        protocol            = cd.getProtocol();
        searchUser          = cd.getSearchUser();
        smtpServer          = cd.getSmtpServer();
        undisclosedRecipient= cd.getUndisclosedRecipient();
        workFile            = cd.getWorkFile();
    }
    
    private static void getRunParameters(String[] args) {
        // The option string accepts only -? and -d, neither taking a value. Each -d raises the
        // debug level by one, so -d -d gives 2.
        ArgParser ap = new ArgParser(PROGNAME, args, "?d");
        String option = null;
        try {
            ap.parse();
        }
        catch (ArgumentException e) {
            re.error(e.getMessage());
        }
        while ((option = ap.nextOption()) != null) {
          if (option.compareTo("?") == 0) help = true;
          else if (option.compareTo("d") == 0) ++debug;
          else re.error("Impossible happened: option -" + option + " found");
        }
        // Positional arguments are examined only when help was not requested. Every argument is
        // counted but only the first is kept, so 'db_name inbox' stores db_name, clears listAll
        // and then reports that only one name may be given.
        if (! help) {
            int argCount = 0;
            
            String argument = null;
            while ((argument = ap.nextArgument()) != null) {
                ++argCount;
                if (argCount == 1) parameterName = argument;
           }
            if (argCount > 0)
               listAll = false;
           if (argCount > 1)
                re.error("only one parameter name may be supplied");
        }
    }
    private static void showHelp() {
        showVersion();
        re.trace("");
        re.trace("Syntax:   java -jar MailArchive.jar MAParm [opt]... parametername [opt]...");
        re.trace("Function: List all MailArchive parameters or return");
        re.trace("          the named parameter value on stdout.");
        re.trace("Options:  -d           Set debugging level, default is off:");
        re.trace("                       1   - Trace outline program activity.");
        re.trace("                       2,3 - Add detail.");
    }

    private static void showVersion() {
    	re.trace(PROGNAME + " v" + VERSION + ", " + COPYRIGHT);
    }

    private void valueOutput() {
        if (listAll)
            System.out.println("\n Mail Archive parameters\n =======================");
        // In list mode each call prints a formatted line; in lookup mode it compares the requested
        // name against this key. The keys are what a user types, e.g. 'db_name'.
        singletonValue(parameterName, "addressfile",        addressFile,        MANDATORY);
        singletonValue(parameterName, "archive_user",       archiveUser,        MANDATORY);
        singletonValue(parameterName, "backup_directory",   backupDirectory,    MANDATORY);
        singletonValue(parameterName, "controlfile",        controlFile,        MANDATORY);
        singletonValue(parameterName, "db_driver",          dbDriver,           MANDATORY);
        singletonValue(parameterName, "db_name",            dbName,             MANDATORY);
        singletonValue(parameterName, "db_password",        dbPassword,         MANDATORY);
        singletonValue(parameterName, "db_user",            dbUser,             MANDATORY);
        singletonValue(parameterName, "error_output",       errorOutput,        MANDATORY);
        singletonValue(parameterName, "home_directory",     homeDirectory,      MANDATORY);
        singletonValue(parameterName, "inbox",              inbox,              MANDATORY);
        singletonValue(parameterName, "mail_logon",         mailLogon,          MANDATORY);
        singletonValue(parameterName, "mail_password",      mailPassword,       MANDATORY);
        singletonValue(parameterName, "mail_server",        mailServer,         MANDATORY);
        // maxFileSize is converted to text first, so it is never null and never shows the missing
        // marker.
        singletonValue(parameterName, "maxfilesize",        Integer.toString(maxFileSize), MANDATORY);
        singletonValue(parameterName, "messagefile",        messageFile,        MANDATORY);
        singletonValue(parameterName, "parsemode",          parseMode,          MANDATORY);
        singletonValue(parameterName, "protocol",           protocol,           MANDATORY);
        singletonValue(parameterName, "search_user",        searchUser,         MANDATORY);
        singletonValue(parameterName, "smtp_server",        smtpServer,         MANDATORY);
        // The only OPTIONAL entry. When it is null nothing is printed in either mode, which leaves
        // valueWritten false and lets the fallback below explain the gap.
        singletonValue(parameterName, "undisclosed_recipient", undisclosedRecipient, OPTIONAL);
        singletonValue(parameterName, "workfile",           workFile,           MANDATORY);
        // Reached in lookup mode when no entry above matched. Names that exist only as lists
        // (nameserver, accept, reject) and an unset undisclosed_recipient get specific messages;
        // anything else is unknown. The message is fed back through singletonValue with identical
        // name and key, so it matches and, because it starts with '** ', is passed to re.error as
        // well as printed.
        if (! listAll && ! valueWritten){
            String value = null;
            if (parameterName.compareTo("nameserver") == 0 ||
                parameterName.compareTo("accept") == 0 ||
                parameterName.compareTo("reject") == 0)
                value = "** CANT SELECT MULTIVALUE PARAMETER **";
            else if (parameterName.compareTo("undisclosed_recipient") == 0)
                value = "** OPTIONAL PARAMETER, NOT SUPPLIED **";
            else
                value = "** UNKNOWN PARAMETER **";
            singletonValue(parameterName, parameterName, value,  MANDATORY);
        }
        
        if (listAll) {
            System.out.println("\n MALoader message acceptance criteria\n ====================================");
            System.out.println(" DNS servers (used to validate domains)\n -----------");
            // Name servers are shown only in list mode. Passing 'nameserver' as both key and name
            // has no effect on the test here because listAll is true, so each entry prints on its
            // own line.
            for (int i = 0; i < nameServers.length; ++i)
                singletonValue("nameserver", "nameserver", nameServers[i], MANDATORY);
            // The known addresses are printed through the list's own toString.
            System.out.println("\n Addresses (always accepted or rejected)\n ---------\n" + kaList.toString());
        }
    }
    
    /**
     * p is the requested parameter name, n the entry's name and v its value. Null values of
     * optional entries are dropped; mandatory nulls become '** MISSING PARAMETER **'. In list mode
     * the name is left-justified in 21 columns, so 'inbox' prints as a space, 'inbox' padded to 21
     * characters, '= ', then the value. In lookup mode only an exact, case-sensitive match prints,
     * and a value beginning with '** ' is a marker rather than data, so it is also passed to
     * re.error.
     */
    private void singletonValue(String p, String n, String v, boolean optional) {
        if (optional && (v == null)) return;
        if (v == null)
            v = "** MISSING PARAMETER **";
        if (listAll)
            System.out.println(String.format(" %-21s = ", n) + v);
        else if (p.compareTo(n) == 0) {
            if (v.startsWith("** "))
                re.error(v + " for " + n);
            System.out.println(v);
            valueWritten = true;
        }
    }
}
