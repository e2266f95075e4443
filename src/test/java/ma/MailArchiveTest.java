/*
 * Runs the MailArchive launcher in child JVMs with no arguments, with an unknown application name
 * and with MAParm -?, and checks the exit status and stderr of each: 1 with the application list,
 * 1 with the unknown-name message, and 0 with MAParm's syntax. Each assertTrue passes stderr as
 * its message, so a failure shows it.
 */
package ma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailArchiveTest {
    @TempDir
    Path dir;

    @Test
    void launcherHelpUnknownAndDispatch() throws Exception {
        Run help = Run.app(dir);
        assertEquals(1, help.status);
        assertTrue(help.err.contains("MAFixMessages - repair messages before loading them"), help.err);

        Run unknown = Run.app(dir, "Nope");
        assertEquals(1, unknown.status);
        assertTrue(unknown.err.contains("MailArchive: unknown application: Nope"), unknown.err);
        assertTrue(unknown.err.contains("MATestConfig,MAUpdate"), unknown.err);

        Run parm = Run.app(dir, "MAParm", "-?");
        assertEquals(0, parm.status);
        assertTrue(parm.err.contains("Syntax:   java -jar MailArchive.jar MAParm"), parm.err);
    }
}
