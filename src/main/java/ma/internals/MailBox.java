package ma.internals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.gregorie.environ.ReportError;

/**
 * A class to handle the name of a mail archive file.
 * 
 * The name is given as a template which may contain these markers:
 * <pre>
 *  %D    Date YYYYMMDD
 *  %d    Date YYMMDD
 *  %T    Time hhmmss
 *  %t    Time hhmm
 *  %m    Message number in the mailbox
 * </pre>
 * The date and time markers are fixed when the object is created. The
 * message number is filled in each time a file name is requested.
 */
public class MailBox
{
    private String   template = null;  // Unmod template string containing "%m" markers
    private String   boxName  = null;  // Modified name including actual message number
    private String   error    = null;  // Error message
    private int      debug    = 0;
    private ReportError re    = null;  // The error message handler
    
    /**
     * Class constructor method.
     * 
     * The strings %d, %D, %T, %t are fixed as being the current date or time. The datestamp
     * is fixed when the class is instantiated.
     * 
     * @param t alternate name of the mail box
     * @param debug debugging level
     * @param re Exception Reporter
     */
    public MailBox(String t,int debug,ReportError re)
    {
        // The stamps are fixed once here, so every file name from this object carries the same
        // date and time.
        this.template = t;
        
        if(template != null)          // If the template has a name
        {                               //  replace any stamps
            if(debug > 1)
                re.trace("MailBox() - fixing '"+template+"'");
            
            // The format gives 15 characters: eight date digits, a space, then six time digits.
            // Substrings 0..8 and 9..15 pick out the date and the time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
            Date date = new Date();
            String timedate = sdf.format(date);
            // replaceAll treats these as regular expressions, but the markers and digit
            // replacements contain no special characters. The match is case-sensitive, so %D and
            // %d do not clash.
            template = template.replaceAll("%D",timedate.substring(0,8));
            // %d drops the first two year digits and %t drops the seconds.
            template = template.replaceAll("%d",timedate.substring(2,8));
            template = template.replaceAll("%T",timedate.substring(9,15));
            template = template.replaceAll("%t",timedate.substring(9,13));

            if(debug > 1)
                re.trace("MailBox() - template '"+template+"'");
        }
    }
    
    /**
     * Returns the error message
     * 
     * @return Error message or null if there was no error
     */
    public String getError()
    {
        return error;
    }

    /**
     * Returns the name of the mailbox (mbox) file
     * 
     * This routine fixes up the nominal name with the current message number
     * 
     * @param msgNo number of the message in the file or stream
     * @return The name of the file with the correct message number
     */
    public String getFileName(int msgNo)
    {
        // The template must not be null, so check isPresent() first. Each call overwrites boxName,
        // which toString reports.
        String number = Integer.toString(msgNo);
        boxName = template.replaceAll("%m",number);
        
        return boxName;
    }
    
    /**
     * Returns the name template of the mailbox (mbox) file.
     * 
     * @return The name template of the mailbox file
     */
    public String getTemplate()
    {
        return template;
    }
    
    /**
     * Returns true if the file definition is invalid
     * 
     * @return true if invalid
     */
    public boolean invalid()
    {
        boolean value = false;
        
        if(template != null)                                    // File defined?
        {
            File outFile = new File(template);
            // A name containing %m is never the real file, and a new file does not exist yet, so
            // only the directory can be checked in these cases.
            if(!outFile.exists() || template.indexOf("%m") != (-1))        // Doesn't exist or has a changing file name?
            {                                                                           //  then make sure directory is OK
                String parent = outFile.getParent();
                // A bare file name has no parent and passes without a check.
                if(parent != null)                          // Does the mb file have a parent?
                {
                    outFile = new File(parent);             //  then see about the directory
                    if(!outFile.exists())                   // Output directory must exist first
                    {
                        value = true;
                        error = "'"+parent+"' doesn't exist";
                    }
                    else if(!outFile.canWrite())
                    {
                        value = true;
                        error = parent+" is not writable";
                    }
                }
            }
            else if(!outFile.canWrite())                    // Existing fixed file must be writable
            {
                value = true;
                error = outFile.getName()+" is not writable";
            }
        }
        return value;
    }

    /**
     * Returns true if a file name template is defined
     * 
     * @return true if a file name template is defined
     */
    public boolean isPresent()
    {
        return template != null;
    }

    /**
     * Returns true if the file name contains a %m and needs fixing up with each message
     * 
     * @return true if a file name contains a %m
     */
    public boolean needsMessageNumber()
    {
        // This throws NullPointerException when no template is defined.
        return template.indexOf("%m") != (-1);
    }

    /**
     * Returns the template and the current filename, if there is one.
     * 
     * @return template and active filename in use by the MailBox
     */
    @Override
    public String toString()
    {
        String value = template;
        
        if(boxName != null)
        {
            value += " -> "+boxName;
        }
        return value;
    }
}
