package ma;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import ma.internals.BackupAccess;
import ma.internals.BackupFile;
import ma.internals.ConfigData;
import ma.internals.IncrementControl;
import ma.internals.MAApplication;

import org.gregorie.environ.ArgParser;
import org.gregorie.environ.ArgumentException;
import org.gregorie.environ.ReportError;
import org.gregorie.environ.Stopwatch;

/**
 * Command-line backup tool. Each run does exactly one of four jobs: show help, list parameters
 * (-l), delete increments (-x), or back up or restore. Every path ends in System.exit.
 */
public class MABackup extends MAApplication
{
	private final static String PROGNAME 	= "MABackup";
	private final static String VERSION 	= "1.4";
	private final static String COPYRIGHT	= "(c) Pat Example 2008-2010";

	/**
	 * Static Members - options configured from the configuration file
	 */
	private static String 		dbDriver;						//	JDBC driver for the database
	private static String		dbName;							//	Name of the database
	private static String		dbUser;							//	Database user name
	private static String		dbPassword;						//	User's database password
	private static boolean		deleteIncrements = false;		//	true => delete incremental backup files
	private static boolean 		help = false;					//	true => provide help text
	private static boolean 		incremental = false;			//	true => incremental backup mode
	private static boolean 		listParameters = false;			//	true => list run parameters
	private static boolean 		restore = false;				//	true => restore addresses
	private static boolean		scan = false;					//	true => scan addresses for mismatches
	private static boolean		verbose = false;				//  true => enable broader messages

	private static int			maxFileSize = 0;				//	maximum messages per backup file

//	Backup file objects
	private static BackupFile	messageFile = null;				//	mailbox file object
	private static BackupFile	backupDir = null;				//	backup directory object
	private static BackupFile	addressFile = null;				//	address file object
	private static BackupFile	workFile = null;				//	work file object
	private static BackupFile 	controlFile = null;				//	control file object

//	Increment control object
	private static IncrementControl incrementControl = null;	//	increment control object

//	Diagnostic support
	private static int 				debug = 0;				//	global debugging flag 0=>off, 1-n=>level of verbosity
	private static ReportError 	re = new ReportError(PROGNAME);

//	Top-level control flow
	@Override
	public void run(String args[])
	{
//	Timer support
		long		backupRunTime = 0;						//	backup time in ms
		long		addrRunTime = 0;						//	address backup time
		Stopwatch	sp = new Stopwatch();					//	lap timer

//	Backup counters
		int			prevMessages;							//	messages backed up in previous runs
		int			messagesBackedUp = 0;					//	total messages backed up this run
		int			addressesBackedUp = 0;					//	total addresses backed up this run
		int			linesRepaired = 0;						//	message files stripped of unwanted lines
		int			lineFixCount = 0;						//	total unwanted lines removed

//		Parse the command line
		getOptions(args);

		// Help is handled before the configuration file is read, so -? works even when the
		// configuration is missing or invalid.
		if (help)												//	-? option specified ?
		{
			showHelp();
			System.exit(0);										//	yes ... get outa here
		}
		else
		{
			showVersion();
		}

//		Load and validate parameters
		getConfigData(new ConfigData(ConfigData.NO_LOADER, ConfigData.WITH_BACKUP, this, debug, re));
		// This also sets 'incremental' from maxFileSize, so it must run before anything below
		// tests that flag.
		validateRunParameters();

//		Create increment control object and read the latest control table
		incrementControl = new IncrementControl(controlFile, messageFile, debug, re);
		// The control table is read before the -l and -x exits because both of them use
		// incrementControl. prevMessages is the count already saved, and the report subtracts it
		// to get this run's additions.
		prevMessages = incrementControl.read();

		// -l and -x both exit before the database connection is made, so neither needs database
		// access.
		if (listParameters)
		{
			displayRunParameters();
			System.exit(0);
		}

//	Drop all incremental backup files and quit if option set
		if (deleteIncrements)
		{
			removeIncrementalBackups();
			System.exit(0);
		}

//	Create BackupAccess object and connect to the database
		BackupAccess da = new BackupAccess(debug, re);	//	create BackupAccess object

		if (!da.connectDB(dbDriver, dbName, dbUser, dbPassword))
		{
			re.error(da.getError());
		}

		try
		{
			if (restore)
			{
//			Read the address backup file and restore the UID Table.
				sp.start();
				addressesBackedUp = da.restoreAddresses(addressFile, scan);
				addrRunTime = sp.stop();
			}
			else
			{
//	Back up the message store
				sp.start();

				if (incremental)			//	Incremental backup of the message store
				{
					// A full backup is forced when the control table is inconsistent or the
					// database says messages were deleted. Appending increments could not reflect
					// either case.
					boolean inconsistent = !incrementControl.isConsistent();
					boolean messagesDeleted = da.deletionsFlagSet();

					if (inconsistent || messagesDeleted)
					{
						re.trace("Full backup forced: " +
							((inconsistent)   ? "Backup not consistent. " : "") +
							((messagesDeleted) ? "Messages were deleted." : ""));

						removeIncrementalBackups();
						// The control object is rebuilt and re-read after its files are deleted.
						// The old object would still describe the increments that were just
						// removed.
						incrementControl = new IncrementControl(controlFile, messageFile, debug, re);
						prevMessages = incrementControl.read();
					}

					// In incremental mode messages go to numbered files (messagefile.1 and
					// onward). A plain message file left by an earlier full backup is therefore
					// stale.
					if (messageFile.exists())
					{
						re.trace("Deleting unwanted non-incremental backup " + messageFile);
						messageFile.delete();
					}
					messagesBackedUp = da.incrementalMessageBackup(workFile, incrementControl, maxFileSize);
					// The deletion flag is cleared only after the backup call returns. If it
					// throws, the flag stays set and the next incremental run is forced to be
					// full.
					da.clearDeletionFlag();
				}
				else
				{
					// An existing control file means increments exist from an earlier incremental
					// run. A full backup replaces them.
					if (controlFile.exists())
					{
						re.trace("Deleting unwanted incremental backup "  + messageFile);
						removeIncrementalBackups();
					}
					messagesBackedUp = da.fullMessageBackup(messageFile, workFile);
					da.clearDeletionFlag();
				}
				// This time covers the message backup only; the address backup is timed separately
				// below.
				backupRunTime = sp.stop();

//	Back up the Address Table and count the messages backed up
				sp.start();
				addressesBackedUp = da.backupAddresses(addressFile, PROGNAME, VERSION);
				addrRunTime = sp.stop();

				linesRepaired = da.getRepairCount();
				lineFixCount = da.getFixCount();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			re.error("Caught Exception:   " + e.toString());
		}

//	Disconnect from the database.
		if (!da.closeDB())
		{
			re.error(da.getError());
		}

//	'restore' mode - write a short report on where we've got to
		if (restore)
		{
			double	secs = addrRunTime/1000.0;
			NumberFormat  rnf = new DecimalFormat("##0.000");

			re.trace("Addresses read:    " + addressesBackedUp);
			re.trace("            in:    " + rnf.format(secs) + " secs");
		}
		else if (deleteIncrements)
		{
			re.trace("Backup files deleted");
		}
		else	//	back up mode
		{
			if (verbose && lineFixCount > 0)
			{
				re.trace("Messages repaired:   " + linesRepaired);
				re.trace("Lines fixed:         " + lineFixCount);
			}

//			Calculate performance and write reports on each backup run:
			double 	backupSecs = backupRunTime/1000.0;			//	milliseconds to seconds
			double 	addrSecs = addrRunTime/1000.0;
			// Only messages added this run count toward the rate. For example, prevMessages 1000,
			// total 1250 and 2.5 secs give 250 messages at 100/sec.
			double 	backupRate = (messagesBackedUp - prevMessages) / backupSecs;
			double 	addrRate = addressesBackedUp / addrSecs;

			if (incremental)
			{
				re.trace(String.format("Messages previously saved: %7d", prevMessages));
			}
			re.trace(String.format("Messages backed up :       %7d - %1.3f secs (%1.3f/sec)",
							messagesBackedUp - prevMessages, backupSecs, backupRate));
			re.trace(String.format("Total messages backed up:  %7d", messagesBackedUp));
			re.trace(String.format("Addresses backed up:       %7d - %1.3f secs (%1.3f/sec)",
							addressesBackedUp, addrSecs, addrRate));
		}

		// An exception caught above has already ended the run with status 1.
		System.exit(0);
	}

/**
 * displayRunParameters() - Shows the combined values of all parameters that affect
 * a backup run. That is
 *
 *			max file size
 *			backup directory
 *			control file name
 *			message file name
 *			address file name
 *			work file name
 *			list of all 'live' backup files
 */
	private void displayRunParameters()
	{
//		Report configured values
		re.trace("Parameters from mabackup.conf that affect "+ PROGNAME);
		re.trace("    maxfilesize      = " + maxFileSize);
		re.trace("    backup_directory = " + backupDir);
		re.trace("    controlfile      = " + controlFile);
		re.trace("    messagefile      = " + messageFile);
		re.trace("    addressfile      = " + addressFile);
		re.trace("    workfile         = " + workFile);

		if (incremental)
		{
			re.trace("\nIncremental backup mode");
			re.trace("    Messages written to increments from '" + messageFile + ".1'");
			if (controlFile.exists())
			{
//			At least one incremental must exist to enable us to display something useful
				re.trace(incrementControl.showIncrements("    "));
			}
			else
			{
				re.trace("    No increment details available");
			}
		}
		else
		{
			re.trace("\nNon-incremental backup mode");
			re.trace("    All messages written to '" +  messageFile + "'");
		}
	}

/**
 * Reads the configuration file
 *
 * @param cfg
 */
	private static void getConfigData(ConfigData cfg)
	{
		cfg.readConfig();						//	get maxFileSize, controlFile, outputFile, workFile
		dbDriver = cfg.getDBDriver();			//	JDBC driver for the database
		dbName = cfg.getDBName();				//	Name of the database
		dbUser = cfg.getDBUser();				//	Database user name
		dbPassword = cfg.getDBPassword();		//	User's database password

		maxFileSize = cfg.getMaxFileSize();		//	maximum messages per backup file

//	Create BackupFile objects for each configured file.......
		backupDir = new BackupFile(cfg.getBackupDirectory());

		// All four files are resolved inside the backup directory, so backupDir must be built
		// first.
		addressFile = new BackupFile(backupDir.toString(), cfg.getAddressFile());
		controlFile = new BackupFile(backupDir.toString(), cfg.getControlFile());
		messageFile = new BackupFile(backupDir.toString(), cfg.getMessageFile());
		workFile = new BackupFile(backupDir.toString(), cfg.getWorkFile());
	}

/**
 * Get command options
 */
	private static void getOptions(String[] args)
	{
		String		opt;
		ArgParser	ap;

//		Parse the command line
		ap = new ArgParser(PROGNAME, args, "?dlrsvx");

		try
		{
			ap.parse();
		}
		catch (ArgumentException ex)
		{
			re.error(ex.getMessage());
		}

		// -d may be repeated: each occurrence raises debug by one, so -d -d gives level 2.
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
			else if (opt.compareTo("l") == 0)		//	list parameters and quit
			{
				listParameters = true;
			}
			else if (opt.compareTo("r") == 0)		//	address list recovery mode
			{
				restore = true;						//	in this mode
			}
			else if (opt.compareTo("s") == 0)		//	scan for mismatches in recovery mode
			{
				scan = true;
			}
			else if (opt.compareTo("v") == 0)		//	verbose reports mode
			{
				verbose = true;
			}
			else if (opt.compareTo("x") == 0)		//	delete all incremental backup files
			{
				deleteIncrements = true;			//	triggers speedy exit
			}
			else
			{
				re.error("Impossible happened: option -" + opt + " found");
			}
		}
	}

	/**
	 * removeIncrementalBackups() - delete all the incremental backup files that the
	 * IncrementControl object knows about, plus its control file.
	 */
	private void removeIncrementalBackups()
	{
		// This deletes only the increments recorded by the current control object, so read() must
		// already have been called on it. The control file goes last.
		incrementControl.deleteAllIncrements();

		if (controlFile.exists())
		{
			re.trace("Deleting: " + controlFile);
			controlFile.delete();
		}
	}

//	Show Help
	private static void showHelp()
	{
		showVersion();
		re.trace("");
		re.trace("Syntax:   java -jar MailArchive.jar " + PROGNAME + " options....");
		re.trace("Function: Make an application-specific backup of the database");
		re.trace("          This is a mailbox containing the message and a CSV");
		re.trace("          file containing the address list.");
		re.trace("          Options override configured values.");
		re.trace("Options:  -d    Set debugging level, default is off:");
		re.trace("                    1   - Trace outline program activity.");
		re.trace("                    2,3 - Add detail.");
		re.trace("                    4   - Adds JavaMail internal tracing.");
		re.trace("          -l    List parameters and control file contents.");
		re.trace("          -r    Restore the address list.");
		re.trace("          -s    Scan the address list for mismatches.");
		re.trace("                Only valid with -r");
		re.trace("          -v    Verbose mode. Reports repairs.");
		re.trace("          -x    Delete all backup files to force a full");
		re.trace("                backup. Only valid in incremental mode.");
	}

//	Show program name and version level.
	private static void showVersion()
	{
		re.trace(PROGNAME + " v" + VERSION + ", " + COPYRIGHT);
	}

/**
 * Checks configuration values and command options for consistency.
 * Reports each problem found and abandons the run if there were any.
 *
 */
	private static void validateRunParameters()
	{
		// Incremental mode is decided first: a maxFileSize above zero selects it, and zero or
		// below selects a full backup. The 'controlfile' check below depends on this.
		int			errCount = 0;

//	Establish incremental backup mode or full backup mode.
		incremental = (0 < maxFileSize);

//	Check for missing parameters in the configuration file
		if (backupDir.missingFileName())
		{
			// The else-if means a missing directory name is reported once, without an extra "can't
			// find" message.
			errCount++;
			re.trace("    'backup_directory' parameter is missing");
		}
		else if (!backupDir.exists())		//	must already exist
		{
			errCount++;
			re.trace("    Can't find backup directory: " + backupDir.toString());
		}

		if (addressFile.missingFileName())
		{
			errCount++;
			re.trace("    'addressfile' parameter is missing");
		}
		if (incremental && controlFile.missingFileName())
		{
			errCount++;
			re.trace("    'controlfile' parameter is missing");
		}
		if (messageFile.missingFileName())
		{
			errCount++;
			re.trace("    'messagefile' parameter is missing");
		}
		if (workFile.missingFileName())
		{
			errCount++;
			re.trace("    'workfile' parameter is missing");
		}

//	Test for incompatible override options
		int	rflags;
		// Counts the mode options given. -l, -r and -x each select a different run, so more than
		// one is an error.
		rflags = ((restore)  ? 1 : 0) +
				 ((listParameters) ? 1 : 0) +
				 ((deleteIncrements) ? 1 : 0);

		if (rflags > 1)
		{
			errCount++;
			re.trace("    Options -l, -r and -x are mutually incompatible");
		}

//	Restore mode requires that the backup file already exists
		if (restore && !addressFile.exists())
		{
			errCount++;
			re.trace("    Can't find the address list backup file");
		}

//	Verify that -s used with only -r
		if (scan && !restore)
		{
			errCount++;
			re.trace("    -s can only be used with -r");
		}

//	Verify that -x used only in incremental mode
		if (deleteIncrements && !incremental)
		{
			errCount++;
			re.trace("    -x can only be used in incremental mode");
		}

//	Check that we have all database connection data
		if (dbDriver == null)
		{
			errCount++;
			re.trace("    Database JDBC driver name not specified");
		}

		if (dbName == null)
		{
			errCount++;
			re.trace("    Database name not specified");
		}

		if (dbUser == null)
		{
			errCount++;
			re.trace("    Database user not specified");
		}

		if (dbPassword == null)
		{
			errCount++;
			re.trace("    Database password not specified");
		}

		// The summary is printed only when validation found no errors.
		if (errCount == 0 && debug > 0)
		{
//		Report values
			if (restore)
			{
				re.trace("Address list will be " + ((scan) ? "scanned." : "restored."));
				re.trace("    source: " + addressFile);
			}
			else
			{
				re.trace("Backup will be made to " + backupDir +
						((incremental) ? " in incremental mode" : ""));

				if (incremental)
				{
					re.trace("                  messages: " + messageFile.showExistance("will be appended"));
					re.trace(" maximum messages per file: " + maxFileSize);
				}
				else
				{
					re.trace("                  messages: " + messageFile.showExistance("will overwrite"));
				}

				re.trace("                 addresses: " + addressFile.showExistance("will overwrite"));
				re.trace("              control file: " + controlFile.showExistance("reused"));
				re.trace("                 work file: " + workFile.showExistance("reused"));
			}
		}

//		Abandon run if anything is wrong
		if (errCount > 0)
		{
			re.error(errCount + " errors found. Run abandoned");
		}
		return;
	}
}
