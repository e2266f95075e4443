/*
 * Stand-in for org.gregorie.environ.Luhn, a library no registry serves:
 * isValid() checks the Luhn (mod 10) check digit of a number; non-digits make it invalid.
 */
package org.gregorie.environ;

public class Luhn {
    private int debug = 0;
    private ReportError re = null;

    public void setDebug(int debug, ReportError re) {
        this.debug = debug;
        this.re = re;
    }

    public boolean isValid(String number) {
        boolean valid = number != null && number.matches("[0-9]+");
        if (valid) {
            int sum = 0;
            boolean doubled = false;
            for (int i = number.length() - 1; i >= 0; i--) {
                int d = number.charAt(i) - '0';
                if (doubled) {
                    d *= 2;
                    if (d > 9) d -= 9;
                }
                sum += d;
                doubled = !doubled;
            }
            valid = sum % 10 == 0;
        }
        if (debug > 0 && re != null) re.trace(valid + " = Luhn.isValid(" + number + ")");
        return valid;
    }
}
