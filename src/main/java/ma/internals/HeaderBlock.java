package ma.internals;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.gregorie.environ.ReportError;

/**
*
* Class provides the mail header block as an input stream
*
* Takes a message and returns the header block as the bytestream
* and the size of the header block, both of which can be used
* to generate a hash.
*
* If there is a problem loading headers, false is returned.
*
*/
public class HeaderBlock {
  private StringBuffer buff = null;
  private ByteArrayInputStream bis = null;
  private int streamLength;
  private String error = "OK";
  private ReportError re = null;
  private int debug = 0;

  public HeaderBlock(int d, ReportError r) {
    re = r;
    debug = d;
  }

  public String getError() {
    return error;
  }

  public ByteArrayInputStream getByteStream() {
    if (debug > 1) {re.trace(bis + " = getByteStream() contains " + streamLength + " bytes");}
    return bis;
  }

  public int length() {
    return streamLength;
  }

  public boolean loadHeaders(Message msg) {

    boolean ok = true;
    Enumeration headers;
    Header header;
  
    buff = new StringBuffer();

    try {
     headers = msg.getAllHeaders();
   
     while (headers.hasMoreElements()) {
      header = (Header) headers.nextElement();
      // Each header becomes "Name: value\n", in the order getAllHeaders returns them.
      buff.append(header.getName()); buff.append(": "); buff.append(header.getValue()); buff.append("\n");}
    } catch (MessagingException mex) {
     error = mex.getMessage();
     ok = false;
    }

    // A blank line ends the block. It is added even after a failure, so a possibly partial stream
    // is always built.
    buff.append("\n");

    // Uses the platform default charset, like the hash generator.
    bis = new ByteArrayInputStream(buff.toString().getBytes());
    // Nothing has been read yet, so available() is the full byte length.
    streamLength = bis.available();

    return ok;
  }

  public String toString() {
    return buff.toString();
  }
}
