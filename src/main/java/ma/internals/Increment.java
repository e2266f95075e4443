/*
 * Holds one increment's number, message count and last SDBK value, and converts them to and from
 * the line "number,messageCount,lastSDBK" that toString writes and parse reads. main is a
 * command-line check. It builds two increments, fills one by parse and the other by update, and
 * traces each state.
 */
package ma.internals;

import org.gregorie.environ.ReportError;

/*
*
* Class holds information about each chunk of messages downloaded
*
*
*/
public class Increment {
  private int	number = 0,
         messageCount = 0,
           lastSDBK = 0;
  private ReportError re = null;
  private int debug = 0;

  public Increment(int n, int d, ReportError r) {
    number = n;
    debug = d;
    re = r;
  }

  public int getIncrementNumber() {
    return number;
  }

  public int getMessageCount() {
    return messageCount;
  }

  public int getLastSDBK() {
    return lastSDBK;
  }

   public void parse(String line) {
    String[] data = line.split(",");
    // A line from toString round-trips here: "3,120,4567" sets number 3, messageCount 120 and
    // lastSDBK 4567. A field that is not an integer makes parseInt throw NumberFormatException.
    if (data.length != 3) {re.error("read invalid increment line: [" + line + "]");}
      number = Integer.parseInt(data[0]);
      messageCount = Integer.parseInt(data[1]);
      lastSDBK = Integer.parseInt(data[2]);
   }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(number); sb.append(","); sb.append(messageCount); sb.append(","); sb.append(lastSDBK);
    return sb.toString();
  }

  /**
   * Only the count and the SDBK value change; the increment number stays as it was built.
   */
  public void update(int m, int s) {
    messageCount = m;
    lastSDBK = s;
  }

  public static void main (String[] args) {
    ReportError re = new ReportError("TestIncrement");
    int debug = 3;
   
    String line1 = null;

    if (args.length != 6 || args[0].compareTo("-?") == 0) {
      re.error("usage: 'java TestIncrement inc1 msgs1 sdbk1 inc2 msgs2 sdbk2'");
    }
 
    int inc1 = Integer.parseInt(args[0]);
    // The first three arguments are joined into a line, so parse replaces the number passed to the
    // constructor.
    line1 = args[0] + "," + args[1] + "," + args[2];

    int inc2 = Integer.parseInt(args[3]);
    int msgs2 = Integer.parseInt(args[4]);
    int sdbk2 = Integer.parseInt(args[5]);
    
    // create and update first increment
    Increment run1 = new Increment(inc1, debug, re);
    re.trace("New1:    [" + run1.toString() + "]");
    run1.parse(line1);
    re.trace("Parse1:  [" + run1.toString() + "]");
   
    // create and update second increment
    Increment run2 = new Increment(inc2, debug, re);
    re.trace("New2:    [" + run2.toString() + "]");
    run2.update(msgs2, sdbk2);
    re.trace("Update2: [" + run2.toString() + "]");
 
    re.trace("inc2     " + run2.getIncrementNumber());
    re.trace("msgs2    " + run2.getMessageCount());
    re.trace("sdbk2    " + run2.getLastSDBK());
 }
}
