package ma;

import ma.internals.MAApplication;
import ma.internals.MAClassLoader;

import org.gregorie.environ.ReportError;

/*============================================================================*/
/**
 * This is a launcher for MailArchive functions
 *
 * <pre>
 * Syntax:   java MailArchive application [option|arg]....
 * Function: Launcher for Mail Archive applications. Use 
 *                'java MailArchive application -?' to see 
 *           the options and arguments for each application.
 *           MailArchive applications are:
 *             MABackup         - database-independent backup
 *             MAFixMessages    - repair messages before loading them
 *             MALoader         - load messages into the database
 *             MAParm           - list the MailArchive configuration
 *             MASearch         - retrieve messages from the database
 *             MASetConfig      - set database params in MailArchive.jar
 *             MATestConfig     - test the configuration
 *             MAUpdate         - maintain the database
 *
 * Libraries: MAApplication    - base class for all MailArchive applications.
 *            ReportError      - tracer and error reporter
 * </pre>
 */

public class MailArchive
  {
    /*------------------------------------------------*
     * Constants                                      *
     *------------------------------------------------*/
    final static String PROGNAME  = "MailArchive";
    final static String VERSION   = "1.7";
    final static String COPYRIGHT = "(c) Example Author 2008-2010";
    final static String PACKAGE   = "ma";

    /**
     * Each name is the simple class name of an application in package PACKAGE. appDesc must have
     * an entry at the same index, because showHelp() prints appDesc[i] beside appList[i].
     */
    static final String[] appList = {"MABackup",
                                     "MAFixMessages",
                                     "MALoader",
                                     "MAParm",
                                     "MASearch",
                                     "MASetConfig",
                                     "MATestConfig",
                                     "MAUpdate"       };
    static final String[] appDesc = {"database-independent backup",
                                     "repair messages before loading them",
                                     "load messages into the database",
                                     "list the MailArchive configuration",
                                     "retrieve messages from the database",
                                     "set database params in MailArchive.jar",
                                     "test the configuration",
                                     "maintain the database"           };

    /*------------------------------------------------*
     * Variables                                      *
     *------------------------------------------------*/
    static ReportError re = new ReportError(PROGNAME);

    /*------------------------------------------------*
     * Methods                                        *
     *------------------------------------------------*/
/*
 * main() -- check that we've at least got an application to run, then
 * start it up with the appropriate arguments.
 */
    public static void main(String[] args)
      {
        MAApplication maapp = null;

        boolean isApplication = false;

        re.trace(PROGNAME + " v" + VERSION + ", " + COPYRIGHT);

       /*
        * If no arguments are given, or help is requested, then show 
        * some help text and exit.
        */
        if ( args.length == 0
          || args[0].compareTo("-?") == 0 )
          {
            // Help ends the program with status 1, whether it was asked for or caused by an empty
            // command line.
            showHelp();
            System.exit(1);
          }

       /*
        * Check whether the application requested is available.
        */
        String application = args[0];
        
        // Matching is exact and case-sensitive, so 'maloader' is rejected. Only names held in
        // appList can reach the class loader below.
        for (int i = 0; i < appList.length; ++i)
            if ( application.compareTo(appList[i]) == 0 ) isApplication = true;

       /*
        * If it is, start it, otherwise show what is available
        */
        if ( isApplication )
          {
            try
              {
                // For example 'MALoader' becomes 'ma.MALoader'.
                String cName = PACKAGE + "." + application;

                MAClassLoader maLoader = new MAClassLoader();
    
                // The class needs a public no-argument constructor and must extend MAApplication;
                // otherwise the exception lands in the catch below and is only reported.
                maapp = (MAApplication)maLoader.loadClass(cName).newInstance();

               /*
                * Copy down the array of arguments, removing the first arg
                * as that was the application name.
                */
                String[] parmList = new String[args.length - 1];

                // With only the application name given, parmList is empty and run() gets a
                // zero-length array, never null.
                for (int i = 1; i < args.length; ++i)
                    parmList[i - 1] = args[i];

               /*
                * if that succeeded try running the loaded class.
                */
                re.trace("Starting " + application +
                        arguments(1, 9 + application.length(), parmList, " "));
                // Exceptions thrown by run() are also reported by the catch below and not
                // rethrown, so main() then returns normally.
                maapp.run(parmList);
              }
            catch (Exception ee)
              {
                re.error(ee.toString());
              }
          }
        else
          {
            StringBuffer sb = new StringBuffer();

            sb.append("unknown application: ");
            sb.append(application);
            sb.append("\n             Must be one of:\n");
            // Sixteen spaces of indent on every line and three names per line, so the eight names
            // give lines of 3, 3 and 2.
            sb.append(arguments(16, 0, appList, ","));

            re.error(sb.toString());
          }
      }

 /*
  * arguments() -- formats the list of arguments supplied into an appropriately
  * wrapped and indented string for display.
  */
    private static String arguments(int indentSize,
                                    int extraIndent,
                                    String[] args,
                                    String separator)
      {
        int i;
        // Three items per line: for eight items the line breaks fall before items 3 and 6.
        int itemsPerLine = 3;
        StringBuffer sb = new StringBuffer();
        StringBuffer indent = new StringBuffer();
        StringBuffer continuation = new StringBuffer("\n");

        for (i = 0; i < indentSize; ++i)
          {
            indent.append(" ");
          }

        // Continuation lines are indented by indentSize + extraIndent. For the 'Starting' trace in
        // main() with 'MALoader' that is 1 + 9 + 8 = 18 spaces, the column where the first
        // argument follows 'Starting MALoader '.
        for (i = 0; i < indentSize + extraIndent; ++i)
          {
            continuation.append(" ");
          }

        for (i = 0; i < args.length; ++i)
          {
            // The first item gets the plain indent with no newline. Every third item after it
            // starts a new line in place of the separator. An empty array gives an empty string.
            if ( i % itemsPerLine == 0 )
                sb.append((i == 0) ? indent : continuation);
            else sb.append(separator);

            sb.append(args[i]);
          }

        return sb.toString();
      }

/*
 * showHelp() -- displays some help text
 */
    private static void showHelp()
      {
        re.trace("Syntax:   java MailArchive application [option|arg]....");
        re.trace("Function: Launcher for Mail Archive applications.");
        re.trace("          Use 'java MailArchive application -?' to see");
        re.trace("          the options and arguments for each application");
        re.trace("");
        re.trace("          MailArchive applications are:");
        
        int pad = 0;
        
        // pad ends as the longest name length, 13 for 'MAFixMessages', so 'MAParm' gets 7 spaces
        // and all the dashes line up.
        for (int i = 0; i < appList.length; ++i)
            if ( appList[i].length() > pad ) pad = appList[i].length();
        
        for (int i = 0; i < appList.length; ++i)
          {
            StringBuffer spadding = new StringBuffer();
            
            for (int j = 0; j < pad - appList[i].length(); ++j)
                 spadding.append(" ");
            
            re.trace("             " + appList[i] + spadding.toString() +
                     " - " + appDesc[i]);
          }
      }
  }
