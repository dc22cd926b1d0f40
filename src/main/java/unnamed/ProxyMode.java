/*
 * Pairs each proxy mode with its string identifier and looks modes up by that identifier,
 * returning NotEnforced when nothing matches.
 */
package unnamed;

public enum ProxyMode {
    NotEnforced("not_enforced"),

    None("direct"),
    AutoDetect("auto_detect"),
    System("system"),
    Fixed("fixed_servers"),
    PAC("pac_script");

    private String value = "not_enforced";

    ProxyMode(String value) {
        this.value = value;
    }

    /**
     * Matching is case sensitive and accepts null. Both "not_enforced" and "PAC" reach
     * NotEnforced.
     */
    public static ProxyMode fromString(String s) {
        if      ("pac_script".equals(s))   return PAC;
        else if ("fixed_servers".equals(s))return Fixed;
        else if ("system".equals(s))       return System;
        else if ("auto_detect".equals(s))  return AutoDetect;
        else if ("direct".equals(s))       return None;

        return NotEnforced;
    }

    public String getValue() {
        return value;
    }
}
