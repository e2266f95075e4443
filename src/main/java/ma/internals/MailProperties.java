package ma.internals;

import java.util.Properties;

/**
 * Class MailProperties defines the context for opening mail transactions.<br>
 * 
 * The system properties are used, with these settings added:<br><ul>
 *  <li>mstor.mbox.bufferStrategy
 *  <li>mstor.mbox.cacheBuffers
 *  <li>mstor.mbox.metadataStrategy
 *  <li>mstor.mbox.mozillaCompatibility
 *  <li>mstor.mbox.parsing.relaxed
 *  <li>mstor.cache.disabled
 *  <li>mail.pop3.disabletop
 * </ul>
 */

public class MailProperties
{
    /**
     * This is the JVM's own system property table, so every setProperty on props is global and
     * writes the same table as the System.setProperty calls below.
     */
    private Properties props = System.getProperties();
	
    /**
     * Default constructor 
     */
    public MailProperties()
    {
        // Each new instance writes these values again over whatever is set at that time.
        props.setProperty("mstor.mbox.bufferStrategy","default");
        props.setProperty("mstor.mbox.cacheBuffers","false");
        props.setProperty("mstor.mbox.metadataStrategy","none");
        props.setProperty("mstor.mbox.mozillaCompatibility","false");
        props.setProperty("mstor.mbox.parsing.relaxed","true");
        System.setProperty("mstor.cache.disabled","true");
    
        ///////////////////////////////////////////////////////////////////////
        // Logging levels for mstor and its libraries                        //
        ///////////////////////////////////////////////////////////////////////
        
        System.setProperty( "log4j.rootLogger", "info, stdout" );
        System.setProperty( "log4j.logger.net.sf.ehcache", "info, stdout" );
        System.setProperty( "log4j.additivity.net.sf.ehcache", "false" );

        System.setProperty( "log4j.logger.net.fortuna.mstor.data.MboxFile", "warn, stdout" );
        System.setProperty( "log4j.additivity.net.fortuna.mstor.data.MboxFile", "false" );
        System.setProperty( "log4j.logger.net.fortuna.mstor.delegate.MetaMessage", "debug, stdout" );
        System.setProperty( "log4j.additivity.net.fortuna.mstor.delegate.MetaMessage", "false" );
        System.setProperty( "log4j.logger.net.fortuna.mstor.data.MboxEncoderTest", "debug, stdout" );
        System.setProperty( "log4j.additivity.net.fortuna.mstor.data.MboxEncoderTest", "false" );
        System.setProperty( "log4j.logger.net.fortuna.mstor.data.MboxFileTest", "info, stdout" );
        System.setProperty( "log4j.additivity.net.fortuna.mstor.data.MboxFileTest", "false" );

        System.setProperty( "log4j.logger.net.fortuna.mstor.util.Configurator", "warn, stdout" );
        System.setProperty( "log4j.additivity.net.fortuna.mstor.util.Configurator", "false" );

        System.setProperty( "log4j.appender.stdout", "org.apache.log4j.ConsoleAppender" );
        System.setProperty( "log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout" );
        System.setProperty( "log4j.appender.stdout.layout.ConversionPattern", "[%d] %-5p [%t] %c{1} - %m%n" );
    }

    
    /**
     * Disable the use of the TOP command
     */
    public void disabletop()
    {
        // Because props is the system table, this stays set for the rest of the run; no method
        // here clears it.
        props.setProperty("mail.pop3.disabletop","true");
    }
    

    /**
     * Returns the properties list
     * 
     * @return Properties
     */
    public Properties get()
    {
        return props;
    }
    
    /**
     * Returns a text string with the mail properties in it.
     * 
     * @return Text version of the properties
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Every comma starts a new indented line, including commas inside property values.
        String propsText = props.toString().replaceAll(",", "\n     ");
        return "Properties:\n"+propsText;
    }
}
