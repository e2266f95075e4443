package ma;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

/** Test helper: drives the Swing windows of the running program with the mouse, as a user. */
public class Gui {
    private static Robot robot;

    /** The exit status the program asked for, or null; exits are trapped, not done. */
    static volatile Integer exitStatus = null;

    static Robot robot() throws AWTException {
        if (robot == null) {
            robot = new Robot();
            robot.setAutoDelay(40);
        }
        return robot;
    }

    /** Traps System.exit so that a program's Exit can be checked without ending the tests. */
    @SuppressWarnings("removal")
    static void trapExit() {
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status + " trapped by the test");
            }
        });
    }

    @SuppressWarnings("removal")
    static void releaseExit() {
        System.setSecurityManager(null);
    }

    /** Waits up to ten seconds for a condition. */
    static void until(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (onEdt(condition)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static boolean onEdt(BooleanSupplier condition) throws Exception {
        boolean[] result = new boolean[1];
        SwingUtilities.invokeAndWait(() -> result[0] = condition.getAsBoolean());
        return result[0];
    }

    /** The showing window whose title contains the text, once there is one. */
    static Window window(String title) throws Exception {
        Window[] found = new Window[1];
        until("window " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && title(w).contains(title)) found[0] = w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String title(Window w) {
        return w instanceof JFrame ? ((JFrame) w).getTitle()
               : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
    }

    /** All components of a type under a container, in tree order. */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        if (root instanceof JFrame && ((JFrame) root).getJMenuBar() != null) {
            found.addAll(all(((JFrame) root).getJMenuBar(), type));
        }
        if (root instanceof JMenu) {
            for (Component c : ((JMenu) root).getMenuComponents()) {
                if (type.isInstance(c)) found.add(type.cast(c));
            }
        }
        return found;
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> which) {
        return all(root, type).stream().filter(which).findFirst()
            .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " found"));
    }

    static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
        return find(root, type, b -> text.equals(b.getText()));
    }

    /** Clicks the mouse at a point of a component. */
    static void clickAt(Component c, int x, int y) throws Exception {
        Point p = new Point();
        SwingUtilities.invokeAndWait(() -> {
            Point origin = c.getLocationOnScreen();
            p.setLocation(origin.x + x, origin.y + y);
        });
        robot().mouseMove(p.x, p.y);
        robot().mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot().mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot().waitForIdle();
    }

    static void key(int code) throws Exception {
        robot().keyPress(code);
        robot().keyRelease(code);
        robot().waitForIdle();
    }

    static void click(Component c) throws Exception {
        clickAt(c, c.getWidth() / 2, c.getHeight() / 2);
    }

    /** Clicks a button by its text. */
    static void click(Container root, String text) throws Exception {
        click(button(root, AbstractButton.class, text));
    }

    /** Opens a menu of a window and clicks one of its items. */
    static void menu(Window w, String menu, String item) throws Exception {
        click(button(w, JMenu.class, menu));
        JMenuItem entry = button(button(w, JMenu.class, menu), JMenuItem.class, item);
        until("menu item " + item, entry::isShowing);
        click(entry);
    }

    static void clickRow(JTable table, int row) throws Exception {
        Rectangle r = new Rectangle();
        SwingUtilities.invokeAndWait(() -> r.setBounds(table.getCellRect(row, 0, true)));
        clickAt(table, r.x + r.width / 2, r.y + r.height / 2);
    }

    /** Picks an entry of a combo box with the mouse. */
    static void choose(JComboBox<?> box, String entry) throws Exception {
        click(box);
        ComboPopup popup = (ComboPopup) box.getUI().getAccessibleChild(box, 0);
        JList<?> list = popup.getList();
        until("combo box list", list::isShowing);
        int index = -1;
        for (int i = 0; i < box.getItemCount(); i++) {
            if (entry.equals(box.getItemAt(i))) index = i;
        }
        Rectangle r = list.getCellBounds(index, index);
        clickAt(list, r.x + r.width / 2, r.y + r.height / 2);
    }

    /** The message of the showing option pane whose title contains the text, which is closed. */
    static String dismiss(String title) throws Exception {
        Window dialog = window(title);
        String message = String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage());
        // Under Xvfb a click can land before the new dialog takes input: click again if it stays.
        for (int tries = 0; tries < 4 && onEdt(dialog::isShowing); tries++) {
            click(dialog, "OK");
            for (int i = 0; i < 60 && onEdt(dialog::isShowing); i++) Thread.sleep(50);
        }
        until(title + " closed", () -> !dialog.isShowing());
        return message;
    }

    /** Disposes of every window left by a test. */
    static void closeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }
}
