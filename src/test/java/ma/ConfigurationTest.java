/*
 * Runs the configuration tools through Run.app, each as a separate program in a temporary
 * directory, and checks their exit status and their stdout and stderr text. Run.confDir copies the
 * shipped configuration files into that directory, and two tests then edit those copies to provoke
 * errors. The last test builds a small jar that holds only ma/mailarchive.conf and has MASetConfig
 * rewrite it. It then reads the result back by putting that jar ahead of the test class path.
 */
package ma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MAParm, MATestConfig and MASetConfig, run on the shipped configuration files. */
class ConfigurationTest {
    /**
     * JUnit creates a fresh directory for each test, so configuration edits made by one test never
     * reach another.
     */
    @TempDir
    Path dir;

    @Test
    void maParmListsAllOrPrintsOne() throws Exception {
        Run.confDir(dir);
        Run all = Run.app(dir, "MAParm");
        assertEquals(0, all.status, all.err);
        // With no argument every parameter is listed. The shipped maxfilesize of 0 must appear,
        // and no parameter may be reported as MISSING.
        assertTrue(all.out.contains(" maxfilesize           = 0"), all.out);
        assertFalse(all.out.contains("MISSING"), all.out);

        Run one = Run.app(dir, "MAParm", "db_driver");
        assertEquals("org.postgresql.Driver\n", one.out);

        // An unknown parameter name makes MAParm exit with status 1 and name the parameter on
        // stderr.
        Run unknown = Run.app(dir, "MAParm", "nope");
        assertEquals(1, unknown.status);
        assertTrue(unknown.err.contains("** UNKNOWN PARAMETER ** for nope"), unknown.err);
    }

    @Test
    void maTestConfigChecksLoaderSettings() throws Exception {
        Run.confDir(dir);
        Run run = Run.app(dir, "MATestConfig", "-l");
        assertEquals(0, run.status, run.err);
        assertTrue(run.out.contains("Protocol:              mstor"), run.out);
        assertFalse(run.out.contains("MISSING") || run.out.contains("errors found"), run.out);

        Path loader = dir.resolve("maloader.conf");
        // Removing the protocol line from the copied maloader.conf must produce exactly one
        // missing setting and an error count of 1.
        Files.writeString(loader, Files.readString(loader).replace("protocol      = mstor", ""));
        Run noProtocol = Run.app(dir, "MATestConfig", "-l");
        assertTrue(noProtocol.out.contains("Protocol:              ***** MISSING *****"), noProtocol.err);
        assertTrue(noProtocol.out.contains("***** 1 errors found."), noProtocol.out);
    }

    @Test
    void maSetConfigRewritesTheJarEntry() throws Exception {
        // The jar sits in a directory whose name holds a space, and that same relative path is
        // handed to MASetConfig.
        Path jar = Files.createDirectory(dir.resolve("my jars")).resolve("COPY.jar");
        try (var zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("ma/mailarchive.conf"));
            zip.write("db_name = jdbc:postgresql:old\n".getBytes());
        }
        // Given only a name and the jar, MASetConfig stops with status 1 and reports the missing
        // SMTP password.
        Run missing = Run.app(dir, "MASetConfig", "-n=archive2", "my jars/COPY.jar");
        assertEquals(1, missing.status);
        assertTrue(missing.err.contains("Error: missing SMTP user account password"), missing.err);

        String[] options = {"MASetConfig", "-t=PostgreSQL", "-n=archive2", "-u=bob", "-a=a@localhost",
                            "-e=e@localhost", "-s=localhost", "-q=bob", "-r=secret", "my jars/COPY.jar"};
        // a jar cut short, as by an interrupted copy: jar fails, and so must MASetConfig
        Files.write(dir.resolve("CUT.jar"), Arrays.copyOf(Files.readAllBytes(jar), 40));
        // Only the last option, the jar path, is swapped: first the truncated copy, then back to
        // the intact jar.
        options[options.length - 1] = "CUT.jar";
        assertEquals(1, Run.app(dir, options).status);
        options[options.length - 1] = "my jars/COPY.jar";
        Run set = Run.app(dir, options);
        assertEquals(0, set.status, set.err);
        // The rewrite must leave no ma directory behind in the working directory.
        assertFalse(new File(dir.toFile(), "ma").exists());
        // the copy comes first on the class path, so its ma/mailarchive.conf is the one read
        String cp = jar + File.pathSeparator + System.getProperty("java.class.path");
        // confDir is called only now, so the MASetConfig runs above had no configuration files in
        // the directory.
        Run.confDir(dir);
        Run parm = Run.app(dir, null, List.of("-cp", cp), "MAParm", "db_name");
        // The name given with -n=archive2 replaces the old database name in the rewritten db_name.
        assertEquals("jdbc:postgresql:archive2\n", parm.out, parm.err);
        // db_driver comes back as the PostgreSQL driver when read from the rewritten jar.
        assertEquals("org.postgresql.Driver\n", Run.app(dir, null, List.of("-cp", cp), "MAParm", "db_driver").out);
    }
}
