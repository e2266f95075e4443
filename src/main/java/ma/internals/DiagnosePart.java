/*
 * Walks a mail Part tree recursively, tracing each part's MIME details and the kind of content it
 * holds at the chosen debug levels. dumpPart decodes a part's MIME data and fetches its content.
 * For a Multipart it calls itself on every body part, one level deeper. Stream content goes to
 * saveFile, which writes a new file inside the working directory and otherwise only counts the
 * bytes. The latest failure message is kept in error for getError.
 */
package ma.internals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.gregorie.environ.ReportError;

public class DiagnosePart {

  int debug = 0;
  ReportError re = new ReportError("MALoader");

  String error = "OK";

  public DiagnosePart(int d, ReportError r) {
    debug = d;
    re = r;
  }

  /**
   * Level 0 marks the outermost call, the only one that traces the start and end banners. The
   * returned flag covers only this part's decoding and content fetch; nested results are not
   * folded in, though nested failures still overwrite error.
   */
  public boolean dumpPart(Part p, int level) {

    boolean ok = true;

    if (debug > 0 && (level == 0)) {re.trace("========     Diagnose Parts     ========");}

    MimeType mime = new MimeType();

    if (!mime.decodeContent(p)) {
      error = mime.getError();
      ok = false;
    }

    if (debug > 1) {re.trace(mime.toString());}

    try {
      // get the message content
      Object o = p.getContent();
  
      if (o instanceof String) {
        if (debug > 0) {re.trace("Plain text string");}
        if (debug > 1) {re.trace("-----------------");}
        if (debug > 1) {
              re.trace((String) o);
              re.trace("-----------------");}
      } else if (o instanceof Multipart) {
           if (debug > 0) {re.trace("This is a Multipart message");}
           Multipart mp = (Multipart) o;
           int count = mp.getCount();
           if (debug > 1) {re.trace("===========================");}
           for (int j = 0; j < count; j++) {
            dumpPart(mp.getBodyPart(j), (level+1));
           }
      } else if (o instanceof InputStream) {
          saveFile(o, mime.hasFileName(), mime.getFileName(), debug);
      } 
    } catch (IOException ioex) {
     error = ioex.getMessage();
     ok = false;
    } catch (MessagingException mex) {
     error = mex.getMessage();
     ok = false;
    } 

    if (debug > 0) {
     if (level == 0) {re.trace("========  Diagnose Parts ends  =========");}
     if (!ok) {re.trace(ok + " = dumpPart(p," + level + ")");}
    }

    return(ok);

  }

  public String getError() {
    return error;
  }

  private void saveFile(Object o, 
                        boolean hasFileName, 
                        String filename, 
                        int debug) 
                        throws IOException {

  InputStream is = (InputStream) o;
  File f = null;
  FileOutputStream fos = null;
  int data, 
      size = 0;
  boolean writeFile = false;
     
  if (hasFileName) {
   f = new File(filename);
   // A file is written only when a name is given, no file of that name exists yet, and it lies
   // inside the working directory. Without a name, f stays null and writeFile stays false.
   writeFile = !f.exists() && isInWorkingDirectory(f); }

  if (writeFile) {
    fos = new FileOutputStream(f);
    if (debug > 1) {
      re.trace("Writing attachment to " + filename);
      re.trace("---------------------------------------");}

    try {
      while ((data = is.read()) != -1) {
        size++;
        fos.write(data);
      }
    } finally {
      fos.close();
    }
  } else {
   if (debug > 1) {
    // hasFileName is tested first, so the null f of an unnamed stream is never dereferenced.
    if (hasFileName && f.exists()) {
     re.trace("File " + filename + " already exists: not overwritten"); 
    } else if (hasFileName) {
     re.trace("File " + filename + " is outside the working directory: not written"); 
    } else {
     re.trace("This is an unnamed decoded input stream"); }
    re.trace("---------------------------------------");}

    // The stream is still read to its end so that its byte count can be traced.
    while ((data = is.read()) != -1) {
      size++;
    }
  }
  
  if (debug > 1) {
    re.trace("The attachment is " + size + " bytes.");
    re.trace("------------------------------");
  }
  }

  private boolean isInWorkingDirectory(File f) throws IOException {
    String base = new File("").getCanonicalPath();
    // Canonical paths resolve "..", and the added separator stops a sibling directory from
    // matching. For example, base "/home/u/" does not accept "/home/user/x", which a bare
    // "/home/u" prefix would.
    if (!base.endsWith(File.separator)) {base = base + File.separator;}
    return f.getCanonicalPath().startsWith(base);
  }
}
