/*
 * Starts MASearch inside the test JVM and drives its windows with the Gui helper, which clicks
 * through a Robot as a user would. MALoader loads the archive once for the whole class from
 * archive.mbox, so the tests only read it. Each test gets a new MASearch and its control panel,
 * with System.exit trapped so the File Exit item can be checked. After each test every window is
 * disposed. Fields and combo boxes are found by their position in the component tree, so the
 * helpers below depend on the panel's layout order.
 */
package ma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/** MASearch started in this JVM as the launcher starts it, driven through its windows. */
class MASearchTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    MASearch app;
    Window main;

    @AfterAll
    static void allowExit() {
        // Removed after the last test, because trapExit replaces the JVM's security manager for
        // the whole run.
        Gui.releaseExit();
    }

    @BeforeAll
    static void archive(@TempDir Path dir) throws Exception {
        Run.useAngusMailcap();
        Run.resetDb();
        Run.confDir(dir);
        // One load serves every test, so no test may change the archive.
        Run.app(dir, "MALoader", "-m=" + Path.of("src/test/resources/mail/archive.mbox").toAbsolutePath());
    }

    @BeforeEach
    void start() throws Exception {
        // The trap is set before run starts the program, so an exit from any window only records
        // its status.
        Gui.trapExit();
        app = new MASearch();
        app.run(new String[0]);
        // Waits until the control panel is showing before any test touches it.
        main = Gui.window("Mail Archive search control panel");
    }

    @AfterEach
    void stop() throws Exception {
        app.unsetMessageWindow();
        Gui.closeAll();
    }

    List<JTextField> fields() {
        // In tree order: 0 is the search user, 1 to 3 are the address, subject and body terms, 4
        // and 5 are the first and last dates, and the last field is the status line.
        return Gui.all(main, JTextField.class);
    }

    /** The text field beside a search term's combo box: 0 address, 1 subject, 2 body. */
    JTextField term(int i) {
        return fields().get(1 + i);
    }

    JComboBox<?> selector(int i) {
        // Combo boxes in tree order: 0 address, 1 subject, 2 body.
        return Gui.all(main, JComboBox.class).get(i);
    }

    String status() {
        return fields().get(fields().size() - 1).getText();
    }

    /**
     * Clicks Search and reads the status line, which holds either the match count or an error.
     */
    String search() throws Exception {
        Gui.click(main, "Search");
        return status();
    }

    void match(int term, String entry, String text) throws Exception {
        Gui.choose(selector(term), entry);
        // Choosing a Match entry makes the term's field editable, and the text is set only after
        // that.
        Gui.until("editable", () -> term(term).isEditable());
        term(term).setText(text);
    }

    @Test
    void startsWithTheSearchUserAndTheArchiveDates() throws Exception {
        // The user field starts with the search user, and the date fields with the archive's first
        // and last dates.
        assertEquals("search@localhost", fields().get(0).getText());
        assertEquals("2026-01-05", fields().get(4).getText());
        assertEquals("2026-01-07", fields().get(5).getText());
    }

    @Test
    void searchesByAddressSubjectBodyAndDates() throws Exception {
        // Terms combine. The address pattern alone matches 4, and adding the body term narrows
        // that to 2. With both set back to Unused, the subject prefix gives 2. With no term at
        // all, the date range of 2026-01-06 alone gives 4.
        match(0, "Match e-mail", "%@example.org");
        assertEquals("4 messages matched", search());
        match(2, "Match body", "bananas");
        assertEquals("2 messages matched", search());
        Gui.choose(selector(0), "Unused");
        Gui.choose(selector(2), "Unused");
        match(1, "Match subject", "cherr");
        assertEquals("2 messages matched", search());
        Gui.choose(selector(1), "Unused");
        fields().get(4).setText("2026-01-06");
        fields().get(5).setText("2026-01-06");
        assertEquals("4 messages matched", search());
        fields().get(4).setText("2026-13-45");
        // An impossible month and day are rejected with a message in the status line instead of a
        // count.
        assertEquals("Error in first date: must be a valid date in yyyy-mm-dd format", search());
    }

    @Test
    void picksAnAddressOrASubjectFromTheirLists() throws Exception {
        Gui.choose(selector(0), "Select address");
        Window addresses = Gui.window("address selection list, sorted by Email");
        JTable table = Gui.find(addresses, JTable.class, t -> true);
        assertEquals("alice@example.com", table.getValueAt(0, 0));
        // The window title names the sort key, so waiting for a title with Name or Domain shows
        // that the list has been re-sorted.
        Gui.menu(addresses, "View", "Sort by personal name");
        Gui.window("sorted by Name");
        assertEquals("Alice Smith", table.getValueAt(0, 1));
        Gui.menu(addresses, "View", "Sort by domain name");
        Gui.window("sorted by Domain");
        assertEquals("carol@example.net", table.getValueAt(1, 0));
        // Clicking a row picks it: the list closes, and the address term shows the personal name,
        // which matches 1 message.
        Gui.clickRow(table, 1);
        Gui.until("address picked", () -> !addresses.isShowing());
        assertEquals("Carol White", term(0).getText());
        assertEquals("1 messages matched", search());

        Gui.choose(selector(1), "Select subject");
        Window subjects = Gui.window("subject selection list");
        JTable list = Gui.find(subjects, JTable.class, t -> true);
        // Row 1 of the subject list is Bananas, and picking it fills the subject term.
        assertEquals("Bananas", list.getValueAt(1, 0));
        Gui.clickRow(list, 1);
        Gui.until("subject picked", () -> !subjects.isShowing());
        assertEquals("Bananas", term(1).getText());
        assertEquals("1 messages matched", search());

        // with the keyboard: the down arrow picks the first subject
        Gui.choose(selector(1), "Select subject");
        Window again = Gui.window("subject selection list");
        JTable keys = Gui.find(again, JTable.class, t -> true);
        // The table is given focus on the event thread, and the test waits until it holds focus,
        // because the key goes to the focused component.
        SwingUtilities.invokeAndWait(keys::requestFocusInWindow);
        Gui.until("list focused", keys::isFocusOwner);
        // One press of the down arrow picks the first subject and closes the list.
        Gui.key(KeyEvent.VK_DOWN);
        Gui.until("subject picked with a key", () -> !again.isShowing());
        assertEquals("Apples", term(1).getText());
    }

    @Test
    void showsTheMatchesOrSaysThereAreNone() throws Exception {
        match(2, "Match body", "no such text");
        assertEquals("0 messages matched", search());
        Gui.click(main, "Show Matches");
        // With no matches, Show Matches opens an Information dialog instead of a list. dismiss
        // clicks OK and returns the dialog's message.
        assertEquals("No messages are available", Gui.dismiss("Information"));

        // Only the body text changes, because the selector still says Match body.
        term(2).setText("cherries");
        assertEquals("2 messages matched", search());
        Gui.click(main, "Show Matches");
        JTable table = Gui.find(Gui.window("Mail Archive selected messages"), JTable.class, t -> true);
        // The columns are the other party, the subject and the date. The first row is from a
        // sender and the second is to a recipient.
        assertEquals("From: Bob Jones", table.getValueAt(0, 0));
        assertEquals("Cherries", table.getValueAt(0, 1));
        assertEquals("2026-01-07 12:00:00", table.getValueAt(0, 2));
        assertEquals("To: Alice Smith", table.getValueAt(1, 0));
    }

    Window openMessage(String subject) throws Exception {
        match(1, "Match subject", subject);
        // The status is not checked, and the first matching row is the one opened.
        search();
        Gui.click(main, "Show Matches");
        JTable table = Gui.find(Gui.window("Mail Archive selected messages"), JTable.class, t -> true);
        Gui.clickRow(table, 0);
        return Gui.window("Mail Archive message");
    }

    @Test
    void viewsAMessage() throws Exception {
        Window message = openMessage("bananas");
        // Text components in tree order: subject, date, a Yes field and the body.
        List<String> texts = Gui.all(message, JTextComponent.class).stream()
            .map(JTextComponent::getText).collect(Collectors.toList());
        assertEquals("Bananas", texts.get(0));
        assertEquals("2026-01-06 11:00:00", texts.get(1));
        assertEquals("Yes", texts.get(2));
        assertTrue(texts.get(3).startsWith("The body mentions bananas."), texts.get(3));
        // The first table lists one address on its first row, and the second holds 3 rows.
        List<JTable> people = Gui.all(message, JTable.class);
        assertEquals("carol@example.net", people.get(0).getValueAt(0, 0));
        assertEquals(3, people.get(1).getRowCount());
    }

    @Test
    void sendsTheMessageToTheSearchUser() throws Exception {
        // the smtp_user and smtp_password of the tests' mailarchive.conf
        mail.setUser("search@localhost", "search", "search");
        // This is a system property, not a -D option, because MASearch runs in this JVM; it stays
        // set for any later test.
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        Window message = openMessage("apples");
        Gui.click(message, "Send to user");
        // The message window closes once sending is done.
        Gui.until("sent", () -> !message.isShowing());
        MimeMessage sent = mail.getReceivedMessages()[0];
        // The copy goes from the archive address to the search user with Archived: before the
        // subject. Its second part is the original message, named after its subject plus .eml.
        assertEquals("Archived: Apples", sent.getSubject());
        assertEquals("archive@localhost", sent.getFrom()[0].toString());
        assertEquals("search@localhost", sent.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) sent.getContent();
        assertEquals("Apples.eml", parts.getBodyPart(1).getFileName());
        MimeMessage original = (MimeMessage) parts.getBodyPart(1).getContent();
        assertEquals("Apples", original.getSubject());
    }

    @Test
    void resetsShowsHelpAndAboutAndExits() throws Exception {
        match(0, "Match e-mail", "%alice%");
        search();
        Gui.menu(main, "File", "Reset search terms");
        // Reset empties the status line, makes the term read-only again and puts its selector back
        // to Unused.
        Gui.until("reset", () -> status().isEmpty() && !term(0).isEditable());
        assertEquals("Unused", selector(0).getSelectedItem());

        Gui.menu(main, "Help", "Description");
        Window help = Gui.window("MASearch help");
        // The help text must describe Show matches.
        assertTrue(Gui.find(help, JEditorPane.class, p -> true).getText().contains("Show matches"));
        Gui.click(help, "Close");

        Gui.menu(main, "Help", "About");
        // dismiss returns the About dialog's text and closes it.
        assertEquals("MASearch v1.5, (c) Alex Sample 2008-2010", Gui.dismiss("About MASearch"));

        // Setting the trap again also clears any status recorded earlier.
        Gui.trapExit();
        Gui.menu(main, "File", "Exit");
        // Exit asks for status 0 and hides the control panel; the trapped exit keeps the test JVM
        // alive.
        Gui.until("exit", () -> Gui.exitStatus != null);
        assertEquals(0, Gui.exitStatus);
        assertFalse(main.isShowing());
    }
}
