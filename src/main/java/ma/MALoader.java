/*
 * Reads mail messages one at a time, either from a local message store or from a mailbox on a mail
 * server, parses their key addresses and checks their senders. It then either stores each accepted
 * message in a database or, in scan mode, prints sender addresses that are neither accepted nor
 * hard rejected as accept lines. Settings live in static fields and are filled in a fixed order:
 * command-line options first, then config values only where a field is still null, then validation
 * derives the boolean flags, then the parse mode is applied before any message is opened. The run
 * method counts each message outcome and prints a summary at the end.
 */
package ma;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Properties;

import javax.mail.Message;

import ma.internals.ConfigData;
import ma.internals.HeaderBlock;
import ma.internals.InputQueue;
import ma.internals.KeyAddress;
import ma.internals.KeyBlock;
import ma.internals.License;
import ma.internals.MAApplication;
import ma.internals.MailAddressChecker;
import ma.internals.MailBox;
import ma.internals.MessageBlock;
import ma.internals.MessageWriter;
import ma.internals.SpamFlag;
import ma.internals.StoreMessage;

import org.gregorie.environ.ArgParser;
import org.gregorie.environ.ArgumentException;
import org.gregorie.environ.ReportError;
import org.gregorie.environ.Stopwatch;

/**
 * Loads mail messages from a mail server mailbox or an mstor message store
 * into the archival database, or scans them to list their sender addresses.
 */
public class MALoader extends MAApplication {

    // useful constants

    static final String PROGNAME = "MALoader";
    static final String VERSION = "1.8";
    static final String COPYRIGHT = "(c) Alex Sample 2008-2010";

    /**
     * Protocol is compared to this case-insensitively to choose between reading a message store
     * and connecting to a mail server.
     */
    static final String MSTOR = "mstor";
    /**
     * Only used to decide whether the disable-TOP setting is checked and traced.
     */
    static final String POP3 = "pop3";

    // Application configuration data

    static String dbDriver = null;
    static String dbName = null;
    static String dbUser = null;
    static String dbPassword = null;
    /**
     * Raw config text; validateRunParameters turns it into disableTOPcommand, but only for the
     * pop3 protocol.
     */
    static String disableTOP = null;
    /**
     * May already be set by -e before the config is read; getConfigData builds it from config only
     * while it is still null, so it is never null once validation runs.
     */
    static MailBox errorOutput = null;
    /**
     * Set by -f and passed to the license only when the license itself is not being loaded.
     */
    static String freeLimits = null;
    static String host = null;
    static String inbox = null;
    static String licenseIssuer = null;
    static String licenseSubject = null;
    static String messageStore = null;
    /**
     * Must end up as "strict" or "lax" (any case); anything else, or null, is counted as a
     * validation error.
     */
    static String parseMode = null;
    static String password = null;
    static String protocol = null;
    static String spamHeader = null;
    static String spamValue = null;
    /**
     * Config text, or "yes" when -x=spam is given; validateRunParameters converts it to keepSpam.
     */
    static String storeSpam = null;
    static String undisclosedRecipient = null;
    static String user = null;

    // Application runtime options

    static boolean captureErrors = false;
    /**
     * Cleared by -r, and forced off for the mstor protocol and for scanning.
     */
    static boolean deleteMessage = true;
    static boolean disableTOPcommand = false;
    static boolean disableAddressChecks = false;
    static boolean help = false;
    static boolean keepSpam = false;
    static boolean loadLicense = false;
    static boolean scan = false;
    static boolean showTiming = true;
    /**
     * Message number to start from; messages numbered below it are read but skipped, so 0 or 1
     * processes every message.
     */
    static int startPoint = 0;
    /**
     * Counts -v options, and is raised by one more when errors are captured while loading.
     */
    static int verbose = 0;

    // and others...

    static int debug = 0;
    static ReportError re = new ReportError(PROGNAME);

    @Override
    public void run(String[] args) {

        Stopwatch sw = new Stopwatch();
        // firstRepairableIs holds the number of the first repairable message, with 0 meaning none
        // yet; this works because message numbers start at 1.
        int messageCount = 0,
                sentByArchiveCount = 0,
                loadedCount = 0,
                repairableCount = 0,
                unknownSenderCount = 0,
                errorCount = 0,
                rejectedCount = 0,
                notArchivableCount = 0,
                noticeCount = 0,
                spamCount = 0,
                firstRepairableIs = 0,
                scannedCount = 0,
                listedCount = 0;

        // Options are parsed before the config is read, so command-line values win: getConfigData
        // only fills fields that are still null.
        getOptions(args);

        // Help is shown and the program exits before any config is read or validated.
        if (help) {
            showHelp();
            System.exit(0);
        }

        showVersion();
        ConfigData cd = new ConfigData(ConfigData.WITH_LOADER, this, debug, re);
        getConfigData(cd);
        validateRunParameters();
        // Must follow validation, which reports a missing parse mode; setParseMode dereferences
        // parseMode, and must run before the input queue opens any message.
        setParseMode();

        License ctrl = new License(debug, re);
        SpamFlag sf = new SpamFlag(spamHeader, spamValue, keepSpam);
        // The checker takes its name servers and known address list from the config; with
        // disableAddressChecks set it is told to skip the accept/reject and DNS checks.
        MailAddressChecker mac = new MailAddressChecker(cd.getNameServers(), cd.getKnownAddressList(), disableAddressChecks, debug, re);
        StoreMessage store = new StoreMessage(debug, re);

        // The database connection is made before the license check because checkPassed is given
        // the store.
        if (!store.connectDB(dbDriver, dbName, dbUser, dbPassword)) {
            re.error(store.getError());
        }

        // With -l the license check is skipped because the license is itself the message being
        // read; the loop stops after the first message.
        if (loadLicense) {
            re.trace("-l option: reading the license from " + messageStore);
        } else {
            if (freeLimits != null) {
                ctrl.resetFreeLimits(freeLimits);
            }
            if (!ctrl.checkPassed(store, licenseIssuer, licenseSubject)) {
                re.error(ctrl.getStatus());
            }
        }

        // if the protocol is mstor use a message store as the input queue.
        // otherwise, use a mailbox on an MTA.

        InputQueue iq = new InputQueue(disableTOPcommand, debug, re);
        if (protocol.compareToIgnoreCase(MSTOR) == 0) {
            iq.setupMstor(messageStore);
        } else {
            iq.setupMTA(protocol, host, user, password);
        }

        if (!iq.connect()) {
            re.error(iq.getError());
        }

        // Whether messages will be deleted is fixed when the inbox is opened.
        if (!iq.openInBox(inbox, deleteMessage)) {
            re.error(iq.getError());
        }

        // now's the time to start up the stopwatch for speed reporting

        sw.start();

        while (iq.hasMessages()) {
            Message m = null;
            KeyBlock kb;
            try {
                m = iq.getNextMessage();
                // The count goes up before the start-point test, so numbering starts at 1; with
                // startPoint 5, messages 1 to 4 are skipped and never deleted, because continue
                // jumps past the deletion step.
                messageCount++;
                // -n=m specified - skip until number m reached
                if (messageCount < startPoint) {
                    continue;
                }
                // Checked after the skip, so a null message below the start point is not reported.
                if (m == null) {
                    re.error(iq.getError() + " reading message " + messageCount);
                }
                if (debug > 0) {
                    re.trace("***** Message " + messageCount + " *****");
                }
                kb = new KeyBlock(m, messageCount, sf, undisclosedRecipient, verbose, debug, re);
                // parseKeys returns whether the keys parsed well enough to archive; the KeyBlock
                // also records notices and the do-not-archive state.
                boolean okForArchive = kb.parseKeys();
                // Messages not to be archived are either spam or mail sent by the archive itself;
                // they are only counted, but still deleted below.
                if (kb.doNotArchive()) {
                    if (kb.isSpam()) {
                        ++spamCount;
                    } else {
                        ++sentByArchiveCount;
                    }
                } else {
                    boolean noticeSet = kb.noticeFlagged();
                    // A parse failure or a notice is reported once; the type stays ERROR unless
                    // the message is copied to the repair mailbox, which makes it KEPT. A message
                    // with only a notice still goes on to be processed below.
                    if (!okForArchive || noticeSet) {
                        String noticeType = kb.ERROR;
                        if (!okForArchive) {
                            // Repairable messages are captured only while loading; in scan mode a
                            // parse failure is just counted as an error.
                            if (captureErrors && !scan) {
                                ++repairableCount;
                                if (firstRepairableIs == 0) {
                                    firstRepairableIs = messageCount;
                                }
                                noticeType = kb.KEPT;
                                // Output repairable errors to the repair mailbox
                                storeRejectedMessage(m, messageCount);
                            } else {
                                ++errorCount;
                            }
                        }
                        if (noticeSet) {
                            ++noticeCount;
                        }
                        kb.reportRejection(kb.getError(), noticeType);
                    }

                    // only process messages whose keys parsed OK

                    if (okForArchive) {
                        if (debug > 2) {
                            displayKeys(kb);
                        }
                        // In scan mode each sender (FROM) address is counted, and it is listed
                        // only when the checker neither accepted it nor hard rejected it.
                        if (scan) {
                            int ksz = kb.getAddressCount();
                            for (int k = 0; k < ksz; k++) {
                                KeyAddress ka = kb.getAddress(k);
                                if (ka.getKeyType() == KeyAddress.FROM) {
                                    scannedCount++;
                                    // list addresses that are neither accepted nor hard rejected
                                    if (mac.checkedOK(ka) || mac.hardReject()) {
                                        continue;
                                    }
                                    outputAddress(ka);
                                    listedCount++;
                                }
                            }
                        } else {
                            // In load mode the sender addresses are counted along with how many
                            // the checker rejects; dnsReject and hardReject are overwritten on
                            // each rejection, so they describe the last rejected sender.
                            int ks = kb.getAddressCount();
                            int senderAddressCount = 0;
                            int rejectedAddressCount = 0;
                            boolean dnsReject = false;
                            boolean hardReject = false;
                            for (int k = 0; k < ks; k++) {
                                KeyAddress ka = kb.getAddress(k);
                                if (ka.getKeyType() == KeyAddress.FROM) {
                                    senderAddressCount++;
                                    if (!mac.checkedOK(ka)) {
                                        rejectedAddressCount++;
                                        dnsReject = mac.dnsReject();
                                        hardReject = mac.hardReject();
                                    }
                                }
                            }
                            // A message is rejected only when every sender fails: with 2 senders
                            // and 1 rejected it is stored. With no senders both counts are 0, the
                            // flags stay false, and it is reported as a missing sender address.
                            if (senderAddressCount == rejectedAddressCount) {
                                if (hardReject) {
                                    rejectedCount++;
                                } else if (dnsReject) {
                                    unknownSenderCount++;
                                    kb.reportRejection("Unknown sender domain(s)", kb.REJECT);
                                } else {
                                    ++errorCount;
                                    if (senderAddressCount == 0) {
                                        kb.reportRejection("Missing sender address", kb.ERROR);
                                    } else {
                                        kb.reportRejection(mac.getError(), kb.ERROR);
                                    }
                                }
                            } else {
                                // Headers are loaded first, then the content is processed, and
                                // only then is the message stored; a failure at either step stops
                                // the chain for this message.
                                HeaderBlock headerBlock = new HeaderBlock(debug, re);
                                if (headerBlock.loadHeaders(m)) {
                                    MessageBlock messageBlock = new MessageBlock(m, debug, re);
                                    if (messageBlock.processContent()) {
                                        if (debug > 2) {
                                            displayMessage(headerBlock, messageBlock);
                                        }
                                        // store returns -1 for a database failure, which is
                                        // reported as an error, 0 for a message that cannot be
                                        // archived, and any other value for a loaded message.
                                        switch (store.store(kb, messageBlock)) {
                                            case -1:
                                                re.error(store.getError());
                                                break;
                                            case 0:
                                                ++notArchivableCount;
                                                kb.reportRejection(store.getError(), kb.REJECT);
                                                break;
                                            default:
                                                ++loadedCount;
                                        }
                                    } else {
                                        // A content-processing failure is handled like a key parse
                                        // failure: it is copied to the repair mailbox when
                                        // capturing, otherwise it is counted as an error.
                                        if (captureErrors) {
                                            ++repairableCount;
                                            if (firstRepairableIs == 0) {
                                                firstRepairableIs = messageCount;
                                            }
                                            // output to error log
                                            kb.reportRejection(messageBlock.getError(), kb.KEPT);
                                            storeRejectedMessage(m, messageCount);
                                        } else {
                                            // processing failed
                                            ++errorCount;
                                            kb.reportRejection(messageBlock.getError(), kb.ERROR);
                                        }
                                    }
                                } else {
                                    kb.reportRejection(headerBlock.getError(), kb.ERROR);
                                    ++errorCount;
                                }
                            }
                        }
                    }
                }

                // Every message that reaches this point is deleted when deletion is on, whatever
                // its outcome, including spam, rejected messages and messages with errors.
                if (deleteMessage) {
                    if (!iq.deleteMessage()) {
                        re.error(iq.getError());
                    }
                }
                // When loading the license only the first message is read.
                if (loadLicense) {
                    // finished reading license - stop
                    break;
                }
            } catch (Exception e) {
                re.trace("Caught Exception:   " + e.toString());
                re.trace("Processing message: " + messageCount);
                e.printStackTrace();
            }
        }
        // stop returns the elapsed time in milliseconds, which is converted to seconds below.
        long elapsed = sw.stop();
        if (!iq.close()) {
            re.error(iq.getError());
        }

        if (!store.closeDB()) {
            re.error(store.getError());
        }

        // Turns the count of messages read into the count processed: with startPoint 5 and 12 read
        // this gives 8; with startPoint 20 and 12 read it gives 0.
        if (startPoint > 0) {
            re.trace("\nMessages start at: " + startPoint);
            messageCount = startPoint > messageCount ? 0 : messageCount - startPoint + 1;
        }

        if (!ctrl.unlicensed()) {
            re.trace(ctrl.getStatus());
        }

        // The rate is left at 0 unless more than a millisecond has passed, so very short runs do
        // not divide by a near-zero time; for example, 8 messages in 2000 ms gives 4.000 msgs/sec.
        double es = (double) elapsed / 1000;
        double rate = es > 0.001 ? messageCount / es : 0;
        NumberFormat fmt = new DecimalFormat("##0.000");
        // When the start-point line has already been printed, the first summary line is indented
        // to line up under it instead of starting a new block.
        String line = startPoint > 0 ? "        " : "\nMessages";
        if (showTiming) {
            re.trace(line + "       read: " + messageCount
                    + " in " + fmt.format(es) + " secs"
                    + " (" + fmt.format(rate) + " msgs/sec)");
        } else {
            re.trace(line + "       read: " + messageCount);
        }
        if (scan) {
            re.trace("Addresses   scanned: " + scannedCount);
            re.trace("             listed: " + listedCount);
        } else {
            String repairableNames = null;
            // One repairable message is named by its own file name, which is looked up by message
            // number; several are described by the mailbox name template.
            switch (repairableCount) {
                case 0:
                    repairableNames = "";
                    break;
                case 1:
                    repairableNames = " is named " + errorOutput.getFileName(firstRepairableIs);
                    break;
                default:
                    repairableNames = " are named " + errorOutput.getTemplate();
                    break;
            }
            re.trace("             loaded: " + loadedCount);
            re.trace("           rejected: " + rejectedCount);
            re.trace("         repairable: " + repairableCount + repairableNames);
            re.trace("        with errors: " + errorCount);
            re.trace("       with notices: " + noticeCount);
            re.trace("     not archivable: " + notArchivableCount);
            re.trace("    flagged as spam: " + spamCount);
            re.trace("  unknown sender(s): " + unknownSenderCount);
            re.trace("sent by MailArchive: " + sentByArchiveCount);
        }
        // The program exits explicitly once the summary is written.
        System.exit(0);
    }
    
    // Display the decoded keys-and-addess block. Only useful when 
    // debugging ma.internals.

    private static void displayKeys(KeyBlock kb) {
        // Dumps the parsed keys and addresses between marker lines; run calls this only at debug
        // level above 2.
        re.trace("========  Start of Key Block    ========");
        re.trace(kb.toString());
        re.trace("========   End of Key Block     ========");
    }

    // Display a message's headers, search text and body.

    private static void displayMessage(HeaderBlock hblk, MessageBlock mc) {

        // Prints the headers, the search text and the body, with the body length in the marker;
        // this is called only at debug level above 2, after content processing succeeded.
        re.trace("======= Start of Header block  =======");
        re.trace(hblk.toString());
        re.trace("=======  End of Header block   =======");
        re.trace("======= Start of SearchText =======");
        re.trace(mc.getSearchText());
        re.trace("=======  End of SearchText  =======");
        re.trace("======= Start of Message block (" + mc.length() + " bytes) =======");
        re.trace(mc.getBody());
        re.trace("=======  End of Message block  =======");
    }

    // Get the required configuration records from config.

    private static void getConfigData(ConfigData cd) {

        // The config must be read before any getter is used; the database, license, spam and
        // undisclosed-recipient values are always taken from it, while the others are filled only
        // where no option has set them.
        cd.readConfig();
        dbDriver = cd.getDBDriver();
        dbName = cd.getDBName();
        dbUser = cd.getDBUser();
        dbPassword = cd.getDBPassword();
        disableTOP = cd.getDisableTOP();
        // Built from the config only if -e did not already create it.
        if (errorOutput == null) {
            errorOutput = new MailBox(cd.getErrorOutput(), debug, re);
        }
        if (host == null) {
            host = cd.getMailServer();
        }
        if (inbox == null) {
            inbox = cd.getInbox();
        }
        licenseIssuer = cd.getLicenseIssuer();
        licenseSubject = cd.getLicenseSubject();
        if (messageStore == null) {
            messageStore = cd.getMessageStore();
        }
        if (parseMode == null) {
            parseMode = cd.getParseMode();
        }
        if (password == null) {
            password = cd.getMailPassword();
        }
        if (protocol == null) {
            protocol = cd.getProtocol();
        }
        spamHeader = cd.getSpamHeader();
        spamValue = cd.getSpamValue();
        if (storeSpam == null) {
            storeSpam = cd.getStoreSpam();
        }
        undisclosedRecipient = cd.getUndisclosedRecipient();
        if (user == null) {
            user = cd.getMailLogon();
        }
    }

    // Get command line options and update parameter and option variables

    private static void getOptions(String[] args) {

        // The letters followed by ':' in this spec are exactly the options whose handlers below
        // read a value with getValue.
        ArgParser ap = new ArgParser(PROGNAME, args, "?de:f:h:i:lm:n:p:rst:u:vx:z");
        String option = null;
        try {
            // A malformed command line is reported through the error reporter.
            ap.parse();
        } catch (ArgumentException e) {
            re.error(e.getMessage());
        }
        // Options are handled in the order given: a repeated value option keeps its last value,
        // while -d and -v count how many times they appear.
        while ((option = ap.nextOption()) != null) {
            if (option.compareTo("?") == 0) {
                help = true;
                continue;
            }
            if (option.compareTo("f") == 0) {
                freeLimits = ap.getValue();
                continue;
            }
            if (option.compareTo("d") == 0) {
                //set up debug trace level
                debug++;
                continue;
            }
            if (option.compareTo("e") == 0) {
                //set up error log. Overrides config entry.
                errorOutput = new MailBox(ap.getValue(), debug, re);
                continue;
            }
            if (option.compareTo("h") == 0) {
                //set up mail server host. Overrides config entry.
                host = ap.getValue();
                continue;
            }
            if (option.compareTo("i") == 0) {
                //set up mail server inbox. Overrides config entry.
                inbox = ap.getValue();
                continue;
            }
            if (option.compareTo("l") == 0) {
                loadLicense = true;
                continue;
            }
            if (option.compareTo("m") == 0) {
                messageStore = ap.getValue();
                continue;
            }
            if (option.compareTo("n") == 0) {
                //set up starting point for processing.
                String val = ap.getValue();
                try {
                    // Any integer is accepted; values of 1 or less process every message, and text
                    // that is not a number is reported as an error.
                    startPoint = Integer.parseInt(val);
                } catch (NumberFormatException e) {
                    re.error("Start point (-n=" + val + ") error: " + e.getMessage());
                }
                continue;
            }
            if (option.compareTo("p") == 0) {
                //set up mail server password. Overrides config entry.
                password = ap.getValue();
                continue;
            }
            if (option.compareTo("r") == 0) {
                deleteMessage = false;
                continue;
            }
            if (option.compareTo("s") == 0) {
                scan = true;
                continue;
            }
            if (option.compareTo("t") == 0) {
                //set up mail server transport protocol. Overrides config entry.
                protocol = ap.getValue();
                continue;
            }
            if (option.compareTo("u") == 0) {
                //set up mail server userid. Overrides config entry.
                user = ap.getValue();
                continue;
            }
            if (option.compareTo("v") == 0) {
                verbose++;
                continue;
            }
            if (option.compareTo("x") == 0) {
                String val = ap.getValue();
                // -x can be repeated: "address" turns off address checks, "spam" makes spam
                // stored, and any other value is an error.
                if (val.compareToIgnoreCase("address") == 0) {
                    disableAddressChecks = true;
                    continue;
                }
                if (val.compareToIgnoreCase("spam") == 0) {
                    storeSpam = "yes";
                    continue;
                }
                re.error("Invalid -x value: " + val);
                continue;
            }
            if (option.compareTo("z") == 0) {
                showTiming = false;
                continue;
            }
            // Reached only if the parser returns an option letter that none of the handlers above
            // covers.
            re.error("Impossible happened: option -" + option + " found");
        }
    }

    // Output a single e-mail address as an accept line

    private static void outputAddress(KeyAddress ad) {

        // A display name becomes a trailing comment, so an address with the name Ann gives "accept
        // = address     # Ann"; with no name the line holds only the address.
        String comment = ad.getName();
        if (comment == null) {
            comment = "";
        } else {
            comment = "     # " + comment;
        }
        re.println("accept = " + ad.getAddress() + comment);
    }

    //  Set up the parse mode parameters before any messages are opened.

    private static void setParseMode() {

        // lax mode relaxes JavaMail's MIME parsing rules

        if (parseMode.compareToIgnoreCase("lax") == 0) {
            // These are JavaMail system properties that relax strict address parsing, ignore
            // base64 decoding errors and ignore unknown transfer encodings; JavaMail reads them
            // later, so they must be set before the mailbox is opened. Strict mode sets nothing
            // and keeps the defaults.
            Properties prop = System.getProperties();
            prop.setProperty("mail.mime.address.strict", "false");
            prop.setProperty("mail.mime.base64.ignoreerrors", "true");
            prop.setProperty("mail.mime.ignoreunknownencoding", "true");
        }
        // The traced values are null when neither this method nor anything else has set the
        // property.
        if (debug > 0) {
            re.trace("setParseMode() set mode to " + parseMode);
            Properties prop = System.getProperties();
            re.trace("    strict=" + prop.getProperty("mail.mime.address.strict"));
            re.trace("    ignoreerrors=" + prop.getProperty("mail.mime.base64.ignoreerrors"));
            re.trace("    ignoreunknowncoding=" + prop.getProperty("mail.mime.ignoreunknownencoding"));
        }
    }

    // Show help text for the '-?' option

    private static void showHelp() {

        // Prints the banner followed by the option list.
        showVersion();
        re.trace("Syntax:   java -jar MailArchive.jar MALoader options....");
        re.trace("Function: Load archived mail messages into the archival database.");
        re.trace("          Options override configured values.");
        re.trace("Options:  -d           Set debugging level, default is off:");
        re.trace("                       1   - Trace outline program activity.");
        re.trace("                       2,3 - Add detail.");
        re.trace("                       4   - Adds JavaMail internal tracing.");
        re.trace("          -e=errpath   Output mailbox for repairable errors, can be filename,");
        re.trace("                       abs or rel path.");
        re.trace("          -h=host      Mail server host name.");
        re.trace("          -i=INBOX     Mailbox to be read.");
        re.trace("          -l           Forces license loading with mstor");
        re.trace("          -m=msgstore  Message store holding messages to be read by the");
        re.trace("                       'mstor' protocol. Can be filename, abs or rel path.");
        re.trace("          -n=msgno     Use to restart processing at 'msgno' in the mailbox");
        re.trace("          -p=password  Mail server password.");
        re.trace("          -r           Retain messages in the mailbox. Set if the protocol is ");
        re.trace("                       'mstor' or -s is set.");
        re.trace("          -s           Scan messages without loading them.");
        re.trace("          -t=proto     Set mail protocol.");
        re.trace("          -u=user      Mail server login name.");
        re.trace("          -v           Verbose mode. -v reports errors and repairable messages");
        re.trace("                       Set if an output mailbox is defined. Another -v causes");
        re.trace("                       rejections and notices to be reported as well.");
        re.trace("          -x=checkname Exclude address, spam checks.");
        re.trace("                       Repeat for each excluded check.");
        re.trace("          -z           Don't show run time and msgs/sec.");
    }

    // Show program banner

    private static void showVersion() {
        // Printed at the start of every run and at the top of the help text.
        re.trace(PROGNAME + " v" + VERSION + ", " + COPYRIGHT + "\n");
    }

    // Output a message to the error mailbox

    private void storeRejectedMessage(Message msg, int mn) {

        // Writes the message to the error output mailbox under its message number, the same number
        // the summary uses to name the first repairable file.
        MessageWriter mw = new MessageWriter(debug, re);
        if (!mw.writeReject(msg, errorOutput, mn)) {
            re.error(mw.getError());
        }
    }

    // Validate the run parameters and basic configuration data

    private static void validateRunParameters() {

        // Every problem is traced and counted first, so the user sees all of them before the
        // single error at the end.
        int errorCount = 0;
        boolean hostNeeded = false;

        // if -l is set, force MSTOR as protocol: no other protocol allowed here

        if (loadLicense) {
            // -l forces the message-store protocol and turns off scanning, whatever the options or
            // config say.
            protocol = MSTOR;
            scan = false;
        }

        // errorOutput is not null here, because getConfigData creates it when -e did not.
        captureErrors = errorOutput.isPresent();

        // capturing errors while loading raises the verbosity level

        if (captureErrors && !scan) {
            // Capturing repairable errors while loading makes the run report errors and repairable
            // messages, the same as one -v.
            ++verbose;
        }

        // never delete messages from a message store or when scanning

        if (MSTOR.equalsIgnoreCase(protocol) || scan) {
            deleteMessage = false;
        }

        // An unset disable-TOP or store-spam value defaults to "no", so the yes/no parsing below
        // never sees null.
        if (disableTOP == null) {
            disableTOP = "no";
        }

        if (storeSpam == null) {
            storeSpam = "no";
        }

        // The settings trace masks both passwords and shows database details only when loading.
        if (debug > 0) {
            if (loadLicense) {
                re.trace("LoadLicense forces mstor protocol, no scan");
            }

            re.trace("Protocol:              " + protocol);
            re.trace("Inbox:                 " + inbox);
            if (captureErrors) {
                re.trace("Error output:          " + errorOutput.getTemplate());
            }
            if (!MSTOR.equalsIgnoreCase(protocol)) {
                re.trace("Mail server:           " + host);
                re.trace("Mail logon:            " + user);
                re.trace("Mail password:         " + (password == null ? null : "********"));
            }
            if (POP3.equalsIgnoreCase(protocol)) {
                re.trace("Disable TOP command:   " + disableTOP);
            } else {
                if (MSTOR.equalsIgnoreCase(protocol)) {
                    re.trace("Message Store:         " + messageStore);
                }
            }
            re.trace("Message parsing:       " + parseMode);
            if (scan) {
                re.trace("Message handling:      scanning addresses");
            } else {
                re.trace("Message handling:      loading into database");
                re.trace("JDBC driver:           " + dbDriver);
                re.trace("Database name:         " + dbName);
                re.trace("Database user:         " + dbUser);
                re.trace("Database password:     " + (dbPassword == null ? null : "********"));
            }
            if (undisclosedRecipient != null) {
                re.trace("Undisclosed recipient: " + undisclosedRecipient);
            }
            if (deleteMessage) {
                re.trace("Retain messages:       no");
            } else {
                re.trace("Retain messages:       yes");
            }
            if (disableAddressChecks) {
                re.trace("Address checks:        parsing only");
            } else {
                re.trace("Address checks:        parsing, accept/reject and DNS");
            }
        }

        // if we're doing address scanning, don't need the DB info

        boolean dbRequired = !scan;

        if (parseMode == null) {
            ++errorCount;
            re.trace("    Parsemode not specified");
        } else if (parseMode.compareToIgnoreCase("strict") != 0 && parseMode.compareToIgnoreCase("lax") != 0) {
            ++errorCount;
            re.trace("    Parsemode must be strict or lax");
        }

        if (protocol == null) {
            ++errorCount;
            re.trace("    Protocol not specified");
        }
        if (inbox == null) {
            ++errorCount;
            re.trace("    Inbox name missing");
        }

        if (errorOutput.invalid()) {
            re.trace("    Invalid error_output: " + errorOutput.getError());
            errorCount++;
        }

        // A null protocol also takes this branch, so it is asked for server details as well as
        // being reported missing above.
        if (!MSTOR.equalsIgnoreCase(protocol)) {
            hostNeeded = true;
            if (host == null) {
                ++errorCount;
                re.trace("    Mail server hostname missing");
            }
            if (user == null) {
                ++errorCount;
                re.trace("    Mail server login name missing");
            }
            if (password == null) {
                ++errorCount;
                re.trace("    Mail server password missing");
            }
        } else {
            if (messageStore == null) {
                errorCount++;
                re.trace("    Message store name missing");
            } else if (!new File(messageStore).exists()) {
                errorCount++;
                re.trace("    Message store '" + messageStore + "' not found");
            }
        }

        // Only interested in POP3's disable TOP command!

        if (POP3.equalsIgnoreCase(protocol)) {
            // Accepts yes/true or no/false in any case; any other value is counted as an error.
            if (disableTOP.compareToIgnoreCase("yes") == 0 || disableTOP.compareToIgnoreCase("true") == 0) {
                disableTOPcommand = true;
            } else if (disableTOP.compareToIgnoreCase("no") == 0 || disableTOP.compareToIgnoreCase("false") == 0) {
                disableTOPcommand = false;
            } else {
                ++errorCount;
                re.trace("    Invalid disable_top value: " + disableTOP + " [yes/no/true/false] required.");
            }
        }
        if (dbRequired) {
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
        }

        if (!hostNeeded && protocol.compareToIgnoreCase(MSTOR) != 0) {
            ++errorCount;
            re.trace("    Insufficient arguments supplied");
        }

        // A spam header name must not contain ':'.

        if (spamHeader != null && spamHeader.contains(":")) {
            ++errorCount;
            re.trace("    Invalid spam_header: " + spamHeader + "    Must not contain ':'.");
        }

        // Accepts the same yes/true/no/false words as disable_top, setting keepSpam, which the
        // SpamFlag built in run is given.
        if (storeSpam.compareToIgnoreCase("yes") == 0 || storeSpam.compareToIgnoreCase("true") == 0) {
            keepSpam = true;
        } else if (storeSpam.compareToIgnoreCase("no") == 0 || storeSpam.compareToIgnoreCase("false") == 0) {
            keepSpam = false;
        } else {
            ++errorCount;
            re.trace("    Invalid store_spam value: " + storeSpam
                    + "    [yes/true/no/false] required.");
        }
        if (debug > 0) {
            if (spamHeader != null) {
                re.trace("Spam header:           " + spamHeader);
            }
            if (spamValue != null) {
                re.trace("Spam detected value:   " + spamValue);
            }
            re.trace("Store spam:            " + (keepSpam ? "yes" : "no"));
        }
        // All problems found are totalled into one error message.
        if (errorCount > 0) {
            re.error(errorCount + " errors found. Run abandoned");
        }
    }
}
