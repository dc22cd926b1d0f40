/*
 * Translates permission policy codes 0 to 3, given as digit strings or ints, into constants.
 * Anything else defaults to NotEnforced.
 */
package unnamed;

public enum PermissionPolicy {
    NotEnforced(0),
    Allow(1),
    Block(2),
    Ask(3);

    private int value = 0;

    PermissionPolicy(int value) {
        this.value = value;
    }

    /**
     * Only exact digit strings match, so " 3" with a space, "0" or null gives NotEnforced.
     */
    public static PermissionPolicy fromString(String s) {
        if      ("1".equals(s)) return Allow;
        else if ("2".equals(s)) return Block;
        else if ("3".equals(s)) return Ask;
        return NotEnforced;
    }

    public static PermissionPolicy fromInt(int i) {
        switch (i) {
            case 0:
                return NotEnforced;
            case 1:
                return Allow;
            case 2:
                return Block;
            case 3:
                return Ask;
        }
        return NotEnforced;
    }


    public int getValue() {
        return value;
    }
}
