/*
 * Stand-in for org.gregorie.environ.ReportError, a library no registry serves.
 * Written from the MailArchive callers: trace() to stderr, println() to stdout,
 * error() reports "NAME: text" on stderr and ends the program with status 1.
 */
package org.gregorie.environ;

public class ReportError {
    private final String name;

    public ReportError(String name) {
        this.name = name;
    }

    public void trace(String s) {
        System.err.println(s);
    }

    public void println(String s) {
        System.out.println(s);
    }

    public void error(String s) {
        System.out.flush();
        System.err.println(name + ": " + s);
        System.exit(1);
    }
}
