package ma;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;

/** Test helper: runs an application in a child JVM, and reaches the tests' archive. */
public class Run {
    public final int status;
    public final String out;
    public final String err;

    private Run(int status, String out, String err) {
        this.status = status;
        this.out = out;
        this.err = err;
    }

    /**
     * Runs {@code java [props] ma.MailArchive args} in dir, feeding stdin from a file if given.
     * The test class path is used unless props hold a -cp of their own.
     */
    public static Run app(Path dir, File stdin, List<String> props, String... args)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Djava.awt.headless=true");
        cmd.addAll(props);
        if (!props.contains("-cp")) {
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
        }
        cmd.add("ma.MailArchive");
        cmd.addAll(List.of(args));
        Path out = Files.createTempFile("out", ".txt");
        Path err = Files.createTempFile("err", ".txt");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile());
        if (stdin != null) pb.redirectInput(stdin);
        int status = pb.start().waitFor();
        return new Run(status, Files.readString(out, StandardCharsets.ISO_8859_1),
                       Files.readString(err, StandardCharsets.ISO_8859_1));
    }

    public static Run app(Path dir, String... args) throws IOException, InterruptedException {
        return app(dir, null, List.of(), args);
    }

    private static Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql:mailarchive_test", "mailarchive",
                                           "mailarchive");
    }

    /** Empties the tests' archive: drops and reloads the shipped schema. */
    public static void resetDb() throws Exception {
        String schema = Files.readString(Path.of("src/main/sql/mailarchive.sql"));
        try (Connection c = db(); Statement s = c.createStatement()) {
            s.execute("drop table if exists addresstype, message, subject, address, control;"
                      + "drop sequence if exists softdbk;");
            s.execute(schema);
        }
    }

    /** The first column of the first row of a query, as text; values go in as parameters. */
    public static String query(String sql, Object... values) throws SQLException {
        try (Connection c = db(); PreparedStatement s = statement(c, sql, values);
             ResultSet rs = s.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Runs an update; values go in as parameters. */
    public static void exec(String sql, Object... values) throws SQLException {
        try (Connection c = db(); PreparedStatement s = statement(c, sql, values)) {
            s.executeUpdate();
        }
    }

    private static PreparedStatement statement(Connection c, String sql, Object... values)
            throws SQLException {
        PreparedStatement s = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            s.setObject(i + 1, values[i]);
        }
        return s;
    }

    /**
     * GreenMail runs in the test JVM beside javax.mail, whose mailcap would hand jakarta.mail the
     * javax handlers: point jakarta.activation at the Angus ones.
     */
    public static void useAngusMailcap() {
        MailcapCommandMap map = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        String handlers = "; x-java-content-handler=org.eclipse.angus.mail.handlers.";
        map.addMailcap("text/plain;" + handlers + "text_plain");
        map.addMailcap("text/html;" + handlers + "text_html");
        map.addMailcap("multipart/*;" + handlers + "multipart_mixed");
        map.addMailcap("message/rfc822;" + handlers + "message_rfc822");
    }

    /** Copies the shipped maloader.conf and mabackup.conf into dir, with lines appended. */
    public static Path confDir(Path dir, String... maloaderLines) throws IOException {
        String loader = Files.readString(Path.of("maloader.conf")) + String.join("\n", maloaderLines)
                        + "\n";
        Files.writeString(dir.resolve("maloader.conf"), loader);
        Files.copy(Path.of("mabackup.conf"), dir.resolve("mabackup.conf"));
        return dir;
    }
}
