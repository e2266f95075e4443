package ma.internals;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;

/**
 * Contains routines to analyse mime-type header information as held in
 * mimeParts in attachments. The class understands the basic types and passes
 * back the main parts for inclusion in the attachment tabel for the
 * attachment viewer.
 * 
 */
public class MimeType {
    /*    
    Message Content Types
     
    message/rfc822 - A Mail Message. 
    message/partial - for fragmented messages 
    message/external-body - for Internet hosted messages
    
    Application Content Types 
    application/postscript 
    application/octet-stream - for binary formats
     
    Sub-types of multi-part
    mixed - independent parts of different types
    alternative - different versions of the same data
    parallel - parts intended to be viewed in parallel
    digest - for e-mail digests
    */
    
    /*
     * Object representing the mime type of the attachment - created from the 
     * primary header item. We also pick out the name, type & disposition from
     * the other headers (if they exist) as these provide a plain language 
     * representation of what can be stored on display.
     */
    private String contentType = null;
    private String mimeType = null;
    private String description = null;
    private String disposition = null;
    private String fileName = null;

    /**
     * Stays null until a decodeContent call fails.
     */
    private String errorMessage = null; 
    
    /**
     * Presents a simple RFC822 mime type to allow nested messages to be 
     * handled.
     * @return The header object
     */
    public static InternetHeaders attachedMessage() {
        // OutputMessage uses this to attach a whole stored message as a message/rfc822 part.
        InternetHeaders ih = new InternetHeaders();
        ih.addHeader("Content-Type", "message/rfc822");
        return ih;
    }
    
    /**
     * Default constructor.
     */
    public MimeType() {}
    
    /**
     * Decodes the content using one of the various methods of the JavaMail
     * package depending on the parts present
     * @param part The part to be decoded
     * @return Success flag, with errorMessage being set if appropriate
     */
    public boolean decodeContent(Part part) {     
        // The first item is always there - we keep the rest in the text blob 
        int pos = -1;
        
        boolean success = true;
        try {
            // Type and parameters (if any) get separated
            contentType = part.getContentType();
            // For example, "text/plain; charset=us-ascii" gives mimeType "text/plain". Parameters
            // are kept only in contentType.
            pos = contentType.indexOf(';');
            // If no parameters the whole string is the mime type
            if (pos < 0) {
                mimeType = contentType;
            } else {
            	mimeType = contentType.substring(0, pos);
            }     
            // Now get the ordinary headers (if any) to describe the part
            description = part.getDescription();
            // Each of these is null when the header is absent, and the has* methods rely on that.
            disposition = part.getDisposition();
            fileName = part.getFileName();
        } catch (MessagingException e) {
            // On failure, fields not yet reached keep their earlier values, either from a previous
            // call or null.
            success = false;
            errorMessage = e.getMessage();
        }
        return success;
    }
    
    /** 
     * Return any error encountered
     * @return The errorMessage string
     */
    public String getError() {
        return errorMessage;
    }

    /**
     * Accessor for the raw content type.
     * @return The content string
     */
    public String getContentType() {
        return contentType;
    }

    /** Accessor for the optional description.
     * @return The contentDescription string
     */
    public String getDescription() {
        return description;
    }

    /**
     * Accessor for the optional disposition (Inline or Attachment).
     * @return The disposition string
     */
    public String getDisposition() {
        return disposition;
    }

    /**
     * Accessor for the optional file name.
     * @return The file name string
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Accessor for mime type
     * @return The Mime type string
     */
    public String getMimeType() {
        return mimeType;
    }
    
    /**
     * State of the optional item. (null length is not allowed)
     * @return true if present
     */
    public boolean hasDescription() {
        // Only null counts as absent, so an empty string reports as present.
        return description != null ;
    }

    /**
     * State of the optional item (null length is not allowed).
     * @return true if present
     */
    public boolean hasDisposition() {
        return disposition != null;
    }
    
    /**
     * State of the optional item. (null length is not allowed)
     * @return true if present
     */
    public boolean hasFileName() {
        return fileName != null;
    }
    
    /**
     * Does this part of the body represent plain text?
     * @return true if text
     */
    public boolean isPlainText() {
    	// HTML counts as plain text here as well. The match is exact and case-sensitive, and
    	// decodeContent must have succeeded first, or mimeType is null.
    	return mimeType.compareTo("text/plain") == 0 ||
    		mimeType.compareTo("text/html") == 0;
    }
    /**
     * Return the object as a string (for the viewer table)
     * @return The object image
     */
    @Override
    public String toString() {
        // Optional lines appear only for fields that are present.
        StringBuffer sb = new StringBuffer();
        sb.append("Content type: " + contentType);
        sb.append("\nMIME type:    " + mimeType);
        if (hasDescription()) sb.append("\nDescription:  " + description);
        if (hasDisposition()) sb.append("\nDisposition:  " + disposition);
        if (hasFileName()) sb.append("\nFileName:     " + fileName);
        return sb.toString();
    }
}
