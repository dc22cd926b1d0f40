package com.Android.SamsungMMEP.SamsungMMEP;

import android.content.Context;

/**
 * Stand-in for the "SamsungMMEP" companion app's client entry class (served by no registry): a session
 * opened and closed around a group of service calls; see MmepSession.
 */
public class SamsungMMEP extends MmepSession {
    public SamsungMMEP(Context context) {
        super(context);
    }
}
