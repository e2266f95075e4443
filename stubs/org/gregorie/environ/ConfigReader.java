/*
 * Stand-in for org.gregorie.environ.ConfigReader, a library no registry serves.
 * Written from the MailArchive callers: reads "keyword = value" lines from the first file
 * found along a ':'-separated search path, or from a resource stream. A '#' starts a comment;
 * blank and comment lines have no keyword.
 */
package org.gregorie.environ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a configuration text line by line from a BufferedReader that one of the open methods sets
 * up, either from the first regular file with the given name along the search path or from a
 * stream. Each getLine call clears the keyword and value and then sets them again. hasKeyword,
 * getKeyword and getValue report them until the next call.
 */
public class ConfigReader {
    private String[] searchPath = new String[0];
    private final int debug;
    private final ReportError re;
    private BufferedReader in = null;
    private String source = null;
    private int lineNo = 0;
    private String keyword = null;
    private String value = null;

    public ConfigReader(String searchPath, int debug, ReportError re) {
        this(debug, re);
        this.searchPath = searchPath.split(":");
    }

    public ConfigReader(int debug, ReportError re) {
        this.debug = debug;
        this.re = re;
    }

    public InputStream getResource(Object obj, String name) {
        return obj.getClass().getResourceAsStream(name);
    }

    public boolean open(String name) {
        for (String dir : searchPath) {
            File f = new File(dir, name);
            if (f.isFile()) {
                try {
                    in = reader(new FileInputStream(f));
                    source = f.getPath();
                    if (debug > 1) re.trace("ConfigReader: reading " + source);
                    return true;
                } catch (IOException e) {
                    re.trace("ConfigReader: " + f + ": " + e.getMessage());
                }
            }
        }
        return false;
    }

    public boolean open(InputStream stream) {
        if (stream == null) return false;
        in = reader(stream);
        source = "resource";
        return true;
    }

    private static BufferedReader reader(InputStream stream) {
        return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public String getLine() {
        keyword = null;
        value = null;
        if (in == null) return null;
        String line;
        try {
            line = in.readLine();
        } catch (IOException e) {
            re.trace("ConfigReader: " + source + ": " + e.getMessage());
            return null;
        }
        if (line == null) return null;
        lineNo++;
        String text = line;
        int hash = text.indexOf('#');
        if (hash >= 0) text = text.substring(0, hash);
        int eq = text.indexOf('=');
        if (eq > 0 && text.substring(0, eq).trim().length() > 0) {
            keyword = text.substring(0, eq).trim();
            value = text.substring(eq + 1).trim();
        }
        return line;
    }

    public boolean hasKeyword() {
        return keyword != null;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getValue() {
        return value;
    }

    public String getLineRef() {
        return source + ":" + lineNo;
    }

    public void close() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to read
            }
            in = null;
        }
    }
}
