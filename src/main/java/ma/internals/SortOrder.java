package ma.internals;

import org.gregorie.environ.ReportError;

/**
* This class distinguishes between several possible sort orders, 
* and allows them to be changed.
*/
public class SortOrder {
    /**
     * These values are also indexes into column and name, so their order must match both arrays.
     */
    public static final int EMAIL  = 0, NAME = 1, DOMAIN = 2;
    private static String[] column = {"email", "name", "domain"};
    private static String[] name   = {"Email", "Name", "Domain"};
    private int             sortOrder = EMAIL;
    private int             debug = 0;
    private ReportError      re = null;
    
    /**
    * Constructor.
    */
    public SortOrder(int debug, ReportError re) {
	this.debug = debug;
	this.re    = re;
    }

    /**
    * Returns the sorting column.
    */
    public String column() {
	if (debug > 2) {
	    
	    re.trace("Sorting on column "+column[sortOrder]);
	}
	return column[sortOrder];
    }
    
    /**
    * Two ways of describing the current sort order: one is "column",
    * the other is "name", so ordinary people can read it.
    */
    public String description() {
	if (debug > 2) {
	    
	    re.trace("Sort order is "+name[sortOrder]);
	}
	return name[sortOrder]; 
    }
    
    /**
    * It has to be possible to change the sorting mode.
    */
    public void set(int so) {
	// The valid range comes from column.length, so name must be at least as long as column.
	if ((so < 0) || (so >= column.length)) {
	    re.error("sort order "+so+" is out of range");
	}
	sortOrder = so;
	if (debug > 2) {
	    
	    re.trace("SortOrder.set("+sortOrder+")");
	}
    } /* set() */
    
} /* SortOrder() */
