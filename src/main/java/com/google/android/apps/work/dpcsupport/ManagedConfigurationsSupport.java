package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ManagedConfigurationsSupport {
    private final Context context;
    private final ComponentName adminComponent;

    public ManagedConfigurationsSupport(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * Stores the admin component under which {@link ManagedConfigurationsProxyHandler} applies the
     * managed configurations that the Play Store sends; until then the proxy is disabled.
     */
    public void enableManagedConfigurations() {
        context.getSharedPreferences("com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", Context.MODE_PRIVATE)
                .edit().putString("managed_configurations_admin_component", adminComponent.flattenToString()).apply();
    }
}
