/*
 * Gives each PIM server type the integer sent as ServerType in the restrictions Bundle, and parses
 * names case-insensitively, so null or anything but "Lotus" becomes Exchange.
 */
package com.Android.Afaria.androidwork.pim;

public enum ServerType {
    Exchange(0x00010000),
    Lotus(0x00020000);

    private int mValue = 0x00010000;

    ServerType(int value) {
        mValue = value;
    }

    public static ServerType fromString(String value) {
        if ("Lotus".equalsIgnoreCase(value))
            return Lotus;
        else
            return Exchange;
    }

    public int getValue() {
        return mValue;
    }
}
