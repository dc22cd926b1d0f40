package com.Android.Afaria.security;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * PolicyRestrictionReasons, the enumeration of restriction types with parsing support.
 */
public enum PolicyRestrictionReasons {

    /**
     * Restriction related to the device password.
     */
    Password(0),

    /**
     * Restriction related to device encryption.
     */
    Encryption(1);

    private int code = -1;

    private PolicyRestrictionReasons(int i) {
        this.code = i;
    }

    /**
     * Build an ASCII represenation of the enumType. The builder simply uses the name of the enumeration values separated by spaces.
     *
     * @param types
     *                the types to build the list for
     * @return String of the types concatenated with spaces
     */
    public static String buildList(EnumSet<PolicyRestrictionReasons> types) {
        String value = "";
        Iterator<PolicyRestrictionReasons> iterator = types.iterator();
        while (iterator.hasNext()) {
            value += iterator.next().name() + " ";
        }
        return value;
    }

    /**
     * Parse a list of PolicyRestrictionReasons from their space separated names.
     * Names that are not known are skipped.
     *
     * @param value
     *                the ASCII stringified representation
     *
     * @return a set of PolicyRestrictionReasons that represents that string.
     */
    public static EnumSet<PolicyRestrictionReasons> parseList(String value) {
        EnumSet<PolicyRestrictionReasons> types = EnumSet.noneOf(PolicyRestrictionReasons.class);
        if (null != value) {
            for (String s : value.split(" ")) {
                try {
                    types.add(PolicyRestrictionReasons.valueOf(s));
                } catch (Exception e) {
                }
            }
        }
        return types;
    }

    /**
     * Get the code of the restriction reason type.
     * 
     * @return the integer value of the type.
     */
    public int getCode() {
        return code;
    }
}
