/*
 * Interprets tri-state setting values from ints or loosely written strings. NotEnforced means
 * neither enabled nor disabled.
 */
package unnamed;

public enum SettingState {
    NotEnforced(0),
    Enable(1),
    Disable(2);

    private int value = 0;

    SettingState(int value) {
        this.value = value;
    }

    /**
     * True-like words are matched ignoring case, so "YES" or "On" gives Enable. Null, empty or
     * other text ends at NotEnforced.
     */
    public static SettingState fromString(String s) {
        if ("1".equals(s) ||
           "true".equalsIgnoreCase(s) ||
           "enabled".equalsIgnoreCase(s) ||
           "yes".equalsIgnoreCase(s) ||
           "on".equalsIgnoreCase(s))
            return Enable;

        // Here "0" yields Disable, whereas fromInt(0) yields NotEnforced, so string and int zero
        // map differently.
        if ("0".equals(s) ||
            "false".equalsIgnoreCase(s) ||
            "disabled".equalsIgnoreCase(s) ||
            "no".equalsIgnoreCase(s) ||
            "off".equalsIgnoreCase(s))
            return Disable;

        return NotEnforced;
    }

    public static SettingState fromInt(int i) {
        switch (i) {
            case 0:
                return NotEnforced;
            case 1:
                return Enable;
            case 2:
                return Disable;
        }
        return NotEnforced;
    }


    /**
     * Only Enable has value 1, so NotEnforced and Disable both report false.
     */
    public boolean isEnabled() {
        return value == 1;
    }

    public int getValue() {
        return value;
    }
}
