/*
 * Keeps named flags as rows of a control table: a flag counts as set when exactly one row carries
 * its event name, and set and clear add or remove that row through the connection passed in. Both
 * set and clear call isSet first, so each writes only when the state has to change. The text of
 * each statement used is kept in sql for getSQL. Database failures surface as SQLException, while
 * an update that changes other than one row goes to re.error.
 */
package ma.internals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.gregorie.environ.ReportError;

// control table works like a semaphore - a named event is either present
//   in the table (set) or not (clear)
public class ControlFlag {
    /**
     * A predefined event name that callers can pass as eventName_p.
     */
    public static final String DELETION_EVENT = "deletion";

    // instance variables
    private String eventName = null;
    /**
     * Holds the last statement prepared. After a set() that inserts, getSQL gives the insert; if
     * the flag was already set, it gives the select from isSet.
     */
    private String sql = null;

    private Connection db = null;
    private int debug = 0;
    private ReportError re = null;


    //-----------------------------------------------------------------------
    //   instance constructor
    //-----------------------------------------------------------------------
    public ControlFlag(String eventName_p, Connection db_p, int debug_p,
                       ReportError re_p)
    {
        eventName = eventName_p;
        db = db_p;
        debug = debug_p;
        re = re_p;
    }

    //-----------------------------------------------------------------------
    //   getSQL - return the SQL statement passed to the db engine
    //-----------------------------------------------------------------------
    public String getSQL() {
        return sql;
    }

    //-----------------------------------------------------------------------
    //   set - set the control flag
    //-----------------------------------------------------------------------
    public void set() throws SQLException {
        if (debug > 1) {
            re.trace("ControlFlag.set() '" + eventName + "' started");
        }

        // only set this if we have to
        if (! isSet()) {
            // Reached only when isSet found no single matching row, so the insert normally adds
            // the flag's only row.
            sql = "insert into control (event) values(?);";

            // try-with-resources closes the statement even if executeUpdate throws. Nothing here
            // commits, so whether the change persists depends on the connection's commit mode.
            try (PreparedStatement st = db.prepareStatement(sql)) {
                st.setString(1, eventName);
                // Exactly one inserted row is expected; any other count is reported but does not
                // throw.
                if (st.executeUpdate() != 1) {
                    re.error("failed to set ControlFlag '" + eventName + "'");
                }
            }
        }

        if (debug > 0) {
            re.trace("ControlFlag '" + eventName + "' has been set");
        }
    }

    //-----------------------------------------------------------------------
    //   clear - clear the control flag
    //-----------------------------------------------------------------------
    public void clear() throws SQLException {
        if (debug > 1) {
            re.trace("ControlFlag.clear() '" + eventName + "' started");
        }

        // only clear if we need to
        if (isSet()) {
            // Runs only after isSet has seen exactly one row, so the delete is expected to remove
            // one row.
            sql = "delete from control where event = ?;";

            try (PreparedStatement st = db.prepareStatement(sql)) {
                st.setString(1, eventName);
                if (st.executeUpdate() != 1) {
                    re.error("failed to clear ControlFlag '" + eventName + "'");
                }
            }
        }

        if (debug > 0) {
            re.trace("ControlFlag '" + eventName + "' cleared");
        }
    }

    //-----------------------------------------------------------------------
    //   isSet - test for the control flag being set
    //-----------------------------------------------------------------------
    public boolean isSet() throws SQLException {
        boolean result = false;
        ResultSet rs = null;

        sql = "select count(*) from control where event = ?;";

        if (debug > 1) {
            re.trace("ControlFlag.isSet() '" + eventName + "' started");
        }
        try (PreparedStatement st = db.prepareStatement(sql)) {
            st.setString(1, eventName);
            // execute returns true when the first result is a ResultSet. A count(*) query yields
            // exactly one row, so the result of rs.next is not checked.
            if (st.execute()) {
                rs = st.getResultSet();
                rs.next();
                // True only for a count of exactly 1; zero, or two or more rows with the same
                // name, gives false.
                result = rs.getInt(1) == 1;

                rs.close();

            }
            else {
                re.error(sql + " didn't return a ResultSet");
            }
        }

        if (debug > 0) {
            re.trace(result + " = ControlFlag.isSet() '" + eventName + "'");
        }
        return result;
    }

    //-----------------------------------------------------------------------
    //   toString - return a string that represents this object
    //-----------------------------------------------------------------------
    @Override
    public String toString() {
        // Shows only the event name, for use in traces and messages.
        return "ControlFlag('" + eventName + "')";
    }
    
}
