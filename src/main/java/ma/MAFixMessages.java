package ma;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import ma.internals.ConfigData;
import ma.internals.MAApplication;
import ma.internals.MarkerFinder;

import org.gregorie.environ.ArgParser;
import org.gregorie.environ.ArgumentException;
import org.gregorie.environ.ReportError;
import org.gregorie.environ.Stopwatch;

/**
 * Fix various coding errors in the headers of messages in a mailbox file
 */

public class MAFixMessages extends MAApplication
{
	/**
	 * Filter from stdin to stdout that repairs mailbox message headers line by line. Parse state
	 * is kept in the static flags below.
	 */
	private static final String PROGNAME = "MAFixMessages";
	private static final String VERSION = "1.23";
	private static final String COPYRIGHT = "(c) Pat Example 2008";
	private static final String PREV = "    ==>       ";

//	Conventional java control values
	private static final int EOF = -1;
	/**
	 * Lines longer than BUFFSIZE - 2 (8190 bytes) are split: readLine counts the truncation, and
	 * the remainder is read as the next line.
	 */
	private static final int BUFFSIZE = 8192;

//	Markers used to identify patterns to be repaired:

	private static final String[] UDMARKERS = 	{"undisclosed-recipients:",
												"Undisclosed.Recipients:",
												"Undisclosed recipients:"
												};

//	-- Content encoding markers ----------------
	private static final String[] ENCMARKER 	= {	"7-bit",
												"7-BIT",
												"8-bit",
												"8-BIT"
												};
	/**
	 * Parallel to ENCMARKER: the matched marker's index selects the replacement here, so both
	 * arrays must keep the same length and order.
	 */
	private static final String[] ENCVALUES 	= {	"7bit",
												"7BIT",
												"8bit",
												"8BIT"
												};

//	-- Content type markers --------------------
	private static final String[] CHARSETINV 	= {"MACINTOSH"};
	/**
	 * Parallel to CHARSETINV, indexed by the matched marker, like ENCVALUES.
	 */
	private static final String[] CHARSETREP 	= {"UTF-8"};

	/**
	 * Static Members - options configured from the configuration file
	 */

	private static String 		undisclosedRecipient = null;	//	legal 'undisclosed-recipient' value
	private static boolean 		help = false;					//	true => provide help text
	private static boolean		traceRepair = false;			//	true => trace repaired lines

//	Diagnostic support
	private static int 				debug = 0;							//	global debugging flag 0=>off, 1-n=>level of verbosity
	private static ReportError 		re = new ReportError(PROGNAME);

//	Run statistics
	static int		msgsRead = 0;
	static int		msgsFixed = 0;
	static int		repairsMade = 0;
	static int		listsFixed = 0;
	static int		listsTidied = 0;
	static int		recipientsFixed = 0;
	static int		encodingsFixed = 0;
	static int		contentFixed = 0;
	static int		linesRead = 0;
	static int		truncated = 0;

//	Flag words
	static boolean   blankLine = false;								//  true => blank line
	static boolean   contentEncoding = false;						//  true => Content-transfer-encoding
	static boolean   contentType = false;							//  true => in a Content-Type section
	static boolean   addressLine = false;							//  true => To:, Cc: or Bcc:
	static boolean	 header = false;								//	true => in message header
	static String    headerName = null;								//  header name token of the current line
	static boolean	 repaired = false;								//	true => this message has been repaired
	static int		 selectedMarker = 0;							//	index of selected marker in marker array
	static boolean 	 fixedLine = false;								//	true => this line changed by repair

	/**
	 * Every path exits with status 0, including after a caught exception.
	 */
	@Override
	public void run(String args[])
	{
//	Timer control
		long		runTime = 0;	//	run time in ms
		Stopwatch	sp = new Stopwatch();

//		Parse the command line
		getOptions(args);

		if (help)	//	-? option specified ?
		{
			showHelp();
			System.exit(0);
		}

//	Get and validate configuration file values (only one is needed)
		getConfigData(new ConfigData(ConfigData.WITH_LOADER, this, debug, re));
		validateRunParameters();

		try
		{
			sp.start();
			doRepair(System.in, System.out);
			runTime = sp.stop();
		}
		catch (Exception e)
		{
			re.trace("Caught Exception: " + e.toString());
			re.trace("Processing line:  " + linesRead);
			re.trace("In message:       " + msgsRead);
			e.printStackTrace();
		}

		double	msgsPerSec = 0.0;
		double	secs = runTime/1000.0;
		// Runs of 1 ms or less report a rate of 0 rather than dividing by a near-zero time.
		if (secs > 0.001)
		{
			msgsPerSec = msgsRead / secs;
		}

		NumberFormat rnf = new DecimalFormat("##0.000");
		re.trace("     Messages read: " + msgsRead + " in " + rnf.format(secs) + " secs (" + rnf.format(msgsPerSec) + " msgs/sec)");
		if (repairsMade > 0)
			re.trace("      repairs made: " + repairsMade);
		if (listsFixed > 0)
			re.trace("       lists fixed: " + listsFixed);
		if (listsTidied > 0)
			re.trace("      lists tidied: " + listsTidied);
		if (recipientsFixed > 0)
			re.trace("  recipients added: " + recipientsFixed);
		if (encodingsFixed > 0)
			re.trace("   encodings fixed: " + encodingsFixed);
		if (contentFixed > 0)
			re.trace("content type fixed: " + contentFixed);
		if (truncated > 0)
			re.trace("   truncated lines: " + truncated);
		if (msgsFixed > 0)
			re.trace("    Messages fixed: " + msgsFixed);

		System.exit(0);
	}

//	doRepair() - read a line, classify it as header or body and as address,
//	encoding, content type and normal.
//	If it's a header line check to see if next line is also header, blank or body.
	private void doRepair(InputStream in, OutputStream out)
	{
		// Header state starts at a "From" separator line and ends at the first blank line. Body
		// lines are still watched for Content-Type sections.
		BufferedInputStream	bi = new BufferedInputStream(in);
		BufferedOutputStream bo = new BufferedOutputStream(out);

		boolean	closingOutput = false;										//  true => input closed, closing output
		byte	buff[] = new byte[BUFFSIZE];
		String  s = null;

		int		lineLen;

		while ((lineLen = readLine(bi, buff)) != EOF)
		{
			linesRead++;
			contentEncoding = false;										//  may not carry a header line to the next line

			if (header)
			{
				// Called before the blankLine test because getHeaderName sets blankLine as a side
				// effect.
				headerName = getHeaderName(buff, lineLen);					//  in header, so we need this too.

//			End of header ?
				if (blankLine)
				{
					header = false;
					addressLine = false;
					contentEncoding = false;
				}

				// A token starting in upper case begins a new header field. Continuation lines
				// start with whitespace, so their token is empty and an address list carries on.
				if (headerName.length() > 0)
				{
					if (Character.isUpperCase(headerName.charAt(0)))
					{
						addressLine = false;							//  new Header field cancels old
					}
				}

				// "To:" must match exactly, while Cc: and Bcc: match in any case.
				if  (headerName.compareTo("To:") == 0 ||
					headerName.compareToIgnoreCase("Cc:") == 0  ||
					headerName.compareToIgnoreCase("Bcc:") == 0)
				{
					addressLine = true;										//  new address line start flag
				}
				else if (headerName.length() == 0 && addressLine)
				{
//					Assume address line continues to next line ...
//					Composite address line start flag remains same value
				}

				if (headerName.compareToIgnoreCase("Content-Transfer-Encoding:") == 0)
				{
					contentEncoding = true;									//  parse the content encoding line
				}
			}
			else			//	 not header
			{
//			Hunt start of header
				headerName = getHeaderName(buff, lineLen);

				// The token stops at the first space, so the separator line "From ..." gives
				// "From", while a "From:" header gives "From:" and does not match.
				if (headerName.compareTo("From") == 0)
				{
					// A message is counted as fixed when it ends, so repairs to its MIME part
					// headers in the body count too.
					if (repaired)
					{
						msgsFixed++;
					}
					header = true;
					repaired = false;
					contentType = false;
					msgsRead++;
				}

//			Process potential content type line
				if (blankLine)
				{
					// Set only outside the header; it stays on from a Content-Type line until the
					// next blank line, so continuation lines are checked too.
					contentType = false;
				}
				if (headerName.compareTo("Content-Type:") == 0)
				{
					contentType = true;
				}
			}

			if (debug > 1)
			{
				// lineLen - 1 drops the trailing LF from the traced text.
				re.trace(PREV + new String(buff, 0, lineLen - 1));
			}

//	Check to see if we need to preserve the line before any fixing starts
			if (traceRepair)
			{
				s = new String(buff, 0, lineLen - 1);
				fixedLine = false;
			}

//	Do address fix check
			if (addressLine)
			{
				// The fixes run in sequence on the same buffer, and each one receives the length
				// returned by the previous one.
				lineLen = fixAddress(buff, lineLen);
			}

//	Do encoding fix check
			if (contentEncoding)
			{
				lineLen = fixEncoding(buff, lineLen);
			}

//	Do content type fix check
			if (contentType)
			{
				lineLen = fixContentType(buff, lineLen);
			}

			writeLine(bo, buff, lineLen, linesRead);

			if (traceRepair)
			{
				if (fixedLine)
					re.trace(linesRead + ": " + s);
			}
		}
		if (repaired)
		{
			msgsFixed++;
		}

//	Close the files
		try
		{
			bi.close();
			closingOutput = true;
			bo.close();
		}
		catch (IOException e)
		{
			re.error("IOException closing " + ((closingOutput) ? "output" : "input") + " file");
		}
	}

//	fixAddress() - tidy up lists that separate addresses with ";" or ",,"
//	and replace 'undisclosed recipients:' markers with the configured value
	private int fixAddress(byte[] buff, int lineLen)
	{
		// Example: "a;;b" becomes "a,,b" in the first pass and then "a, b" in the second, counting
		// 2 list fixes, 1 tidy and 3 repairs.
		byte	ch;
		byte	lastCh = ' ';

//		Change ";" separators to ","
		for  (int i = 0; i < lineLen; i++)
		{
			ch = buff[i];
			if (ch == ';')
			{
				buff[i] = ',';	//	; -> ,

				repairsMade++;
				listsFixed++;
				repaired = true;
				fixedLine = true;
			}
		}

//		Change ",," to ", "
		for  (int i = 0; i < lineLen; i++)
		{
			ch = buff[i];
			if (ch == ',' && lastCh == ',')
			{
				buff[i] = ' ';	//	,, -> ,

				repairsMade++;
				listsTidied++;
				repaired = true;
				fixedLine = true;
			}
			// lastCh takes the byte after any replacement, so ",,," becomes ", ," and not ", , ".
			lastCh = buff[i];
		}

//		Replace 'undisclosed recipients:' markers with the legal value
		MarkerFinder mf = new MarkerFinder(UDMARKERS, debug, re);

		// Loops until no marker remains, so every occurrence on the line is replaced.
		while (mf.findMarker(buff, lineLen))
		{
			lineLen = mf.replaceMarker(buff, lineLen, undisclosedRecipient);

			repaired = true;
			fixedLine = true;
			repairsMade++;
			recipientsFixed++;
		}
		return lineLen;
	}

//	fixEncoding() - fix Content-transfer-encoding such as 7-BIT, 7-bit => 7bit
	private int fixEncoding(byte[] buff, int lineLen)
	{
		MarkerFinder mf = new MarkerFinder(ENCMARKER, debug, re);

		// Only the first encoding marker on the line is replaced.
		if (mf.findMarker(buff, lineLen))
		{
			lineLen = mf.replaceMarker(buff, lineLen, ENCVALUES[mf.getMarkerIndex()]);
			repaired = true;
			fixedLine = true;
			repairsMade++;
			encodingsFixed++;
		}
		return lineLen;
	}


//	fixContentType() - replace unwanted characterset values
	private int fixContentType(byte[] buff, int lineLen)
	{
		MarkerFinder mf = new MarkerFinder(CHARSETINV, debug, re);

		if (mf.findMarker(buff, lineLen))
		{
			lineLen = mf.replaceMarker(buff, lineLen, CHARSETREP[mf.getMarkerIndex()]);
			repaired = true;
			fixedLine = true;
			repairsMade++;
			contentFixed++;
		}
		return lineLen;
	}

/**
 * Reads the configuration file
 *
 * @param cfg
 */
	private static void getConfigData(ConfigData cfg)
	{
//		Extract configuration values that this application needs
		cfg.readConfig();
		undisclosedRecipient = cfg.getUndisclosedRecipient();
	}

//	getHeaderName() - isolate the potential header 'name' token from a line.
	private String getHeaderName(byte[] buff, int buffLen)
	{
		int		i;

		// The token runs up to the first space, tab, CR or LF. When i reaches buffLen, buff[i] is
		// the NUL that readLine appends, so the blank-line test stays inside the array. A line
		// starting with CR or LF counts as blank.
		for (i = 0; i < buffLen; i++)
		{
			if (isTerminator(buff[i]))
			{
				break;
			}
		}

//	A zero length line is a <newline>
		blankLine = (i == 0 && isNewline(buff[i]));
		String s = new String(buff, 0, i);

		if (debug > 2)
		{
			String t = (blankLine) ? "<blank line>" : "[" + s + "]";
			re.trace(t + " = getHeaderName()");
		}
		return s;
	}

/**
 * Get command options
 */
	private static void getOptions(String[] args)
	{
		String		opt;
		ArgParser	ap;

//		Parse the command line
		ap = new ArgParser("MALoader", args, "?dt");

		try
		{
			ap.parse();
		}
		catch (ArgumentException ex)
		{
			re.error(ex.getMessage());
		}

		while (null != (opt = ap.nextOption()))
		{
			if (opt.compareTo("?") == 0)
			{
				help = true;
			}
			else if (opt.compareTo("d") == 0)		//	trace level
			{
				debug++;							//	accumulate debug level
			}
			else if (opt.compareTo("t") == 0)		//	Trace repair lines
			{
				traceRepair = true;					//  true => report each repair
			}
			else
			{
				re.error("Impossible happened: option -" + opt + " found");
			}
		}
		return;
	}

/**
 * isNewline() - return true if b is <newline> or <cr>
 */
	private boolean isNewline(byte b)
	{
		return (b == 0x0a || b == 0x0d);
	}

/**
 * isTerminator() - return true if b is <space>, <tab>, <cr> or <newline>
 */
	private boolean isTerminator(byte b)
	{
		return (b == ' ' || b == '\t' || b == 0x0a || b == 0x0d);
	}

	private int readLine(BufferedInputStream infile, byte buff[])
	{
		// Two bytes are reserved so that a LF and the NUL terminator always fit after max data
		// bytes.
		int 	max = buff.length - 2;		//	input limit -  allow room for 0x0A and 0x00
		int 	inx = 0;					//	current index in the input buffer
		int		inByte = 0;					//	byte read from input file

		try
		{
			// The LF is not stored by the loop, and inx < max is tested first, so a full buffer
			// stops reading before the next byte is consumed.
			while (inx < max && (inByte = infile.read()) != EOF && inByte != 10)
			{
				buff[inx++] = (byte) inByte;
			}
		}
		catch (IOException e)
		{
			reportError("IO Exception " + e.getMessage(),
						   buff, inx, linesRead);
		}

		// inByte still holds the last byte read. It is LF only when the line ended normally and
		// not at the buffer limit.
		if (inByte == 10)
		{
			buff[inx++] = (byte) inByte;		//	append captured <LF>
		}
		else if (inx >= max)
		{	//	line truncated
			truncated++;
		}

		// getHeaderName relies on this NUL when the token runs to the end of the line.
		buff[inx] = 0x00;						//	append terminating <null>

//	Return value is length of input line or -1 if at EOF; a last line with no <LF> is returned first
		return (inByte == EOF && inx == 0) ? EOF : inx;
	}

	private void reportError(String message, byte buff[], int buffLen, int lineno)
	{
		String s = new String(buff, 0, buffLen);
		re.error(message + " at line " + lineno + " [" + s + "]");
	}

//	Show Help
	private static void showHelp()
	{
		re.trace(PROGNAME + " v" + VERSION + ", " + COPYRIGHT + "\n");
		re.trace("Syntax:   java -jar MailArchive.jar " + PROGNAME + " options.... <input >output");
		re.trace("Function: Fix coding errors in mail headers ");
		re.trace("          Options override configured values.");
		re.trace("Options:  -d           Set debugging level, default is off.");
		re.trace("                       1  lists lines and marker flags");
		re.trace("                       2  as 1 but shows the original line");
		re.trace("                       3  as 2 but traces methods");
		re.trace("          -t           Report all repaired lines");
	}

	private static void validateRunParameters()
	{
		// fixAddress writes this value into address lines, so the run cannot proceed without it.
		if (undisclosedRecipient == null)
		{
			re.error("can't find 'undisclosed-recipient' value");
		}
		if (debug > 0)
		{
			re.trace("Undisclosed recipient: " + undisclosedRecipient);
		}
	}

/*
 * writeLine() - write a line to the output file.
 * When debugging is enabled a trace message for each output line is written to the console,
 * showing the line number, the header, address, encoding and content type flags,
 * the line length and the line itself.
 */
	private void writeLine(BufferedOutputStream outfile, byte buff[], int buffLen, int lineno)
	{
		if (debug > 0)
		{
			String blanks = new String("");
			// The trace drops the final LF. Line numbers below 100 are padded to three characters,
			// and lengths below 10 get a leading zero: line 7 of length 5 prints "  7:H... (05) ".
			String outbuff = new String(buff, 0,buffLen - 1);

			if (lineno < 10)
				blanks = "  ";
			else if (lineno < 100)
				blanks = " ";
			re.trace(blanks + lineno + ":" +
					((header)          ? "H" : ".") +
					((addressLine)     ? "A" : ".") +
					((contentEncoding) ? "C" : ".") +
					((contentType)     ? "T" : ".") +
					" (" + ((buffLen < 10) ? "0" : "") + buffLen + ") " +
										outbuff);
		}

		try
		{
			outfile.write(buff, 0, buffLen);
		}
		catch (IOException e)
		{
			reportError("IO Exception " + e.getMessage(), buff, buffLen, lineno);
		}
	}
}
