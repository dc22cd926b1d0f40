/*
 * Formats a range of bytes as hex-dump lines and sends each line to the verbose debug log. Each
 * line holds an eight-wide offset, bytesPerLine hex bytes with an extra space at the halfway
 * point, and, when showAscii is set, a column of printable characters. dump walks the bytes once
 * and starts a fresh line buffer every bytesPerLine bytes. appendAscii then reads the same bytes
 * again, starting from the index of the line's last byte, to build the character column.
 */
package com.Android.Afaria.tools;

import java.io.PrintWriter;

public class HexDumper {
    private int bytesPerLine;
    private int offset;
    private int groupSize = 1; // Not supported
    private final boolean upperCase;
    private final boolean showAscii;
    
    private static String spaces = new String("                                                         ");
    private static String zeros = new String("000000000000000000000000000000000");

    private static boolean enabled = true;
    private static PrintWriter writer = null;

    public HexDumper() {
        this(16, true, true);
    }

    public HexDumper(int bytesPerLine, boolean upperCase, boolean showAscii) {
        this.upperCase = upperCase;
        this.showAscii = showAscii;
        this.offset = 0;
        this.bytesPerLine = bytesPerLine;
    }

    private void log(String tag, String msg) {
        DebugLogger.logVerbose(tag, msg);
    }

    private void appendAscii(StringBuffer buf, int lineLength, int endByte, byte[] data) {
        if (!showAscii)
            return;
        // Pads short lines to the width of a full one, so the character column lines up: 8 offset
        // chars, 2 spaces, 3 per byte and 1 midline space. With 16 bytes that is 59.
        if (buf.length() < (bytesPerLine * 3 + 11))
            buf.append(spaces.substring(0, (bytesPerLine * 3 + 11) - buf.length()));
        buf.append("  ");
        // endByte is the index of the line's last byte, so for a 5-byte line ending at index 20
        // this starts at 16.
        int startByte = endByte - (lineLength - 1);
        String extras = new String(" .,<>?/';\\\"~`!@#$%^&*()_+|=-[]}{");
        for (int j = 0; j < lineLength; ++j) {
            if (j == (bytesPerLine / 2))
                buf.append(' ');
            char ch = (char) data[startByte];
            // Characters outside ASCII, or that are neither letters, digits nor one of the
            // punctuation marks listed, are shown as '.'.
            if (ch > 0x7F || (!Character.isLetterOrDigit(ch) && extras.indexOf(ch) < 0))
                ch = '.';
            buf.append(ch);
            ++startByte;
        }
    }

    public void dump(String tag, byte[] data, int start, int length, String msg) {
        if (msg != null && msg.length() > 0)
            log(tag, msg);

        int lineByte = bytesPerLine;
        StringBuffer buf = new StringBuffer(79);
        for (int i = 0; i < length; ++i, ++start) {
            // lineByte starts at bytesPerLine, so the first byte always opens a new line.
            if (lineByte == bytesPerLine) { // new line
                String off;
                buf.setLength(0);
                // upperCase chooses the offset format: zero-padded hex when true, space-padded
                // decimal otherwise. Byte values are always lowercase hex.
                if (this.upperCase) {
                    off = Integer.toHexString(start);
                    if (off.length() < 8)
                        buf.append(zeros.substring(0, 8 - off.length()));
                } else {
                    off = Integer.toString(start);
                    if (off.length() < 8)
                        buf.append(spaces.substring(0, 8 - off.length()));
                }
                buf.append(off + "  ");
                lineByte = 0;
            } // new line

            appendByte(buf, data[start]);
            ++lineByte;
            if (lineByte == bytesPerLine / 2)
                buf.append(' ');
            if (lineByte == bytesPerLine) {
                appendAscii(buf, lineByte, start, data);
                log(tag, buf.toString());
            }
        }
        // Prints a final partial line. When length is zero or a multiple of bytesPerLine, every
        // line has already been logged.
        if (lineByte < bytesPerLine) {
            // The loop left start one past the last byte, but appendAscii needs the last byte's
            // own index.
            --start;
            appendAscii(buf, lineByte, start, data);
            log(tag, buf.toString());
        }
    }

    public void dumpFrom(String tag, byte[] data, int start, String msg) {
        // Dumps from start to the end of the array.
        dump(tag, data, start, data.length - start, msg);
    }

    protected void appendByte(StringBuffer buf, byte b) {
        // Integer.toHexString sign-extends negative bytes to 8 characters;
        // only the last two of those are kept.

        String hexByte = Integer.toHexString(b);
        if (hexByte.length() == 1)
            buf.append('0');
        // Byte -1 gives "ffffffff" and keeps "ff". Byte 10 gives "a" and is padded to "0a".
        buf.append((hexByte.length() == 8) ? hexByte.substring(6) : hexByte);
        buf.append(' ');
    }
}
