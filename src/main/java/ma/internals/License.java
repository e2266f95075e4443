package ma.internals;

import org.gregorie.environ.ReportError;

/*
 * License -- checks the licensing conditions for archiving, either from a
 * license held in the message store or from the unlicensed message limits.
 */
public class License {
    /* constants */
    private final int FREELIMIT = 50000;  // the limit for unlicensed use
    /* states */
    private final int STATUS_LICENSED = 4;
    private final int STATUS_UNLICENSED = 3;
    private final int STATUS_NOTE = 2;
    private final int STATUS_WARN = 1;
    private final int STATUS_FAIL = 0;
    /* status description -- see constants above */
    private final String[] STATUSDESC = {
        "NO LICENSE",
        "Warning",
        "Note",
        "Unlicensed, no warnings",
        "Licensed place-holder"
    };
    /* variables and their standard values */
    private int[] limit = {
        FREELIMIT, FREELIMIT * 9 / 10, FREELIMIT * 8 / 10, 0
        }; // licensing lower limits -- entry[STATUS_...] is STATUS_....
    /**
     * state doubles as an index into STATUSDESC[] and limit[], so the STATUS_ values must stay 0
     * to 4.
     */
    private int state;                  // refer to the above
    private String statusMsg;           // describes state if exists
    private boolean licenseFound;       // true if we had a licence
    private ReportError re = null;      // error handler
    private int debug = 0;              // debugging flag

    /**
     * License constructor
     *  
     * @param debug
     * @param re error handler
     */
    public License(int debug, ReportError re) {
        this.debug = debug;
        this.re = re;
        // The value 3 is STATUS_UNLICENSED, meaning no warnings until checkPassed() finds
        // otherwise.
        state =  3; //STATUS_UNLICENSED;
        statusMsg = STATUSDESC[state];
        licenseFound = false;       // looking for one here
    }

    /**
     * checkPassed() checks whether we have a licence and is obtained from the
     *   message store
     * 
     * @return true if everything is OK
     */
    public boolean checkPassed(StoreMessage store, String testAddress, String licenseSubject) {
        boolean ok = true;              // OK till it's not
        
        if (debug > 0) {
            re.trace("    Checking licensing conditions");
            re.trace("    Issuer:   " +testAddress);
            re.trace("    Subject:  " +licenseSubject);
        }
        // first try and find and validate a licence
        if (store.findLicense(testAddress,licenseSubject)) {
            if (debug > 1) {
                re.trace("    License found: validating...");
            }
            licenseFound = true;
            LicenseCheck la = new LicenseCheck(debug-1,re);
            // pass it the stored text, the name on the database and set archiving
            ok = la.valid(store.getLicenseText(),store.getRecipient(),
                          store.isArchivable(),store.isSelf());
            // save the status of the check
            statusMsg = la.getStatus();
            // With a licence present, ok comes from the licence validation and the message-count
            // limits are skipped.
            state = STATUS_LICENSED;
        }
        // no validation done, so now construct a message based on unlicensed use
        if (!licenseFound) {
            int count = store.countMessages();
            if (debug > 1) {
                re.trace("    Unlicensed check: "+count+" messages");
            }
            // The limits are scanned from highest to lowest, and the first one exceeded sets the
            // state. With the default limits of 50000, 45000, 40000 and 0, a count of 46000 gives
            // STATUS_WARN. A count of 0 exceeds nothing, so the state stays STATUS_UNLICENSED.
            for (int i=0; i<limit.length; i++) {
                if (count > limit[i]) {
                    state = i;
                    break;
                }
            }
            switch (state) {
			    case STATUS_FAIL :
                    statusMsg = STATUSDESC[state]+": unlicensed limit ("+FREELIMIT+")"
                              +" exceeded.";
				    ok = false;
				    break;
			    case STATUS_WARN :
			    case STATUS_NOTE :
				    statusMsg = STATUSDESC[state]+": "+count+" messages archived. "
				  			  +"Only a licensed copy can exceed "+FREELIMIT;
                    break;
                case STATUS_UNLICENSED :
                case STATUS_LICENSED :
                    break;
                default :
                    re.error("invalid license status: "+state);
            }
        }
        if (debug > 0) {
            re.trace(ok+" = checkPassed()"
                    +((statusMsg == null) ? "" : " - "+statusMsg));
        }
        return ok;
    }

    /**
     * getStatus()
     * 
     * @return status of check passed()
     */
    public String getStatus() {
        return statusMsg;
    }
    
    /**
     * unlicensed() 
     * 
     * @return true if state is STATUS_UNLICENSED
     */
    public boolean unlicensed() {
        // This is true only when no licence was found and the count is at or below the note limit,
        // or when checkPassed() has not been called.
        return (state == STATUS_UNLICENSED);
    }
    
    /** 
     *  resetFreeLimits() sets new archive upper limit and warning and note 
       limits.
    *
    * @param csl of new free limit, warning and note values for -f=
    */
   public void resetFreeLimits(String csl) {

       if (debug > 0) {
           re.trace("resetFreeLimits("+csl+") started");
       }
       // The three values replace limit[0] to limit[2], and limit[3] stays 0. The values must be
       // in descending order, such as "40000,30000,20000", for the first-match scan in
       // checkPassed() to pick the right state. A non-numeric value throws a
       // NumberFormatException.
       String[] f = csl.split(",");
       if (f.length != 3) {
           re.error("Error: -f="+csl+" must be -f=lim,warn,note");
       }
       for (int i=0; i<f.length; i++) {
           limit[i] = Integer.parseInt(f[i]);
           if (limit[i] > FREELIMIT) {
               re.error("Error: attempt to set a limit above "+FREELIMIT);
           }
       }

       if (debug > 0) {
           StringBuffer sb = new StringBuffer("    limit[] = ");
           for (int i=0; i<limit.length; i++) {
               if (i > 0) {
                   sb.append(",");
               }
               sb.append(Integer.toString(limit[i]));
           }
           re.trace(sb.toString());
       }
   }
}
