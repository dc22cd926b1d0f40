package com.Android.Afaria.samsung.knox;

import android.content.Context;

/**
 * Continues container creation once attestation has passed: the container still needs its KLMS
 * licence, which is requested the same way as everywhere else.
 */
public class KnoxLicenseActivator
{
    private final Context context;

    public KnoxLicenseActivator( Context context )
    {
        this.context = context;
    }

    public void activate()
    {
        new KnoxLicenseThread( true, context ).start();
    }
}
