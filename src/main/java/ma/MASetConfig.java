/*
 * Rewrites the database and SMTP configuration entry inside a jar or zip archive using values
 * given on the command line. getOptions fills the option fields, validateOptions counts missing
 * mandatory values, and setDatabaseDetails derives the JDBC URL and driver class from the database
 * type and name. run then renames any local copy of configDir/mailarchive.conf aside to
 * mailarchive.sav and creates configDir if absent. updateJarFile writes the new text to that
 * relative path, runs jar or zip to update the archive, and deletes the file it wrote. run then
 * renames the saved copy back and removes the directory only if this run created it, so the save
 * must come before the write and the restore after it.
 */
package ma;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import ma.internals.MAApplication;

import org.gregorie.environ.ArgParser;
import org.gregorie.environ.ArgumentException;
import org.gregorie.environ.ReportError;

/** Modify an existing system's database and SMTP configuration parameters
 * 
 */
public class MASetConfig extends MAApplication {
	static final String PROGNAME = "MASetConfig";
	static final String VERSION  = "1.0";
	static final String COPYRIGHT = "(c) Alex Example 2010";
	
	/**
	 * Serves as the default and only accepted -t value, and also forms part of the derived JDBC
	 * URL and driver class name.
	 */
	static final String POSTGRESQL = "postgresql";
	/**
	 * CONFIGFILE is the entry name inside configDir. SAVEDFILE is the name an existing local copy
	 * is moved to while the entry is rebuilt.
	 */
	static final String CONFIGFILE = "mailarchive.conf";
	static final String SAVEDFILE = "mailarchive.sav";
	
	/**
	 * debug rises by one for each -d. errors counts problems that validateOptions reports through
	 * displayError.
	 */
	int          debug = 0, errors = 0;
	ReportError  re = new ReportError("MALoader");
	
	/**
	 * help is set by -?, and useJar is cleared by -z to make updateJarFile run zip instead of jar.
	 */
	boolean help = false,
			useJar = true;
	/**
	 * A null value marks a mandatory option that was not given, which validateOptions reports.
	 * jarFile is replaced by the single positional argument. configEntry, savedConfig, dbURL and
	 * dbDriver are derived later in run and setDatabaseDetails, not taken from options.
	 */
	String jarFile = "MailArchive.jar",
		   configDir = "ma",
	       configEntry = null,
           dbType = POSTGRESQL,
           dbName = null,
           dbUser = null,
           dbPassword = "n/a",
           dbURL = null,
           dbDriver = null,
           archive = null,
           savedConfig = null,
           searchUser = null,
           smtpServer = null,
           smtpUser = null,
           smtpPassword = null;
	
	public void run(String[] args) {
        getOptions(args);

        // Checked before validation, so -? prints help even when mandatory options are absent.
        if ( help ) {
        	showHelp();
        	System.exit(0);
        }
        
        validateOptions();
        
        if ( errors > 0 ) {
        	re.error("fix runtime conditions and try again");
        }
        
        // Returns false for any type other than postgresql, in any letter case, leaving dbURL and
        // dbDriver null.
        if ( !setDatabaseDetails() ) {
        	re.error(dbType + " is not a supported database type");
        }
        
        // Both are relative to the working directory, e.g. the default configDir "ma" gives
        // "ma/mailarchive.conf" and "ma/mailarchive.sav", the same relative path the archive
        // command records.
        configEntry = configDir + "/" + CONFIGFILE;
        savedConfig = configDir + "/" + SAVEDFILE;
        
        // Must run before updateJarFile, which overwrites configEntry with the new text.
        saveOldConfigFile();
               
        String data = createNewConfigFile();       
        
        // The directory must exist before FileWriter can create configEntry inside it.
        boolean tempDirCreated = createTempDir(configDir);
        
        boolean updateOK = updateJarFile(data);
        
        // updateJarFile has already deleted the file it wrote, so the rename target is free for
        // the saved copy.
        restoreConfigFile();
        
        // If createTempDir made the directory, it held no saved copy, and the written file is
        // gone, so the directory is empty again here; File.delete removes only empty directories.
        if ( tempDirCreated ) {
        	deleteTempDir(configDir);
        }
        
        if ( !updateOK ) {
        	re.error("failed to update " + jarFile);
        }
    }
	
	//==============================================================================================
	private String createNewConfigFile() {
		StringBuilder data = new StringBuilder();

		// The db_name key carries the full JDBC URL, e.g. -n=archive gives "db_name       =
		// jdbc:postgresql:archive". Values are concatenated as they are, so a field still null is
		// written as the text null.
		data.append("db_name       = " + dbURL +"\n");
		data.append("db_driver     = " + dbDriver +"\n");
		data.append("db_user       = " + dbUser + "\n");
		data.append("db_password   = " + dbPassword + "\n");
		data.append("archive_user  = " + archive + "\n");
		data.append("search_user   = " + searchUser + "\n");
		data.append("smtp_server   = " + smtpServer + "\n");
		data.append("smtp_user     = " + smtpUser + "\n");
		data.append("smtp_password = " + smtpPassword + "\n");

		// Level 1 traces only the call, and level 2 or above also dumps the whole generated text
		// between markers.
		if ( debug > 0 ) {
			re.trace("data = createNewConfigFile()");
		    if ( debug > 1 ) {
		    	re.trace("=============== data ===============\n" + 
		    			data.toString() +
		    			"=============== data ===============");
		    }
		}

		return data.toString();
	}

	//==============================================================================================
	private boolean createTempDir(String dirName) {
		// True only when this call created the directory (and any missing parents), which tells
		// run to remove it afterwards.
		boolean result = false;
		File dir = new File(dirName);

		// An existing directory is left alone and reported as not created, so run never deletes a
		// directory that was already there.
		if ( !dir.exists() ) {
			result = dir.mkdirs();
			re.trace("Created a temporary copy of the " + dirName + " directory");
		}

		return result;
	}

	private void deleteTempDir(String dirName) {
		File dir = new File(dirName);

		if ( dir.exists() ) {
			dir.delete();
			re.trace("Deleted the temporary copy of the " + dirName + " directory");
		}
	}
	
	//==============================================================================================
	private void displayError(String msg) {
		// Counts instead of stopping, so one run reports every missing option before run checks
		// the total.
		errors++;
		re.trace("Error: " + msg);
	}

	//==============================================================================================
	private void displayOutput(InputStream is, String tag) {
		// The header and underline are printed only once the first byte arrives, so an empty
		// stream prints nothing. The underline matches the tag length, e.g. "Error output:" is 13
		// characters and gets 13 dashes.
		boolean first = true;
		StringBuilder dashes = new StringBuilder();

		for ( int i=0 ; i < tag.length() ; i++ ) {
			dashes.append('-');
		}
		try {
			int ch;
			while ( (ch = is.read()) != -1 ) {
				if ( first ) {
					re.trace(tag);
					re.trace(dashes.toString());
					first = false;
				}
				// Each byte read is written as one char straight to standard output.
				System.out.append((char) ch);
			}
		}
		catch(IOException ioe) {
			re.trace("IOException displaying " + tag + " " + ioe.getMessage());            
		}
		// The closing underline appears only if a header was printed.
		if ( !first ) {
			re.trace(dashes.toString());
		}
	}
	
	//==============================================================================================
	private void getOptions(String[] argv) {

        String optLetter;
        // A value is read with getValue only for the letters followed by a colon (a c e n p q r s
        // t u). The letters ?, d and z are flags.
        ArgParser ap = new ArgParser(PROGNAME, argv, "?a:c:e:dn:p:q:r:s:t:u:z");
        int arg = 0;
        try {
            ap.parse();
        }
        catch (ArgumentException e) {
            re.error(e.getMessage());
        }
        // Each option overwrites its field, so when an option is repeated the last value wins,
        // except -d, which accumulates a level.
        while ((optLetter = ap.nextOption()) != null) {
            if( optLetter.compareTo("?") == 0 ) {
               help = true;
            }
            else if( optLetter.compareTo("c") == 0 ) {
                configDir = ap.getValue();
            }
            else if( optLetter.compareTo("d") == 0 ) {
            	debug++;
            }
            else if( optLetter.compareTo("a") == 0 ) {
            	archive = ap.getValue();
            }
            else if( optLetter.compareTo("e") == 0 ) {
                searchUser = ap.getValue();
            }
            else if( optLetter.compareTo("n") == 0 ) {
                dbName = ap.getValue();
            }
            else if( optLetter.compareTo("p") == 0 ) {
                dbPassword = ap.getValue();
            }
            else if( optLetter.compareTo("q") == 0 ) {
                smtpUser = ap.getValue();
            }
            else if( optLetter.compareTo("r") == 0 ) {
            	smtpPassword = ap.getValue();
            }
            else if( optLetter.compareTo("s") == 0 ) {
                smtpServer = ap.getValue();
            }
            else if( optLetter.compareTo("t") == 0 ) {
                dbType = ap.getValue();
            }
            else if( optLetter.compareTo("u") == 0 ) {
            	dbUser = ap.getValue();
            }
            else if( optLetter.compareTo("z") == 0 ) {
            	useJar = false;
            }
            else {
                // Reached only if the parser returns a letter that none of the branches above
                // handles.
                re.error("Impossible happened: option -" + optLetter + " found");
            }
        }

        // The first positional argument replaces the default jarFile, and any second one is
        // reported as too many.
        while ((optLetter = ap.nextArgument()) != null) {
        	if ( arg > 0 ) {
       			re.error("Too many arguments supplied");
       		}
       		jarFile = optLetter;
       		arg++;
        }
    }
	
	//==============================================================================================
	private void restoreConfigFile() {
		File file = new File(savedConfig);

		// Present only if saveOldConfigFile moved a local file aside earlier in this run.
		if ( file.exists() ) {
			re.trace("Restoring " + configEntry + " from " + savedConfig);
			file.renameTo(new File(configEntry));
		}
	}

	//==============================================================================================
	private void saveOldConfigFile() {
		File file = new File(configEntry);

		// When no local file exists, nothing is saved and restoreConfigFile later finds no .sav to
		// move back.
		if ( file.exists() ) {
			re.trace("Saving " + configEntry + " as " + savedConfig);
			file.renameTo(new File(savedConfig));
		}
	}

	//==============================================================================================
	private boolean setDatabaseDetails() {
		boolean result = false;

		// Case-insensitive, so -t=PostgreSQL is accepted. With -n=archive this yields dbURL
		// "jdbc:postgresql:archive" and dbDriver "org.postgresql.Driver".
		if ( dbType.compareToIgnoreCase(POSTGRESQL) == 0 ) {
			dbURL = "jdbc:" + POSTGRESQL + ":" + dbName;
			dbDriver = "org." + POSTGRESQL + ".Driver";
			result = true;
		}

		if ( debug > 0 ) {
			re.trace(result + " = setDatabaseDetails() for " + dbType);
			re.trace("     dbURL:           " + dbURL);
			re.trace("     dbDriver:        " + dbDriver);
		}

		return result;
	}
	
	//==============================================================================================
	private void showHelp() {
		showVersion();
        re.trace("Syntax:   java -jar MailArchive.jar MASetConfig [options] filename configdir [options]");
        re.trace("Function: Replace the database and SMTP configuration details");
        re.trace("          in 'filename', which defaults to MailArchive.jar.");
        re.trace("          Options override configured values.");
        re.trace("Options:  -d             Set debugging level, default is off:");
        re.trace("                         1   - Trace program activity.");
        re.trace("                         2,3 - Add detail.");
        re.trace("          -z             Use the zip utility instead of jar.");
        re.trace("          -c=configDir   directory in the jarfile containing");
        re.trace("                         'mailarchive.conf', the file to be modified.");
        re.trace("          -t=dbtype      Database type. Defaults to 'postgresql'.");
        re.trace("          -n=dbname      Database name. Mandatory.");
        re.trace("          -u=dbuser      Database user. Mandatory.");
        re.trace("          -p=dbpassword  Database password. Defaults to 'n/a'.");
        re.trace("          -a=archive     E-mail address of the Mail Archive user. Mandatory.");
        re.trace("          -e=search_user E-mail address of the mail search user. Mandatory.");
        re.trace("          -s=SMTPserver  Name of the SMTP server to be used when sending");
        re.trace("                         search results to the search user. Mandatory.");
        re.trace("          -q=SMTPuser    Name of the MTA user account to be used when sending");
        re.trace("                         query results to the search user. Mandatory.");
        re.trace("          -r=SMTPpasswd  Password of the MTA user account to be used when");
        re.trace("                         sending query results to the search user. Mandatory.");
	}
	
	//==============================================================================================
	private void showVersion() {
        re.trace(PROGNAME + " v" + VERSION + ", " + COPYRIGHT + "\n");
    }

	//==============================================================================================
	private void validateOptions() {
		// Every check runs independently, so all missing values are reported together. dbPassword
		// is not checked because it defaults to "n/a".
		File file = new File(jarFile);

		if ( !file.exists() ) {
			displayError("can't find " + jarFile);
		}
		if ( dbName == null ) {
			displayError("missing database name");
		}
		if ( dbUser == null ) {
			displayError("missing database user");
		}
		if ( archive == null ) {
			displayError("missing mail archive e-mail address");
		}
		if ( searchUser == null ) {
			displayError("missing search user e-mail address");
		}
		if ( smtpServer == null ) {
			displayError("missing SMTP server name");
		}
		if ( smtpUser == null ) {
			displayError("missing SMTP user account name");
		}
		if ( smtpPassword == null ) {
			displayError("missing SMTP user account password");
		}

		if ( debug > 0 ) {
			re.trace("     Modifying:       " + jarFile);
			re.trace("     DB type:         " + dbType);
			re.trace("     DB name:         " + dbName);
			re.trace("     DB user:         " + dbUser);
			// Passwords are masked in the trace, and only their presence is shown.
			re.trace("     DB password:     " + (dbPassword == null ? "null" : "********"));
			re.trace("     Archive address: " + archive);
			re.trace("     Search address:  " + searchUser);
			re.trace("     SMTP server:     " + smtpServer);
			re.trace("     SMTP user:       " + smtpUser);
			re.trace("     SMTP password:   " + (smtpPassword == null ? "null" : "********"));
		}		
	}

	//==============================================================================================
	private boolean updateJarFile(String data) {
		// result becomes false on an exception, or when jar or zip returns a non-zero exit code.
		boolean result = true;
		File configFile = new File(configEntry);
		// The command adds or replaces the entry at the relative path configEntry, so it must run
		// from the directory that holds configDir. cmd is for the messages: exec is given the same
		// words as a list, so a path with spaces stays one argument.
		String cmd = "jar -uvf " + jarFile + " " + configEntry;
		String[] cmdArgs = {"jar", "-uvf", jarFile, configEntry};

		if ( debug > 1 ) {
			re.trace("updateJarFile(data) starts");
		}
		try {
			// Creates or overwrites the local file at configEntry, which the archive command then
			// reads by the same relative path.
			FileWriter fw = new FileWriter(configFile);
			fw.write(data, 0, data.length());
			fw.close();
			
			if ( !useJar ) {
				cmd = "zip -u " + jarFile + " " + configEntry;
				cmdArgs = new String[] {"zip", "-u", jarFile, configEntry};
			}
			// run jar or zip to update the archive
			Process proc = Runtime.getRuntime().exec(cmdArgs);
			// Waits for the command to exit before reading its captured output and error streams
			// and its exit code.
			proc.waitFor();
			InputStream error = proc.getErrorStream();
			InputStream output =  proc.getInputStream();
			int exitCode = proc.exitValue();
			if ( exitCode == 0 ) {
				re.trace("'" + cmd + "' was successful");
			}
			else {
				re.trace("Warning: '" + cmd + "' returned " + exitCode);
				result = false;
			}
			// Printed after the success or warning line, with each stream shown only if it
			// produced bytes.
			displayOutput(output, "Standard output:");
			displayOutput(error, "Error output:");
		}
		catch(IOException ioe) {
			re.trace("IOException: " + ioe.getMessage());
			result = false;
		}
		catch(InterruptedException ime) {
			re.trace("InterruptedException: " + ime.getMessage() + "\nocurred while running '" + cmd + "'");
			result = false;
		}
		finally {
			// The written file is deleted whatever the outcome, so restoreConfigFile can move the
			// saved copy back to the same path.
			if ( configFile.exists() ) {
				configFile.delete();
			}
		}
		if ( debug > 0 ) {
			re.trace(result + " = updateJarFile(data)");
		}

		return result;

	}
}
