package com.Android.Afaria.samsung.knox;

/**
 * Per-container state cached in the process; dropped when the container goes away.
 */
public class KnoxContainerState
{
    /**
     * Forgets the cached Exchange policy of the removed container, so the next lookup asks the
     * container that is current then.
     */
    public static void reset()
    {
        KnoxExchangeAccount.clearInstance();
    }
}
