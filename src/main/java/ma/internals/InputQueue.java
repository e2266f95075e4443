package ma.internals;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import org.gregorie.environ.ReportError;

/*
 * Reads messages from a message store or an MTA.
 */
public class InputQueue {

    /* constants and their standard values */
    private final String MSTOR = "mstor";

    /* variables and their standard values */
    boolean disableTOP = false; // true if the TOP command must not be used
    int debug = 0;                // debugging level
    ReportError re = null;         // error and trace file handler

    String messageStore = null;  // for Message store
    String protocol = null;      // for both Message store and MTAs
    String host = null;          // remote host where the MTA is situated
    String user = null;          // user name needed to connect to the host
    String password = null;      // and password

    Session session = null;      // Session connected to these properties
    Store store = null;          // Store within the session
    Folder folder = null;        // We need to use this;
    Message currentMessage = null;
    String error = "OK";
    int msgCount = 0;
    int msgsRead = 0;
    int msgsDeleted = 0;

    /**
     * InputQueue() -- constructor. With disableTOP set, the TOP command won't
     * be used when getting messages from the input queue. Any "stdout" is
     * sent to ReportError re.
     *
     * @param debug
     * @param disableTOP
     * @param re
     */
    public InputQueue(boolean disableTOP, int debug, ReportError re) {
        if (debug > 3) {
            re.trace("InputQueue(" + disableTOP + "," + debug + ",re) started");
        }
        this.disableTOP = disableTOP;
        this.debug = debug;
        this.re = re;

        /* Standard protocol properties */
        MailProperties mailProp = new MailProperties();

        /* Disable TOP command if asked to */
        if (disableTOP) {
            // The TOP setting has to be in the properties before the Session is obtained below,
            // because the Session reads its properties only when it is created.
            // Session.getDefaultInstance returns one Session shared across the JVM, so only the
            // properties from the first call take effect.
            mailProp.disabletop();
        }

        if (debug > 3) {
            re.trace(mailProp.toString());
        }

        /* Get a Session object with standard properties */
        session = Session.getDefaultInstance(mailProp.get());

        /* Enable debugging on this session if wanted */
        session.setDebug((debug >= 4));

        if (debug > 0) {
            re.trace("InputQueue(" + disableTOP + "," + debug + ",re) created");
        }
    }

    /*
     * setupMstor() -- sets up use of an mstor message store. messageStore
     * gives the location of the store.
     */
    public void setupMstor(String messageStore) {
        // Setting protocol to MSTOR sends connect() and openInBox() down their mstor branches.
        // host, user and password are not used on those branches.
        this.messageStore = messageStore;
        protocol = MSTOR;
        if (debug > 0) {
            re.trace("Using protocol " + protocol + ": " + messageStore);
        }
    }

    /*
     * setupMTA() -- sets up for access to an MTA. protocol can be e.g. "pop3"
     * or "imap".
     */
    public void setupMTA(String protocol, String host, String user, String password) {
        this.protocol = protocol;
        this.host = host;
        this.user = user;
        this.password = password;
        if (debug > 0) {
            // The password is shown as asterisks so it never reaches the trace output.
            re.trace("Using protocol " + protocol + ": " + host + "," + user + ",********");
        }
    }

    /*
     * connect() -- connects to the message store or MTA.
     */
    public boolean connect() {
        String urlString = null;    // used for URL and error messages
        URLName urlName = null;      // to give JavaMail a Store, set this
        boolean ok = true;           // OK till it's not

        if (debug > 1) {
            re.trace("InputQueue.connect() called");
        }
        try {
            // protocol must have been set by setupMstor() or setupMTA() first; with protocol still
            // null, compareTo throws a NullPointerException.
            if (protocol.compareTo(MSTOR) == 0) {
                /* Open the mstor message store */
                urlString = protocol + ":" + messageStore;
                urlName = new URLName(urlString);
                try {
                    store = session.getStore(urlName);
                } catch (NoSuchProviderException nspe) {
                    error = "connecting: " + nspe.getMessage();
                    ok = false;
                }
                if (store != null) {
                }/* store found */ else {
                    re.error("can't find a " + protocol + " message store");
                }
                // For mstor the store location is carried in the URL, so connect() takes no
                // arguments.
                store.connect();
            } else {
                /* Connect to a server running an MTA */
                // The password is masked here too, since urlString goes into the trace and the
                // error text; connect() below is given the real one.
                urlString = protocol + ":" + host + "," + user + ",********";
                urlName = new URLName(urlString);
                try {
                    store = session.getStore(urlName);
                } catch (NoSuchProviderException nspe) {
                    error = "connect with " + protocol + ": " + nspe.getMessage();
                    ok = false;
                }
                if (store != null) {
                }/* store found */ else {
                    re.error("can't find a " + protocol + " message store");
                }
                // For an MTA the host and credentials are passed to connect() explicitly.
                store.connect(host, user, password); // get it
            }
        } catch (MessagingException mex) {
            /* Catch additional messages about the connection */
            error = urlString + " - " + mex.getMessage();
            // Sub-system failures are often wrapped, so each nested exception's message is added
            // on its own indented line. The walk stops at the first nested exception that is not a
            // MessagingException, because only MessagingException exposes getNextException().
            Exception next = mex.getNextException();
            while (next != null) {
                error = error + "\n    " + next.getMessage();
                next = (next instanceof MessagingException)
                        ? ((MessagingException) next).getNextException() : null;
            }
            ok = false;
        }
        if (debug > 1) {
            re.trace(ok + " = connect() - " + urlString);
        }
        // When this is false, getError() holds the reason.
        return ok;
    }

    /**
     * openInBox() -- opens the default queue (Inbox) and notes the number of
     * messages in it. With deleting == true the queue is opened read/write so
     * messages can be marked deleted.
     *
     * @param folderName
     * @param deleting
     * @return true if the queue was opened without error
     */
    public boolean openInBox(String folderName, boolean deleting) {
        int mode = Folder.READ_ONLY; // Open Inbox for reading
        boolean ok = true;           // OK till it's not

        // Read/write mode is needed for deleteMessage() to set the DELETED flag. Read-only is
        // enough when messages are kept.
        if (deleting) {
            mode = Folder.READ_WRITE; // Open Inbox for r/w
        }

        if (debug > 2) {
            re.trace("openInBox(" + folderName + "," + deleting + ")");
        }

        try {
            folder = store.getDefaultFolder();
            if (folder != null) {
                // mstor works in its default folder. Every other protocol descends to the named
                // folder, for example "INBOX".
                if (protocol.compareTo(MSTOR) != 0) {
                    // mstor uses its default folder, all others the named one
                    folder = folder.getFolder(folderName);
                    if (folder != null) {
                    }/* we have a Folder */ else {
                        error = "Invalid folder: " + folderName;
                        ok = false;
                    }
                }
            } else {
                error = "Can't find default folder";
                ok = false;
            }
            folder.open(mode);
            // The count is taken once, at open time. Messages that arrive later are not seen by
            // hasMessages().
            msgCount = folder.getMessageCount();
        } catch (MessagingException le) {
            error = le.getMessage();
            ok = false;
        }
        if (debug > 1) {
            re.trace(ok + " = openInBox(" + folderName + "," + ((deleting)
                    ? "Delete" : "Retain") + " messages)"
                    + " - " + msgCount + " message" + (msgCount == 1 ? "" : "s") + " available"
                    + (!ok ? " Error: " + error : ""));
        }
        return ok;
    }

    /**
     * hasMessages() reports on whether we have more messages to process given
     * how many we've processed.
     *
     * @return true we have message(s)
     */
    public boolean hasMessages() {
        // msgsRead also counts reads that failed, so a bad message cannot stall the loop. With
        // msgCount = 3, this turns false after the third getNextMessage() call.
        boolean more = (msgCount > msgsRead);
        if (debug > 1) {
            re.trace(more + " = hasMessages()");
        }
        return more;
    }

    /**
     * getNextMessage() returns the next message in the Inbox, or null if it
     * can't be read.
     *
     * @return
     */
    public Message getNextMessage() {
        try {
            // The counter is incremented before the fetch because JavaMail message numbers start
            // at 1. The first call fetches message 1, and the last fetches message msgCount.
            msgsRead++;
            currentMessage = folder.getMessage(msgsRead);
        } catch (MessagingException le) {
            error = le.getMessage();
            currentMessage = null;
        }
        if (debug > 1) {
            re.trace(currentMessage + " = getNextMessage() called: read=" + msgsRead + " available=" + msgCount);
        }
        return currentMessage;
    }

    /**
     * deleteMessage() marks the last message for removal when close() is
     * called. To use it, the queue must have been opened with mode
     * Folder.READ_WRITE.
     *
     * @return
     */
    public boolean deleteMessage() {
        boolean ok = true; // OK till it's not
        try {
            // This acts on the message last returned by getNextMessage(). The message is only
            // flagged here; it is removed when close() expunges the folder.
            currentMessage.setFlag(Flags.Flag.DELETED, true);
            // A non-zero count is what makes close() expunge.
            msgsDeleted++;
        } catch (MessagingException le) {
            error = le.getMessage() + ", setting DELETED flag";
            ok = false;
        }
        if (debug > 1) {
            re.trace(ok + " = deleteMessage() called: read=" + msgsRead + " available=" + msgCount);
        }
        return ok;
    }

    /**
     * close() closes the folder and the store, expunging any messages marked
     * as deleted when the folder is closed.
     *
     * @return true on no error
     */
    public boolean close() {
        boolean ok = true;          // OK till it's not
        // The folder is expunged only when at least one message was flagged, so a read-only
        // session never asks for an expunge.
        boolean expunge = (msgsDeleted > 0);
        try {
            // The folder is closed before its store, because the folder belongs to the store's
            // connection.
            try {
                folder.close(expunge); // if any messages were deleted, do it here
            } finally {
                store.close();
            }
        } catch (MessagingException le) {
            error = le.getMessage();
            ok = false;
        }
        if (debug > 1) {
            if (expunge) {
                re.trace(ok + " = close() - " + msgsDeleted + " messages expunged");
            } else {
                re.trace(ok + " = close()");
            }
        }
        return ok;
    }

    /**
     * getError() returns a String describing any error from using the class.
     *
     * @return
     */
    public String getError() {
        // This is "OK" until the first failure. Later successful calls do not reset it.
        return error;
    }

}
