/*
 * Builds the frame that lists archived addresses, with a File menu to reload or hide it and a View
 * menu to pick the sort order. The constructor registers the frame with the model and sizes it
 * from screen percentages, and addContent must be called next, because setMenu and deselect use
 * the menu items and table that only addContent creates. Each menu item gets its own
 * AddressWindowAction carrying a request code, and dispose unregisters the frame from the model.
 */
package ma.internals;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.gregorie.environ.ReportError;

/**
 * This class is used to construct the addresses
 * frame. The frame displays a scrolling list of
 * archived addresses.
 * MenuItems allow the addresses to be sorted by
 * email address, domain name or personal name.
 */

public class AddressWindow extends JFrame {
  private static final long   serialVersionUID = -6963759711516563748L;

  /**
   * These four values are percentages of the screen size, turned into pixels by setSize: on a
   * 1920x1080 screen the frame starts at x 384, y 108 and is 960 wide and 648 high.
   */
  private static double       OFFSET_H         = 20.0;
  private static double       OFFSET_V         = 10.0;
  private static double       FRAME_W          = 50.0;
  private static double       FRAME_D          = 60.0;
  /**
   * Passed to AddressTable together with the pixel width when the table is built in addContent.
   */
  private static int          ADDRESSES        = 25;

  private MAApplication       theApp           = null;
  private MAModel             model            = null;
  private SearchTermInput     sti              = null;
  private JMenu               fileMenu         = null;
  private JMenuItem           reload           = null;
  private JMenuItem           quit             = null;
  private JMenu               viewMenu         = null;
  private JMenuItem           emailOrder       = null;
  private JMenuItem           domainOrder      = null;
  private JMenuItem           nameOrder        = null;
  private AddressTable        addressTable     = null;
  private int                 width            = 0;
  private int                 debug            = 0;
  private ReportError         re               = null;

  public AddressWindow(MAApplication theApp,
                       SearchTermInput sti,
                       int debug,
                       ReportError re) {
    Dimension screenDim = getToolkit().getScreenSize();

    this.theApp = theApp;
    this.sti = sti;
    this.debug = debug;
    this.re = re;

    if (debug > 0) re.trace("AddressWindow constructor started");

    model = theApp.getModel();
    // The model keeps this reference until dispose sets it back to null.
    model.setAddressWindow(this);
    setBounds(
      setSize(screenDim.width,OFFSET_H),
      setSize(screenDim.height,OFFSET_V),
      setSize(screenDim.width,FRAME_W),
      setSize(screenDim.height,FRAME_D)
    );
    // Same pixel value as the frame width given to setBounds, kept so addContent can size the
    // table to match the frame.
    width = setSize(screenDim.width,FRAME_W);
    if (debug > 0) re.trace("AddressWindow constructor finished");
  }

  /**
   * This method comprises:
   *   1. build frame menu
   *   2. build the Content Pane
   *   3. add menu and content to the frame
   */

  public void addContent() {
    if (debug > 0) re.trace("addContent() - AddressWindow menu");
    /*
     * Build the File menu.
     */
    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);

    fileMenu = new JMenu("File");

    reload = new JMenuItem("Reload addresses");
    reload.addActionListener(
      new AddressWindowAction(theApp,
                              this,
                              AddressWindowAction.RELOAD_RQST,
                              debug,
                              re));
    fileMenu.add(reload);
    quit = new JMenuItem("Exit address selection");
    quit.addActionListener(
      new AddressWindowAction(theApp,
                              this,
                              AddressWindowAction.EXIT_RQST,
                              debug,
                              re));
    fileMenu.add(quit);

    /*
     * Build the View menu.
     */
    viewMenu = new JMenu("View");
    emailOrder = new JMenuItem("Sort by e-mail address");
    emailOrder.addActionListener(
      new AddressWindowAction(theApp,
                              this,
                              AddressWindowAction.EMAIL_RQST,
                              debug,
                              re));
    viewMenu.add(emailOrder);
    domainOrder = new JMenuItem("Sort by domain name");
    domainOrder.addActionListener(
      new AddressWindowAction(theApp,
                              this,
                              AddressWindowAction.DOMAIN_RQST,
                              debug,
                              re));
    viewMenu.add(domainOrder);
    nameOrder = new JMenuItem("Sort by personal name");
    nameOrder.addActionListener(
      new AddressWindowAction(theApp,
                              this,
                              AddressWindowAction.NAME_RQST,
                              debug,
                              re));
    viewMenu.add(nameOrder);
    // Starts the View menu in the state AddressWindowAction sets after an email sort: the e-mail
    // item is disabled and the other two are enabled.
    setMenu(false,true,true);

    menuBar.add(fileMenu);
    menuBar.add(viewMenu);
    if (debug > 1) re.trace("addContent() - menu structure built");

    /*
     * Build the frame content pane.
     * Contains a vertical Box and the scrolling address list.
     */
    BorderFactory.createLineBorder(Color.black);
    Box box = Box.createVerticalBox();

    if (debug > 1) re.trace("addContent() - filling AddressWindow content pane");
    Container container = getContentPane();
    container.add(box);
    AddressSelectionListener listener =
      new AddressSelectionListener(theApp,
                                   sti,
                                   debug,
                                   re);
    // The table gets the frame width worked out in the constructor and the selection listener
    // built just above, which carries the search term input.
    addressTable = new AddressTable(theApp,
                                    width,
                                    ADDRESSES,
                                    listener,
                                    false,
                                    false,
                                    debug,
                                    re);
    container.add(addressTable.getScrollPane());
    if (debug > 1) re.trace("addContent() - AddressWindow content pane complete");
    if (debug > 0) re.trace("addContent() - AddressWindow finished");
  }

  /**
   * Externally accessible method to clear all address selection.
   */

  public void deselect() {
    // Needs addContent to have run first, since addressTable is null until then.
    addressTable.deselect();
    // Telling the table its data changed makes the cleared selection show at once.
    addressTable.fireTableDataChanged();
  }

  /**
   * Do the housekeeping before disposing an address window
   * instance.
   */

  public void dispose() {
    if (debug > 0) re.trace("AddressWindow.dispose() called");

    // Unregisters before the frame is released, so the model no longer holds a window that has
    // been disposed.
    model.setAddressWindow(null);
    super.dispose();
  }

  /**
   * The View menu items have to enabled in a sequence related
   * to the current sort order.
   */

  public void setMenu(boolean emailActive,
                 boolean domainActive,
                 boolean nameActive) {
    // Each item is both enabled and armed from the same flag; the items exist only after
    // addContent, so calling this earlier fails on a null field.
    emailOrder.setEnabled(emailActive);
    emailOrder.setArmed(emailActive);

    domainOrder.setEnabled(domainActive);
    domainOrder.setArmed(domainActive);

    nameOrder.setEnabled(nameActive);
    nameOrder.setArmed(nameActive);
  }

  /**
   * Just set the window title.
   */

  public void setTitle(String theTitle) {
    // Callers pass only the sort order wording, and this override puts the fixed prefix in front
    // of it.
    super.setTitle("Mail Archive address selection list, sorted by "
                   +theTitle);
  }

  /**
   * Convert a percentage of a screen dimension into pixels.
   */

  private int setSize(int dim,double percent) {
    // Math.round gives a long, which is narrowed to int; for example 768 at 60 percent is 460.8,
    // which rounds to 461.
    long result = Math.round(dim*percent/100.0);
    return (int) result;
  }
}
/* ====================  End of AddressWindow class  ==================== */
