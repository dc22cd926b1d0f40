/*
 * Queues package-server HTTP requests for four worker threads and builds the server URLs they use.
 * init must run once before any static enqueue method, because those methods call the singleton
 * directly; init loads the base URL and client GUID from app settings and starts the
 * PackageRequestThread workers, which block in takeRequest. Each Request records the base URL
 * current when it was queued, so a worker can reject it if refresh later changes the server.
 * refresh (only when the server changed) and shutdown fail every still-queued request through its
 * callback and reset AppListManager.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.Android.Afaria.AppConfig;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.UrlParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Formatter;
import java.util.concurrent.LinkedBlockingQueue;

public class PackageRequestQueue 
{
    /**
     * Singleton created by init; the static URL builders and enqueue methods read its baseUrl and
     * clientGuid.
     */
    private static PackageRequestQueue instance;
    /**
     * Unbounded and shared by all four workers; take hands each request to exactly one of them.
     */
    private final LinkedBlockingQueue<Request> requestQueue;
    private boolean cancelled;
    private final Context appContext;
    /**
     * Server root ending in /ps.svc, rebuilt by loadSettings; protected so workers can compare it
     * with a request's saved server.
     */
    protected String baseUrl;
    private String clientGuid;
    private String serverPath;
    /**
     * Last id handed out; guarded by the synchronized enqueue, so ids start at 1 and rise by one
     * per request.
     */
    private int requestCounter;

    /**
     * Receives a request's outcome, tagged with the id enqueue returned, on whichever thread
     * finishes or drains the request.
     */
    public static interface Callback 
    {
        void onData(int id, int httpStatus, BufferedInputStream body) throws IOException;
        void onError(int id, Exception error);
    }

    protected class Request 
    {
        public int type;
        public String path;
        public String server;
        public Callback callback;
        public String clientId;
        public int id;
        public Handler handler;
    }

    protected Request takeRequest() 
    {
        // Blocks until a request is available; returning null on cancellation or interrupt tells
        // the worker to stop.
        try {
            final Request req = requestQueue.take();
            return cancelled ? null : req;
        } catch (InterruptedException e) {
            return null;
        }
    }

    private PackageRequestQueue(Context ctx)
    {
        appContext = ctx.getApplicationContext();
        requestQueue = new LinkedBlockingQueue<Request>();
        loadSettings();
        // Four workers share one queue, so up to four requests run at the same time.
        for (int i = 0; i < 4; i++)
            new PackageRequestThread(this).start();
    }

    private synchronized int enqueue(int type, String path, Callback cb) 
    {
        return enqueue( type, path, cb, null);
    }

    /**
     * Returns the new request id, or -1 if interrupted before it could be queued; a handler is
     * supplied only through fetchPackageWithHandler and is passed to the HTTP call.
     */
    private synchronized int enqueue(int type, String path, Callback cb, Handler handler) 
    {
        final Request req = new Request();
        req.type = type;
        req.path = path;
        req.server = baseUrl;
        req.clientId = serverPath;
        req.callback = cb;
        req.id = ++requestCounter;
        req.handler = handler;
        DebugLogger.logVerbose("Apps", "Queue req " + requestCounter + " to " + path);
        try {
            requestQueue.put(req);
        } catch (InterruptedException e) {
            return -1;
        }
        return req.id;
    }

    public static int listPackages(Callback cb) 
    {
        // Type 2 marks the package listing, which the worker limits to 1 MiB; types 1 and 3 get
        // 500 MiB.
        return instance.enqueue(2, instance.packagesUrl(), cb);
    }
    

    public static int fetchPackageWithHandler(String url, Callback cb, Handler handler)
    {
        return instance.enqueue(3, url, cb, handler);
    }

    public static int fetchPackageInfo(String url, Callback cb) 
    {
        return instance.enqueue(3, url, cb);
    }

    public static int fetchPackage(String url, Callback cb)
    {
        return instance.enqueue(1, url, cb);
    }

    public static String buildPushUrl( String packageId, int sessionId, String filename)
    {
        if (instance == null)
            return null;
        String packURL = null;
        Formatter formatter = null;
        try {
            formatter = new Formatter();
            // Example: baseUrl B, GUID G, package P 1, session 7 and file a b.txt give
            // B/Package/push/G/P%201/7/a%20b.txt; only spaces are escaped.
            formatter.format("%s/Package/push/%s/%s/%d/%s",
                    instance.baseUrl, instance.clientGuid, packageId, sessionId, filename);
            packURL = formatter.toString().replaceAll(" ", "%20");
        } catch (Exception e) {
            DebugLogger.logError("Apps", "Exception: ", e);
        } finally {
            if (formatter != null)
                formatter.close();
        }
        // Null if init has not run or formatting failed.
        return packURL;
    }

    public static String buildContentUrl(String packageId, int urlType, String filename)
    {
        if (instance == null)
            return null;
        String contentURL = null;
        Formatter formatter = null;
        try {
            formatter = new Formatter();
            // Same layout as the push URL but under Package/Content, with urlType in the numeric
            // slot.
            formatter.format("%s/Package/Content/%s/%s/%d/%s",
                    instance.baseUrl, instance.clientGuid, packageId, urlType, filename);
            contentURL = formatter.toString().replaceAll(" ", "%20");
        } catch (Exception e) {
            DebugLogger.logError("Apps", "Exception: ", e);
        } finally {
            if (formatter != null)
                formatter.close();
        }
        return contentURL;
    }

    public static void shutdown()
    {
        if (instance != null)
            instance.cancelPending();
    }

    public static void init(Context ctx) 
    {
        if (instance == null)
            instance = new PackageRequestQueue(ctx);
    }

    public static void refresh()
    {
        if (instance != null)
            instance.refreshServer();
    }

    private void refreshServer()
    {
        final String oldClientId = serverPath;
        final String oldServer = baseUrl;
        loadSettings();
        // Requests a worker has already taken are not drained here; the worker fails them when
        // their saved server no longer matches baseUrl.
        if (!oldClientId.equals(serverPath) || !oldServer.equals(baseUrl))
        {
            // One InterruptedException instance is shared by every drained request.
            final InterruptedException error = new InterruptedException();
            for (Request req = requestQueue.poll(); req != null; req = requestQueue.poll())
                req.callback.onError(req.id, error);
            AppListManager.reset();
        }
    }

    private void loadSettings() 
    {
    	AppConfig.init(appContext);
    	String serverHost = AppConfig.serverHost;
    	serverPath = AppConfig.serverSubPath;
    	String basePath = AppConfig.serverBasePath;
    	UrlParser parser = new UrlParser();
        parser.parseWithDefault(serverHost, 2);
        // The sub path is appended only when non-empty: base path /x with sub path s gives /x/s,
        // and with an empty sub path stays /x.
        basePath = (serverPath.length() > 0 ? (basePath + "/" + serverPath) : basePath );
        baseUrl = parser.getUrl() + basePath + "/" + AppConfig.appIdentifier + "/ps.svc";
        try 
        {
        	ClientProperties.init(this.appContext);
            StringBuilder sb = new StringBuilder();
            // The GUID is URI-encoded for use as a path segment; a failed read gives an empty
            // string.
            clientGuid = ClientProperties.readDecryptedInto("ClientGUID", sb, null) ? Uri.encode(sb.toString()) : "";
        } 
        catch (Exception e) 
        {
            // the client GUID keeps its previous value, or is empty on the first load
            if (clientGuid == null)
                clientGuid = "";
        }
    }

    private String packagesUrl() 
    {
        // Example: baseUrl B and GUID G give B/packages/G.
        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("/packages/");
        sb.append(clientGuid);
        return sb.toString();
    }

    private void cancelPending()
    {
        final InterruptedException error = new InterruptedException();
        // Unlike refreshServer, drains unconditionally; workers already holding a request still
        // finish it.
        for (Request req = requestQueue.poll(); req != null; req = requestQueue.poll())
            req.callback.onError(req.id, error);
        AppListManager.reset();
    }
}
