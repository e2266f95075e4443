/*
 * Stand-in for org.gregorie.environ.CSVException, a library no registry serves:
 * the checked exception of CSV.
 */
package org.gregorie.environ;

public class CSVException extends Exception {
    private static final long serialVersionUID = 1L;

    public CSVException(String message) {
        super(message);
    }
}
