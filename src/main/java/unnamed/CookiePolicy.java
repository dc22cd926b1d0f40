/*
 * Maps cookie policy codes 0, 1, 2 and 4, given as strings or ints, to constants. Code 3 is
 * skipped, and any unrecognised input falls back to NotEnforced.
 */
package unnamed;

public enum CookiePolicy {
    NotEnforced(0),
    Allow(1),
    Block(2),
    SessionOnly(4);

    private int value = 0;

    CookiePolicy(int value) {
        this.value = value;
    }

    /**
     * Null is accepted because the literal is the receiver of equals. "0" falls through to
     * NotEnforced like any other unmatched text.
     */
    public static CookiePolicy fromString(String s) {
        if ("1".equals(s))
            return Allow;
        else if ("2".equals(s))
            return Block;
        else if ("4".equals(s))
            return SessionOnly;
        return NotEnforced;
    }

    /**
     * There is no constant for 3, so fromInt(3) returns NotEnforced.
     */
    public static CookiePolicy fromInt(int i) {
        switch (i) {
            case 0:
                return NotEnforced;
            case 1:
                return Allow;
            case 2:
                return Block;
            case 4:
                return SessionOnly;
        }
        return NotEnforced;
    }

    public int getValue() {
        return value;
    }
}
