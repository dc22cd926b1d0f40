package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ManagedConfigurationsSupport {

}
