package ma.internals;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

import org.gregorie.environ.ReportError;

/*
 * <p>KeyBlock class</p>
 *
 * <p>contains key information about an Internet mail message and knows
 *    whether it is valid and can be archived.<p>
 *
 */
public class KeyBlock {

    /* constants, their standard values and conditions */
    public final String ERROR = "Error:     ";
    /**
     * The prefixes are padded to the same width so that report lines align. reportRejection()
     * compares its prefix argument against KEPT and ERROR by content.
     */
    public final String KEPT = "Repairable:";
    public final String REJECT = "Rejected:  ";
    /* variables and their standard values */
    private Message message = null;     // the message we parse
    private int msgNo = 0;              // message no since we opened session
    private String defaultName = null;  // the system default name
    private KeyAddress[] keyAddresses = null; // the keyAddresses in the message
    private String subject = null;      // any subject, else default
    private Timestamp ts = null;        // from sent date, else today's date
    private MailArchiveMessageHeader archiveHeader = new MailArchiveMessageHeader(); // anti-archive
    private SpamFlag sflag = null;      // for recognising spam
    private boolean storeSpam = false;  // copy of: spam mail may or mayn't be stored.
    private boolean notArchivable = false; // true if the message can't be stored
    private boolean spam = false;       // true if this message is identified as spam
    private boolean badAddress = false; // only allow minimum valid stuff into address
    private int debug = 0;              // debugging level
    private ReportError re = null;

    private String error = new String();
    private boolean notice = false;     // true if fields were defaulted or truncated
    private String noticeText = new String();
    private int verbose = 0;            // verbosity flag
    /* strings used to give reports consistency */
    private String NO_ERROR = "OK";

    /**
     * KeyBlock constructor
     *
     * @param p - a Part object holding the message
     * @param n - message count since we opened session
     * @param sf - spam field being used
     * @param dn - default name to use if no name associated with a header
     * @param flg - directs whether internal errors are treated as message
     *              rejections and reported
     * @param debug - debugging level
     * @param re - error and trace handler
     */
    public KeyBlock(Part p, int n, SpamFlag sf, String dn, int flg, int debug, ReportError re) {
        // The cast assumes the Part is a Message.
        message = (Message) p;
        msgNo = n;
        sflag = sf;
        defaultName = dn;
        verbose = flg;
        this.debug = debug;
        this.re = re;
    }

    /**
     * describeError()
     *
     * @param me
     * @param where
     * @return standard error message
     */
    private String describeError(MessagingException me, String where) {
        return "'" + me.getMessage() + "' in " + where;
    }
    
   /**
     * doNotArchive()
     *
     * @return true if we don't archive this message, possible reasons are:
     *   the message has been marked as spam by its spam flag header
     *   the message has an anti-archive header
     */
    public boolean doNotArchive() {
        // This is only meaningful after parseKeys(). When both conditions hold, the spam text
        // overwrites the header text because it is set second.
        if (notArchivable) {
            error = "Not archived: message contains an "
                    + archiveHeader.getName() + " header";
        }
        if (spam) {
            error = "Not archived: message has been marked as spam";
        }
        boolean notarch = notArchivable || spam;
        if (debug > 1) {
            re.trace(notarch + " = doNotArchive()"
                    + " - (" + "noarch=" + notArchivable + " spam=" + spam + ")");
        }
        return (notarch);
    }
    /**
     * getAddress(n) -- returns a particular 'address' in the list of addresses
     *
     * @return
     */
    public KeyAddress getAddress(int n) {
        // keyAddresses stays null when parseKeys() stopped after the spam and archive checks. In
        // that case this method and getAddressCount() throw, so call them only after parseKeys()
        // returned true or reached the address stage.
        return keyAddresses[n];
    }

    /**
     * getAddressCount()
     *
     * @return number of addresses held by the KeyBlock instance
     */
    public int getAddressCount() {
        return keyAddresses.length;
    }

    /**
     * getError()
     *
     * @return a description of the processing - "OK" if no errors
     */
    public String getError() {
        return error;
    }

    /**
     * getSentDate()
     *
     * @return this.ts
     */
    public Timestamp getSentDate() {
        return ts;
    }

    /**
     * getSubject()
     *
     * @return this.subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * isSpam()
     *
     * @return this.spam
     */
    public boolean isSpam() {
        return spam;
    }

    /**
     * noticeFlagged() returns true if parseKeys() defaulted or truncated
     * any field.
     *
     * @return this.notice
     */
    public boolean noticeFlagged() {
        return notice;
    }

    /**
     * parseKeys() parses the message and from:, to:, cc: and bcc: addresses
     * plus subject and date sent.
     *
     * @return true if we have everything we need to write to a database
     */
    public boolean parseKeys() {
        Address[] senders = null;
        Address[] to = null, cc = null, bcc = null;
        MessagingException me = null;
        int keyCount = 0, errCount = 0;
        boolean ok = true;

        if (debug > 2) {
            re.trace("parseKeys() started");
        }
        // A null error means no error has been recorded yet. Each later step sets error only while
        // it is null, so the first failure's text is the one kept.
        error = null;
        /* get the first "sent" error detail but continue */
        try {
            String[] h;  // if this header is missing this remains null

            h = message.getHeader(sflag.getName());
            /* set spam flag if we have a value */
            if (h != null) {
                // Only the first occurrence of the spam header is examined.
                spam = sflag.isSpam(h[0]);
            }
        } catch (MessagingException mex) {
            me = mex;
            errCount++;
            if (error == null) {
                error = describeError(me, "Spam flag");
            }
        }
        /* the message is not archivable if the anti-archive header is present
           with its defined value */
        try {
            String[] h;  // if this header is missing this remains null
            h = message.getHeader(archiveHeader.getName());
            if (h != null) {  // header present
            // The anti-archive header must match its defined value exactly, including case.
            if (h[0] != null && (h[0].compareTo(archiveHeader.getValue()) == 0)) {
                    notArchivable = true;
                }
            }
        } catch (MessagingException me2) {
            me = me2;
            errCount++;
            if (error == null) {
                error = describeError(me, "No archive header");
            }
        }
        // Spam or an anti-archive header makes ok false without counting an error. Such a message
        // returns false while error still ends up "OK", so callers use doNotArchive() to tell
        // these cases apart.
        if (error == null) {
            ok = !spam && !notArchivable;
        } else {
            ok = false;
        }
        /* get the first "sent" error detail but continue */
        /* we only do this if we can still accept a message that we read */
        if (ok) {
            try {
                senders = message.getFrom();
                if (senders != null) {
                    // The header sizes are summed here so the keys array can be allocated once at
                    // its exact size.
                    keyCount += senders.length;
                }
            } catch (MessagingException me2) {
                me = me2;
                ok = false;
                errCount++;
                if (error == null) {
                    error = describeError(me, "Sender");
                }
            }
            try {
                to = message.getRecipients(Message.RecipientType.TO);
                if (to != null) {
                    keyCount += to.length;
                }
            } catch (MessagingException me2) {
                me = me2;
                ok = false;
                errCount++;
                if (error == null) {
                    error = describeError(me, "To: recipient");
                }
            }
            try {
                cc = message.getRecipients(Message.RecipientType.CC);
                if (cc != null) {
                    keyCount += cc.length;
                }
            } catch (MessagingException me2) {
                me = me2;
                ok = false;
                errCount++;
                if (error == null) {
                    error = describeError(me, "CC: recipient");
                }
            }
            try {
                bcc = message.getRecipients(Message.RecipientType.BCC);
                if (bcc != null) {
                    keyCount += bcc.length;
                }
            } catch (MessagingException me2) {
                me = me2;
                ok = false;
                errCount++;
                if (error == null) {
                    error = describeError(me, "BCC: recipient");
                }
            }
            /* check for missing or too long subject
             * &stick with first error
             */
            try {
                subject = message.getSubject();
                // A missing or empty subject is replaced by a placeholder, and a subject over 80
                // characters keeps its first 80. Both are notices, not errors, so ok is
                // unaffected.
                if (subject == null || subject.length() == 0) {
                    subject = "*** Original message has no subject ***";
                    notice = true;
                    noticeText = "Subject set to default";
                } else {
                    if (subject.length() > 80) {
                        subject = subject.substring(0, 80);
                        notice = true;
                        noticeText = "Subject truncated";
                    }
                }
            } catch (MessagingException me2) {
                me = me2;
                ok = false;
                errCount++;
                if (error == null) {
                    error = describeError(me, "Subject");
                }
            }
            /* a missing sent date defaults to now */
            try {
                Date sentAt;

                sentAt = message.getSentDate();
                // A missing sent date defaults to the current time. The notice is appended to any
                // subject notice rather than replacing it.
                if (sentAt == null) {
                    sentAt = new Date();
                    if (notice) {
                        noticeText += ", Date defaulted";
                    } else {
                        noticeText = "Date defaulted";
                    }
                    notice = true;
                }
                ts = new Timestamp(sentAt.getTime());
            } catch (MessagingException me2) {
                me = me2;
                ok = false;
                errCount++;
                if (error == null) {
                    error = describeError(me, "Date sent");
                }
            }
            /* populate the keys array */
            keyAddresses = new KeyAddress[keyCount];
            int addressNo = 0;              // array insertion point
            if (senders != null) {
                for (int i = 0; i < senders.length; i++) {
                    keyAddresses[addressNo++] = new KeyAddress(senders[i], KeyAddress.FROM, defaultName);
                }
            } else {
                // A message with no From header is rejected.
                ok = false;
                errCount++;
                if (error == null) {
                    error = "No sender available";
                }
            }
            if (to != null) {
                for (int i = 0; i < to.length; i++) {
                    keyAddresses[addressNo++] = new KeyAddress(to[i], KeyAddress.TO, defaultName);
                }
            }
            if (cc != null) {
                for (int i = 0; i < cc.length; i++) {
                    keyAddresses[addressNo++] = new KeyAddress(cc[i], KeyAddress.CC, defaultName);
                }
            }
            if (bcc != null) {
                for (int i = 0; i < bcc.length; i++) {
                    keyAddresses[addressNo++] = new KeyAddress(bcc[i], KeyAddress.BCC, defaultName);
                }
            }
            // The message is rejected only when all three recipient headers are absent; one
            // present header is enough.
            if (to == null && cc == null && bcc == null) {
                ok = false;
                errCount++;
                if (error == null) {
                    error = "No recipients available";
                }
            }
            /* finally, if we have keys, validate them. */
            for (int i = 0; i < keyCount; i++) {
                if (!keyAddresses[i].isValid()) {
                    errCount++;
                    ok = false;
                    if (error == null) {
                        error = keyAddresses[i].getError();
                    }
                }

            }
        }
        // Zero errors give "OK" and one error keeps its own text. Three errors give "3 errors,
        // first is: " followed by the first error's text.
        if (errCount == 0) {
            error = NO_ERROR;
        } else if (errCount > 1) {
            error = "" + errCount + " errors, " + "first is: " + error;
        }
        if (debug > 1) {
            re.trace(ok + " = parseKeys() " + error);
        }
        return ok;
    }

    /**
     * reportRejection();
     *
     * @param e -- error message
     * @param c -- the message prefix token, e.g. "Error:     "
     */
    public void reportRejection(String e, String c) {
        // p counts the From addresses printed, so that a placeholder line appears when there were
        // none.
        int p = 0;                      // number of senders found
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss z");

        // Output is produced when debugging is on, or when verbose is above 1. At verbose 1 it is
        // produced only for repairable messages, or for errors whose text is not "OK".
        if (debug > 0 || verbose > 1 || (verbose == 1 && c.compareTo(KEPT) == 0)
                || (verbose == 1 && c.compareTo(ERROR) == 0 && e.compareTo(NO_ERROR) != 0)) {
            re.trace("Message no:   " + msgNo);
            // from: information
            if (keyAddresses != null) {
                for (int i = 0; i < keyAddresses.length; i++) {
                    if (keyAddresses[i].getKeyType() == KeyAddress.FROM) {
                        p++;
                        re.trace("  From:       " + keyAddresses[i].getAddress()
                                + " (" + keyAddresses[i].getName() + ") "
                                + ((!keyAddresses[i].isValid())
                                ? keyAddresses[i].getError() : ""));
                    }
                }
            }
            if (p == 0) {
                re.trace("  From:       no sender available");
            }
            // specials
            re.trace("  Subject:    " + ((subject == null) ? "not available" : subject));
            re.trace("  Sent:       " + ((ts == null) ? "not available" : sdf.format(ts)));
            if (notice) {
                re.trace("  Notice:     " + noticeText);
            }
            // The error line is left out when the text is exactly "OK".
            if (e.compareTo(NO_ERROR) != 0) {
                re.trace("  " + c + " " + e);
            }
            re.trace("");
        }
    }

    /**
     * toString() - for debugging
     *
     * @return KeyBlock as a String
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss z");
        // This assumes parseKeys() has filled keyAddresses and ts; otherwise it throws a
        // NullPointerException.
        for (int i = 0; i < keyAddresses.length; i++) {
            sb.append(keyAddresses[i].toString() + "\n");
        }
        sb.append("Subject: " + subject + "\n");
        sb.append("Sent: " + sdf.format(ts) + "\n");
        if (spam) {
            sb.append("\n" + sflag.getName() + ": " + sflag.getValue());
        }
        if (notArchivable) {
            sb.append("\n" + archiveHeader.getName() + ": " + archiveHeader.getValue());
        }
        return sb.toString();
    }
}
