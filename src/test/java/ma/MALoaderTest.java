/*
 * Runs MALoader as a separate program through Run.app against the test database, which each test
 * resets first. Mail comes either from mbox files under src/test/resources/mail or from a
 * GreenMail server. GreenMail listens for SMTP, POP3 and IMAP on free ports, whose numbers are
 * passed to the child JVM as mail.*.port properties. A local name server, started once for the
 * class from the zone files in src/test/resources/dns, answers the domain checks. The tests
 * compare the summary counts MALoader prints on stderr with database contents read through
 * Run.query.
 */
package ma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/** MALoader run from its own class path in a child JVM, on the shipped maloader.conf. */
class MALoaderTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));

    @TempDir
    Path dir;

    /**
     * This path is relative to the working directory the tests run in, so each path handed to the
     * child is made absolute first.
     */
    static final Path MAIL = Path.of("src/test/resources/mail");

    static Process named;

    /** A DNS server on this machine with a zone of the tests' own (bind9's named, run as root). */
    @BeforeAll
    static void startServers(@TempDir Path zone) throws Exception {
        Run.useAngusMailcap();
        for (String f : List.of("named.conf", "example.test.zone")) {
            Files.copy(Path.of("src/test/resources/dns", f), zone.resolve(f));
        }
        // named runs in the foreground because of -g, reads named.conf from the zone directory and
        // sends all its output to named.log.
        named = new ProcessBuilder("/usr/sbin/named", "-g", "-c", "named.conf").directory(zone.toFile())
            .redirectErrorStream(true).redirectOutput(zone.resolve("named.log").toFile()).start();
        // Polls the log for up to 100 × 100 ms = 10 s until it reports running. On timeout the
        // tests go ahead regardless.
        for (int i = 0; i < 100 && !Files.readString(zone.resolve("named.log")).contains("running"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopDnsServer() throws Exception {
        // Stops the name server and waits at most ten seconds for it to end.
        named.destroy();
        named.waitFor(10, TimeUnit.SECONDS);
    }

    @BeforeEach
    void emptyArchive() throws Exception {
        Run.resetDb();
    }

    static Run load(Path dir, String... args) throws Exception {
        // Prepends the program name, so load(dir, "-s") becomes Run.app(dir, "MALoader", "-s").
        String[] all = new String[args.length + 1];
        all[0] = "MALoader";
        System.arraycopy(args, 0, all, 1, args.length);
        return Run.app(dir, all);
    }

    @Test
    void loadsAnMboxFileAndLeavesItAlone() throws Exception {
        Run.confDir(dir);
        Path mbox = MAIL.resolve("archive.mbox").toAbsolutePath();
        // The file's bytes are kept so the test can show at the end that loading leaves the mbox
        // unchanged.
        byte[] before = Files.readAllBytes(mbox);
        Run run = load(dir, "-m=" + mbox);
        assertEquals(0, run.status, run.err);
        assertTrue(run.err.contains("             loaded: 3"), run.err);
        assertEquals("3", Run.query("select count(*) from message"));
        assertEquals("1", Run.query("select count(*) from message where multipart"));
        assertEquals("3", Run.query("select count(*) from subject"));
        assertEquals("4", Run.query("select count(*) from address"));
        // Joins addresstype to address, message and subject to find how one address appears on one
        // message: here, as CC.
        assertEquals("CC", Run.query("select t.type from addresstype t join address a on a.sdbk = t.asdbk"
                                     + " join message m on m.sdbk = t.mdbk join subject s on s.sdbk = m.subject"
                                     + " where s.text = ? and a.email = ?", "Bananas", "bob@example.org"));
        assertEquals("Carol White", Run.query("select name from address where email = ?", "carol@example.net"));
        assertArrayEquals(before, Files.readAllBytes(mbox));
    }

    @Test
    void loadsFromPop3AndImapDeletingUnlessRetained() throws Exception {
        Run.confDir(dir);
        GreenMailUser user = mail.setUser("archive@localhost", "archive", "archive");
        // Splits the mbox just before each separator line, keeping that line with the message
        // after it. substring then drops the separator, so only the message text is delivered.
        for (String text : Files.readString(MAIL.resolve("archive.mbox")).split("(?m)^(?=From \\S+@)")) {
            user.deliver(GreenMailUtil.newMimeMessage(text.substring(text.indexOf('\n') + 1)));
        }
        List<String> ports = List.of("-Dmail.pop3.port=" + mail.getPop3().getPort(),
                                     "-Dmail.imap.port=" + mail.getImap().getPort());
        // -r keeps the messages on the server, so all 3 are still there after the POP3 load. The
        // IMAP load, without -r, reads the same 3 and removes them, which leaves 6 rows and an
        // empty mailbox.
        Run pop3 = Run.app(dir, null, ports, "MALoader", "-t=pop3", "-h=localhost", "-u=archive",
                           "-p=archive", "-i=INBOX", "-r");
        assertTrue(pop3.err.contains("             loaded: 3"), pop3.err);
        assertEquals(3, mail.getReceivedMessages().length);

        Run imap = Run.app(dir, null, ports, "MALoader", "-t=imap", "-h=localhost", "-u=archive",
                           "-p=archive", "-i=INBOX");
        assertTrue(imap.err.contains("             loaded: 3"), imap.err);
        assertEquals("6", Run.query("select count(*) from message"));
        assertEquals(0, mail.getReceivedMessages().length);

        Run refused = Run.app(dir, null, ports, "MALoader", "-t=pop3", "-h=localhost", "-u=archive",
                              "-p=wrongsecret", "-i=INBOX");
        assertEquals(1, refused.status);
        // A refused login ends with status 1, and the report shows the password only as asterisks.
        assertTrue(refused.err.contains("MALoader: pop3:localhost,archive,******** - "), refused.err);
    }

    @Test
    void scanListsSendersThatWouldBeRefusedAndWritesNothing() throws Exception {
        // the shipped name server, the one on this machine, is asked
        Run.confDir(dir, "reject = mallory@example.com");
        // -s only scans: the one sender that would be refused is printed to stdout as an accept
        // line, and no address is written.
        Run run = load(dir, "-s", "-m=" + MAIL.resolve("checks.mbox").toAbsolutePath());
        assertEquals(0, run.status, run.err);
        assertEquals("accept = ghost@nosuch.example.test     # Ghost\n", run.out);
        assertTrue(run.err.contains("Addresses   scanned: 3\n             listed: 1"), run.err);
        assertEquals("0", Run.query("select count(*) from address"));
    }

    @Test
    void rejectsListedAndUnknownSendersAndChecksDomainsByDns() throws Exception {
        // The extra reject line makes one sender refused, and the sender in the test zone's
        // unknown domain counts as unknown, so 2 of the 4 messages load.
        Run.confDir(dir, "reject = mallory@example.com");
        String checks = "-m=" + MAIL.resolve("checks.mbox").toAbsolutePath();
        Run run = load(dir, checks, "-x=spam");
        assertEquals(0, run.status, run.err);
        assertTrue(run.err.contains("           rejected: 1"), run.err);
        assertTrue(run.err.contains("  unknown sender(s): 1"), run.err);
        assertTrue(run.err.contains("             loaded: 2"), run.err);
        assertEquals("0", Run.query("select count(*) from address where email in (?, ?)",
                                    "mallory@example.com", "ghost@nosuch.example.test"));

        Run.resetDb();
        // With the address check also switched off, all 4 messages of checks.mbox load.
        Run unchecked = load(dir, checks, "-x=spam", "-x=address");
        assertTrue(unchecked.err.contains("             loaded: 4"), unchecked.err);
    }

    @Test
    void spamIsCountedAndNotStoredUnlessKept() throws Exception {
        Run.confDir(dir, "reject = mallory@example.com");
        String checks = "-m=" + MAIL.resolve("checks.mbox").toAbsolutePath();
        // The spam check runs here, so one message is flagged and its subject is not stored.
        Run run = load(dir, checks);
        assertTrue(run.err.contains("    flagged as spam: 1"), run.err);
        assertEquals("0", Run.query("select count(*) from subject where text = ?", "Cheap stuff"));

        // A second configuration in its own subdirectory adds store_spam = yes. The same message
        // is then stored and no longer counted as flagged.
        Run.confDir(Files.createDirectory(dir.resolve("keep")), "reject = mallory@example.com", "store_spam = yes");
        Run kept = load(dir.resolve("keep"), checks);
        assertTrue(kept.err.contains("    flagged as spam: 0"), kept.err);
        assertEquals("1", Run.query("select count(*) from subject where text = ?", "Cheap stuff"));
    }

    @Test
    void unparsableMessagesGoToTheRepairFile() throws Exception {
        Run.confDir(dir, "reject = mallory@example.com");
        // a time zone in which it is evening now: %T is on the 24-hour clock
        int offset = Math.floorMod(30 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24) - 12;
        Run run = Run.app(dir, null, List.of(String.format("-Duser.timezone=GMT%+03d:00", offset)), "MALoader",
                          "-m=" + MAIL.resolve("checks.mbox").toAbsolutePath(), "-e=repair-%T-%m.mbox");
        assertEquals(0, run.status, run.err);
        // Pulls the repair file name out of stderr. With %T giving six digits and %m giving 5
        // here, the name is repair-HHMMSS-5.mbox, and characters 7 to 9 are the hour.
        String name = run.err.replaceAll("(?s).*repairable: 1 is named (repair-\\d{6}-5\\.mbox).*", "$1");
        // An hour of 13 or more proves the 24-hour clock. An evening hour leaves room for the
        // clock to move on during the run.
        assertTrue(Integer.parseInt(name.substring(7, 9)) >= 13, run.err);
        String repair = Files.readString(dir.resolve(name));
        assertTrue(repair.startsWith("From ") && repair.contains("Subject: Too long an address"), repair);
        // The unparsable message goes to the repair file and is not stored.
        assertEquals("0", Run.query("select count(*) from subject where text = ?", "Too long an address"));
    }

    @Test
    void theFreeUseLimitStopsTheLoadBeforeAnyMailIsRead() throws Exception {
        Run.confDir(dir);
        String archive = "-m=" + MAIL.resolve("archive.mbox").toAbsolutePath();
        // The first -f triple lets the 3 messages load. The second makes MALoader refuse with
        // status 1 and the unlicensed limit message, and the message count stays at 3.
        assertEquals(0, load(dir, archive, "-f=3,2,1").status);
        Run over = load(dir, archive, "-f=2,1,1");
        assertEquals(1, over.status);
        assertTrue(over.err.contains("MALoader: NO LICENSE: unlicensed limit (50000) exceeded."), over.err);
        assertEquals("3", Run.query("select count(*) from message"));
    }
}
