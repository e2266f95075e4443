package ma.internals;

import java.util.TreeMap;

import org.gregorie.environ.ReportError;

/**
 * KnownAddressList.java
 *
 * <p>Keeps track of addresses marked as accepted or rejected</p>
 */
public class KnownAddressList {

    /* list entry types */
    public static final boolean ACCEPT = true;
    public static final boolean REJECT = !ACCEPT;

    /** variables */
    private TreeMap<String, Boolean> list = new TreeMap<String, Boolean>();
    /**
     * lastValue changes only when find() succeeds, so a failed lookup leaves the previous
     * address's value in place. Call isAccepted() only after find() has returned true.
     */
    private boolean lastValue = false; // set by find()
    private int debug = 0;
    private ReportError re = null;

    /**
     * KnownAddressList constructor
     *
     */
    public KnownAddressList(int debug, ReportError re) {
        this.debug = debug;
        this.re = re;
    }

    /**
     * find() - returns true and sets isAccepted if address was found
     *
     * @return true if address was found
     */
    public boolean find(String address) {

        // TreeMap uses exact, case-sensitive string keys, and a null address throws a
        // NullPointerException.
        boolean found = list.containsKey(address);
        if (found) {
            lastValue = list.get(address).booleanValue();
        }
        if (debug > 1) {
            re.trace(found + " = find(" + address + ")");
        }
        return found;
    }

    /**
     * isAccepted() - returns the value of the address lookup
     *
     * @return true if address was OK
     */
    public boolean isAccepted() {
        if (debug > 1) {
            re.trace(lastValue + " = isAccepted()");
        }
        return lastValue;
    }

    /**
     * put() - creates a new entry and returns true if a previous mapping for
     * address did not exist.
     *
     * @param address
     * @return
     */
    public boolean put(String address, boolean acc) {
        Object ret = null;
        Boolean accepted = new Boolean(acc);

        // An existing entry is overwritten with the new value even though this then returns false.
        ret = list.put(address, accepted);
        boolean added = ret == null;
        if (debug > 1) {
            re.trace(added + " = put(" + address + "," + acc + ")");
        }
        return added;
    }

    /**
     * toString()
     *
     * @return
     */
    @Override
    public String toString() {
        // Each entry becomes one line: {a=true, b=false} is rendered as " a: ACCEPT\n b: REJECT
        // ". An address containing a comma would be split across lines.
        return list.toString().replaceAll("[{}]", " ").replaceAll("=true", ": ACCEPT").replaceAll("=false", ": REJECT ").replaceAll(",", "\n");
    }
}
