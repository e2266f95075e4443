package ma.internals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.gregorie.environ.ReportError;

/**
* This object stores messages, with their subjects and addresses, in the
* database and looks up previously stored license messages.
*/
public class StoreMessage extends DatabaseAccess {

    /**
     * These four fields are only overwritten when a query finds a row. If nothing is found, they
     * keep the values from an earlier findLicense() call.
     */
    private String  	licenseText	= null; /* Set by findLicense() */
    private String		recipient	= ""  ; /* Set by findLicense */
    private boolean 	archivable	= false;
    private boolean 	self 		= false;

    public StoreMessage(int debug, ReportError re) {
        super(debug, re);
    } /* StoreMessage() */

    public int countMessages() {
        int    count = 0;
        sql  = "select count(*) from message;";
        try {
            Statement stmt  = db.createStatement();	
            ResultSet rs    = stmt.executeQuery(sql);
            // count(*) always returns exactly one row.
            rs.next();
            count = rs.getInt(1);
            rs.close(); stmt.close();
            db.commit(); /* transaction complete */
        } catch (SQLException se) {
            re.error("fatal error running '"+sql+"' : "+se.getMessage());
        }
        return count;      
    } /* countMessages() */
    
    public boolean findLicense(String email, String subject) {
        /* Finds the latest message with this subject sent from this address */
        PreparedStatement pstmt = null;
        ResultSet         rs    = null;
        int               mdbk  = -1;
        if (debug > 2) {
            
            re.trace("findLicense("+email+","+subject+") started");
        }
        /* First, find the searchtext and message key */
        sql     = "select m.searchtext, m.sdbk\n"
                + "from message m, subject s, address a, addresstype t \n"
                + "where s.text = ? and m.subject = s.sdbk \n"
                + "and a.email = ? and a.sdbk = t.asdbk and t.type = 'From' \n"
                + "and t.mdbk = m.sdbk \n"
                + "order by m.date_sent desc;";
        try {    
            pstmt = db.prepareStatement(sql);
            pstmt.setString(1,subject);
            pstmt.setString(2,email);
            rs    = pstmt.executeQuery();
            if (rs.next()) {
                licenseText = rs.getString(1);
                mdbk        = rs.getInt(2);
            } /* if */
            rs.close(); pstmt.close();
            db.commit(); /* transaction complete */
        } catch (SQLException se) {
            re.error("fatal error running '"+sql+"' : "+se.getMessage());
        }
        // mdbk stays -1 when no message matched, so the recipient lookup is skipped.
        if (mdbk >= 0) {
        
            /* Find the (first) recipient, archivability and 'self' status*/
            sql     = 
                        "select a.email, a.archive, a.self\n"
                	+ "from address a, addresstype t, message m \n"
                	+ "where m.sdbk = ? and m.sdbk = t.mdbk \n"
                	+ "and t.type = 'To' \n"
                	+ "and t.asdbk = a.sdbk ;";
            try {
                pstmt = db.prepareStatement(sql);
                pstmt.setInt(1,mdbk);
                rs    = pstmt.executeQuery();
                // Only the first 'To' row is used. With no order by, which recipient comes first
                // is up to the database.
                if (rs.next()) {
                    recipient   = rs.getString(1);
                    archivable 	= rs.getBoolean(2);
                    self 		= rs.getBoolean(3);
                } /* if */
                rs.close(); pstmt.close();
                db.commit(); /* transaction complete */
            } catch (SQLException se) {
                re.error("fatal error running '"+sql+"' : "+se.getMessage());
            }
            
        } /* if */    
        if (debug > 1) {
            // The full license text is traced only above level 2. The summary line is traced above
            // level 1.
            if ((debug > 2) && (licenseText != null)) {
                
                re.trace("License text:\n"+licenseText+"==== license text end ====");
            }
            re.trace((licenseText != null)+" = findLicense("+email+","+subject+
	    										") +[archivable="+archivable+",self="+self+"]");
        }
        return licenseText != null;
    } /* findLicense() */
    
    public String getLicenseText() {
        return licenseText;
    } /* getLicenseText() */
    
    public String getRecipient() {
        return recipient;
    } /* getRecipient() */
    
    public boolean isArchivable() {
        return archivable;
    } /* isArchivable() */
    
    public boolean isSelf() {
        return self;
    } /* isSelf() */
    
    /****************************************************************
    * This writes the message information directly to the database:
    * the message itself, its subject and its address links, all in
    * one transaction.
    **********************************
    *
    * RETURNS 1 IF THE MESSAGE WAS ARCHIVED, 0 IF IT WAS NOT, AND
    * -1 IF A FATAL SQL ERROR OCCURRED.
    *
    ****************************************************************
    */
    public int store(KeyBlock kb, MessageBlock mb) {
        int retVal    = 1; /* return value from method */
        int i         = 0;
        int sdbk      = 0; /* Allocated serial key */
        KeyAddress ka = null;
        boolean trouble = false;
        if (debug > 1) {
            
            re.trace("store() called");
        }
        try {
            // The archivability check only reads. The rollback ends that read transaction, so
            // nothing is stored for a rejected message.
            if (isNotArchivable(kb)) {
                retVal = 0;
                db.rollback();
            } else {
                /* Stash primary document */
                sdbk = getNextInSeq();
                if (storeMessage(sdbk, 
                                 kb.getSentDate(),
                                 getSubjectSDK(kb.getSubject()),
                                 mb)) {

                    /* sdbk holds the primary message key, so the address
                    * information can now be stored against that.
                    */
                    int numAddresses = kb.getAddressCount();
                    // Address links are written only after the message row exists, because each
                    // link refers to its key. The commit waits until every link is written.
                    for (i = 0; i < numAddresses; i++) {
                        ka = kb.getAddress(i);
                        linkToAddress(sdbk, ka);
                    } /* loop over addresses */
                    db.commit(); /* transaction complete */
                } else {trouble = true; retVal = 0;}
            }
        }  catch (SQLException se) {
            trouble = true;
            // Returns -1 only for an error judged fatal. Any other SQL error gives 0, which reads
            // as "not archived".
            retVal = trapSQLError(kb, "The SQL error ocurred here",
                                      se);
        }
        if (trouble) {
            if (debug > 1) {
                
                re.trace("Incomplete transaction: rolling back");
            }
            // This rollback also runs after a caught exception, so a message is never left half
            // stored.
            try {
                db.rollback();
            }  catch (SQLException se) {
                retVal = trapSQLError(kb, "SQL error rolling back this message",
                                          se);
            }
        } /* else */
        if (debug > 1) {
            
            re.trace(retVal+" = store(kb,mb)");
        }
        return retVal;
    } /* store() */

    /****************************************************************************
    * Says whether an address is archivable. Unknown addresses are
    * treated as archivable.
    *****************************************************************************
    */
    private boolean checkArchivability(String email) throws SQLException {
        // Unknown addresses count as archivable, so a new address can never block a message.
        boolean       archivable = true;
        PreparedStatement pstmt1 = null; ResultSet rs = null;
        sql = "select a.archive from address a where email = ?;";
        pstmt1    = db.prepareStatement(sql);
        pstmt1.setString(1,email);
        rs = pstmt1.executeQuery();
        if (rs.next()) {
            archivable = rs.getBoolean(1);
        }        
        rs.close();	pstmt1.close();
        if (debug > 2) {
            
            re.trace(archivable+" = checkArchivability("+email+")");
        }
        return archivable;
    } /* checkArchivability() */
    
    /****************************************************************************
    * Finds the address's DB-key, adding it to the database if it's new,
    * and returns the result. 
    *****************************************************************************
    */
    private int getAddressSDK(KeyAddress ka) throws SQLException {
        PreparedStatement pstmt1 = null; ResultSet rs = null;
        int           sdbk = -1;
        String        name = null;
        String        email = ka.getAddress(), domain = ka.getDomain();
        PreparedStatement pstmt2 = null;
        sql = "select sdbk from address where email = ?;";
        pstmt1    = db.prepareStatement(sql);
        pstmt1.setString(1,email);
        rs = pstmt1.executeQuery();
        if (rs.next()) { /* yes, we have this one */
            sdbk = rs.getInt(1);
        } else { /* no, add it to the address table */
            if (debug > 2) {
                
                re.trace("     getAddressSDK("+email+") inserting a new address");
            }
            sdbk = getNextInSeq();
            name = ka.getName();
            // With no personal name, the email address is stored as the name.
            if ((name == null) || (name.length() == 0)) {
                name = email;
                if (debug > 2) {
                    
                    re.trace("    **** no personal name: "+email+" used");
                }
            } /* no name */
            sql = "insert into address (sdbk, email, name, domain, " +
                "archive, self) values (?,?,?,?,?,?);";
            pstmt2 = db.prepareStatement(sql);
            pstmt2.setInt(1,sdbk);
            pstmt2.setString(2,email);
            pstmt2.setString(3,name);
            pstmt2.setString(4,domain);
            // New addresses always start as archivable and not self.
            pstmt2.setBoolean(5,true);
            pstmt2.setBoolean(6,false);
            int updateCount = pstmt2.executeUpdate();
            if (updateCount != 1) {
                re.error(sql+
                         " failed - update count is "+updateCount+", not 1");
            }
            pstmt2.close();
        } /* else */
        rs.close();	pstmt1.close();
        if (debug > 2) {
            
            re.trace(sdbk+" = getAddressSDK("+email+")");
        }
        return sdbk;
    } /* getAddressSDK() */


    /****************************************************************************
    * Finds the subject's DB-key, adding it to the database if it's new,
    * and returns the result. 
    *****************************************************************************
    */
    private int getSubjectSDK(String text) throws SQLException {
        PreparedStatement pstmt1 = null; ResultSet rs = null;
        int           sdbk = -1;
        PreparedStatement pstmt2 = null;
        sql = "select sdbk from subject where text = ?;";
        pstmt1    = db.prepareStatement(sql);
        pstmt1.setString(1,text);
        rs = pstmt1.executeQuery();
        if (rs.next()) { /* yes, we have this one */
            sdbk = rs.getInt(1);
        } else { /* no, add it to the database */
            if (debug > 2) {
                
                re.trace("     getSubjectSDK("+text+") inserting a new subject");
            }
            sdbk = getNextInSeq();
            sql = "insert into subject (sdbk, text) values (?,?);";
            pstmt2 = db.prepareStatement(sql);
            pstmt2.setInt(1,sdbk);
            pstmt2.setString(2,text);
            int updateCount = pstmt2.executeUpdate();
            if (updateCount != 1) {
                re.error(sql+" failed - update count is "+updateCount+", not 1");
            }
            pstmt2.close();
        } /* else */
        rs.close();	pstmt1.close();
        if (debug > 2) {
            
            re.trace(sdbk+" = getSubjectSDK("+text+")");
        }
        return sdbk;
    } /* getSubjectSDK() */
    
    /****************************************************************************
    * If all the senders, or all the recipients (more likely)
    * are on the undesirable list, we simply don't save this message.
    ****************************************************************************
    */
    private boolean isNotArchivable(KeyBlock kb) throws SQLException {
        // A message is rejected when every sender, or every recipient, is undesirable. The counts
        // are compared exactly, so a message with no senders or no recipients gives 0 == 0 and is
        // rejected. For example, 2 recipients with 1 undesirable gives 2 != 1, so that side
        // passes.
        boolean  notArchivable = false;
        KeyAddress ka = null;
        boolean isSender = false;
        int senders = 0, recipients = 0, 
            senderUndesirable = 0, recipientUndesirable = 0;
	    boolean      archivable = true;
        String       email      = null;
        if (debug > 2) {
            
            re.trace("isNotArchivable() called");
        }
        for (int i = 0, n = kb.getAddressCount(); i < n; i++) {
            ka = kb.getAddress(i);
            // Only a From address is a sender. Every other type is counted as a recipient.
            isSender = (ka.getKeyType() == KeyAddress.FROM);
            email = ka.getAddress();
	        archivable = checkArchivability(email);

            /* Tally up archivability */
            if (isSender) {
                senders++;
                senderUndesirable += (archivable ? 0 : 1);
            } else {
                recipients++;
                recipientUndesirable += (archivable ? 0 : 1);
            } /* else */
        } /* for */
        if ((senders == senderUndesirable) ||
            (recipients == recipientUndesirable)) {
            notArchivable = true;

            /* Be very explicit if a message shouldn't be archived */
            if (senderUndesirable == senders) {
                error = "Not archivable: all sender(s) marked as undesirable";
            }
            // When both sides are all undesirable, this message replaces the sender one.
            if (recipientUndesirable == recipients) {
                error = "Not archivable: all recipient(s) marked as undesirable";
            }
        }
        if (debug > 2) {
            
            re.trace(notArchivable+
                      " = isNotArchivable() [senders="+senders+":"+
                      senderUndesirable+" recipients="+recipients+":"+
                      recipientUndesirable+"]");
        }
        return notArchivable;
    } /* isNotArchivable() */
    
    /****************************************************************************
    * This adds entries to the address table for senders or recipients as
    * necessary, and to the 'addresstype' linkage table. Some senders
    * and recipients will already be in the database, and others will be new.
    *****************************************************************************
    */
    
    private void linkToAddress(int mdbk, KeyAddress ka) throws SQLException {
	    PreparedStatement pstmt  = null; int updateCount = 0;
	    int      sdbk            = 0;
	    int      linkCount       = 0;
	    boolean isPresent = false;
	    String keyType     = null;
	    if (debug > 2) {
		
		re.trace("linkToAddress("+mdbk+","+ka+") called");
	    }
	    sdbk = getAddressSDK(ka);
	    keyType = ka.getKeyTypeName();

	    /* If the addresstype record matching this one exists, 
	    * it must be ignored.
	    */
	    PreparedStatement pstmt2 = null; ResultSet rs2 = null;
	    // count(*) always returns one row. A second link with the same address, message and type,
	    // such as an address listed twice in 'To', is skipped. The same address in 'To' and 'Cc'
	    // gets two links, because the type differs.
	    sql = "select count(*) from addresstype where asdbk=? " +
		"and mdbk=? and type=?;";
	    pstmt2    = db.prepareStatement(sql);
	    pstmt2.setInt(1,sdbk);
	    pstmt2.setInt(2,mdbk);
	    pstmt2.setString(3,keyType);
	    rs2 = pstmt2.executeQuery();
	    if (rs2.next()) {
		linkCount = rs2.getInt(1);
		isPresent = (linkCount != 0);
	    }
	    rs2.close();
	    pstmt2.close();
	    
	    if (! isPresent) {
        	    /* Link the address to the message in the addresstype table */
        	    sql = "insert into addresstype (asdbk, mdbk, type) values " +
        		"(?,?,?)";
        	    pstmt = db.prepareStatement(sql);
        	    pstmt.setInt(1,sdbk);
        	    pstmt.setInt(2,mdbk);
                	pstmt.setString(3,keyType);
        	    updateCount = pstmt.executeUpdate();
        	    if (updateCount != 1) {
        		re.error(sql+
                     " failed - update count is "+updateCount+", not 1");
        	    }
        	    pstmt.close();
	    } 
        if (debug > 2) {
            
            re.trace("linkToAddress("+mdbk+","+ka+") exited" );
        }
    } /* linkToAddress() */

    /**
     * fatalSQLError() decides the outcome. A fatal error rejects the message, traces its headers
     * and returns -1. Any other error returns 0 without a report.
     */
    private int trapSQLError(KeyBlock kb, String replyText, SQLException se) {
        int retVal = 0;
        boolean isFatal = fatalSQLError(se);
        if (isFatal) { 
            kb.reportRejection(replyText, kb.ERROR);
            re.trace("Full headers:");
            re.trace(kb.toString());
            retVal = -1;
        } /* fatal */
        return retVal;
    } /* trapSQLError() */

    private boolean storeMessage(int sdbk, 
                                 Timestamp sentDate,
                                 int subject,
                                 MessageBlock mb) throws SQLException {
        if (debug > 2) {
            
            re.trace("storeMessage("+sdbk+","+sentDate+","+subject+",mb) started");
        }
        sql = "insert into message " +
            "(sdbk,date_sent,subject,searchtext,multipart,content) " +
            "values(?,?,?,?,?,?);";
        boolean retVal = true;
        int updateCount = 0;
        PreparedStatement pstmt3 = db.prepareStatement(sql);
        pstmt3.setInt(1,sdbk);
        pstmt3.setTimestamp(2,sentDate);
        pstmt3.setInt(3,subject);
        pstmt3.setString(4,mb.getSearchText());
        pstmt3.setBoolean(5,mb.isMultiPart());
        // The content is streamed and the length given by mb.length() is passed with it.
        pstmt3.setBinaryStream(6,mb.getByteStream(),mb.length());
        updateCount = pstmt3.executeUpdate();
        // True only when exactly one row was inserted.
        retVal = (updateCount == 1);
        pstmt3.close();
        if (debug > 2) {
            
            re.trace(retVal+" = storeMessage("+sdbk+","+sentDate+","+subject+",mb)");
        }
        return retVal;
    } /* storeMessage() */
} /* StoreMessage() */
