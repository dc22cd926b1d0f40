/*
 * Base for MDM wrappers: subclass constructors set enabled, and isEnabled reports it.
 */
package com.Android.Afaria.LG;

public abstract class LgMdmBase {
    protected boolean enabled;

    public boolean isEnabled() {
        return this.enabled;
    }
}
