/*
 * Stand-in for org.gregorie.environ.ArgParser, a library no registry serves.
 * Written from the MailArchive callers. The option spec lists the accepted letters; a letter
 * followed by ':' takes a value, written -n=5. Flags may be grouped (-dd) and repeated.
 * Anything not starting with '-' is a positional argument.
 */
package org.gregorie.environ;

import java.util.ArrayList;
import java.util.List;

public class ArgParser {
    private final String prog;
    private final String[] args;
    private final String spec;
    private final List<String[]> options = new ArrayList<>();
    private final List<String> arguments = new ArrayList<>();
    private int nextOpt = 0;
    private int nextArg = 0;
    private String value = null;

    public ArgParser(String prog, String[] args, String spec) {
        this.prog = prog;
        this.args = args;
        this.spec = spec;
    }

    public void parse() throws ArgumentException {
        for (String arg : args) {
            if (!arg.startsWith("-") || arg.length() < 2) {
                arguments.add(arg);
                continue;
            }
            for (int i = 1; i < arg.length(); i++) {
                String letter = arg.substring(i, i + 1);
                int at = spec.indexOf(letter);
                if (letter.equals(":") || at < 0) {
                    throw new ArgumentException("unknown option -" + letter + " in " + arg
                                                + " (" + prog + " -? lists the options)");
                }
                if (at + 1 < spec.length() && spec.charAt(at + 1) == ':') {
                    String rest = arg.substring(i + 1);
                    if (!rest.startsWith("=") || rest.length() < 2) {
                        throw new ArgumentException("option -" + letter + " needs a value: -"
                                                    + letter + "=value");
                    }
                    options.add(new String[] {letter, rest.substring(1)});
                    break;
                }
                options.add(new String[] {letter, null});
            }
        }
    }

    public String nextOption() {
        if (nextOpt >= options.size()) {
            value = null;
            return null;
        }
        String[] opt = options.get(nextOpt++);
        value = opt[1];
        return opt[0];
    }

    public String getValue() {
        return value;
    }

    public String nextArgument() {
        return nextArg < arguments.size() ? arguments.get(nextArg++) : null;
    }
}
