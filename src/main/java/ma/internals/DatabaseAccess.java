/*
 * Base class for database work. It holds one JDBC connection plus shared protected fields for the
 * last SQL text, a reused prepared statement, a plain statement and an error message. connectDB
 * must succeed before closeDB or getNextInSeq, since both use db directly. connectDB and closeDB
 * catch exceptions, return false and leave a message for getError, while getNextInSeq lets
 * SQLException propagate. fatalSQLError traces a failed query and uses SQLDecoder to decide
 * whether it is fatal.
 */
package ma.internals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.gregorie.environ.ReportError;

public class DatabaseAccess {

    // instance variables
    protected int debug = 0;
    protected ReportError re = null;
    /**
     * Overwritten by each failure or classification, so getError reports only the latest one.
     */
    protected String error = new String();
    protected String sql = null;
    /**
     * Prepared by getNextInSeq on its first call and reused on later calls.
     */
    protected PreparedStatement pst = null;
    protected Connection db = null;
    /**
     * Closed by closeDB when non-null; no method here assigns it.
     */
    protected Statement st = null;

    //-----------------------------------------------------------------------
    //   methods
    //
    //   --- constructors ---
    //   DatabaseAccess - instance constructor
    //
    //   --- database operations ---
    //   connectDB - connect to the database
    //   closeDB - close the connection
    //   fatalSQLError - decide if an SQLException is fatal
    //
    //   --- utilities ---
    //   getError - return the error string, if any
    //   getNextInSeq - next value in softdbk sequence table
    //-----------------------------------------------------------------------
    //   DatabaseAccess - instance constructor
    //-----------------------------------------------------------------------
    public DatabaseAccess(int debug_p, ReportError re_p) {
        debug = debug_p;
        re = re_p;
    }

    //-----------------------------------------------------------------------
    //   connectDB - connect to the database
    //-----------------------------------------------------------------------
    public boolean connectDB(String dbDriver_p, String dbName_p,
                             String dbUser_p, String dbPassword_p)
    {
        boolean result = true;

        try {
            // Loads the driver class by name so that DriverManager can find a driver for dbName_p.
            Class.forName(dbDriver_p);
            db = DriverManager.getConnection(dbName_p, dbUser_p, dbPassword_p);
            // With autocommit off, changes made through this connection stay uncommitted until
            // commit is called on db.
            db.setAutoCommit(false);
        }
        catch (ClassNotFoundException e) {
            error = "error loading " + dbDriver_p +
                    ": Database driver not found";
            result = false;
        }
        catch (SQLException e) {
            // The message names the database and user but masks the password, and appends the
            // driver's own text.
            error = "error connecting to " + dbName_p +
                    "\n          user " + dbUser_p +
                    ", password ********" +
                    "\n          " + e.getMessage();
            result = false;
        }

        if (debug > 1) {
            // The trace masks the password in the same way as the error message.
            re.trace(result + " = connectDB(" +
                               dbDriver_p + "," +
                               dbName_p + "," +
                               dbUser_p + "," +
                               "********" + ")");
        }
        return result;
    }

    //-----------------------------------------------------------------------
    //   closeDB - close the connection to the database
    //-----------------------------------------------------------------------
    public boolean closeDB() {
        boolean result = true;
        String step = null;

        try {
            // step records which close was in progress, so the error reads, for example, "closing
            // connection: " followed by the exception text.
            step = new String("statement");
            if (st != null) {
                st.close();
            }

            step = new String("connection");
            // Skipped if closing the statement throws, because control jumps straight to the
            // catch.
            db.close();
        }
        catch (SQLException e) {
            error = "closing " + step + ": " + e.getMessage();
            result = false;
        }

        if (debug > 1) {
            re.trace(result + " = closeDB()");
        }
        return result;
    }

    //-----------------------------------------------------------------------
    //   fatalSQLError - trace the query and error, decide if it is fatal
    //
    //   returns true if the error is fatal
    //-----------------------------------------------------------------------
    protected boolean fatalSQLError(String sql_p, SQLException e) {
        SQLDecoder sqle = new SQLDecoder(e);
        // SQLDecoder answers whether the error is non-fatal, so the result is inverted to mean
        // fatal.
        boolean fatal = !sqle.nonFatal();

        re.trace("SQL query: " + sql_p);
        re.trace("SQL Error: " + sqle.toString());

        // error becomes "Fatal SQL error" or "Non-fatal SQL error"; the query and decoded details
        // go only to the trace.
        error = fatal ? "Fatal" : "Non-fatal";
        error += " SQL error";

        return fatal;
    }

    protected boolean fatalSQLError(SQLException e) {
        // Uses the sql field, which holds the last statement text stored by this object or a
        // subclass.
        return fatalSQLError(sql, e);
    }

    //-----------------------------------------------------------------------
    //   getError - return the error string, if any
    //-----------------------------------------------------------------------
    public String getError() {
        return error;
    }

    //-----------------------------------------------------------------------
    //   getNextInSeq - next value in softdbk sequence table
    //-----------------------------------------------------------------------
    public int getNextInSeq() throws SQLException {
        ResultSet rs = null;
        int result = 0;


        if (debug > 3) {
            re.trace("getNextInSeq()");
        }

        // sql is updated on every call, so fatalSQLError(e) names this query even when the cached
        // pst is reused.
        sql = "select nextval('softdbk');";
        if (pst == null) {
            pst = db.prepareStatement(sql);
        }
        rs = pst.executeQuery();
        rs.next();
        // The numeric value is read as a BigDecimal. intValue keeps only the low-order 32 bits
        // when the value exceeds the int range.
        result = rs.getBigDecimal(1).intValue();
        rs.close();

        if (debug > 2) {
            re.trace(result + " = getNextInSeq()");
        }

        return result;
    }


}
