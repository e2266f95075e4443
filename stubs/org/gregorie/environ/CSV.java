/*
 * Stand-in for org.gregorie.environ.CSV, a library no registry serves.
 * Written from the MailArchive callers: open(file, 1) reads, open(file, 2) writes.
 * setQuote(3) writes fields as they are (the '#' header lines); setQuote(4) writes every field
 * in double quotes, a quote inside doubled, so a comma in a name survives. getField(i) returns
 * the unquoted field of the line last read, "" when it is empty or absent.
 */
package org.gregorie.environ;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CSV {
    private static final int READ = 1;
    private static final int WRITE = 2;
    private static final int QUOTE_NONE = 3;
    private static final int QUOTE_ALL = 4;

    private BufferedReader in = null;
    private BufferedWriter out = null;
    private int quote = QUOTE_ALL;
    private int debug = 0;
    private final StringBuilder line = new StringBuilder();
    private boolean lineEmpty = true;
    private List<String> fields = new ArrayList<>();

    public void setDebug(int debug) {
        this.debug = debug;
    }

    public void setQuote(int quote) {
        this.quote = quote;
    }

    public void open(File file, int mode) throws CSVException {
        try {
            if (mode == READ) {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                                                              StandardCharsets.UTF_8));
            } else if (mode == WRITE) {
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                                                                StandardCharsets.UTF_8));
            } else {
                throw new CSVException("invalid open mode " + mode);
            }
        } catch (IOException e) {
            throw new CSVException(file + ": " + e.getMessage());
        }
    }

    public String getLine() throws CSVException {
        if (in == null) throw new CSVException("not open for reading");
        try {
            String text = in.readLine();
            fields = text == null ? new ArrayList<>() : split(text);
            if (debug > 0 && text != null) System.err.println("CSV read: " + text);
            return text;
        } catch (IOException e) {
            throw new CSVException(e.getMessage());
        }
    }

    private static List<String> split(String text) {
        List<String> result = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                result.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        result.add(field.toString());
        return result;
    }

    public String getField(int i) {
        return i < fields.size() ? fields.get(i) : "";
    }

    public void putField(String value) throws CSVException {
        if (out == null) throw new CSVException("not open for writing");
        if (!lineEmpty) line.append(',');
        String text = value == null ? "" : value;
        if (quote == QUOTE_ALL) {
            line.append('"').append(text.replace("\"", "\"\"")).append('"');
        } else {
            line.append(text);
        }
        lineEmpty = false;
    }

    public void putLine() throws CSVException {
        if (out == null) throw new CSVException("not open for writing");
        try {
            out.write(line.toString());
            out.newLine();
        } catch (IOException e) {
            throw new CSVException(e.getMessage());
        }
        if (debug > 0) System.err.println("CSV write: " + line);
        line.setLength(0);
        lineEmpty = true;
    }

    public void close() throws CSVException {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException e) {
            throw new CSVException(e.getMessage());
        }
        in = null;
        out = null;
    }
}
