/*
 * Stand-in for org.gregorie.environ.HexString, a library no registry serves:
 * the bytes of a string (UTF-8) or of an array as hex text, for trace output.
 */
package org.gregorie.environ;

import java.nio.charset.StandardCharsets;

public class HexString {
    private final String hex;

    public HexString(String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    public HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        hex = sb.toString();
    }

    public String getHex() {
        return hex;
    }

    @Override
    public String toString() {
        return hex;
    }
}
