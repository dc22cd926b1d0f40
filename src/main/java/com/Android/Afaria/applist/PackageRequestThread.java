/*
 * Worker thread that repeatedly takes requests from a shared PackageRequestQueue, performs each as
 * an HTTP GET against the package server and reports through the request's Callback. run loops on
 * the queue's blocking take and stops when it yields null. HandleRequest checks that a package
 * server is configured and that the server has not changed since the request was queued, then
 * sends it and hands the buffered body to onData. Authentication failures with error code 110 also
 * become a certificate rejection notice or an authentication policy.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.os.Looper;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.SslSocketFactory;
import com.Android.Afaria.transport.httpconnection.GetRequest;
import com.Android.Afaria.transport.httpconnection.HttpResponse;
import com.Android.Afaria.transport.httpconnection.ServerType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class PackageRequestThread extends Thread
{
    private final PackageRequestQueue queue;
    private volatile Looper looper;
    /**
     * Size limit passed to HttpResponse for package listings (type 2): 1 MiB.
     */
    private final int smallLimit = 1024*1024;
    /**
     * Limit for every other request type: 500 MiB, that is 524,288,000 bytes.
     */
    private final int largeLimit = 1024*1024*500;
    
    public PackageRequestThread(PackageRequestQueue queue) 
    {
        this.queue = queue;
    }

    @Override
    public void run() 
    {
        // Gives this thread its own Looper, which is quit when the loop ends.
        Looper.prepare();
        looper = Looper.myLooper();
        for (;;) 
        {
            final PackageRequestQueue.Request req = queue.takeRequest();
            // Null means the queue was cancelled or the thread was interrupted.
            if (req == null) 
                break;
            if (req.type == -1)
            {
                return;
            }
            else switch(req.type)
            {
            	// Types 1, 2 and 3 (fetch, list, info) share one path; unknown types are dropped
            	// without any callback.
            	case 1:
            	case 2:
            	case 3:
            	{
            		HandleRequest(req);
            		break;
            	}
                    
                default:
                    break;
            }
        }
        looper.quit();
    }
    
    
    /**
     * An error gives onError; a response with a body gives onData. A response without a body gives
     * onError, except an OK to a device admin (a push), which gives no callback.
     */
    private void HandleRequest( PackageRequestQueue.Request req)
    {
    	DebugLogger.logVerbose("Apps", "Handle req " + req.id + " to " + req.path);
        // An empty appServerIP setting means no package server; the request then fails with
        // AfariaException code 2 and no network call is made.
        String appServerIp = ClientProperties.getDecryptedString("appServerIP", "");
        HttpResponse response = null;
        BufferedInputStream is = null;
        InputStream responseStream = null;
        if (appServerIp.equals(""))
        {
	        AfariaException e = new AfariaException("Package Server is not configured.", 2);
	        req.callback.onError(req.id, e);
        }
        else
        {
        	try 
	        {
	        	if ( !req.server.equals(queue.baseUrl) )
	        	{
	        		// the server settings changed after this request was queued
	        		throw new IOException("Server Changed");
	        	}
	        	
	            GetRequest request = new GetRequest(ServerType.Package, req.path);
	            request.setHeader("Pragma", "no-cache");
	            
	            int limit = (req.type == 2) ? smallLimit : largeLimit;
	            
	            response = new HttpResponse(request, limit);
	            // A failed execution or a response without a body leaves responseStream null,
	            // which the second try reports.
	            if (response.executeRequest(req.handler) && response.hasBody())
	            	responseStream = response.getResponseStream();
	        } 
	        catch (AfariaException e)
			{
	        	DebugLogger.logError("Apps", "AppListRequestThread.HandleRequest():", e);
	            // Code 110 with sub-code 1110 reports a certificate rejection; any other 110 posts
	            // an authentication policy carrying the status code, processed at once when no
	            // session is active.
	            if (e.getErrorCode() == 110)
	            {		
	            	Context context = AfariaMain.getAppContext();
					if(e.getSubErrorCode() == 1110)
	            	{
	            		CertificatesAPI.notifyRejected(context);
	            	}
					else
					{
		            	PolicyBundle bundle = new PolicyBundle(AuthenticationUI.AuthFailureCause.PackageRequest.getID(), PolicyType.Authentication);
		 	    		bundle.addData("StatusCode", e.getErrorCode());
		 	    		PolicyManager.postPolicy(context, bundle);
					}
	            	
	            	if (!SessionController.isSessionActive())
	            	{
	            		PolicyManager.processPolicies(context);
	            	}
	            	
	            }
	            // Error paths return here, so onData is never reached for them.
	            req.callback.onError(req.id, e);
	            return;
			}
	        catch (Exception e) 
	        {	            
	            DebugLogger.logWarning("Apps", "Request failed: " + req.path);
	            DebugLogger.logWarning("Apps", "Request failed: " + e.toString());
	            req.callback.onError(req.id, e);
	            return;
	        }
	        finally
	        {
	        	// Runs on every path out of the request try, including both error returns.
	        	SslSocketFactory.release();
	        }
	        
	        try 
	        {
	            if (responseStream != null) 
	            {
	                DebugLogger.logVerbose("Apps", "Done req " + req.id + " to " + req.path);
	                // buffer the response stream
	                is = new BufferedInputStream(responseStream, 4096);
	                // The callback reads the body on this worker thread; an exception it throws is
	                // only logged below and does not lead to onError.
	                req.callback.onData(req.id, response.getResponseCode(), is);
	            } 
	            else if (AndroidWorkHelper.isDeviceAdminForPackage() && response.getResponseCode() == HttpURLConnection.HTTP_OK)
	            {
	                DebugLogger.logVerbose("Apps", "Done req " + req.id + " to " + req.path);
	            }
	            else
	            {
	                req.callback.onError(req.id, new IOException("Response " + response.getResponseCode() + " without a body"));
	            }
	        } 
	        catch (Exception e) 
	        {
	            DebugLogger.logWarning("Apps", "Handler failed: " + req.path);
	            DebugLogger.logWarning("Apps", "Handler failed: " + e.toString());
	        }
        }
                
    }
    
    
}
