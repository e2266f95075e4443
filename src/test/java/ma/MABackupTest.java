/*
 * Runs MABackup as a separate program against a database that each test first empties and then
 * fills from archive.mbox with MALoader. The backup goes to a backup directory under the test's
 * temporary directory. With maxfilesize left at 0 the messages go into a single messages.mbox; a
 * positive maxfilesize splits them into numbered messages.mbox.N increments tracked by
 * increments.ctl. Tests edit the copied mabackup.conf and change rows directly through Run.exec
 * and Run.query. They then check the counts MABackup prints on stderr against the files it writes.
 */
package ma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MABackup in a child JVM, on the shipped mabackup.conf, over an archive MALoader filled. */
class MABackupTest {
    @TempDir
    Path dir;

    Path backup;

    @BeforeEach
    void archiveAndBackupDirectory() throws Exception {
        // The order matters: the database is reset and the configuration copied before MALoader
        // runs, so every test starts from the same three archived messages.
        Run.resetDb();
        Run.confDir(dir);
        backup = Files.createDirectory(dir.resolve("backup"));
        load("archive.mbox");
    }

    void load(String mbox) throws Exception {
        // Both -x options are passed, so no message is held back by the spam or address checks;
        // MALoaderTest shows that checks.mbox loads all 4 messages this way.
        Run run = Run.app(dir, "MALoader", "-x=spam", "-x=address",
                          "-m=" + Path.of("src/test/resources/mail", mbox).toAbsolutePath());
        assertEquals(0, run.status, run.err);
    }

    void maxFileSize(int size) throws Exception {
        Path conf = dir.resolve("mabackup.conf");
        // The search text must match the shipped line's spacing exactly. If it does not, replace
        // changes nothing and the backup runs with maxfilesize 0.
        Files.writeString(conf, Files.readString(conf).replace("maxfilesize      = 0", "maxfilesize = " + size));
    }

    static int messagesIn(Path mbox) throws Exception {
        // Counts the mbox separator lines, which gives one per message.
        return (int) Files.readAllLines(mbox).stream().filter(l -> l.startsWith("From ")).count();
    }

    @Test
    void fullBackupWritesMessagesAndAddresses() throws Exception {
        Run run = Run.app(dir, "MABackup");
        assertEquals(0, run.status, run.err);
        assertTrue(run.err.contains("Total messages backed up:        3"), run.err);
        assertTrue(run.err.contains("Addresses backed up:             4"), run.err);
        assertEquals(3, messagesIn(backup.resolve("messages.mbox")));
        List<String> csv = Files.readAllLines(backup.resolve("addresses.csv"));
        // The file holds two comment lines followed by one line per address: 2 + 4 = 6.
        assertEquals(6, csv.size());
        assertTrue(csv.get(0).startsWith("# Created by MABackup v1.4 at "), csv.get(0));
        assertEquals("# Fields: email,name,domain,archive,self", csv.get(1));
        assertEquals("\"alice@example.com\",\"Alice Smith\",\"example.com\",\"t\",\"f\"", csv.get(2));

        Path conf = dir.resolve("mabackup.conf");
        // Pointing the address file into an old subdirectory that nothing creates makes the CSV
        // write fail, which MABackup reports before exiting with status 1.
        Files.writeString(conf, Files.readString(conf).replace("= addresses.csv", "= old/addresses.csv"));
        Run failed = Run.app(dir, "MABackup");
        assertEquals(1, failed.status);
        assertTrue(failed.err.contains("MABackup: Caught Exception:   org.gregorie.environ.CSVException"), failed.err);
    }

    @Test
    void incrementsHoldAtMostMaxFileSizeAndOnlyNewMessagesAreAdded() throws Exception {
        // With room for 3 per increment, the first run fills messages.mbox.1 with the 3 archived
        // messages. checks.mbox then adds 4 more, which the second run spreads over further
        // increments. Reloading archive.mbox adds 3 again, so the third run reports 7 already
        // saved and 3 new, and the increments hold 3 + 4 + 3 = 10 in all.
        maxFileSize(3);
        assertEquals(0, Run.app(dir, "MABackup").status);
        // the first increment is now full: the next messages must start the second
        load("checks.mbox");
        assertEquals(0, Run.app(dir, "MABackup").status);
        load("archive.mbox");
        Run third = Run.app(dir, "MABackup");
        assertTrue(third.err.contains("Messages previously saved:       7"), third.err);
        assertTrue(third.err.contains("Messages backed up :             3"), third.err);
        int total = 0;
        // Walks the increments from 1 up to the first number that has no file, checking the size
        // limit on each.
        for (int n = 1; Files.exists(backup.resolve("messages.mbox." + n)); n++) {
            int count = messagesIn(backup.resolve("messages.mbox." + n));
            assertTrue(count <= 3, "increment " + n + " holds " + count);
            total += count;
        }
        assertEquals(10, total);
        assertEquals("Consistent,yes", Files.readAllLines(backup.resolve("increments.ctl")).get(0));
    }

    @Test
    void theNextIncrementStartsAfterTheLastSavedMessageEvenWhenItIsGone() throws Exception {
        // With 2 per increment, the first run writes increments 1 and 2. The highest sdbk, the
        // last message saved, is then deleted, its addresstype rows first so that none still point
        // at it.
        maxFileSize(2);
        assertEquals(0, Run.app(dir, "MABackup").status);
        Integer last = Integer.valueOf(Run.query("select max(sdbk) from message"));
        Run.exec("delete from addresstype where mdbk = ?", last);
        Run.exec("delete from message where sdbk = ?", last);
        Run none = Run.app(dir, "MABackup");
        assertEquals(0, none.status, none.err);
        // Nothing new is backed up, and the report counts 2 messages.
        assertTrue(none.err.contains("Total messages backed up:        2"), none.err);

        load("checks.mbox");
        assertEquals(0, Run.app(dir, "MABackup").status);
        // Messages loaded after the deletion must still be picked up, so the next increment has to
        // start after the deleted sdbk.
        String saved = Files.readString(backup.resolve("messages.mbox.2")) + Files.readString(backup.resolve("messages.mbox.3"));
        assertTrue(saved.contains("Subject: Cheap stuff"), saved);
    }

    @Test
    void aDeletionForcesAFullBackup() throws Exception {
        maxFileSize(2);
        assertEquals(0, Run.app(dir, "MABackup").status);
        // A deletion event in the control table makes the next run redo the backup from the start.
        Run.exec("insert into control (event) values (?)", "deletion");
        Run run = Run.app(dir, "MABackup");
        assertTrue(run.err.contains("Full backup forced: Messages were deleted."), run.err);
        // The forced run empties the control table, and the increments come out as a fresh run
        // with 2 per file writes them: 2 and then 1.
        assertEquals("0", Run.query("select count(*) from control"));
        assertEquals(2, messagesIn(backup.resolve("messages.mbox.1")));
        assertEquals(1, messagesIn(backup.resolve("messages.mbox.2")));
    }

    @Test
    void listShowsIncrementsAndDeleteRemovesThem() throws Exception {
        maxFileSize(2);
        assertEquals(0, Run.app(dir, "MABackup").status);
        Run list = Run.app(dir, "MABackup", "-l");
        assertEquals(0, list.status, list.err);
        // The listing goes to stderr: first the configured maxfilesize, then each increment number
        // with its message count.
        assertTrue(list.err.contains("    maxfilesize      = 2"), list.err);
        assertTrue(list.err.contains("      1        2"), list.err);
        assertTrue(list.err.contains("      2        1"), list.err);

        // -x removes the increment files and the control file.
        Run delete = Run.app(dir, "MABackup", "-x");
        assertEquals(0, delete.status, delete.err);
        assertFalse(Files.exists(backup.resolve("messages.mbox.1")));
        assertFalse(Files.exists(backup.resolve("messages.mbox.2")));
        assertFalse(Files.exists(backup.resolve("increments.ctl")));
    }

    @Test
    void restoreBringsBackTheSavedAddressesAndScanOnlyReports() throws Exception {
        assertEquals(0, Run.app(dir, "MABackup").status);
        // After the backup, an extra record is appended with a comma inside its quoted name, and
        // an existing address is renamed in the database. This gives the restore one row to add
        // and one to put back.
        Files.writeString(backup.resolve("addresses.csv"),
                          "\"zed@example.org\",\"Zed, Z\",\"example.org\",\"f\",\"f\"\n",
                          java.nio.file.StandardOpenOption.APPEND);
        Run.exec("update address set name = ? where email = ?", "Changed", "bob@example.org");

        // With -s the restore only reports. The appended record is listed as number 5, after the 4
        // written by the backup, and neither change reaches the database.
        Run scan = Run.app(dir, "MABackup", "-r", "-s");
        assertEquals(0, scan.status, scan.err);
        assertTrue(scan.err.contains("5: zed@example.org \"Zed, Z\" not archived not self"), scan.err);
        assertEquals("Changed", Run.query("select name from address where email = ?", "bob@example.org"));
        assertEquals("0", Run.query("select count(*) from address where email = ?", "zed@example.org"));

        // Without -s all 5 records are read back. The renamed address gets its saved name again,
        // and the appended one is inserted with its comma kept.
        Run restore = Run.app(dir, "MABackup", "-r");
        assertTrue(restore.err.contains("Addresses read:    5"), restore.err);
        assertEquals("Bob Jones", Run.query("select name from address where email = ?", "bob@example.org"));
        assertEquals("Zed, Z", Run.query("select name from address where email = ?", "zed@example.org"));
    }

    @Test
    void aBackupLoadsBackIntoAnEmptyArchive() throws Exception {
        // Reloading the single messages.mbox into a reset database gives back the same 3 messages,
        // including the multipart one, and the same 4 addresses.
        assertEquals(0, Run.app(dir, "MABackup").status);
        Run.resetDb();
        Run run = Run.app(dir, "MALoader", "-m=" + backup.resolve("messages.mbox"));
        assertTrue(run.err.contains("             loaded: 3"), run.err);
        assertEquals("1", Run.query("select count(*) from message where multipart"));
        assertEquals("4", Run.query("select count(*) from address"));
    }
}
