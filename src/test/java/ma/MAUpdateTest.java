/*
 * Drives the MAUpdate Swing application inside the test JVM against the PostgreSQL test archive,
 * and checks both what its windows show and what ends up in the archive's tables. Each test first
 * calls start, which empties the archive, loads archive.mbox through MALoader in child JVMs,
 * starts MAUpdate and finds its address table. After each test, stop tears the application down.
 * The conf directory and the exit trap are set up once for the whole class.
 */
package ma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MAUpdate started in this JVM as the launcher starts it, driven through its windows. */
class MAUpdateTest {
    /**
     * Set once in trapExit and shared by every test: it is the working directory of each child
     * MALoader run, and holds the copied maloader.conf and mabackup.conf.
     */
    static Path dir;

    /**
     * JUnit makes a new instance per test method, so these three fields are filled by that test's
     * start call.
     */
    MAUpdate app;
    Window main;
    JTable addresses;

    @BeforeAll
    static void trapExit(@TempDir Path tmp) throws Exception {
        // confDir is called with no extra lines, so the child JVMs see the shipped conf files
        // unchanged.
        dir = Run.confDir(tmp);
        // Called once before all tests and undone in allowExit after them;
        // showsHelpAndAboutAndExits reads the status of File > Exit from Gui.exitStatus while the
        // test JVM is still running.
        Gui.trapExit();
    }

    @AfterAll
    static void allowExit() {
        Gui.releaseExit();
    }

    /**
     * Each pass runs MALoader in a child JVM over the same mailbox, so times sets how many copies
     * of its messages are loaded.
     */
    static void load(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Run.app(dir, "MALoader", "-m=" + Path.of("src/test/resources/mail/archive.mbox").toAbsolutePath());
        }
    }

    /**
     * The order matters: the reset comes before the loads so the counts asserted later start from
     * an empty archive, and the loads come before MAUpdate starts so its first list already shows
     * them.
     */
    void start(int loads) throws Exception {
        Run.resetDb();
        load(loads);
        app = new MAUpdate();
        app.run(new String[0]);
        // The main window is found by its title, which names the current sort order; its first
        // JTable is the address list.
        main = Gui.window("Mail Archive address list, sorted by Email");
        addresses = Gui.find(main, JTable.class, t -> true);
    }

    @AfterEach
    void stop() throws Exception {
        // Releases app's database connection and the dialogues it holds before the windows are
        // closed, so the next test's new MAUpdate and its title lookups do not meet this test's
        // windows.
        app.getModel().disconnect();
        app.unsetAddressDialogue();
        app.unsetMessageWindow();
        Gui.closeAll();
    }

    /**
     * Clicks the row whose first column equals email; if no row matches, nothing is clicked and
     * the dialogue lookup still runs.
     */
    Window open(String email) throws Exception {
        for (int row = 0; row < addresses.getRowCount(); row++) {
            if (email.equals(addresses.getValueAt(row, 0))) Gui.clickRow(addresses, row);
        }
        return Gui.window("Mail Archive address maintenance");
    }

    static AbstractButton button(Window w, String text) {
        return Gui.button(w, AbstractButton.class, text);
    }

    @Test
    void startsWithTheAddressesInEmailOrder() throws Exception {
        start(1);
        // archive.mbox yields four addresses; in e-mail order alice is row 0 and dave row 3, and
        // column 2 holds the archive flag as a Boolean.
        assertEquals(4, addresses.getRowCount());
        assertEquals("alice@example.com", addresses.getValueAt(0, 0));
        assertEquals("dave@example.org", addresses.getValueAt(3, 0));
        assertEquals(Boolean.TRUE, addresses.getValueAt(0, 2));
    }

    @Test
    void sortsByNameAndDomainAndReloads() throws Exception {
        start(1);
        Gui.menu(main, "View", "Sort by personal name");
        // Waiting on the new title confirms that the sort has reached the window before the rows
        // are read.
        Gui.window("sorted by Name");
        assertEquals("Alice Smith", addresses.getValueAt(0, 1));
        // Column 1 of dave's row holds his e-mail address rather than a personal name.
        assertEquals("dave@example.org", addresses.getValueAt(3, 1));
        Gui.menu(main, "View", "Sort by domain name");
        Gui.window("sorted by Domain");
        assertEquals("carol@example.net", addresses.getValueAt(1, 0));
        Gui.menu(main, "View", "Sort by e-mail address");
        Gui.window("sorted by Email");
        // checks.mbox is loaded while MAUpdate is running; the list only grows after File >
        // Reload, from 4 to 7 rows, with ann sorting second.
        Run.app(dir, "MALoader", "-m=" + Path.of("src/test/resources/mail/checks.mbox").toAbsolutePath());
        Gui.menu(main, "File", "Reload addresses");
        Gui.until("reloaded", () -> addresses.getRowCount() == 7);
        assertEquals("ann@example.test", addresses.getValueAt(1, 0));
    }

    @Test
    void showsAnAddressWithItsLatestOrAllMessages() throws Exception {
        // Five loads give alice 12 messages in the first view and 15 once All messages is chosen.
        start(5);
        Window dialogue = open("alice@example.com");
        JTable messages = Gui.find(dialogue, JTable.class, t -> true);
        // Text field 1 holds the name and text fields 2 and 3 the counts 5 and 10; checkbox 0 is
        // the archive flag, which is set, and checkbox 1 is clear.
        assertEquals("Alice Smith", Gui.all(dialogue, JTextField.class).get(1).getText());
        assertTrue(Gui.all(dialogue, JCheckBox.class).get(0).isSelected());
        assertFalse(Gui.all(dialogue, JCheckBox.class).get(1).isSelected());
        assertEquals("5", Gui.all(dialogue, JTextField.class).get(2).getText());
        assertEquals("10", Gui.all(dialogue, JTextField.class).get(3).getText());
        assertEquals(12, messages.getRowCount());
        assertEquals("Apples", messages.getValueAt(0, 1));
        // Apply starts disabled; choosing All messages enables it and disables All messages
        // itself.
        assertFalse(button(dialogue, "Apply").isEnabled());

        Gui.click(dialogue, "All messages");
        Gui.until("all messages", () -> messages.getRowCount() == 15);
        assertTrue(button(dialogue, "Apply").isEnabled());
        assertFalse(button(dialogue, "All messages").isEnabled());
    }

    @Test
    void appliesANewNameAndDropsTheMessagesOfAnAddressNoLongerArchived() throws Exception {
        start(1);
        Window dialogue = open("dave@example.org");
        Gui.all(dialogue, JTextField.class).get(1).setText("Dave Doe");
        Gui.click(dialogue, "Apply");
        Gui.until("name shown", () -> "Dave Doe".equals(addresses.getValueAt(3, 1)));
        assertEquals("Dave Doe", Run.query("select name from address where email = ?", "dave@example.org"));
        // archive.mbox loads three messages, and renaming an address removes none of them.
        assertEquals("3", Run.query("select count(*) from message"));

        // carol is the only sender of Bananas: no longer archived, that message goes
        dialogue = open("carol@example.net");
        Gui.click(Gui.all(dialogue, JCheckBox.class).get(0));
        Gui.click(dialogue, "Apply");
        // In e-mail order carol is row 2; clearing her archive flag takes the message count from 3
        // to 2.
        Gui.until("flag shown", () -> Boolean.FALSE.equals(addresses.getValueAt(2, 2)));
        assertEquals("f", Run.query("select archive from address where email = ?", "carol@example.net"));
        assertEquals("2", Run.query("select count(*) from message"));
        assertEquals("0", Run.query("select count(*) from subject where text = ?", "Bananas"));
    }

    @Test
    void deletesAnAddressWhoseMessagesCanAllGo() throws Exception {
        start(1);
        Window dave = open("dave@example.org");
        // dave's Delete is disabled; carol's is enabled, and using it leaves 3 addresses and 2
        // messages.
        assertFalse(button(dave, "Delete").isEnabled());
        Gui.click(dave, "Cancel");
        Gui.until("closed", () -> !dave.isShowing());

        Window carol = open("carol@example.net");
        Gui.click(carol, "Delete");
        Gui.until("deleted", () -> addresses.getRowCount() == 3);
        assertEquals("0", Run.query("select count(*) from address where email = ?", "carol@example.net"));
        assertEquals("2", Run.query("select count(*) from message"));
        assertEquals("4", Run.query("select count(*) from addresstype"));
    }

    @Test
    void viewsAndDeletesAMessage() throws Exception {
        start(1);
        Window dialogue = open("bob@example.org");
        JTable messages = Gui.find(dialogue, JTable.class, t -> true);
        // bob's third message is Cherries; deleting it through the message window takes his table
        // from 3 rows to 2, drops its subject and logs one deletion event in control.
        assertEquals("Cherries", messages.getValueAt(2, 1));
        Gui.clickRow(messages, 2);
        Window message = Gui.window("Mail Archive message");
        assertEquals("Cherries", Gui.all(message, JTextField.class).get(0).getText());
        Gui.click(message, "Delete message");
        Gui.until("deleted", () -> messages.getRowCount() == 2);
        assertEquals("0", Run.query("select count(*) from subject where text = ?", "Cherries"));
        assertEquals("2", Run.query("select count(*) from message"));
        assertEquals("6", Run.query("select count(*) from addresstype"));
        assertEquals("1", Run.query("select count(*) from control where event = ?", "deletion"));
    }

    @Test
    void rebuildsDomainsAndTidiesAddressesAndSubjects() throws Exception {
        start(1);
        // Every domain is overwritten and an address with no messages (sdbk 1000) and an unused
        // subject (sdbk 1001) are added. Rebuilding then reports 5 addresses (4 loaded plus 1
        // added), and tidying removes 1 address and 1 subject, leaving 3 subjects.
        Run.exec("update address set domain = ?", "wrong");
        Run.exec("insert into address (sdbk, email, name, domain, archive, self) values (?, ?, ?, ?, ?, ?)",
                 1000, "old@example.org", "Old", "example.org", true, false);
        Run.exec("insert into subject (sdbk, text) values (?, ?)", 1001, "Unused subject");

        Gui.menu(main, "Tools", "Rebuild domain list");
        assertEquals("5 addresses processed", Gui.dismiss("Rebuild domain list"));
        assertEquals("example.net", Run.query("select domain from address where email = ?", "carol@example.net"));
        Gui.menu(main, "Tools", "Tidy address list");
        assertEquals("1 addresses deleted", Gui.dismiss("Tidy address list"));
        assertEquals("0", Run.query("select count(*) from address where email = ?", "old@example.org"));
        Gui.menu(main, "Tools", "Tidy subject list");
        // The dialogue title capitalises Subject, unlike the menu item.
        assertEquals("1 subjects deleted", Gui.dismiss("Tidy Subject list"));
        assertEquals("3", Run.query("select count(*) from subject"));
    }

    @Test
    void showsHelpAndAboutAndExits() throws Exception {
        start(1);
        Gui.menu(main, "Help", "Description");
        Window help = Gui.window("MAUpdate help");
        assertTrue(Gui.find(help, JEditorPane.class, p -> true).getText().contains("Tidy"));
        Gui.click(help, "Close");
        Gui.menu(main, "Help", "About");
        assertEquals("MAUpdate v1.2, (c) Alex Example 2008,2009", Gui.dismiss("About MAUpdate"));
        // Cleared before Exit so that the wait below only ends on the status that this exit sets.
        Gui.exitStatus = null;
        Gui.menu(main, "File", "Exit");
        Gui.until("exit", () -> Gui.exitStatus != null);
        assertEquals(0, Gui.exitStatus);
    }
}
