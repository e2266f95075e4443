/*
 * Keeps the increments of a message file in a control file and deletes increment files, which are
 * named by adding ".n" to the message file name. The control file holds a "Consistent,yes" or
 * "Consistent,no" line and one Increment line per increment. read loads the list; with no control
 * file, it starts increment 1 as consistent. update, report and the getters act on the current
 * increment, so read or addIncrement must run first. write replaces the control file with the flag
 * and every increment, in list order.
 */
package ma.internals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.gregorie.environ.ReportError;

/**
*
* Class to maintain the increment control file and allow deletion
* of increment files named <message file>.<increment number>
*
* The control file records whether the increments are consistent and,
* for each increment, its number, message count and last SDBK index.
*
*/

public class IncrementControl {
  
  /**
   * Both labels are eight characters wide, so report lines line up. report adds the counts only
   * for SAVED.
   */
  public static final String STARTING = "Starting",
                             SAVED    = "Saved   ";

  private final String CONSISTENT = "Consistent";
  private final String YES = "yes";
  private final String NO = "no";

  private BackupFile controlFile = null;
  private BackupFile messageFile = null;

  private ReportError re = null;
  private int debug = 0;

  private Vector<Increment> incrementList = null;
  private Increment currentIncrement = null;
  
  private boolean consistent = false;

  public IncrementControl(BackupFile controlFile, 
                          BackupFile messageFile, 
                          int d, 
                          ReportError r) {
    this.controlFile = controlFile;
    this.messageFile = messageFile;
    re = r;
    debug = d;
    incrementList = new Vector<Increment>(); 
  }

  /**
   * A new increment is numbered one above the current one, so after reading increments 1 to 3 it
   * gets 4. An empty list starts at 1.
   */
  public void addIncrement() {
    int number = 1;
    if (!incrementList.isEmpty()) {
      number = currentIncrement.getIncrementNumber() + 1;
    }

    Increment increment = new Increment(number, debug, re);
    incrementList.add(increment);
    currentIncrement = incrementList.lastElement();
  }

  public void deleteAllIncrements() {
    deleteIncrementsFrom(0);
  }

  /**
   * Deletes files numbered from start+1 upward and stops at the first number with no file, so any
   * files past a gap remain. With message file "mail" and start 3, it removes mail.4, mail.5 and
   * so on.
   */
  private void deleteIncrementsFrom(int start) {
    File current = null;
    String currentname = "";
    int i = start + 1;
    boolean done = false;

    while (!done) {
      currentname = incrementName(i);
      current = new File(currentname);
      if (current.exists()) {
        re.trace("Deleting: " + currentname);
        current.delete();
        i++;
      } else {done = true;}
    }
  }

  /**
   * Removes the files numbered above the current increment.
   */
  public void deleteUnknownIncrements() {
    deleteIncrementsFrom(getIncrementNumber());
  }

  public int getIncrementNumber() {
    return currentIncrement.getIncrementNumber();
  }

  public String getIncrementName() {
    return incrementName(getIncrementNumber());
  }

  public int getLastSDBK() {
    return currentIncrement.getLastSDBK();
  }

  public int getMessageCount() {
    return currentIncrement.getMessageCount();
  }

  private String incrementName(int n) {
    return messageFile.toString() + "." + n;
  }

  public boolean isConsistent() {
    return consistent;
  }

  public int read() {
    int messageCount = 0;
	  if (controlFile.exists()) {
	    try {
        FileInputStream fis = new FileInputStream(controlFile.getFile());
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        Boolean eof = false;

        while (!eof) {
          line = br.readLine();
          eof = (line == null);
          if (!eof) {
            // A line starting with "Consistent" sets the flag wherever it appears; any value other
            // than yes or no is reported. Every other line is parsed as an Increment, and its
            // message count is added to the total.
            if (line.startsWith(CONSISTENT)) {
             String[] data = line.split(",");
             if (data[1].compareTo(YES) == 0) {
              consistent = true;
             } else if (data[1].compareTo(NO) == 0) {
              consistent = false;
             } else re.error("invalid consistent line in " + controlFile.toString());
            } else {
              Increment increment = new Increment(0, debug, re);
              increment.parse(line);
              messageCount += increment.getMessageCount();
              incrementList.add(increment);
            }
          }
        }
	      br.close();
      } catch (FileNotFoundException fnfe) {
        re.error("can't find file " + controlFile.toString());
      } catch (IOException ioex) {
        re.error(ioex.getMessage() + " in " + controlFile.toString());
      }
      // The last increment read becomes the current one, so the file needs at least one increment
      // line; lastElement throws NoSuchElementException on an empty Vector.
      currentIncrement = incrementList.lastElement();
    } else {
      addIncrement();
      consistent = true;
    }

    // Returns the summed message count of all increments read, or zero when there is no control
    // file.
    return messageCount;
  }

  public void report(String state) {
    String report = state + ": ";
    String allinf = "";
    report += getIncrementName();
    if (state.compareTo(SAVED) == 0) {
      allinf = " msg " + getMessageCount() + ", sdbk " + getLastSDBK();
    }
    re.trace(report + allinf);
  }

  public void setConsistent(boolean consistent) {
    this.consistent = consistent;
  }

  public String showIncrements(String indent) {
    StringBuffer output = new StringBuffer();
    output.append(indent); output.append("Consistent? " + (consistent ? "yes" : "no") + "\n");
    // Column widths of 3, 8 and 9 match the header texts, so the numbers sit under their headings.
    output.append(indent); output.append(String.format("%3s %8s %9s\n", "Inc", "Messages", "Last SDBK"));

    for (int i=0; i < incrementList.size(); i++) {
      Increment increment = incrementList.elementAt(i);
      output.append(indent); output.append(String.format("%3d %8d %9d\n", 
      increment.getIncrementNumber(), increment.getMessageCount(), increment.getLastSDBK()));
    }

    return output.toString();
  }

  public String toString() {
    return showIncrements("");
  }

  public void update(int m, int s) {
     currentIncrement.update(m, s);
  }

  public void write() {
	  // The whole file is rewritten on each call, with the consistency line always first.
	  if (controlFile.exists()) {controlFile.delete();}
	  try {
       FileWriter fw = new FileWriter(controlFile.getFile()); 
       fw.write(CONSISTENT + "," + (consistent ? YES : NO) + "\n");

       for (int i=0; i < incrementList.size(); i++) {
         Increment increment = incrementList.elementAt(i);
         fw.write(increment.toString() + "\n");
       }
       fw.close();
     } catch (IOException ioex) {
      re.error(ioex.getMessage() + " in " + controlFile.toString());
     }
  }
}
