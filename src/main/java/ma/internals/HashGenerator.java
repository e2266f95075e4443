/*
 * Computes a SHA-256 digest of a string and keeps it as an upper-case hex string for getHash,
 * recording a failure for getError; same compares two such strings.
 */
package ma.internals;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.gregorie.environ.HexString;
import org.gregorie.environ.ReportError;

public class HashGenerator {

  private int debug = 0;
  private ReportError re = null;
  private final String hexDigits = "0123456789ABCDEF";

  private String hash = "*** No hash generated ***";

  private String error = "";

  public HashGenerator(int d, ReportError r) {
   debug = d;
   re = r;
  }

  public boolean generate(String message) {
  
   boolean ok = true;
   if (debug > 1) {
     re.trace("generate(text) called");
     if (debug > 2) {
       int i = message.length()-1;
       char c = message.charAt(i);
       re.trace("==========text start==========\n" +
       message + (c == '\n' ? "" : "\n") + 
       "========== text end ==========");}
   }
 
   try {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    // getBytes uses the platform default charset, so the same text can hash differently under
    // different default encodings.
    byte[] digest = md.digest(message.getBytes());
    if (debug > 2) {
     HexString hex = new HexString(digest);
     re.trace("Raw digest [" + hex + "] - " + digest.length + " bytes");}

    StringBuilder b = new StringBuilder();
    for (int i=0; i < digest.length; i++) {
     // Java bytes are signed, so negatives are shifted into 0..255. For example, byte -86 becomes
     // 170, which gives hexDigits[10] twice, "AA". The 32 digest bytes give 64 characters.
     int v = (digest[i] < 0 ? 256 + digest[i] : digest[i]);
     b.append(hexDigits.charAt(v/16));
     b.append(hexDigits.charAt(v%16));
    }

    // hash keeps its placeholder text until a generate call succeeds.
    hash = b.toString();
   } catch (NoSuchAlgorithmException nsae) {
    error = "NoSuchAlgorithmException: " + nsae.getMessage();
    ok = false;
   }

   if (debug > 0) {re.trace(ok + " = generate(text)");}
  
   return ok;
  }

  public String getError() {
    return error;
  }

  public String getHash() {
    return hash;
  }
 
  public boolean same(String hash1, String hash2) {
    // The comparison is exact and case-sensitive, so hex strings written in lower case never
    // match.
    boolean result = (hash1.compareTo(hash2) == 0);
    if (debug > 0) {re.trace(result + " = same(" + hash1 + "," + hash2 + ")");}
    return result;
  }
}
