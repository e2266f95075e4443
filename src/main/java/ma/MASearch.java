/*
 * Entry point of the archive search application: it merges command-line options with the
 * configuration, checks that every required setting is present, then builds and starts the view,
 * model and controller. run handles option parsing and configuration, then creates a second
 * MASearch instance whose init wires the components together. All state lives in static fields, so
 * both instances share it, and the accessor methods serve the components after startup.
 * Command-line values take precedence because options are read first and getConfigData fills only
 * fields that are still null, while the database settings always come from the configuration.
 */
package ma;

import ma.internals.ConfigData;
import ma.internals.MAApplication;
import ma.internals.MAModel;
import ma.internals.MASControl;
import ma.internals.MASView;
import ma.internals.MAView;
import ma.internals.MessageWindow;
import ma.internals.SummaryWindow;

import org.gregorie.environ.ArgParser;
import org.gregorie.environ.ArgumentException;
import org.gregorie.environ.ReportError;

@SuppressWarnings("serial")
public class MASearch extends MAApplication {
    static final String PROGNAME    = "MASearch";
    static final String VERSION     = "1.5";
    static final String COPYRIGHT   = "(c) Alex Sample 2008-2010";
    /**
     * Returned by getVersion and traced by showVersion.
     */
    static final String PROGID      = PROGNAME + " v" + VERSION + ", " + COPYRIGHT;

    /**
     * Null means not yet supplied; getConfigData and validateRunParameters both rely on that.
     */
    static String dbDriver          = null;
    static String dbName            = null;
    static String dbUser            = null;
    static String dbPassword        = null;
    static String mailArchiveUser   = null;
    static String searchUser        = null;
    static String smtpServer        = null;
    static String smtpUser          = null;
    static String smtpPassword      = null;

    static boolean help             = false;
    static int debug                = 0;

    /**
     * theApp is the instance built by run. The window, model and controller references stay null
     * until init or the setter methods assign them.
     */
    private static MASearch theApp                  = null;
    private static MASView view                     = null;
    private static MAView summaryWindow             = null;
    private static MessageWindow messageWindow      = null;
    private static MAModel model                    = null;
    private static MASControl controller            = null;

    static ReportError re           = new ReportError(PROGNAME);

    @Override
    public void run(String[] args) {
        getOptions(args);
        if (help) {
            showHelp();
            System.exit(0);
        }
        showVersion();

        // Built after option parsing, so getConfigData can tell which settings the command line
        // has already supplied.
        ConfigData cd = new ConfigData(ConfigData.NO_LOADER, this, debug, re);
        getConfigData(cd);
        // Validation sees the merged values from both sources.
        validateRunParameters();

        /*
         * Now we've got our run parameters, start the application proper.
         */
        theApp = new MASearch();
        // init runs on the new instance, which is also the object passed to the view and
        // controller as theApp.
        theApp.init();
    }

    @Override
    public void init() {
        // theApp must already be assigned here, since both the view and the controller receive it.
        view = new MASView(theApp, debug, re);
        model = new MAModel(dbDriver,dbName, dbUser, dbPassword, searchUser,
                smtpServer, smtpUser, smtpPassword, debug, re);
        controller = new MASControl(theApp, debug, re);
        view.addContent();
        model.connect();
        // The controller is registered as an observer before reset, so it is attached when the
        // model resets. The window is shown only after its content is added and connect has been
        // called.
        model.addObserver(controller);
        model.reset();
        view.setVisible(true);
    }

    @Override
    public String getAppName() {
        return(PROGNAME);
    }

    private static void getConfigData(ConfigData cd) {
        cd.readConfig();

        /*
         * If not yet set, get parameters not supplied in the CLI
         */
        if (mailArchiveUser == null)
            mailArchiveUser = cd.getArchiveUser();
        if (searchUser == null)
            searchUser = cd.getSearchUser();

        if (smtpServer == null)
            smtpServer = cd.getSmtpServer();
        if (smtpUser == null)
            smtpUser = cd.getSmtpUser();
        if (smtpPassword == null)
            smtpPassword = cd.getSmtpPassword();

        // Database settings have no command-line options and are always taken from the
        // configuration, replacing any earlier value.
        dbDriver = cd.getDBDriver();
        dbName = cd.getDBName();
        dbUser = cd.getDBUser();
        dbPassword = cd.getDBPassword();
    }

    public MASControl getController() { return(controller); }

    @Override
    public String getMailArchiveUser() { return(mailArchiveUser); }

    @Override
    public MessageWindow getMessageWindow() { return(messageWindow); }

    /**
     * Message windows are parented on the summary window, which is null until setSummaryWindow
     * runs.
     */
    @Override
    public MAView getMessageWindowParent() { return(summaryWindow); }

    @Override
    public MAModel getModel() { return(model); }

    private static void getOptions(String[] args) {
        // Letters followed by a colon take a value, read with getValue; ? and d do not. For
        // example, '-s=mail -d -d' sets smtpServer and leaves debug at 2.
        ArgParser ap = new ArgParser(PROGNAME, args, "?a:ds:l:p:u:");
        String option = null;
        try {
            ap.parse();
        }
        catch (ArgumentException e) {
            re.error(e.getMessage());
        }
        while ((option = ap.nextOption()) != null) {
          if (option.compareTo("?") == 0) help = true;
          else if (option.compareTo("a") == 0) mailArchiveUser = ap.getValue();
          else if (option.compareTo("d") == 0) ++debug;
          else if (option.compareTo("s") == 0) smtpServer = ap.getValue();
          else if (option.compareTo("l") == 0) smtpUser = ap.getValue();
          else if (option.compareTo("p") == 0) smtpPassword = ap.getValue();
          else if (option.compareTo("u") == 0) searchUser = ap.getValue();
          else re.error("Impossible happened: option -" + option + " found");
        }
    }

    @Override
    public String getSearchUser() { return(searchUser); }

    @Override
    public MAView getSummaryWindow() { return(summaryWindow); }

    @Override
    public String getVersion() { return(PROGID); }

    @Override
    public MAView getWindow() { return(view); }

    @Override
    public void setMessageWindow(MessageWindow mw) { messageWindow = mw; }

    @Override
    public void setSummaryWindow(SummaryWindow sw) { summaryWindow = sw; }

    private static void showHelp() {
        showVersion();
        re.trace("\nSyntax:   java -jar MailArchive.jar MASearch options....");
        re.trace("Function: Search the mail archive database.");
        re.trace("          Options override configured values.");
        re.trace("Options:  -a=user      The user that owns the mail archive.");
        re.trace("          -d           Set debugging level, default is off");
        re.trace("                       1   - trace outline program activity");
        re.trace("                       2,3 - add detail");
        re.trace("          -s=mail      The SMTP server mail is sent to.");
        re.trace("          -l=username  The SMTP server login account.");
        re.trace("          -p=password  The SMTP server password.");
        re.trace("          -u=user      The user running the search.");
        re.trace("                       Results will be mailed to this user");
    }

    public static void showVersion() {
        re.trace(PROGID);
    }

    @Override
    public void unsetMessageWindow() {
        if (debug > 0)
            re.trace("unsetMessageWindow()");
        // Afterwards getMessageWindow returns null until setMessageWindow is called again.
        messageWindow = null;
    }

    /**
     * Every setting is checked rather than stopping at the first gap: each missing one is traced
     * on its own line, and a single error gives the total. With only smtpUser and smtpPassword
     * missing, two lines are traced and the error reads '2 errors found. Run abandoned'.
     */
    private static void validateRunParameters() {
        int errorCount = 0;
        if (debug > 0) {
            re.trace("Search user:       " + searchUser);
            re.trace("Archive user:      " + mailArchiveUser);
            re.trace("SMTP server:       " + smtpServer);
            re.trace("SMTP user:         " + smtpUser);
            // Passwords are traced only as null or a fixed mask, so their values never appear in
            // debug output.
            re.trace("SMTP password:     " + (smtpPassword == null ? "null" : "********"));
            re.trace("JDBC driver:       " + dbDriver);
            re.trace("Database name:     " + dbName);
            re.trace("Database user:     " + dbUser);
            re.trace("Database password: " + (dbPassword == null ? "null" : "********"));
        }

        if (mailArchiveUser == null) {
            ++errorCount;
            re.trace("    Mail archive user not specified");
        }
        if (searchUser == null) {
            ++errorCount;
            re.trace("    Search user user not specified");
        }
        if (smtpServer == null) {
            ++errorCount;
            re.trace("    SMTP server not specified");
        }
        if (smtpUser == null) {
            ++errorCount;
            re.trace("    SMTP user not specified");
        }
        if (smtpPassword == null) {
            ++errorCount;
            re.trace("    SMTP password not specified");
        }

        if (dbDriver == null) {
            ++errorCount;
            re.trace("    Database JDBC driver name not specified");
        }
        if (dbName == null) {
            ++errorCount;
            re.trace("    Database name not specified");
        }
        if (dbUser == null) {
            ++errorCount;
            re.trace("    Database user not specified");
        }
        if (dbPassword == null) {
            ++errorCount;
            re.trace("    Database password not specified");
        }

        if (errorCount > 0)
            re.error(errorCount + " errors found. Run abandoned");
    }
}
