package ma.internals;

import org.gregorie.environ.Luhn;
import org.gregorie.environ.ReportError;

/**
 * Checks a license block posted at the end of a message. The steps run in order: hash, sender
 * address, archivable flag, self flag, Luhn check on the number, then the holder name. Each step
 * after the hash runs only while status is still VALID, so status keeps the first failure found.
 */
public class LicenseCheck 
{
	private ReportError re;
	private int debug;
	private int status;
	private String licenseNumber;
	private String licensee;
	private final int VALID            = 0;
	private final int BAD_HASH         = 101;
	private final int ADDRESS_MISMATCH = 102;
	private final int NOT_ARCHIVABLE   = 103;
	private final int NOT_SELF         = 104;
	private final int BAD_LICENSE_NO   = 105;
	
	// ---------------------------------------------------------------
	
	// Constructor
	public LicenseCheck(
		int         debug,
		ReportError re
	)
    {
	    this.debug = debug;
	    this.re    = re;
	    status = VALID;
	    licenseNumber = null;
	    licensee = null;
    }

	// ----------------------------------------------------------
	
	// Return description of validator status codes
	// Only currently relevant status code is BAD_HASH
	public String getStatusCodeDescriptions()
	{
		return
		   (BAD_HASH + " Invalid license text in the message.");
	}
	
	// ----------------------------------------------------------
	
	// Return description of validator process status
	// If status is VALID, return a string giving the licence
	// no and the name of it's holder, else return the validator 
	// status code.
	public String getStatus()
	{
		// licenseNumber and licensee are only set once their checks are reached, so either may
		// still be null here.
		String returned = "License " + licenseNumber + "\n        issued to " + licensee;
		if (status != VALID) returned = "Invalid license: " + status;
		if (debug>0) re.trace(returned + " = getStatus()");
		return returned;
	}
	
	// ----------------------------------------------------------
	
	// Check validity of the licence in the posting with the
	// sender's e-mail address recorded in the database
	public boolean valid
	(
		String  licenseString, 
		String  senderEmail,
		boolean archivable,
		boolean self
	)
	{
		String bareLicense = null;
		String postedHash  = null;
		String licenseeEmail = null;

		if (debug>1) 
			re.trace("valid(text," + senderEmail + "," + archivable + "," + self + ") started");
        
		// Every line ending becomes CRLF before parsing, so the text handed to the hash uses CRLF
		// whichever ending form the posting used.
		String normalisedString = licenseString.replaceAll("\r\n|\r|\n","\r\n");
	    LicenseParser lparse = new LicenseParser(normalisedString.trim(),debug-2,re);

		// Reset on each call so that a failure from an earlier call does not carry over.
		status = VALID;
		
		/*                        Note: this code assumes that the
		 *                        license block is the last thing in
		 *                        the posting, followed by its hash.
		 */
		if (lparse.parse(
			"license text","(=+[^=]+=+[\r\n]{1,2})(.+)") == 2
		)
		{
			// Group 1 is a run of '=', then text holding no '=', then a run of '=' and one or two
			// line-break characters. Group 2 is the rest of the line that follows, taken as the
			// posted hash.
			bareLicense = lparse.group(1,"License");
			postedHash = lparse.group(2,"Hash");
		}
		else
		{
			re.error("license and hash not found in text body");
		}
		
		// Calculate what the hash should be
		HashGenerator hg = new HashGenerator(debug-1,re);
		if (hg.generate(bareLicense))
		{
			// Compare with posted hash value
			if (!hg.same(postedHash, hg.getHash()))
			{
				status = BAD_HASH;
			}
		}
		else
		{
			re.error("failed generating a test digest: " + hg.getError());
		}
		
		// Check license e-mail addr matches posted address
		if (status == VALID)
		{
			if (lparse.parse("licensee e-mail","e-mail: (\\S+)") == 1)
			{
				licenseeEmail = lparse.group(1,"E-mail");
			}
			else
			{
				re.error("licensee e-mail address not found in text body");
			}
			
			// The two addresses must match character for character, including case.
			if (senderEmail.compareTo(licenseeEmail) != 0)
			{
				status = ADDRESS_MISMATCH;
			}
		}
		
		// Check license allows archiving
		if ((status == VALID) && (archivable == false))
		{
			status = NOT_ARCHIVABLE;
		}
		
		// Check license allows sending to self
		if ((status == VALID) && (self == false))
		{
			status = NOT_SELF;
		}
		
		// Check license number and name of holder aren't modified
		// to allow the license details to be modified and a fresh
		// hash calculated.
		// first check if license number is valid per Luhn algorithm
		if (status == VALID)
		{
			if (lparse.parse(
				"license number","number: (\\S+)") == 1
			)
			{
				licenseNumber = lparse.group(1,"License number");
			}
			else
			{
				re.error("license number not found in text body");
			}
			Luhn lCheck = new Luhn();
			lCheck.setDebug(debug, re);
			// A number that fails the Luhn check digit is rejected even when the hash matched.
			if (!lCheck.isValid(licenseNumber))
			{
				status = BAD_LICENSE_NO;
			}
		}
		
		// Retrieve name of license holder
		if (status == VALID)
		{
			if (lparse.parse(
				"license holder","license holder: (.+)") == 1
			)
			{
				licensee = lparse.group(1,"license holder");
				licensee = licensee.trim();
			}
			else
			{
				re.error("license holder not found in text body");
			}
		}
		
		// True only when no step changed status away from VALID.
		boolean returnStatus = (status == VALID);
		if (debug>0) re.trace(returnStatus + " valid(text," + senderEmail + "," +
			archivable + "," + self + ")");
		return returnStatus;
	}
}
