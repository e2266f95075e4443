package ma.internals;

/**
* This manages the spam flag in a KeyBlock() object.
*
* <P>The spam flag can either be of the form property=value, or
* property=<NULL>, in which case this object provides a default
* value "YES".
*
* To detect whether a message is spam the caller passes the spam property
* value to this object's isSpam() method, and spam is signalled when
* the returned value equals the default one, or is the same as one that's
* been explicitly set.
*/

public class SpamFlag {

    private String name  = null;
    private String value = null;
    private boolean storeSpam  = true;

    /*********************************************************************
    * This constructor is passed the flag's name and value, either of
    * which may be null to use the default.
    *********************************************************************
    */
    public SpamFlag(String n, String v, boolean storeSpam) {
	// Either argument may be null. In that case the name becomes X-Spam-Flag and the value becomes
	// YES.
	name  = (n == null) ? "X-Spam-Flag" : n;
	value = (v == null) ? "YES"         : v;
	this.storeSpam = storeSpam;
    } /* SpamFlag */

    /*********************************************************************
    * Accessor for the flag's name.
    *********************************************************************
    */
    public String getName() {
	return name;
    } /* getName() */

    /*********************************************************************
    * Accessor for the flag's value
    *********************************************************************
    */
    public String getValue() {
	return value;
    } /* getValue() */

    /*********************************************************************
    * Tells you whether a message flagged as shown is spam.
    *********************************************************************
    */
    public boolean isSpam(String flag) {
	// While storeSpam is true, nothing is reported as spam and every message is kept. Otherwise a
	// null flag is never spam, and a set flag must match exactly, with case counting: "yes" does
	// not match "YES".
	boolean isSpam = false;
	if (! storeSpam) {
	    if (flag != null) {
		isSpam = (flag.compareTo(value) == 0);
	    } else {
		/* Isn't flagged */
	    }
	} else {
	    /* Store all mail irrespective of what flag says */
	}
	return isSpam;
    } /* isSpam() */
} /* SpamFlag */
