package ma.internals;

import java.sql.SQLException;

/**
 * Takes a SQL exception and looks for the component pieces for use
 * 
 */
public class SQLDecoder {
	
	private String message = null;
	private String state = null;
	private int errorCode = 0;
	private StringBuffer sb = null;
	
	/**
	 * The accessors return the first exception's fields. toString covers the whole chain, one line
	 * per exception.
	 */
	public SQLDecoder(SQLException exception) {
		message = exception.getMessage();
		state = exception.getSQLState();
		errorCode = exception.getErrorCode();
		sb = new StringBuffer(buildLine(exception));
		// Handle chains of exceptions - may go very deep...
		SQLException nextLink = exception;
		// Follows getNextException until it returns null.
		while ((nextLink = nextLink.getNextException()) != null) {
			sb.append("\n");
			sb.append(buildLine(nextLink));
		}
	}
    
    /**
	 * Code
	 * @return The vendor error code
	 */
	public int getErrorCode() {
    	return errorCode;
    }
	
    /**
	 * Message
	 * @return returns the message associated with the exception
	 */
	public String getMessage() {
    	return message;
    }
	
    /**
	 * State
	 * @return The SQL state string
	 */
	public String getSQLState() {
    	return state;
    }
	
    /** 
     * Are we ignoring this one
     * @return true for ignore
     */
    public boolean nonFatal() {
    	// Only this exact SQL state counts as non-fatal; an exception with no state is fatal.
    	return state != null && state.compareTo("22021") == 0;
    }
    
    /** 
     * Returns the error with all reported details
     * @return The string 
     */
    @Override
    public String toString() {
    	return sb.toString();
    }
    
    private String buildLine(SQLException exception) {
    	// Line format is "<state> <message> (<code>)".
    	return exception.getSQLState() + " " + exception.getMessage() +
		" (" + exception.getErrorCode() + ")" ;
    }
}
