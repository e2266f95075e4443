/*
 * Stand-in for org.gregorie.environ.Stopwatch, a library no registry serves:
 * stop() returns the milliseconds since the last start().
 */
package org.gregorie.environ;

public class Stopwatch {
    private long started = System.currentTimeMillis();

    public void start() {
        started = System.currentTimeMillis();
    }

    public long stop() {
        return System.currentTimeMillis() - started;
    }
}
