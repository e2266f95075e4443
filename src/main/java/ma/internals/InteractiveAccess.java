package ma.internals;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.gregorie.environ.ReportError;

/**
 * Methods to access the archive database from the interactive viewer
 *
 * @see DatabaseAccess
 */

public class InteractiveAccess
    extends DatabaseAccess
{
    /** 
     * Constant to ask for the earliest message date.
     * 
     * @see #getLimitDate( boolean ) */
    public final static boolean FIRST = true;
    /** Constant to ask for the latest message date.
     * @see #getLimitDate( boolean ) */
    public final static boolean LAST = false;
    /** Constant used to get the set of received messages
     * @see #getMessageAddressList(AddressList,int,boolean)
     * @see #countMessages(int,boolean) */
    public final static boolean RECEIVED = false;
    /** Constant used to get the set of sent messages.
     * @see #getMessageAddressList(AddressList,int,boolean)
     * @see #countMessages(int,boolean) */
    public final static boolean SENT = true;

    /**
     * The read methods below commit after reading and roll back when no result set comes back. The
     * private delete and update helpers never commit, which leaves that to deleteCompleteMessage
     * and updateDB.
     */
    private int messageCount = 0;
    /**
     * Filled by countDeletableMessages and read by getDeletableMessageCount.
     */
    private int deletableMessageCount = 0;
    /**
     * One entry per ? added by addSearchClause, in parameter order: the term type ADDRESS, SUBJECT
     * or BODY.
     */
    private int[] selectionClause = new int[4];
    /**
     * Number of selectionClause entries in use for the current query.
     */
    private int clauseIndex = 0;
    /**
     * Byte count from the last retrieveStream call; it is kept between calls.
     */
    private int streamSize = 0;
    private SortOrder sortOrder = null;

    /**
     * Basic constructor for InteractiveAccess
     * <P>
     * @param level used to log some execution details
     * @param errorLog receives error and trace messages
     */
    public InteractiveAccess( int level, ReportError errorLog ) {
        super( level, errorLog );
        // Supplies the column and description used by the address list queries; it is changed
        // through setSortOrder.
        sortOrder = new SortOrder( level, errorLog );
    }

    /**
     * Obtain a count of deletable messages for the given address. The count 
     * is made available by getDeletableMessageCount().
     * <P>
     * @param  sdbk of the address to be examined
     * @return true if the count was obtained
     */
    public boolean countDeletableMessages( int sdbk ) {
        boolean returnValue = false;

        // Reset first, so a failed query leaves a count of zero rather than an earlier result.
        deletableMessageCount = 0;
        sql = "select t.mdbk from addresstype t where t.asdbk = "
                                                     + sdbk + ";";
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                while( rs.next() ) {
                    // Each message linked to this address is tested with the same rule that
                    // updateDB applies before deleting it.
                    if( isDeletable( sdbk, rs.getInt(1) ) ) {
                        deletableMessageCount++;
                    }
                }
                rs.close();
                stmt.close();
                db.commit();
                // The result is true only once the whole result set has been read and committed; a
                // statement with no result set leaves it false.
                returnValue = true;
            } 
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 2 ) {
            re.trace( returnValue + " = countDeletableMessages("
                       + sdbk + ",list)" );
        }
        return returnValue;
    }

    /**
     * Obtain a count of the received or sent messages for the given address. 
     * The count is returned as a String.
     * <P>
     * @param sdbk for the address to be examined.
     * @param sent is SENT, or RECEIVED, for sent and received messages 
     */
    public String countMessages( int sdbk, boolean sent ) {
        String count = null;
        // SENT selects rows whose type is exactly 'From', and RECEIVED selects every other type.
        // The count comes back as text, or null if the query fails.
        sql = "select count(*) from addresstype where asdbk = "
              + sdbk + " and type " + ( sent ? "=" : "!=" )
              + " 'From' ;";
        if( debug > 1 ) {
            re.trace( "countMessages(" + sql + ") started" );
        }
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                rs.next();
                count = rs.getString(1);
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 0 ) {
            re.trace( count + " = countMessages(" + sdbk
                      + "," + sent + ")" );
        }
        return count;
    }

    /**
     * Delete a complete message from the database: its address types, 
     * the message itself and its subject if no other message uses it.
     * <P>
     * @param theSummary reference to the Summary of the data to be deleted.
     */
    public void deleteCompleteMessage( Summary theSummary ) {
        if( debug > 0 ) {
            re.trace( "deleteCompleteMessage(" + theSummary + ") started" );
        }
        // The order is the same as in updateDB: addresstype rows, then the message, then the
        // subject, whose use count must no longer include this message. The helpers do not commit,
        // so nothing is final until the commit below.
        deleteAddressTypes( theSummary.getMdbk() );
        deleteMessage( theSummary.getMdbk() );
        deleteUnwantedSubject( theSummary.getSubjectDbk() );
        try {
            db.commit();
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 0 ) {
            re.trace( "deleteCompleteMessage(" + theSummary + ") finished" );
        }
    }

    /**
     * Returns the contents of a column of a message as an InputStream.
     * The desired column is defined by the columnName parameter.
     * <P>
     * @param sdbk is the unique key for the message of interest
     * @param columnName names the message column to be read
     * @return an InputStream associated with a column in an SQL Statement 
     */
    public InputStream getByteStream( int sdbk, String columnName ) {
        InputStream byteStream = null;

        // columnName goes straight into the select list, so it must name a column of message.
        // retrieveStream later reads it back by that same name.
        sql = "select m." + columnName + " from message m\n"
              + "where m.sdbk = " + sdbk + ";";
        if( debug > 0 ) {
            re.trace( "getByteStream(" + sdbk + "," + columnName
                      + ") started" );
        }
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                if( rs.next() ) {
                    byteStream = retrieveStream( rs, columnName, sdbk );
                    if( debug > 2 ) {
                        re.trace( "Retrieved: " + streamSize
                            + " bytes" );
                    }
                }
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        // streamSize is set only by retrieveStream, so when no row matches, this trace still shows
        // the size from an earlier call.
        if( debug > 0 ) {
            re.trace( byteStream + " = getByteStream(" + sdbk
                      + ") - " + streamSize + " bytes" );
            if( debug > 2 ) {
                re.trace( "SQL being run was:\n" + sql );
            }
        }
        return byteStream;
    }

    /**
     * Return the deletable message count previously calculated by the 
     * countDeletableMessages() method.
     * <P>
     * @return the previously calculated count of deletable messages.
     */
    public int getDeletableMessageCount() {
        return( deletableMessageCount );
    }

    /**
     * Creates a list of all StoredAddress items in the database. The list is 
     * sorted on the column specified using the setSortOrder() method.
     * <P>
     * @see #setSortOrder( int )
     * @see #getSelectiveAddressList( AddressList )
     * @param list is the AddressList to be populated by the method
     * @return true if the list is populated 
     */
    public boolean getFullAddressList( AddressList list ) {
        boolean returnValue = true;
        if( debug > 0 ) {
            re.trace( "getFullAddressList(list) started, sorted on "
                      + sortOrder.description() );
        }
        sql = "select sdbk,email,name,archive,self from address order by "
              + sortOrder.column() + ";";
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                while( rs.next() ) {
                    StoredAddress addr = new StoredAddress(
                                         rs.getInt(1),
                                         rs.getString(2),
                                         rs.getString(3),
                                         rs.getBoolean(4),
                                         rs.getBoolean(5) );
                    list.add( addr );
                    if( debug > 2 ) {
                        re.trace( addr.toString()
                                  + " added to the address list" );
                    }
                }
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        } 
        catch( SQLException e ) {
            // Only a fatal SQL error makes the result false. A missing result set is logged but
            // still returns true, and any rows already added stay in the list.
            returnValue = !( fatalSQLError(e) );
        }
        if( debug > 0 ) {
            re.trace( returnValue + " = getFullAddressList(list) - "
                      + list.size() + " loaded");
            if( debug > 1 ) {
                re.trace( list.toString() );
            }
        }
        return returnValue;
    }

    /**
     * Get the earliest or the latest message date in the database.
     * <P>
     * @param type must be one of the constants FIRST or LAST. 
     * @return the earliest or latest message date. 
     */
    public String getLimitDate( boolean type ) {
        String limitDate = null;
        // FIRST (true) selects min and LAST (false) selects max. On an empty message table the
        // aggregate is SQL NULL, so null is returned.
        sql = "select " + ( type ? "min" : "max" ) 
              + "(date_sent) from message;";
        if( debug > 1 ) {
            re.trace( "getLimitDate(" + ( type ? "FIRST" : "LAST" )
                      + ") [" + sql + "] started" );
        }
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                rs.next();
                limitDate = rs.getString(1);
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 0 ) {
            re.trace( limitDate + " = getLimitDate("
                      + ( type ? "FIRST" : "LAST" ) + ")" );
        }
        return limitDate;
    }

    /**
     * Populates a SummaryList with the messages matching the date range 
     * and the address, subject and message search terms that are in use.
     * <P>
     * @param addr contains the address search term
     * @param subj contains the subject search term
     * @param body contains the message text search term
     * @param range is the date range required in the search list
     * @param list is the SummaryList to be populated by the method
     */
    public void getMatchingMessages( SearchTerm addr,
                                     SearchTerm subj, SearchTerm body,
                                     DateRange range,
                                     SummaryList list ) {
        StringBuffer displayBuffer = new StringBuffer();
        Timestamp first = range.getStartTimestamp();
        Timestamp last  = range.getEndTimestamp();
        if( debug > 1 ) {
            re.trace( "getMatchingMessages() started" );
        }
        // The clause state is shared between calls and must be cleared before each build.
        // addSearchClause appends to selectionClause in the order the terms are added, and the
        // binding loop below reads it back in that same order.
        clauseIndex = 0;
        for( int i = 0 ; i < selectionClause.length ; i++ ) {
            selectionClause[i] = 0;
        }
        displayBuffer.append
            ( "select m.sdbk,t.type,a.name,m.date_sent,m.multipart,s.text,s.sdbk\n" );
        displayBuffer.append( "from message m, addresstype t, address a, subject s\n" );
        displayBuffer.append( "where m.sdbk=t.mdbk and t.asdbk=a.sdbk\n" );
        displayBuffer.append( "      and m.subject=s.sdbk \n" );
        displayBuffer.append( "      and m.date_sent>=? and m.date_sent<=?\n" );
        // These three calls must keep this order and stay in step with the cases in the binding
        // loop. Each term in use adds one ? after the two dates. Example: with subject and body in
        // use but not address, selectionClause becomes {SUBJECT,BODY,0,0}, clauseIndex is 2, and the
        // values go to parameters 3 and 4.
        addSearchClause( displayBuffer, addr, SearchTerm.ADDRESS );
        addSearchClause( displayBuffer, subj, SearchTerm.SUBJECT );
        addSearchClause( displayBuffer, body, SearchTerm.BODY );
        displayBuffer.append( "order by m.date_sent;" );
        sql = displayBuffer.toString();
        if( debug > 2 ) {
            re.trace( "sql=" + sql );
            re.trace( "dates: " + first + " to " + last );
        }
        try {
            PreparedStatement pst = db.prepareStatement( sql );
            pst.setTimestamp( 1, first );
            pst.setTimestamp( 2, last );
            for( int i = 0 ; i < clauseIndex ; i++ ) {
                int param = i + 3;   /* first two are for the date range */
                switch( selectionClause[i] ) {
                  case SearchTerm.ADDRESS:
                    addSearchValue( pst, param, addr );
                    break;
                  case SearchTerm.SUBJECT:
                    addSearchValue( pst, param, subj );
                    break;
                  case SearchTerm.BODY:
                    addSearchValue( pst, param, body );
                    break;
                  default:
                    break;
                }
            }
            if( pst.execute() ) {
                ResultSet rs = pst.getResultSet();
                while( rs.next() ) {
                    // The constructor takes the subject text and subject key before the multipart
                    // flag, so the columns are read out of select order: 6, 7, then 5.
                    Summary data = new Summary(
                                         rs.getInt(1),    /*mdbk*/
                                         rs.getString(2), /*Type*/
                                         rs.getString(3), /*name*/
                                         rs.getString(4), /*date*/
                                         rs.getString(6), /*subj*/
                                         rs.getInt(7),    /*sdbk*/
                                         rs.getBoolean(5) ); /*mime*/
                    list.add( data );
                    if( debug > 2 ) {
                        re.trace( data.toString()
                                  + " added to the summary list" );
                    }
                }
                rs.close();
                pst.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 0 ) {
            re.trace( "getMatchingMessages(" + addr            + "\n"
                      + "                    " + subj         + "\n"
                      + "                    " + body         + "\n"
                      + "                    " + range        + "\n"
                      + "                    list) =" 
                      + list.size() + " items" );
        }
    }

    /**
     * Constructs an AddressList with all the addresses associated
     * with the message identified by the second parameter (sdbk).
     * The third parameter identifies whether the set of addresses is
     * the senders (true) or recipients (false).
     *<P>
     * Each address in the list is a StoredAddress object.
     *<P>
     * The addresses are listed in email address order.
     *<P>
     * The constants SENT and RECEIVED can be used for the third argument  
     * in the interests of readability. 
     *<P>
     * @param list  will be populated with the addresses of interest
     * @param sdbk  identifies the message of interest
     * @param flag  is TRUE for senders and FALSE for recipients
     * @return FALSE following a fatal SQLException, otherwise TRUE
     */
    public boolean getMessageAddressList( AddressList list, int sdbk,
                                             boolean flag ) {
        boolean returnValue = true;
        // When flag is true, only rows whose type is the From key name are kept; when
        // false, every other type is kept. Rows come back sorted by email.
        sql = "select a.sdbk,a.email,a.name,a.archive,a.self \n"
              + "from address a, addresstype t \n"
              + "where a.sdbk = t.asdbk and\n"
              + "      t.mdbk = " + sdbk + " and\n"
              + "      t.type " + ( flag ? "=" : "<>" ) + " '"
              + KeyAddress.getKeyName(KeyAddress.FROM)
              + "'\n"
              + "order by email;";
        if( debug > 0 ) {
            re.trace( "getMessageAddressList(list," + sdbk + "," 
                       + flag + ") started" );
        }
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                while( rs.next() ) {
                    StoredAddress addr = new StoredAddress(
                                            rs.getInt(1),
                                            rs.getString(2),
                                            rs.getString(3),
                                            rs.getBoolean(4),
                                            rs.getBoolean(5) );
                    list.add( addr );
                    if( debug > 2 ) {
                        re.trace( addr.toString()
                                  + " added to the address list" );
                    }
                }
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        } 
        catch( SQLException e ) {
            returnValue = !( fatalSQLError(e) );
        }
        if( debug > 0 ) {
            re.trace( returnValue + " = getMessageAddressList(list,"
                      + sdbk + "," + flag + ") - "
                      + list.size() + " loaded" );
            if( !returnValue ) {
                re.trace( "SQL being run was:\n" + sql );
            }
            if( debug > 1 ) {
                re.trace( list.toString() );
            }
        }
        return returnValue;
    }

    /**
     * Method returns the number of addresstype values with 
     * the given address identifier.
     *<P>
     * @param sdbk identifies a specific StoredAddress object
     * @return the number of addresstype rows for the sdbk.
     */
    public int getMessageCount( int sdbk ) {
        // This counts every addresstype row for the address, sent and received alike. It returns 0
        // when the query fails.
        int returnValue = 0;
        sql = "select count(*) from addresstype where asdbk = "
              + sdbk + " ;";
        if( debug > 1 ) {
            re.trace( "getMessageCount(" + sql + ") started" );
        }
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                rs.next();
                returnValue = rs.getInt(1);
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 0 ) {
            re.trace( returnValue + " = getMessageCount(" + sdbk + ")" );
        }
        return returnValue;
    }

    /**
     * Constructs a list of Summary entries that are associated with 
     * the sender or recipient represented by the second argument.
     *<P>
     * The messages will be listed in date+time order with the earliest
     * first.
     *<p>
     * A positive limit restricts the number of messages returned. 
     * An argument of zero will get the complete list.
     *<p>
     * @param list  will be the list of summary items to be gathered
     * @param sdbk  will be the account or address required
     * @param limit is the maximum number of messages to be returned
     * @return FALSE following a fatal SQLException, otherwise TRUE
     */
    public boolean getMessageSummary( SummaryList list, int sdbk, 
                                      int limit ) {
        boolean returnValue = true;
        // A positive limit gives, for example, "limit 20". Zero or a negative value gives "limit
        // all", which returns every row.
        sql = "select at.mdbk,at.type,m.date_sent,"
              + "m.multipart, s.text,s.sdbk\n"
              + "from addresstype at, message m, subject s\n"
              + "where at.asdbk = " + sdbk
              + " and at.mdbk = m.sdbk and m.subject = s.sdbk \n"
              + "order by m.date_sent asc \n"
              + "limit " + ( ( limit > 0 ) ? limit : "ALL" ) + ";";
        if( debug > 0 ) {
            re.trace( "getMessageSummary(list," + sdbk + "," + limit 
                      + ") started" );
        }
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                while( rs.next() ) {
                    // The constructor arguments follow a different order from the select list.
                    // Subject text is column 5, subject key is column 6, and multipart (column 4)
                    // goes last.
                    Summary summary = new Summary(
                                      rs.getInt(1),
                                      rs.getString(2),
                                      rs.getString(3),
                                      rs.getString(5),
                                      rs.getInt(6),
                                      rs.getBoolean(4) );
                    list.add( summary );
                    if( debug > 2 ) {
                        re.trace( summary.toString()
                                  + " added to the summary" );
                    }
                }
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        } 
        catch( SQLException e ) {
            returnValue = !( fatalSQLError(e) );
        }
        if( debug > 0 ) {
            re.trace( returnValue + " = getMessageSummary(list,"
                       + sdbk + ") - "
                       + list.size() + " loaded" );
            if( debug > 1 ) {
                re.trace( list.toString() );
            }
        }
        return returnValue;
    }

    /**
     * Return the multi-part flag for a specific message.
     * <P>
     * @param  sdbk of the message to be examined
     * @return the multi-part flag for the message
     */
    public boolean getMultiPartFlag( int sdbk ) {
        // The flag stays false when no message has this key.
        boolean flag = false;
        sql = "select m.multipart from message m\n"
              + "where m.sdbk = " + sdbk + ";";
        if( debug > 0 ) {
            re.trace( "getMultiPartFlag(" + sdbk + ") started" );
        }
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                if( rs.next() ) {
                    flag = rs.getBoolean( "multipart" );
                    if( debug > 2 ) {
                        re.trace( "Retrieved: multipart ="
                                  + flag );
                    }
                }
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 0 ) {
            re.trace( flag + " = getMultiPartFlag("
                      + sdbk + ")" );
            if( debug > 2 ) {
                re.trace( "SQL being run was:\n" + sql );
            }
        }
        return flag;
    }

    /**
     * Returns the searchtext for a specific message.
     * <P>
     * The searchtext is retrieved as a String by this method.
     * @param   sdbk of the message at which to look
     * @return  the searchtext for the message.
     */
    public String getSearchText( int sdbk ) {
        // The text stays null when no message has this key or its searchtext column is null.
        String text = null;
        sql = "select m.searchtext from message m\n"
              + "where m.sdbk = " + sdbk + ";";
        if( debug > 0 ) {
            re.trace( "getSearchText(" + sdbk + ") started" );
        }
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                if( rs.next() ) {
                    text = retrieveText( rs, "searchtext" );
                    if( debug > 2 ) {
                        re.trace( "Retrieved: "
                            + ( text == null ? 0 : text.length() )
                            + " chars" );
                    }
                }
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        } 
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 0 ) {
            re.trace( "getSearchText(" + sdbk + ") - "
                      + ( text == null ? 0 : text.length() ) + " chars" );
            if( debug > 2 ) {
                re.trace( "SQL being run was:\n" + sql );
            }
            if( debug > 1 ) {
                re.trace( "Search text is:\n" + text );
            }
        }
        return text;
    }

    /**
     * Creates an AddressList with the addresses that will be
     * selectively displayed in the interactive viewer.
     *<P>
     * Each StoredAddress item in the list corresponds to a row in the
     * address table that has an associated row in the addresstype table. 
     *<P>  
     * The addresses are listed in the currently selected sort order.
     *<P>
     * @param list is the AddressList to be populated
     * @return TRUE if the method was successful; false otherwise
     */
    public boolean getSelectiveAddressList( AddressList list ) {
        boolean returnValue = true;
        if( debug > 0 ) {
            re.trace( "getSelectiveAddressList(list) started, "
                      + "ordered by " + sortOrder.description() );
        }
        // Only addresses with at least one addresstype row are listed. Unreferenced addresses are
        // left out here, and tidyAddresses deletes the archivable ones among them.
        sql = "select sdbk,email,name,archive,self from address\n"
               + "where exists ( select type from addresstype\n"
               + "               where asdbk = sdbk )\n"
               + "order by " + sortOrder.column() + ";";
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                while( rs.next() ) {
                    StoredAddress addr =  new StoredAddress(
                                         rs.getInt(1),
                                         rs.getString(2),
                                         rs.getString(3),
                                         rs.getBoolean(4),
                                         rs.getBoolean(5) );
                    list.add( addr );
                    if( debug > 2 ) {
                        re.trace( addr.toString()
                                  + " added to the address list" );
                    }
                }
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        } 
        catch( SQLException e ) {
            returnValue = !( fatalSQLError(e) );
        }
        if( debug > 0 ) {
            re.trace( returnValue + " = getSelectiveAddressList(list) - "
                      + list.size() + " loaded");
            if( debug > 1 ) {
                re.trace( list.toString() );
            }
        }
        return returnValue;
    }

    /**
     * Method returns a String describing the address list sort order 
     * that is currently selected.
     *<P>
     * @return the description for the current sort order.
     */
    public String getSortOrder() {
        return sortOrder.description();
    }

    /**
     * Constructs a List of 'Subject's held in the Database and sorts them
     * into Subject-text order.
     *<P>
     * @param list is the SubjectList to be populated
     * @return false if there was an error populating the list.
     */
    public boolean getSubjectList( SubjectList list ) {
        boolean returnValue = true;
        // Subjects are sorted by text in the query; the list is filled in that order.
        sql = "select sdbk,text from subject\n"
              + "order by text;";
        if( debug > 0 ) {
            re.trace( "getSubjectList(list) started" );
        }
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet rs = stmt.getResultSet();
                while( rs.next() ) {
                    Subject entry =  new Subject(
                                       rs.getInt(1),
                                       rs.getString(2) );
                    list.add( entry );
                    if( debug > 2 ) {
                        re.trace( entry.toString()
                                  + " added to the subject list" );
                    }
                }
                rs.close();
                stmt.close();
                db.commit();
            } 
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        } 
        catch( SQLException e ) {
            returnValue = !( fatalSQLError(e) );
        }
        if( debug > 0 ) {
            re.trace( returnValue + " = getSubjectList(list) - "
                      + list.size() + " loaded");
            if( debug > 1 ) {
                re.trace( list.toString() );
            }
        }
        return returnValue;
        
    }

    /**
     * Method will rebuild the domain name for each address so that it
     * is accurate.
     *<P>
     * @return the number of rows updated.
     */
    public int rebuildDomains() {
        int rowsChanged = 0;
        String selectEmailSql = "select email from address;";
        String updateSql =
            "update address set domain=? where email=?";
        PreparedStatement updPst = null;
        if( debug > 1 ) {
            re.trace( "rebuildDomains() started" );
        }
        // sql holds both statements so that the error text below shows them together.
        sql = selectEmailSql + "\n" + updateSql;
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( selectEmailSql ) ) {
                ResultSet   rs = stmt.getResultSet();
                updPst = db.prepareStatement( updateSql );
                while( rs.next() ) {
                    String currentEmail = rs.getString(1);
                    DomainName dn = 
                        new DomainName( currentEmail );
                    updPst.setString( 1, dn.getDomain() );
                    updPst.setString( 2, currentEmail  );
                    // The update is keyed on email, not sdbk, so an email that is duplicated
                    // updates several rows each time. Example: an email held in two rows is
                    // selected twice, and each update changes 2 rows, which adds 4 to the total
                    // and logs two errors. Any count other than 1 is logged but still added.
                    int getUpdateValue = updPst.executeUpdate();
                    if( getUpdateValue != 1 ) {
                        re.error( "Updating Address for '"
                            + dn.getEmailAddress()
                            + "' with domain '"
                            + dn.getDomain()
                            + "'. Changed " + getUpdateValue
                            + " rows." );
                    }
                    rowsChanged += getUpdateValue;
                }
                rs.close();
                stmt.close();
                updPst.close();
                db.commit();
            }
            else {
                db.rollback();
                re.error( sql + " didn't return a ResultSet");
            }
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 1 ) {
            re.trace( rowsChanged + " = rebuildDomains() - finished" );
        }
        return rowsChanged;
    }

    /**
     * Method will set the sort order to the sort index supplied.
     *<P>
     * @param index number of order to be used.
     */
    public void setSortOrder( int index ) {
        // The chosen column takes effect on the next getFullAddressList or getSelectiveAddressList
        // call.
        sortOrder.set( index );
    }

    /**
     * Method will delete archivable addresses that are not the user's own 
     * and are no longer referenced by any addresstype row.
     *<P>
     * @return the number of addresses that have been deleted.
     */
    public int tidyAddresses() {
        int deleteCount = 0;
        if( debug > 1 ) {
            re.trace( "tidyAddresses() started" );
        }
        // This removes only addresses that are archivable, are not the user's own, and are
        // referenced by no addresstype row. The quoted 'yes' and 'no' are compared with the same
        // archive and self columns that updateAddress sets with setBoolean.
        sql = "delete from address a where a.archive = 'yes"
            + "' and a.self = 'no' and "
            +  " not exists ( select * from addresstype t "
                 + "where t.asdbk = a.sdbk );";
        try {
            Statement stmt = db.createStatement();
            deleteCount = stmt.executeUpdate( sql );
            if( debug > 2 ) {
                re.trace( sql + " deleted " + deleteCount + " address(es)" );
            }
            stmt.close();
            db.commit();
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 1 ) {
            re.trace( deleteCount + " = tidyAddresses() - finished" );
        }
        return deleteCount;
    }

    /**
     * Method will delete any subjects that are no longer used by a message.
     *<P>
     * @return the number of subjects that have been deleted.
     */
    public int tidySubjects() {
        int deleteCount = 0;
        if( debug > 1 ) {
            re.trace( "tidySubjects() started" );
        }
        // Subjects that no message references are removed, however they came to be unused.
        sql = "delete from subject s where "
            +  "not exists ( select * from message m "
              + "  where s.sdbk = m.subject );";
        try {
            Statement stmt = db.createStatement();
            deleteCount = stmt.executeUpdate( sql );
            if( debug > 2 ) {
                re.trace( sql + " deleted " + deleteCount + " subject(s)" );
            }
            stmt.close();
            db.commit();
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 1 ) {
            re.trace( deleteCount + " = tidySubjects() - finished" );
        }
        return deleteCount;
    }

    /**
     * Synchronizes a StoredAddress with the database. If the address is 
     * deleted or not archivable, every message in the SummaryList that has 
     * become deletable is removed from the database. The address is then 
     * either deleted or updated, and the changes are committed.
     *<P>
     * @param primaryAddress the address being updated or deleted
     * @param summaryList    the messages associated with the address
     */
    public void updateDB( StoredAddress primaryAddress,
                          SummaryList summaryList ) {
        int listCount = summaryList.size();
        if( debug > 2 ) {
            re.trace( "updateDB(" + primaryAddress.toString()
                       + ",list)" );
        }
        if( primaryAddress.isDeleted()
                           || !primaryAddress.isArchivable() ) {
            // Messages are checked before the address row itself is removed. isDeletable joins
            // addresstype to address, so it would no longer see this address's rows once the
            // address is gone.
            for( int i = 0 ; i < listCount ; i++ ) {
                Summary summary = summaryList.get( i );
                if( debug > 1 ) {
                    re.trace( "  " + i + ": "
                               + summary.toString() );
                }
                /* Get the complete message deleted, if possible */
                if( isDeletable( primaryAddress.getSdbk(),
                                 summary.getMdbk() ) ) {
                    // Order matters here. The addresstype rows go first, then the message. The
                    // subject goes last because deleteUnwantedSubject counts the messages still
                    // pointing at it, and it would find this one if it still existed. None of
                    // these helpers commit, so the single commit below covers them all.
                    deleteAddressTypes( summary.getMdbk() );
                    deleteMessage( summary.getMdbk() );
                    deleteUnwantedSubject( summary.getSubjectDbk() );
                }
            }
        } 
        if( primaryAddress.isDeleted() ) {
            deleteAddress( primaryAddress.getSdbk() );
        }
        else {
            updateAddress( primaryAddress );
        }
        // Deletions and the address update are committed together here. Unlike the other methods,
        // a commit error that is not fatal is still logged.
        try {
            db.commit();
        }
        catch( SQLException e ) {
            if( fatalSQLError( "db.commit()", e ) ) {
                re.error( getError() );
            }
            else {
                re.error( e.getMessage() );
            }
        }
        if( debug > 2 ) {
            re.trace( "updateDB("
                       + primaryAddress.toString()
                       + ",list) finished" );
        }
    }

    /**
     * Adds a search clause to the SQL for the database
     * query if the user has selected the specific type of 
     * search 
     */
    private void addSearchClause( StringBuffer buff,
                                  SearchTerm  term, int type ) {
        if( term.isInUse() ) {
            /*
             * Only search terms that are in use add a clause; the
             * clause type is recorded so that the matching value
             * can be set later by addSearchValue().
             */
            String prefix = null;
            // type only picks the table alias: a for address, s for subject, m for message. The
            // selection type below picks the column, so callers must pair the two so that the
            // column exists in that table, for example MATCH_SUBJECT (text) with subject.
            switch( type ) {
              case SearchTerm.ADDRESS:
                prefix = "a";
                break;
              case SearchTerm.SUBJECT:
                prefix = "s";
                break;
              case SearchTerm.BODY:
                prefix = "m";
                break;
              default:
                break;
            }
            // selectionClause has four slots. The three calls from getMatchingMessages use at most
            // three of them.
            selectionClause[clauseIndex] = type;
            clauseIndex++;
            buff.append( "      and " );
            // SELECT compares keys for equality. The MATCH_ types use ilike, PostgreSQL's
            // case-insensitive LIKE, so any % or _ in the bound text acts as a wildcard.
            switch( term.getSelectionType() ) {
              case SearchTerm.SELECT:
                buff.append( prefix ); 
                buff.append( ".sdbk=?" );
                break;
              case SearchTerm.MATCH_EMAIL:
                buff.append( prefix ); 
                buff.append( ".email ilike ?" );
                break;
              case SearchTerm.MATCH_NAME:
                buff.append( prefix ); 
                buff.append( ".name ilike ?" );
                break;
              case SearchTerm.MATCH_SUBJECT:
                buff.append( prefix ); 
                buff.append( ".text ilike ?" );
                break;
              case SearchTerm.MATCH_BODY:
                buff.append( prefix ); 
                buff.append( ".searchtext ilike ?" );
                break;
              default:
                break;
            }
            buff.append( "\n" );
            if( debug > 3 ) {
                re.trace( "addSearchClause(sql,"
                           + term.toString()
                           + ","
                           + SearchTerm.decodeTermType(type)
                           + ") - at "
                           + ( clauseIndex - 1 ) + ")" );
            }
        }
    }

    /**
     * Adds a search value to the prepared statement for the 
     * database query if the user has selected the specific 
     * type of search corresponding to the specified term.
     *
     * @see SearchTerm
     * @param pst prepared database query statement
     * @param paramIndex is the parameter position, allowing for the two date limits
     * @param term for the search content
     */
    private void addSearchValue( PreparedStatement pst,
                                 int paramIndex, SearchTerm term )
                                               throws SQLException {
        if( term.isInUse() ) {
            // This switch mirrors the one in addSearchClause: SELECT binds the term's key as an
            // int, and the MATCH_ types bind the match text. Both switches must change together or
            // parameters will not match the placeholders.
            switch( term.getSelectionType() ) {
              case SearchTerm.SELECT:
                int id = term.getSdbk();
                pst.setInt( paramIndex, id  );
                if( debug > 2 ) {
                    re.trace( id + " = addSearchValue(pst,"
                              + paramIndex + ","
                              + term.toString() + ")" );
                }
                break;
              case SearchTerm.MATCH_EMAIL:
              case SearchTerm.MATCH_NAME:
              case SearchTerm.MATCH_SUBJECT:
              case SearchTerm.MATCH_BODY:
                String matchText = term.getMatchText();
                pst.setString( paramIndex, matchText );
                if( debug > 2 ) {
                    re.trace( matchText + " = addSearchValue(pst,"
                              + paramIndex + ","
                              + term.toString() + ")" );
                }
                break;
              default:
                break;
            }
        }
    }

    /**
     * Deletes a specific StoredAddress from the database 
     * <P>
     * This method is called by the updateDB() method when an address 
     * has been marked as deleted.
     *      
     * @param sdbk unique key for the address being deleted.
     */
    private void deleteAddress( int sdbk ) {
        if( debug > 1 ) {
            re.trace( "deleteAddress(" + sdbk + ")" );
        }
        int deleteCount = 0;
        sql = "delete from address where sdbk=" + sdbk + ";";
        try {
            Statement stmt = db.createStatement();
            deleteCount = stmt.executeUpdate( sql );
            if( debug > 2 ) {
                re.trace( sql + " deleted " + deleteCount + " address(es)" );
            }
            stmt.close();
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
    }

    /**
     * Deletes the address types for a specific message from the
     * database
     *<P>
     * This method is called by the deleteCompleteMessage() and updateDB() methods.
     * <P>
     * The method deletes all the addresstype items associated with 
     * the specified message.
     *      
     * @param mdbk unique key for the message for which addresstypes are being deleted
     */
    private void deleteAddressTypes( int mdbk ) {
        if( debug > 1 ) {
            re.trace( "deleteAddressTypes(" + mdbk + ")" );
        }
        int deleteCount = 0;
        sql = "delete from addresstype where mdbk=" + mdbk + ";";
        try {
            Statement stmt = db.createStatement();
            deleteCount = stmt.executeUpdate( sql );
            if( debug > 2 ) {
                re.trace( sql + " deleted " + deleteCount + " addresstype(s)");
            }
            stmt.close();
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
    }

    /**
     * Deletes a specific stored message from the database and sets the
     * deletion flag.
     *<P>
     * This method is called by the deleteCompleteMessage() and updateDB() methods.
     *      
     * @param sdbk unique key for the message being deleted.
     */
    private void deleteMessage( int sdbk ) {
        if( debug > 1 ) {
            re.trace( "deleteMessage(" + sdbk + ")" );
        }
        int deleteCount = 0;
        sql = "delete from message where sdbk=" + sdbk + ";";
        try {
            Statement stmt = db.createStatement();
            deleteCount = stmt.executeUpdate( sql );
            if( debug > 2 ) {
                re.trace( sql + " deleted " + deleteCount + " message(s)" );
            }
            stmt.close();
            // The flag is set after every delete statement that succeeds, even one that removed no
            // row.
            setDeletionFlag();
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
    }

    /**
     * Deletes a specific Subject from the database if it is no longer 
     * required for any message. This is determined by a count(*) SQL 
     * query for the specified subject key.
     *      
     * @param subjectDbk is the unique key for the subject being deleted
     */
    private void deleteUnwantedSubject( int subjectDbk ) {
        if( debug > 1 ) {
            re.trace( "deleteUnwantedSubject(" + subjectDbk + ")" );
        }
        int deleteCount = 0;
        sql = "select count(*) from message where subject=" + subjectDbk
                + ";";
        try {
            int subjectCount = 0;
            Statement stmt = db.createStatement();
            ResultSet rs = stmt.executeQuery( sql );
            rs.next();
            subjectCount = rs.getInt(1);
            if( debug > 2 ) {
                re.trace( sql + " found " + subjectCount
                        + " message(s)" );
            }
            // Only a subject with no remaining message is removed; a subject shared with other
            // messages is kept.
            if( subjectCount == 0 ) {
                sql = "delete from subject where sdbk=" + subjectDbk + ";";
                Statement deleteStmt = db.createStatement();
                deleteCount = deleteStmt.executeUpdate( sql );
                if( debug > 2 ) {
                    re.trace( sql + " deleted " + deleteCount
                            + " subject(s)" );
                }
                deleteStmt.close();
            }
            stmt.close();
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
    }

    /**
     * This method will be used to determine whether a message is
     * still needed in the database. Examine the addresses associated
     * with a message. If all senders or all recipients for a message are 
     * 'undesirable' addresses, the message is deletable. 
     * <P>
     * @param sdbk is the key for the address being considered
     * @param mdbk is the key for the message to be considered 
     * @return true if the message is deletable; false otherwise
     */
    private boolean isDeletable( int sdbk, int mdbk ) {
        boolean returnValue = false;
        int senderCount = 0;
        int receiverCount = 0;
        int desiredSenders = 0;
        int desiredReceivers = 0;
        String type = null;
        int addrsdbk = 0;
        boolean archive = false;
        
        if( debug > 2 ) {
            re.trace( "isDeletable() called" );
        }
        sql = "select t.type,t.asdbk,a.archive from addresstype t, address a"
             + " where a.sdbk=t.asdbk and mdbk=" + mdbk + ";";
        try {
            Statement stmt = db.createStatement();
            if( stmt.execute( sql ) ) {
                ResultSet   rs = stmt.getResultSet();
                while( rs.next() ) {
                    type = rs.getString( 1 );
                    addrsdbk = rs.getInt( 2 );
                    archive = rs.getBoolean( 3 );
                    // Only a type of exactly "From" counts as a sender, since compareTo is
                    // case-sensitive. Every other type counts as a recipient.
                    boolean sender = ( type.compareTo( "From" ) == 0 );
                    // An address counts toward the desired totals when its archive flag is false
                    // or when it is the address being processed. Example: one sender with archive
                    // false and three recipients with archive true, none of them sdbk, gives
                    // senders 1:1 and recipients 3:0, so the message is deletable.
                    boolean required = ( !archive
                                         || ( addrsdbk == sdbk ) );
                    if( sender ) {
                        senderCount++;
                        desiredSenders += ( required ? 1 : 0 );
                    } else {
                        receiverCount++;
                        desiredReceivers += ( required ? 1 : 0 );
                    }
                    if( debug > 2 ) {
                        re.trace( mdbk + "," + type + ","
                               + addrsdbk 
                               + ",[" + sdbk + "],"
                               + archive 
                               + ( required ? " unwanted"
                                            : " keep" ) );
                    }
                }
                rs.close();
                stmt.close();
            } 
            else {
                re.error( sql + " didn't return a ResultSet");
            }
        } 
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
            // The counts are incomplete, so the message is not deletable.
            return returnValue;
        }
        // A message is deletable when every sender, or every recipient, is either non-archivable
        // or the address passed in. With no addresstype rows for the message, both counts are
        // zero, so 0 == 0 and the message is reported deletable.
        if( ( senderCount == desiredSenders )
              || ( receiverCount == desiredReceivers ) ) {
            /* 
             * either all senders or all receivers are 'undesirable' 
             */
            returnValue = true;
            if( desiredSenders == senderCount ) {
                error = "Deletable: all sender(s) marked as undesirable";
            }
            // When both sides qualify, this message overwrites the sender one, so error names the
            // recipients.
            if( desiredReceivers == receiverCount ) {
                error = "Deletable: all recipient(s) marked as undesirable";
            }
        }
        if( debug > 2 ) {
            re.trace( returnValue + " = isDeletable) [senders="
                       + senderCount + ":" + desiredSenders
                       + " recipients=" + receiverCount + ":"
                       + desiredReceivers + "]" );
        }
        return returnValue;
    }
    /**
     * Method returns an InputStream associated with a specified
     * column in the message item selected from the database.
     *<P>
     * The size of the stream is recorded from its available() value.
     *<P>
     * This method is called by getByteStream().
     *<P>
     * @param rs         ResultSet argument contains the query results
     * @param columnName in the ResultSet being processed
     * @param sdbk       key for the message being processed
     * @return           InputStream containing the retrieved data
     * @exception        SQLException inherited from the ResultSet methods
     */
    private InputStream retrieveStream( ResultSet rs, String columnName,
                                        int sdbk )
                                            throws SQLException {
        InputStream is = rs.getBinaryStream( columnName );
        if( is == null ) {
            re.error( columnName + "=NULL in message with sdbk="
                      + sdbk ); 
        }
        try {
            // available() gives the bytes readable without blocking, and that figure is what is
            // recorded as the stream size.
            streamSize = is.available();
        } 
        catch( IOException e ) {
            re.error( "message." + columnName + " - IOException:"
                       + e.getMessage() );
        }
        if( debug > 1 ) {
            re.trace( "retrieveStream(rs," + columnName + ","
                      + sdbk + ") will read "
                      + streamSize + " bytes" );
        }
        return is;
    }

    /**
     * Method returns the String value for a specified
     * column in the message item selected from the database.
     *<P>
     * @param rs         ResultSet argument contains the query results
     * @param columnName in the ResultSet being processed
     * @return           String containing the retrieved data
     * @exception        SQLException inherited from the ResultSet methods
     */
    private String retrieveText( ResultSet rs, String columnName )
          throws SQLException {
        String returnValue = rs.getString( columnName );
        if( debug > 1 ) {
            re.trace( "retrieveText(rs," + columnName + ") read "
                      + ( returnValue == null ? 0 : returnValue.length() )
                      + " chars" );
        }
        return returnValue;
    }

    /*
     * Method will set the "deletion" flag in the control table.
     */
    private void setDeletionFlag() {
        // A new ControlFlag is built on every call. Its SQL is copied into sql only when set()
        // fails, so that the error report shows it.
        ControlFlag deletionFlag = 
                       new ControlFlag( ControlFlag.DELETION_EVENT, db, 
                                        debug, re );
        try {
            deletionFlag.set();
        }
        catch( SQLException e ) {
            sql = deletionFlag.getSQL();
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
    }

    /**
     * Method which updates the address table for a specific email
     * entry so that the name, archive and self values are up to date.
     *<P>
     * The method is called by the updateDB() method.
     *
     * @param address identifies the item that was Updated
     */
    private void updateAddress( StoredAddress address ) {
        if( debug > 1 ) {
            re.trace( "updateAddress(" + address.toString() + ")" );
        }
        int updateCount = 0;
        sql = "update address \n    set name=?, archive=?, self=?\n"
               + "    where sdbk=?;";
        try {
            PreparedStatement pst = db.prepareStatement( sql );
            pst.setString( 1, address.getName() );
            pst.setBoolean( 2, address.isArchivable() );
            pst.setBoolean( 3, address.isSelf() );
            pst.setInt( 4, address.getSdbk() );
            updateCount = pst.executeUpdate();
            pst.close();
        }
        catch( SQLException e ) {
            if( fatalSQLError(e) ) {
                re.error( getError() );
            }
        }
        if( debug > 2 ) {
            re.trace( "SQL: '" + sql + "' updated " + updateCount
                       + " address(es)" );
        }
    }

}
