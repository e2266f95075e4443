/*
 * Shows a from field, a "to" label and a to field in one horizontal row, and moves their text to
 * and from a held DateRange.
 */
package ma.internals;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.gregorie.environ.ReportError;

public class DateRangeInput extends JPanel {

  /**
  *
  * Class to input two dates
  *
  */
  private static final long serialVersionUID = 8079279931035715383L;

  private JTextField fromDate = null,
                  toDate = null;

  private DateRange range = null;

  int debug = 0;
  ReportError re = null;

  public DateRangeInput(int d, ReportError r) {
    debug = d;
    re = r;

    range = new DateRange();
    fromDate = new JTextField(10);
    toDate = new JTextField(10);
 
    Box box = Box.createHorizontalBox();
    box.add(fromDate);

    JLabel l = new JLabel("  to  ");
    box.add(l);

    box.add(toDate);
    add(box);
  }

  /**
   * Returns the held object itself, not a copy, so each call also changes any range a caller got
   * earlier.
   */
  public DateRange getValues() {
    range.setStart(fromDate.getText());
    range.setEnd(toDate.getText());
    if (debug > 1) {re.trace(range + " = getValues()");}
    return range;
  }

  /**
   * The passed range becomes the held one, so later getValues calls write into the caller's
   * object.
   */
  public void setValues(DateRange newperiod) {
  if (debug > 1) {re.trace("setValues(" + newperiod + ")");}
  range = newperiod;
  fromDate.setText(range.getStart());
  toDate.setText(range.getEnd());
  }
}
