package unnamed;

/**
 * A Chrome content setting (images, JavaScript, pop-ups): NotEnforced leaves it to the user.
 */
public enum ContentSetting {
    NotEnforced(0),
    Allow(1),
    Block(2);

    private int value = 0;

    ContentSetting(int value) {
        this.value = value;
    }

    /**
     * Only an exact "1" or "2" matches; null and any other text give NotEnforced.
     */
    public static ContentSetting fromString(String s) {
        if ("1".equals(s))
            return Allow;
        else if ("2".equals(s))
            return Block;
        return NotEnforced;
    }

    public int getValue() {
        return value;
    }
}
