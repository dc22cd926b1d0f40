/*
 * Downloads one package file from a host over HTTP to a local path, either on its own thread
 * through run or by calling performDownload directly. performDownload maps and checks the
 * destination, sends a HEAD request to learn the length, sends a GET capped at maxSize, and then
 * hands the body to saveStream. saveStream writes the body in chunks and reports progress through
 * the responder's session. Other threads read the outcome with getStatus and can stop the copy
 * with cancel. Failures are recorded in status rather than thrown to the caller.
 */
package com.Android.Afaria.core.request;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.applist.PackageRequestQueue;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.SslSocketFactory;
import com.Android.Afaria.transport.httpconnection.GetRequest;
import com.Android.Afaria.transport.httpconnection.HeadRequest;
import com.Android.Afaria.transport.httpconnection.HttpResponse;
import com.Android.Afaria.transport.httpconnection.ServerType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A micro-worker class that will perform a download, update the provided status event, and return.
 */
public class PackageDownloader extends Thread {

    /**
     * Response cap passed to the GET: 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    private final int maxSize = 500 * 1024 * 1024;
    private String packageName;
    private String targetDir;
    private String fileName;
    private String host;
    /**
     * Outcome code read by getStatus: prepareDownload sets 2 or 3 depending on whether the size is
     * known, a complete write sets 4, failures set 5 and cancellation sets 6.
     */
    private int status = 0;
    private RequestDispatcher responder;
    /**
     * Filled from the HEAD response's Content-Length; zero means unknown and turns off the length
     * check after the copy.
     */
    private int expectedLength = 0;
    private String localPath;
    private int bytesReceived = 0;
    /**
     * Volatile so that a cancel issued from another thread is seen by the copy loop.
     */
    private volatile boolean cancelled = false;
    private TransferStatus progress;

    public PackageDownloader(RequestDispatcher handler, String host, String packageName, String targetDir, String saveName) {
        responder = handler;
        this.host = host;
        this.packageName = packageName;
        this.targetDir = targetDir;
        this.fileName = saveName;
    }


    /**
     * Progress is reset before the response code is checked, so even a 401 or 406 response
     * produces a start report before the failure report.
     */
    private void saveStream(int status, BufferedInputStream in) throws IOException {
        prepareDownload();
        updateProgress();
        FileOutputStream fileOut = null;
        File file = null;

        try {
            // HTTP 401 Unauthorized and 406 Not Acceptable are both treated as failures, and no
            // file is created for them.
            if( status == 401 ) {
                this.status = 5;
                responder.getSession().reportProgress(progress, false, 0);
            } else if( status == 406 ) {
                this.status = 5;
                responder.getSession().reportProgress(progress, false, 0);
            } else {
                file = new File(localPath);
                fileOut = new FileOutputStream(file);

                // make a 8k buffer
                byte[] buffer = new byte[8192];
                int bytes;
                // The cancel flag is tested before each read, so a cancel takes effect at the next
                // chunk boundary.
                while (!cancelled && (bytes = in.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, bytes);
                    bytesReceived += bytes;
                    updateProgress();
                }

                // A cancelled or short transfer is turned into an exception so that the catch
                // block closes and deletes the partial file. For example, a Content-Length of 1000
                // with 900 bytes read fails, while a length of 0 skips the check.
                if (cancelled) throw new IOException();

                // Verify size was correct
                if (expectedLength != 0 && expectedLength != bytesReceived)
                    throw new IOException();

                // Close the file handle
                fileOut.close();

                //Notify listeners download is complete.
                this.status = 4;
                responder.getSession().reportProgress(progress, false, 1);
            }
        } catch(Exception e) {
            //Any exception. 
            if(fileOut != null) {
                fileOut.close();
            }
            file.delete();
            // cancel already set status to 6, but this catch rewrites status, so the flag decides
            // between 6 and 5.
            this.status = (cancelled) ? 6 : 5;
            responder.getSession().reportProgress(progress, false, 0);
        }
    }


    private void markFailed(Exception e) {
        this.status = 5;
    }
    

    /**
     * Creates a fresh TransferStatus for localPath and resets the byte count. With no known
     * length, the total is set to Integer.MAX_VALUE so that reports still carry a total.
     */
    private void prepareDownload() {
        progress = new TransferStatus(localPath);
        bytesReceived = 0;
        if (expectedLength > 0) {

            status = 2;
            progress.setTotalSize(expectedLength);
            //Notify listeners download has started.
            responder.getSession().reportProgress(progress, false, 2);
        } else {
            //We were unable to determine the size of the file.
            status = 3;
            progress.setTotalSize(Integer.MAX_VALUE);
            //Notify listeners download has started.
            responder.getSession().reportProgress(progress, false, 2);
        }
    }
    

    private void updateProgress() {
        progress.setBytesProcessed( bytesReceived );
        responder.getSession().reportProgress(progress, false, 0);
    }


    public int getStatus() {
        return status;
    }


    /**
     * Sets status to 6 immediately, so getStatus reports cancellation before the copy loop notices
     * the flag.
     */
    public void cancel() {
        cancelled = true;
        status = 6;
    }


    /**
     * Runs the whole transfer on the calling thread. The early exits in the destination check and
     * after a GET failure leave status at 5.
     */
    public void performDownload() {
        boolean dirStatus;
        try {
            String p = OSFile.concatPath(targetDir, fileName);
            localPath = RequestPaths.derivePath2(p);

            String dirPath = OSFile.parseDirectory(localPath);
            // The mkdirs result is only logged; writability is decided by checkWritableOrCreate,
            // and the file at localPath is deleted straight afterwards so no leftover remains
            // before the transfer.
            dirStatus = (new File(dirPath).mkdirs());
            DebugLogger.logDebug("Apps", "\tmkdirs (Status = " + new Boolean(dirStatus).toString() + " ) for " + localPath);
            boolean isWritable = (RequestPaths.checkWritableOrCreate(localPath, true) == ResultCodes.success);
            (new File(localPath)).delete();
            if(!isWritable){
                status = 5;
                return;
            }
        } catch (Exception e) {
            status = 5;
            String msg = "performDownload " + StringResolver.getString2(R.string.GOT_EXCEPTION)+e.getLocalizedMessage();
            responder.getSession().showError(msg);
            DebugLogger.logError("Apps", "\t"+msg);
            return;
        }
        
        String url = PackageRequestQueue.buildContentUrl(host, 1, packageName);
        DebugLogger.logVerbose("Apps", "Handle req to " + url);
        HttpResponse response = null;
        InputStream in = null;
        try {
            GetRequest get = null;
            try
            {
                // The HEAD request only learns the size. An exception here, such as a non-numeric
                // Content-Length, is only logged, and the download continues with expectedLength
                // at 0.
                HeadRequest head = new HeadRequest(ServerType.Package, url);
                head.setHeader("Pragma", "no-cache");
                response = new HttpResponse(head);
                if (response.execute())
                {
                    List<?> lens = response.getHeader("Content-Length");
                    expectedLength = Integer.parseInt((String) lens.get(0));
                }
            }
            catch (Exception e)
            {
                DebugLogger.logWarning("Apps", "Head Request failed: " + url);
                DebugLogger.logWarning("Apps", e.toString());
            }

            try {
                get = new GetRequest(ServerType.Package, url);
                get.setHeader("Pragma", "no-cache");

                // When execute returns false, saveStream will not run, so the failure is reported
                // here with a fresh TransferStatus.
                response = new HttpResponse(get, maxSize);
                if (response.execute())
                    in = response.getResponseStream();
                else {
                    markFailed(null);
                    progress = new TransferStatus(localPath);
                    responder.getSession().reportProgress(progress, false, 0);
                }
            } catch (AfariaException e) {
                // Handled by the outer AfariaException handler
                throw e;
            } catch (Exception e) {
                DebugLogger.logWarning("Apps", "Request failed: " + url);
                DebugLogger.logWarning("Apps", e.toString());
                markFailed(e);
                return;
            }
        } catch (AfariaException e) {
            DebugLogger.logError("Apps", "AppListRequestThread.HandleRequest():", e);
            if (e.getErrorCode() == AfariaException.E_AUTHENTICATION_FAILED) {
                Context context = AfariaMain.getAppContext();
                if (e.getSubErrorCode() == AfariaException.SE_AUTH_CERTIFICATE_FAILURE) {
                    CertificatesAPI.notifyRejected(context);
                }
                else {
                    PolicyBundle pb = new PolicyBundle(AuthenticationUI.AuthFailureCause.PackageRequest.getID(), PolicyType.Authentication);
                    pb.put("StatusCode", e.getErrorCode());
                    PolicyManager.addPolicy(context, pb);
                }
                if (!SessionController.isSessionActive())
                    PolicyManager.processPolicies(context);
            }
            markFailed(e);
        } finally {
            // Runs on every path out of the request block, including the early return after a GET
            // exception.
            SslSocketFactory.release();
        }

        // Deliver the response
        //
        if (response != null && in != null) {
            // Reached only with an open stream, which the finally block closes whether saving
            // succeeds or not.
            try {
                DebugLogger.logVerbose("Apps", "Done req to " + url);
                BufferedInputStream bis = new BufferedInputStream(in, 4096);
                saveStream(response.getResponseCode(), bis);
            } catch (Exception e) {
                DebugLogger.logWarning("Apps", "Handler failed: " + url);
                DebugLogger.logWarning("Apps", e.toString());
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    DebugLogger.logWarning("Apps", e.toString());
                }
            }
        }
    }


    @Override
    public void run() {
        // Thread entry point; the same work runs synchronously when performDownload is called
        // directly.
        performDownload();
    }
}
