/*
 * Converts feature availability settings from names or int codes into constants. Unrecognised
 * input of either kind falls back to Available.
 */
package unnamed;

public enum FeatureAvailability {
    Available(0),
    Disabled(1),
    Forced(2);

    private int value = 0;

    FeatureAvailability(int value) {
        this.value = value;
    }

    /**
     * Matching ignores case, so "FORCED" yields Forced, while null, "available" or any other text
     * yields Available.
     */
    public static FeatureAvailability fromString(String s) {
        if ("disabled".equalsIgnoreCase(s))
            return Disabled;
        else if ("forced".equalsIgnoreCase(s))
            return Forced;
        return Available;
    }

    public static FeatureAvailability fromInt(int i) {
        switch (i) {
            case 0:
                return Available;
            case 1:
                return Disabled;
            case 2:
                return Forced;
        }
        return Available;
    }

    public int getValue() {
        return value;
    }
}
