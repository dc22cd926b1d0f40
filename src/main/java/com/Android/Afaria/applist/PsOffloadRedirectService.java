/*
 * Resolves a package-server offload URL for one app list item, then starts its download.
 * createIntent carries only the item's id; onHandleWork looks the item up again, fetches the URL
 * text from the package server, stores it on the item and calls DownloadService.startDownload.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.httpconnection.GetRequest;
import com.Android.Afaria.transport.httpconnection.HttpResponse;
import com.Android.Afaria.transport.httpconnection.ServerType;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.InputStream;

public class PsOffloadRedirectService extends JobIntentService {

    public static Intent createIntent(Context context, AppListItem appListItem) {
        Intent intent = new Intent(context, PsOffloadRedirectService.class);
        intent.putExtra("AppListItemExtra", appListItem.mApplicationId);
        return intent;
    }
    /**
     * All work for this service shares job id 1015.
     */
    static void enqueueOffloadRedirect(Context context, Intent intent) {
        enqueueWork(context, PsOffloadRedirectService.class, 1015, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        AppListItem item = AppListManager.findItemById(intent.getStringExtra("AppListItemExtra"));
        // Nothing is requested or downloaded when no package server address is set.
        if (ClientProperties.getDecryptedString("appServerIP", "").equals("")) {
            DebugLogger.logError("Apps", "Package Server is not configured.  Cannot download psoffload URL");
        } else {
            InputStream inputStream = null;
            String redirectUrl = PackageRequestQueue.buildContentUrl(item.mApplicationId, 20, item.mPackageServerOffloadName);

            try {
                GetRequest getRequest = new GetRequest(ServerType.Package, redirectUrl);
                getRequest.setHeader("Pragma", "no-cache");
                HttpResponse response = new HttpResponse(getRequest, 1048576);
                if (response.execute() && response.hasBody())
                    inputStream = response.getResponseStream();

                // The whole body, read as UTF-8, becomes the URL. If the request fails or has no
                // body, inputStream stays null, the read throws, and the catch returns before any
                // download.
                item.mPackageServerOffloadUrl = new String(ByteStreams.toByteArray(inputStream), Charsets.UTF_8);
                DebugLogger.logInfo("Apps", "PS Offload redirection url is: " + item.mPackageServerOffloadUrl);
            } catch (Exception exception) {
                DebugLogger.logError("Apps", "Failed processing the package server offload redirect.  Exception: " + exception.toString(), exception);
                return;
            }
            // Reached only after the URL was stored.
            DownloadService.startDownload(this, item);
        }
    }
}
