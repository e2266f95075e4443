package ma.internals;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Iterator;

/*
 * Provide a charset alias for unsupported character set names.
 * <BR><BR>
 * The names "MACINTOSH" and "X-UNKNOWN" are mapped to iso-8859-1. They are
 * implemented using the Charset provider interface.
 */
public class MailCharsetAlias extends CharsetProvider 
{
    private final String[] aliasList = {"MACINTOSH","X-UNKNOWN"}; // Unknown, unsupported
    private final String target      = "iso-8859-1";               // European character set 1

    /*
     * If the name is in the alias list, the target charset is returned, otherwise null.
     * 
     * @see java.nio.charset.spi.CharsetProvider#charsetForName(java.lang.String)
     */
    @Override
    public Charset charsetForName(String name)
    {
        // Returning null for any other name lets the platform try its other providers.
        Charset code = null;
        boolean found = false;
        int i = (-1);
        
        for(i = 0;i < aliasList.length;i++)
        {
            // The match ignores case, so "macintosh" and "x-unknown" map too.
            if(name.compareToIgnoreCase(aliasList[i]) == 0)
                found = true;
        }
        if(found)
        {
            code = Charset.forName(target);
        }
        
        return code;
    }

    @Override
    public Iterator<Charset> charsets()
    {
        return null;
    }
}
