/*
 * Loads the mail archiver's settings into memory and stores each recognised value in its own field
 * for the getters to return. Up to three keyword/value sources are scanned: the loader file when
 * useLoader is set, the backup file when useBackup is set, and a packaged resource every time.
 * Call readConfig after construction and before any getter, because every field keeps its initial
 * null or -1 until then. When a source can't be opened, checkFileOpened hands the failure to
 * reportFailure, which acts on the flags stored by setReporting. Accept, reject and
 * undisclosed-recipient lines feed a KnownAddressList, which is created only when the loader file
 * is in use.
 */
package ma.internals;

import java.io.InputStream;

import org.gregorie.environ.ConfigReader;
import org.gregorie.environ.ReportError;

// class to read the configuration files into memory
//
// debug levels for this class:
//   > 0 debug output on DNS server and domain lists
//   > 1 debug output on the resource being read
//
public class ConfigData {
    // parameter constants
    public static final boolean WITH_LOADER = true;
    /**
     * WITH_LOADER above and NO_LOADER are the values for use_loader_p in either constructor; they
     * switch both the reading of maloader.conf and the creation of the known-address list.
     */
    public static final boolean NO_LOADER   = false;

    /**
     * Values for use_backup_p in the five-argument constructor; the four-argument constructor
     * always passes NO_BACKUP.
     */
    public static final boolean WITH_BACKUP = true;
    public static final boolean NO_BACKUP   = false;

    /**
     * First argument of setReporting: SKIP_FILE lets a source that can't be opened pass with at
     * most a trace, while REQUIRE_FILE turns it into re.error.
     */
    public static final boolean SKIP_FILE      = true;
    public static final boolean REQUIRE_FILE   = false;

    /**
     * Second argument of setReporting, consulted only when skipping is on: it chooses between a
     * trace line and silence for a source that can't be opened.
     */
    public static final boolean REPORT_MISSING_FILE = true;
    public static final boolean IGNORE_MISSING_FILE = false;

    public static final String STRICT = "strict";
    public static final String LAX    = "lax";


    // static class variables
    private static final String searchPath = "./:/usr/local/etc/:/etc/";
    /**
     * Unlike the colon-separated searchPath above, which is handed to each ConfigReader that opens
     * maloader.conf or mabackup.conf, this name is looked up through cr.getResource relative to
     * baseObject.
     */
    private static final String resourcePath = "mailarchive.conf";


    // instance variables for general housekeeping
    private boolean useLoader = true;
    /**
     * The four-argument constructor leaves this false, so mabackup.conf is read only when the
     * five-argument form is given WITH_BACKUP.
     */
    private boolean useBackup = false;
    /**
     * Both flags start false, so until setReporting is called, a file that can't be opened
     * produces re.error.
     */
    private boolean skipMissingFile = false;
    private boolean reportMissingFile = false;
    /**
     * Only traced and passed to getResource together with resourcePath, to locate
     * mailarchive.conf.
     */
    private Object baseObject = null;

    private int debug = 0;
    private ReportError re = null;

    // instance variables for keeping the answers: these names should match
    //   up with keywords within the config file, but the association is
    //   _not_ automatic
    private KnownAddressList kaList = null;
    /**
     * Stays null until readConfig runs with the loader on; it then holds the nameserver values in
     * file order.
     */
    private String[] dnsList = null;

    // from mabackup.conf
    private String addressFile = null;
    private String backupDirectory = null;
    private String controlFile = null;
    private String homeDirectory = null;
    /**
     * -1 marks that no maxfilesize keyword was read.
     */
    private int maxFileSize = -1;
    private String messageFile = null;
    private String workFile = null;

    private String archiveUser = null;
    private String dbDriver = null;
    private String dbName = null;
    private String dbUser = null;
    private String dbPassword = null;

    private String disableTOP = null;
    private String errorOutput = null;
    private String inbox = null;
    private String licenseIssuer = null;
    private String licenseSubject = null;
    private String mailServer = null;
    private String mailLogon = null;
    private String mailPassword = null;
    private String messageStore = null;
    private String parseMode = null;
    private String protocol = null;
    private String searchUser = null;
    private String smtpServer = null;
    private String smtpUser = null;
    private String smtpPassword = null;

    private String spamHeader = null;
    private String spamValue = null;
    private String storeSpam = null;
    private String undisclosedRecipient = null;


    //-----------------------------------------------------------------------
    //   methods
    //
    //   --- constructors ---
    //   ConfigData - instance constructor
    //
    //   --- reading the config file ---
    //   readConfig - read the configuration file
    //
    //   --- getting the values out ---
    //   getAddressFile
    //   getArchiveUser
    //   getBackupDirectory
    //   getControlFile
    //   getDBDriver
    //   getDBName
    //   getDBPassword
    //   getDBUser
    //   getDisableTOP
    //   getErrorOutput
    //   getHomeDirectory
    //   getInbox
    //   getKnownAddressList
    //   getLicenseIssuer
    //   getLicenseSubject
    //   getMailLogon
    //   getMailPassword
    //   getMailServer
    //   getMaxFileSize
    //   getMessageFile
    //   getMessageStore
    //   getNameServers
    //   getParseMode
    //   getProtocol
    //   getSearchUser
    //   getSmtpServer
    //   getSmtpUser
    //   getSmtpPassword
    //   getSpamHeader
    //   getSpamValue
    //   getStoreSpam
    //   getUndisclosedRecipient
    //   getWorkFile
    //-----------------------------------------------------------------------
    //   ConfigData - instance constructor
    //-----------------------------------------------------------------------
    public ConfigData(boolean use_loader_p, boolean use_backup_p,
                      Object baseObject_p, int debug_p, ReportError re_p)
    {
        useLoader = use_loader_p;
        useBackup = use_backup_p;
        baseObject = baseObject_p;
        debug = debug_p;
        re = re_p;

        // kaList is built only here, so with the loader off it stays null and getKnownAddressList
        // returns null; readConfig touches it only inside the loader branch.
        if (useLoader) {
            kaList = new KnownAddressList(debug_p, re_p);
        }
    }

    public ConfigData(boolean use_loader_p, Object baseObject_p,
                      int debug_p, ReportError re_p)
    {
        // Delegates with NO_BACKUP, so an object built this way never reads mabackup.conf.
        this(use_loader_p, NO_BACKUP, baseObject_p, debug_p, re_p);
    }

    //-----------------------------------------------------------------------
    //   readConfig - read the configuration file
    //-----------------------------------------------------------------------
    public void readConfig() {
        // One variable serves each source in turn; each reader is closed before the next one is
        // created.
        ConfigReader cr = null;
        // Nameserver values collect here, each followed by a space, and are split into dnsList
        // once the loader file has been read.
        StringBuffer dns_list_string = new StringBuffer();
        String keyword = null;

        // files for the mail loader - reads domains and dns servers,
        //   along with some other system admin parameters
        if (useLoader) {
            cr = new ConfigReader(searchPath, debug, re);
            checkFileOpened(cr, "maloader.conf");

            String line = null;
            // A line is examined only when ConfigReader finds a keyword on it. Keywords match
            // regardless of case through compareToIgnoreCase, a repeated single-value keyword
            // keeps its last value, and unrecognised keywords are passed over without comment.
            while ((line = cr.getLine()) != null) {
                if (cr.hasKeyword()) {
                    keyword = cr.getKeyword();
                    if (keyword.compareToIgnoreCase("accept") == 0) {
                        // An accept entry is stored with true. A false result from put is reported
                        // as a duplicate domain, with the line reference and text, and reading
                        // goes on.
                        if (! kaList.put(cr.getValue(), true)) {
                            re.error("duplicate domain: " + cr.getLineRef() +
                                    " " + line);
                        }
                    }
                    else if (keyword.compareToIgnoreCase("disable_top") == 0) {
                        disableTOP = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("error_output") == 0) {
                        errorOutput = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("inbox") == 0) {
                        inbox = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("license_issuer")
                            == 0)
                    {
                        licenseIssuer = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("license_subject")
                            == 0)
                    {
                        licenseSubject = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("mail_logon") == 0) {
                        mailLogon = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("mail_password") == 0) {
                        mailPassword = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("mail_server") == 0) {
                        mailServer= cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("messagestore") == 0) {
                        messageStore = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("nameserver") == 0) {
                        // Example: the lines "nameserver a" and "nameserver b" build "a b ", which
                        // split turns into {"a","b"}, because String.split drops trailing empty
                        // strings.
                        dns_list_string.append(cr.getValue() + " ");
                    }
                    else if (keyword.compareToIgnoreCase("parsemode") == 0) {
                        parseMode = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("protocol") == 0) {
                        protocol = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("reject") == 0) {
                        // A reject entry is stored with false; duplicates are reported the same
                        // way as for accept.
                        if (! kaList.put(cr.getValue(), false)) {
                            re.error("duplicate domain: " + cr.getLineRef() +
                                     " " + line);
                        }
                    }
                    else if (keyword.compareToIgnoreCase("spam_header") == 0) {
                        spamHeader = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("spam_value") == 0) {
                        spamValue = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("store_spam") == 0) {
                        storeSpam = cr.getValue();
                    }
                    else if
                        (keyword.compareToIgnoreCase("undisclosed_recipient")
                         == 0)
                    {
                        undisclosedRecipient = cr.getValue();
                        // The undisclosed recipient is kept as a value and is also registered as
                        // an accepted entry, so it counts as a duplicate if an earlier line
                        // already put the same value.
                        if (! kaList.put(undisclosedRecipient, true)) {
                            re.error("duplicate domain: " + cr.getLineRef() +
                                     " " + line);
                        }
                    }
                }
            }
            cr.close();

            // convert the DNS strings to a String array
            dnsList = dns_list_string.toString().split(" ");

            // Above debug level 0, each DNS server and the whole domain list are traced once the
            // file has been read.
            if (debug > 0) {
                re.trace("DNS server list:");
                for (int i=0; i<dnsList.length; ++i) {
                    re.trace("     " + dnsList[i]);
                }
                re.trace("Domain list:\n" + kaList.toString());
            }
        }

        // config file for the backup program
        if (useBackup) {
            cr = new ConfigReader(searchPath, debug, re);
            // mabackup.conf is found through the same search path and follows the same keyword
            // rules: matching ignores case and a repeated keyword keeps its last value.
            checkFileOpened(cr, "mabackup.conf");

            String line = null;
            while ((line = cr.getLine()) != null) {
                if (cr.hasKeyword()) {
                    keyword = cr.getKeyword();
                    if (keyword.compareToIgnoreCase("addressfile") == 0) {
                        addressFile = cr.getValue();
                    }
                    else if
                        (keyword.compareToIgnoreCase("backup_directory") == 0)
                    {
                        backupDirectory = cr.getValue();
                    }
                    else if
                        (keyword.compareToIgnoreCase("controlfile") == 0)
                    {
                        controlFile = cr.getValue();
                    }
                    else if
                        (keyword.compareToIgnoreCase("home_directory") == 0)
                    {
                        homeDirectory = cr.getValue();
                    }
                    else if
                        (keyword.compareToIgnoreCase("maxfilesize") == 0)
                    {
                        // Parsed with Integer.valueOf and unboxed. A non-numeric value throws
                        // NumberFormatException out of readConfig, and an absent keyword leaves
                        // -1.
                        maxFileSize = Integer.valueOf(cr.getValue());
                    }
                    else if
                        (keyword.compareToIgnoreCase("messagefile") == 0)
                    {
                        messageFile = cr.getValue();
                    }
                    else if (keyword.compareToIgnoreCase("workfile") == 0) {
                        workFile = cr.getValue();
                    }
                }
            }
            cr.close();
        }

        // mailarchive.conf is read as a resource rather than a file
        if (debug > 1) {
            re.trace("Resource: baseObject=" + baseObject);
            re.trace("          name=" + resourcePath);
        }
        // Forces REQUIRE_FILE and REPORT_MISSING_FILE before the resource is opened, so a missing
        // mailarchive.conf always reaches re.error. A caller's earlier setReporting therefore
        // governs only the two files read before this point, and these settings remain in force
        // after readConfig returns.
        setReporting(REQUIRE_FILE, REPORT_MISSING_FILE);
        // This reader is built without a search path because its input is the stream returned by
        // getResource.
        cr = new ConfigReader(debug, re);
        // getResource runs first, and its stream, which may be null, is what checkFileOpened
        // tests.
        checkFileOpened(
            cr, cr.getResource(baseObject, resourcePath), resourcePath);
        String line = null;
        while ((line = cr.getLine()) != null) {
            if (cr.hasKeyword()) {
                keyword = cr.getKeyword();
                // The database, archive/search user and SMTP settings come only from this
                // resource, so they are filled whatever the loader and backup flags are.
                if (keyword.compareToIgnoreCase("db_driver") == 0) {
                    dbDriver = cr.getValue();
                }
                else if (keyword.compareToIgnoreCase("db_name") == 0) {
                    dbName = cr.getValue();
                }
                else if (keyword.compareToIgnoreCase("db_user") == 0) {
                    dbUser = cr.getValue();
                }
                else if (keyword.compareToIgnoreCase("db_password") == 0) {
                    dbPassword = cr.getValue();
                }
                else if (keyword.compareToIgnoreCase("archive_user") == 0) {
                    archiveUser = cr.getValue();
                }
                else if (keyword.compareToIgnoreCase("search_user") == 0) {
                    searchUser = cr.getValue();
                }
                else if (keyword.compareToIgnoreCase("smtp_server") == 0) {
                    smtpServer = cr.getValue();
                }
                else if (keyword.compareToIgnoreCase("smtp_user") == 0) {
                    smtpUser = cr.getValue();
                }
                else if (keyword.compareToIgnoreCase("smtp_password") == 0) {
                    smtpPassword = cr.getValue();
                }
            }
        }
        // Closes the resource reader; after this point every getter reflects the sources that were
        // read.
        cr.close();
    }

    //-----------------------------------------------------------------------
    //   getAddressFile
    //   getArchiveUser
    //   getBackupDirectory
    //   getControlFile
    //   getDBDriver
    //   getDBName
    //   getDBPassword
    //   getDBUser
    //   getDisableTOP
    //   getErrorOutput
    //   getHomeDirectory
    //   getInbox
    //   getKnownAddressList
    //   getLicenseIssuer
    //   getLicenseSubject
    //   getMailLogon
    //   getMailPassword
    //   getMailServer
    //   getMaxFileSize
    //   getMessageFile
    //   getMessageStore
    //   getNameServers
    //   getParseMode
    //   getProtocol
    //   getSearchUser
    //   getSmtpServer
    //   getSmtpUser
    //   getSmtpPassword
    //   getSpamHeader
    //   getSpamValue
    //   getStoreSpam
    //   getUndisclosedRecipient
    //   getWorkFile
    //-----------------------------------------------------------------------
    public String getAddressFile() {
        return addressFile;
    }

    public String getArchiveUser() {
        return archiveUser;
    }

    public String getBackupDirectory() {
        return backupDirectory;
    }

    public String getControlFile() {
        return controlFile;
    }

    public String getDBDriver() {
        return dbDriver;
    }

    public String getDBName() {
        return dbName;
    }

    public String getDBPassword() {
        return dbPassword;
    }

    public String getDBUser() {
        return dbUser;
    }

    public String getDisableTOP() {
        return disableTOP;
    }

    public String getErrorOutput() {
        return errorOutput;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public String getInbox() {
        return inbox;
    }

    /**
     * Null when the object was built with NO_LOADER; otherwise it holds the accept, reject and
     * undisclosed-recipient entries.
     */
    public KnownAddressList getKnownAddressList() {
        return kaList;
    }

    public String getLicenseIssuer() {
        return licenseIssuer;
    }

    public String getLicenseSubject() {
        return licenseSubject;
    }

    public String getMailLogon() {
        return mailLogon;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public String getMailServer() {
        return mailServer;
    }

    /**
     * Returns -1 if mabackup.conf was not read or had no maxfilesize line.
     */
    public int getMaxFileSize() {
        return maxFileSize;
    }

    public String getMessageFile() {
        return messageFile;
    }

    public String getMessageStore() {
        return messageStore;
    }

    /**
     * Returns the field itself, so changes a caller makes to the array are seen by later callers;
     * it is null unless readConfig ran with the loader on.
     */
    public String[] getNameServers() {
        return dnsList;
    }

    public String getParseMode() {
        return parseMode;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getSearchUser() {
        return searchUser;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public String getSpamHeader() {
        return spamHeader;
    }

    public String getSpamValue() {
        return spamValue;
    }

    public String getStoreSpam() {
        return storeSpam;
    }

    public String getUndisclosedRecipient() {
        return undisclosedRecipient;
    }

    public String getWorkFile() {
        return workFile;
    }

    //-----------------------------------------------------------------------
    //   setReporting - set the reporting mode for file reading
    //-----------------------------------------------------------------------
    public void setReporting(boolean skipMissingFile_p,
                             boolean reportMissingFile_p)
    {
        // Affects only the loader and backup files read by a later readConfig, since readConfig
        // resets both flags before opening the resource.
        skipMissingFile = skipMissingFile_p;
        reportMissingFile = reportMissingFile_p;
    }

    //-----------------------------------------------------------------------
    //   checkFileOpened - error if a file can't be opened
    //
    //   use skipMissingFile to decide action to take - default is, complain
    //-----------------------------------------------------------------------
    private void checkFileOpened(ConfigReader cr_p, String filename_p) {
        // A false result from open is passed on as a failure of type "file".
        if (! cr_p.open(filename_p)) {
            reportFailure("file", filename_p);
        }
    }

    private void checkFileOpened(ConfigReader cr_p, InputStream resource_p,
                                 String resourcePath_p)
    {
        // Two distinct cases end in the same "resource" report: the resource was not found at all,
        // or it was found but the reader could not open the stream.
        if (resource_p == null) {
            reportFailure("resource", resourcePath_p);
        }
        else if (! cr_p.open(resource_p)) {
            reportFailure("resource", resourcePath_p);
        }
    }

    private void reportFailure(String type_p, String path_p) {
        // Outcomes: skip with report gives a trace saying the parameters are ignored, skip with
        // ignore gives nothing, and require gives re.error whatever reportMissingFile holds.
        if (skipMissingFile) {
            if (reportMissingFile) {
                re.trace(type_p + " " + path_p +
                         " not found: parameters in it ignored");
            }
        }
        else {
            re.error("can't find " + type_p + " " + path_p);
        }
    }

}
