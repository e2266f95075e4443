/*
 * Stand-in for org.gregorie.environ.ArgumentException, a library no registry serves:
 * thrown by ArgParser.parse() for an option it does not accept.
 */
package org.gregorie.environ;

public class ArgumentException extends Exception {
    private static final long serialVersionUID = 1L;

    public ArgumentException(String message) {
        super(message);
    }
}
