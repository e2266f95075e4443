package ma.internals;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.gregorie.environ.ReportError;

/**
 * This class generates a JScrollPane to display the text of a message's
 * body.
 */

public class BodyText {
  MAApplication theApp = null;
  MAModel model = null;
  JTextArea bt = null;
  JScrollPane scrollPane = null;

  int debug = 0;
  ReportError re = null;

  /**
   * Build a read-only text area of the given rows and columns holding
   * the search text at the given index.
   */
  public BodyText(MAApplication theApp,
                  int rows,
                  int columns,
                  int index,
                  int debug,
                  ReportError re) {
    this.theApp = theApp;
    this.model = theApp.getModel();

    bt = new JTextArea(rows, columns);
    // index selects which of the model's search texts is shown.
    bt.setText(model.getSearchText(index));
    // The caret is moved back to the start so the scroll pane opens at the top of the text.
    bt.setCaretPosition(0);
    bt.setEditable(false);
    scrollPane = new JScrollPane(bt);
  }

  /**
   * Use this to return a JScrollPane containing the text.
   */
  public JScrollPane getScrollPane() {
    return scrollPane;
  }

}
/* ZZZZZZZ End of BodyText class */
