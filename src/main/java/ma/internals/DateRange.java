package ma.internals;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
*
* Class to hold a range of dates
*
* It holds a pair of dates in "yyyy-mm-dd" format as Strings.
*
* It will accept datetime dates presuming time "00:00:00" for the first
*  date and presuming time "23:59:59" for the last date.
*
* It will return a range of java.sql.Timestamp dates when asked for
* the start and end dates in timestamp format.
*
*/
public class DateRange {

  /**
   * Both dates are kept as date-only text; the time of day is added only when a Timestamp is
   * built.
   */
  private String startDate = null;
  private String endDate = null;
  private String error = new String();

  private final boolean FIRST = true;
  private final boolean LAST = false;

  public DateRange() {
   startDate = new String();
   endDate = new String();
  }

  public String getEnd() {
    return endDate;
  }

  public Timestamp getEndTimestamp() {
    return makeDate(endDate, LAST);
  }

  public String getError() {
    return error;
  }

  public String getStart() {
    return startDate;
  }

  public Timestamp getStartTimestamp() {
    return makeDate(startDate, FIRST);
  }

  public boolean hasErrors() {
   boolean bad = false;
   // the dates generated may include the "23:59:59", unless null is returned
   Timestamp ts1 = makeDate(startDate, FIRST);
   Timestamp ts2 = makeDate(endDate, LAST);
   // Each test assigns bad, and the chain stops at the first true one. Both dates were parsed
   // above, so if both fail, error holds the message for the last date.
   if (!(bad =(ts1 == null))
    && !(bad = (ts2 == null))
    && (bad =(ts1.compareTo(ts2) > 0))) {
    error = "Error: first date must be less than last date";
   }
   return bad;
  }

  public void setEnd(String value) {
    endDate = trimToDate(value); 
  }

  public void setStart(String value) {
   startDate = trimToDate(value);
  }

  public String toString() {
    Timestamp ts1 = makeDate(startDate, FIRST);
    Timestamp ts2 = makeDate(endDate, LAST);
    return (ts1 + " - " + ts2);
  }

  private Timestamp makeDate(String date, boolean asFirstDate) {
   Timestamp ts = null;
   String fl = (asFirstDate ? "first" : "last");

   String in;

   // add the datetime part
   if (asFirstDate) {
     in = new String (date + " 00:00:00");
   } else {
     in = new String (date + " 23:59:59");
   }

   // parse the date
   SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   // Non-lenient parsing rejects a month of 13 or a day of 32 instead of rolling it into the next
   // month or year.
   dateFormat.setLenient(false);

   // This parse returns null on failure instead of throwing, and ignores any text after the
   // seconds.
   Date parsed = dateFormat.parse(in, new ParsePosition(0));

   if (parsed == null) {
    error = "Error in " + fl + " date: must be a valid date in yyyy-mm-dd format";
   } else {
    ts = new Timestamp(parsed.getTime());
   }
   return ts;
  }

  private String trimToDate(String date) {
    // The value must not be null. If it has a blank, only the text before the blank is kept, so
    // "yyyy-mm-dd hh:mm" keeps its date part.
    int firstBlankat = date.indexOf(' ');
    // With no blank, keep at most the first 10 characters, the length of "yyyy-mm-dd".
    if (firstBlankat < 0) {firstBlankat = Math.min(date.length(), 10);}
    return date.substring(0, firstBlankat);
  }
}
