/*
 * Holds one typed property value, a string, byte array, int or long, and writes it to a
 * LittleEndianOutput; getSize gives the byte count that writeTo produces for the same kind. The
 * kind is fixed by whichever constructor ran and selects the branch in every method.
 */
package com.Android.Afaria.security;

import com.Android.Afaria.tools.DebugLogger;

import unnamed.LittleEndianOutput;

class PropertyValue {
    // 1 = string, 2 = bytes, 3 = int, 4 = long
    private final int kind;

    private byte[] bytesValue;
    private int intValue;
    private long longValue;
    private String stringValue;

    PropertyValue(byte[] bytes) {
        bytesValue = new byte[bytes.length];
        // Copies the array so later changes made by the caller do not reach the stored value.
        System.arraycopy(bytes, 0, bytesValue, 0, bytes.length);
        kind = SrvrToken.PROP_BYTE;
    }

    PropertyValue(int intValue) {
        this.intValue = intValue;
        kind = SrvrToken.PROP_INT;
    }

    PropertyValue(long longValue) {
        this.longValue = longValue;
        kind = SrvrToken.PROP_LONG;
    }

    PropertyValue(String strValue) {
        this.stringValue = strValue;
        kind = SrvrToken.PROP_STRING;
    }

    int getKind() {
        return kind;
    }

    void writeTo(LittleEndianOutput out) {
        try {
            switch (kind) {
                case SrvrToken.PROP_INT:
                    out.writeInt(intValue);
                    break;
                case SrvrToken.PROP_LONG:
                    out.writeLong(longValue);
                    break;
                case SrvrToken.PROP_BYTE:
                    out.write(bytesValue);
                    break;
                case SrvrToken.PROP_STRING:
                    // Strings are written as chars followed by a 2-byte zero terminator, matching
                    // getSize: "abc" takes (3 + 1) * 2 = 8 bytes.
                    out.writeChars(stringValue);
                    out.writeShort(0);
                    break;
            }
        } catch (Exception e) {
            // Write errors are logged and swallowed, so the caller is not told about a partial
            // write.
            DebugLogger.logError("Security", "Error writiing property: " + e.getLocalizedMessage(), e);
        }
    }

    int getSize() {
        switch (kind) {
            case SrvrToken.PROP_INT:
                return 4;
            case SrvrToken.PROP_LONG:
                return 8;
            case SrvrToken.PROP_BYTE:
                return bytesValue.length;
            case SrvrToken.PROP_STRING:
                return (stringValue.length() + 1) * 2;
            default:
                return 0;
        }
    }

    /**
     * Returns the internal array rather than a copy, and null for the other kinds.
     */
    byte[] getBytes() {
        return bytesValue;
    }

    /**
     * Gives 0 for kinds other than int, since only the int constructor sets this field.
     */
    int getInt() {
        return intValue;
    }

    String getString() {
        switch (kind) {
            case SrvrToken.PROP_INT:
                return Integer.toString(intValue);
            case SrvrToken.PROP_LONG:
                return Long.toString(longValue);
            case SrvrToken.PROP_STRING:
                return stringValue;
            case SrvrToken.PROP_BYTE:
                StringBuilder sb = new StringBuilder();
                for (byte b : bytesValue) {
                    // Zero bytes are dropped and every other byte becomes one char, so the bytes
                    // 'a', 0, 'b' give "ab".
                    if (0 != b) sb.append((char) b);
                }
                return sb.toString();
            default:
                return null;
        }
    }
}
