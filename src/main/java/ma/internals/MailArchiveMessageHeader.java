package ma.internals;

/**
 * Defines the header which marks messages which have been archived.
 * 
 * The header holds a simple "Yes" flag.
 */
public class MailArchiveMessageHeader 
{
    /**
     * The name and value are fixed, so every instance returns the same pair.
     */
    private final String name  = "X-MailArchive-Message";
    private final String value = "Yes";    
    
    public String getName()
    {
        return name;
    }
    
    public String getValue()
    {
        return value;
    }
}
