package ma.internals;

/**
 * One element in the search list
 * 
 */
public class SearchTerm {
	// Term types
	public static final int UNKNOWN = 0;
	/**
	 * Values index termType, so order must match.
	 */
	public static final int ADDRESS = 1;
	public static final int SUBJECT = 2;
	public static final int BODY = 3;
	
	// Type descriptions
	public static final int UNUSED = 0;
	/**
	 * Values index typeDesc, so order must match.
	 */
	public static final int SELECT = 1;
	public static final int MATCH_EMAIL = 2;
	public static final int MATCH_NAME = 3;
	public static final int MATCH_SUBJECT = 4;
	public static final int MATCH_BODY = 5;
	
	private static final String[] termType =
		{"UNKNOWN", "ADDRESS", "SUBJECT", "BODY"}; 
	
	// Selectiontype descriptions
	private static final String[] typeDesc =
		{"UNUSED", "SELECT", "MATCH_EMAIL", "MATCH_NAME", "MATCH_SUBJECT",
				"MATCH_BODY"};
	
	// Term identifier
	private int term;
	// Selection type descriptor
	// Specific e-mail address
	// Text in name field of address
	// Subject line of message
	// Body of message
	private int type;
	// Sender/destination database key
	private int sdbk;
	// Matching text
	private String text = null;
	
	/**
	 * Term constructor - needs a believable ID to be present
	 * @param term The term type
	 */
	public SearchTerm(int term) {
		// Stored unchecked. decodeTermType shows out-of-range values as UNKNOWN(n).
		this.term = term;
		// Nothing much to do yet!
		setUnused();
	}
	
	/**
	 * Default constructor - sets an unusable ID value
	 */
	public SearchTerm() {
		term = UNKNOWN;
		setUnused();
	}
	
	/**
	 * Translate a selection type code into something that's
	 * printable
	 * @param type The selection type code
	 * @return The printable description
	 */
	public static String decodeSelection(int type) {
		String td = null;
		// Range check
		if (type < UNUSED || type > MATCH_BODY) {
			// For example, decodeSelection(9) returns "UNKNOWN(9)".
			td = new String("UNKNOWN(" + type + ")");
		} else {
			td = typeDesc[type];
		}
		return td;
	}
	
	/**
	 * Translate a term type code into something that's printable
	 * @param term The term type code
	 * @return The printable description
	 */
	public static String decodeTermType(int term) {
		String tt = null;
		// Range check
		if (term < UNKNOWN || term > BODY) {
			tt = new String("UNKNOWN(" + term + ")");
		} else {
			tt = termType[term];
		}
		return tt;
	}
	
	/**
	 * Create text suitable for a database match
	 * @return The text wrapped in wildcards
	 */
	public String getMatchText() {
		// For example, "smith" gives "%smith%" for a LIKE match. Any % or _ inside text also act
		// as wildcards.
		return '%' + text + '%';
	}
	
	public int getSelectionType() {
		return type;
	}
	
	public int getTermType() {
		return term;
	}
	
	public String getText() {
		return text;
	}
	
	public int getSdbk() {
		return sdbk;
	}
	
	/**
	 * Depends on type alone. sdbk and text are not checked.
	 */
	public boolean isInUse() {
		return type != UNUSED;
	}

	public void setValues(int type, String text) {
		// Type is set by the selection
		this.type = type;
		// Sdbk is -1 as TERM has not been matched yet
		this.sdbk = -1;
		// Save text for later
		this.text = text;
	}
	
	public void setValues(int type, int sdbk, String text) {
		this.type = type;
		this.sdbk = sdbk;
		this.text = text;
	}
	
	/**
	 * Leaves text empty rather than null, so getMatchText gives "%%".
	 */
	public void setUnused() {
		// Type is unusued as TERM has not been selected yet
		this.type = UNUSED;
		// Sdbk is -1 as TERM has not been matched yet
		this.sdbk = -1;
		// Save text for later
		this.text = new String();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(decodeSelection(type));
		// SELECT shows the key and text, MATCH_* types show the wildcarded text, and UNUSED shows
		// only its name.
		if (type == SELECT) {
			sb.append(": " + sdbk + " [" + text + "]");
		} else if (type >= MATCH_EMAIL && type <= MATCH_BODY) {
			sb.append(": '%" + text + "%'");
		}
		return sb.toString();
	}
}
