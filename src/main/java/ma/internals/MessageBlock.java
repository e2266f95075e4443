package ma.internals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.gregorie.environ.ReportError;

/**
 * Class for holding a message and extracting its searchable text.
 * 
 * Searchable text is extracted from the message body. If the body is 
 * mime-encoded then only the first plain text part is used.
 */
public class MessageBlock 
{
    private String OK = "OK";
    private Message msg = null;          // Original message to be saved
    private int     debug = 0;           // Debugging level
    private ReportError re = null;
    
    private byte[]  content = null;      // Message as bytes in the original encoding
    private String  body    = null;      // Message as text in the default encoding
    private String  error   = OK;        // OK, or the last error message if not
    /**
     * This starts true and is only ever cleared; once it is false, the remaining parts of the tree
     * are skipped.
     */
    private boolean success = true;      // Initialised positive for search loop
    
    private String  searchText       = null; // Any text body of the message, for regex matching
    private boolean multipartContent = false;
    
    /**
     * Constructor for the MessageBlock class
     * 
     * @param msg message to be saved
     * @param debug debugging level
     * @param re Exception Reporter
     */
    public MessageBlock(Message msg,int debug,ReportError re)
    {
        this.msg = msg;
        this.debug = debug;
        this.re = re;
        // This notice is kept when no plain-text part is found.
        searchText = "***No searchable text was found in this message***";
    }
    
    
    /**
    * Gets searchable text for the message. Handles multipart contents.
    * 
    * A mime message may be in several parts. The main Message is just like
    * any of the other parts and may contain multiple parts of its own.
    * 
    * @param p The current Part
    * @param level Level of this part in the message
    * @param part Part number within its parent
    * @return true if a block holding the plaintext is found 
    */
    private boolean findSearchText(Part p,int level,int part)
    {
        MimeType mt = new MimeType();
        Object   o = null;
        Multipart m = null;
        boolean   found = false;
        
        if(debug > 1 && level == 0)
            re.trace("findSearchText(p,"+level+","+part+") starting");
        
        // A part whose type cannot be decoded fails the whole message, not just that part.
        if(!mt.decodeContent(p))   // Didn't get what we wanted?
        {
            error = mt.getError();       // Oh dear...
            success = false;
        }
        if(debug > 1)
        {
            re.trace("Level:        "+level+"  part "+part);
            re.trace(mt.toString());
        }
        
        if(success)                                 // Flagged in previous stage?
        {
            try 
            {
                o = p.getContent();                 // We'll start with the content of the part
                // String content that is not plain text is passed over without an error.
                if(o instanceof String)             // As it is a simple string?
                {
                    if(mt.isPlainText())
                    {
                        if(debug > 1)
                            re.trace("Found the search text.");
                        searchText = (String)p.getContent();
                        found = true;
                    }
                }
                else if(o instanceof Multipart)     // It's no longer a single part?
                {
                   // Set when a multipart is met at any depth, including nested ones.
                   multipartContent = true;
                   m = (Multipart)o;                //  then go through the sub-parts
                   int count = m.getCount(); 
                   if(debug > 1)
                       re.trace("Found Multipart with "+count+" parts.");
                   // The search is depth first and stops at the first plain-text part, so later
                   // parts are never examined.
                   for(int i = 0;i < count && !found;i++)
                   {
                       found = findSearchText(m.getBodyPart(i),level+1,i);
                   }
                }
             }
             catch (IOException e) 
             {
                 error = e.getMessage();
                 success = false;
             }
             catch (MessagingException e) 
             {
                 error = e.getMessage();
                 success = false;
             }
        }
        if(debug > 1)
        {
            re.trace(found+" = findSearchText(p,"+level+","+part+")");
        }
        return found;
    }
    
    /**
     * Get the message body as a string.
     * 
     * @return message body as a string
     */
    public String getBody()
    {
       // content is set only by a successful processContent, which getBody, getByteStream and
       // length all need. The bytes are decoded with the default charset.
       body = new String(content);
       return body;
    }
    
    /**
     * Returns the message as a ByteArrayInputStream. The message
     * is in the original format.
     * 
     * @return ByteArrayInputStream containing the message
     */
    public ByteArrayInputStream getByteStream()
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        if(debug > 1)
        {
            re.trace(bais+" = getByteStream() contains "+bais.available()+" bytes");
        }
        return bais;
    }
    
    /**
     * Returns any error message.
     *
     * @return String containing the error message
     */
    public String getError()
    {
        return error;
    }
    
    /**
     * Returns the first plain text part of the email.
     * 
     * If there is no plain text part a fixed notice is returned instead.
     * 
     * @return String containing the search text 
     */
    public String getSearchText()
    {
        return searchText;
    }
    
    /**
     * Returns true if the content is multi-part
     * 
     * @return true if the message is a multipart message
     */
    public boolean isMultiPart()
    {
        return multipartContent;
    }
    
    /**
     * Returns the length of the message contents
     * 
     * @return the length of the contents as a byte array
     */
    public int length()
    {
    	return content.length;
    }
    
   /**
    * Extracts the search text and the raw content of the message.
    * 
    * @return true if the message body can be processed
    */
    public boolean processContent()
    {
       int size = 0;     
        
       try 
       {
           // The return value is ignored: a message with no plain-text part still succeeds, and
           // only errors clear success.
           findSearchText(msg,0,0);
           if(success)
           {
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               // writeTo gives the whole message, headers included, in its original transfer
               // encoding.
               msg.writeTo(baos);                            // Message as bytes in the original encoding
               content = baos.toByteArray();
               size = content.length;
               baos.close();   
           }
           else if(error.length() == 0 || error.compareTo(OK) == 0)                     // Something may have gone wrong before
           {
               error = "Missing or unparsable message content";
               success = false;
           }
       } 
       catch (IOException e) 
       {
           error = e.getMessage();
           success = false;
       } 
       catch (MessagingException e) 
       {
           error = e.getMessage();
           success = false;
       }
       if(debug > 1)
           re.trace(success+" = processContent() Message size nominally "+
                    size+" bytes, actually "+(content==null ? 0 : content.length)+" bytes");
       return success;
    }
    
    /**
     * Gets the body of the message as a string
     * 
     * @return The body of the message
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // body stays null until getBody has been called.
        return body;
    }
}
