/*
 * Feeds mbox files to MAFixMessages on standard input and compares standard output with the input
 * after the expected header repairs. The first test also checks the repair counts on stderr. It
 * then loads the repaired output with MALoader into a reset database. The second test covers a
 * line that grows to fill the buffer and a file whose last line has no newline.
 */
package ma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MAFixMessages as a filter from stdin to stdout, then its output loaded by MALoader. */
class MAFixMessagesTest {
    @TempDir
    Path dir;

    @Test
    void repairsHeadersAndCopiesTheRestUnchanged() throws Exception {
        Run.confDir(dir);
        Path in = Path.of("src/test/resources/mail/repair.mbox");
        // The file becomes standard input, and no JVM options are added.
        Run run = Run.app(dir, in.toFile(), List.of(), "MAFixMessages");
        assertEquals(0, run.status, run.err);
        String original = Files.readString(in);
        // Each replace stands for one header repair; every other byte must come through unchanged.
        String expected = original
            .replace("To: undisclosed-recipients:;", "To: undisclosed-recipients@localhost,")
            .replace("To: alice@example.com; carol@example.net", "To: alice@example.com, carol@example.net")
            .replace("Cc: dave@example.org,, eve@example.com", "Cc: dave@example.org,  eve@example.com")
            .replace("Content-Transfer-Encoding: 7-bit", "Content-Transfer-Encoding: 7bit")
            .replace("charset=MACINTOSH", "charset=UTF-8")
            // a folded address list is repaired on its continuation line too
            .replace("To: alice@example.com;\n bob@example.org; carol@example.net",
                     "To: alice@example.com,\n bob@example.org, carol@example.net")
            .replace("Content-Transfer-Encoding: 8-BIT", "Content-Transfer-Encoding: 8BIT");
        // Guards the comparison: the replaces must have changed something, and the last message,
        // which needs no repair, must end the output untouched.
        assertTrue(!expected.equals(original) && expected.endsWith(
            "Subject: Clean one\nDate: Mon, 5 Jan 2026 13:00:00 +0000\n\nNothing to fix.\n\n"));
        assertEquals(expected, run.out);
        assertTrue(run.err.contains("     Messages read: 5"), run.err);
        // The per-kind counts add up to the total: 4 + 1 + 1 + 2 + 1 = 9 repairs, spread over 4 of
        // the 5 messages.
        assertTrue(run.err.contains("      repairs made: 9\n       lists fixed: 4\n      lists tidied: 1\n"
                                    + "  recipients added: 1\n   encodings fixed: 2\ncontent type fixed: 1\n"
                                    + "    Messages fixed: 4"), run.err);

        Path out = dir.resolve("out.mbox");
        Files.writeString(out, run.out);
        Run.resetDb();
        Run load = Run.app(dir, "MALoader", "-m=" + out);
        assertTrue(load.err.contains("             loaded: 5"), load.err);
        // MALoader stores the address added to the undisclosed list as a single address row.
        assertEquals("1", Run.query("select count(*) from address where email = ?",
                                    "undisclosed-recipients@localhost"));
    }

    @Test
    void aLineThatFillsTheBufferWhenRepairedAndALastLineWithoutNewlineAreKept() throws Exception {
        Run.confDir(dir);
        // The To line is 29 + 8153 = 8182 characters plus its newline. The repair turns the
        // 24-character undisclosed-recipients:; into 33 characters, so the repaired line is 8183 +
        // 9 = 8192 bytes.
        String to = "To: undisclosed-recipients:; " + "x".repeat(8153);  // 8183 bytes with its newline
        String original = "From a@example.com Mon Jan  5 12:00:00 2026\nFrom: a@example.com\n" + to
                          + "\nSubject: Long\n\nNo newline at the end";
        Path in = Files.writeString(dir.resolve("in.mbox"), original);
        Run run = Run.app(dir, in.toFile(), List.of(), "MAFixMessages");
        assertEquals(0, run.status, run.err);
        // Nothing but that one header may change, and the missing final newline must stay missing.
        assertEquals(original.replace("undisclosed-recipients:;", "undisclosed-recipients@localhost,"), run.out);
    }
}
