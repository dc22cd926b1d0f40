/*
 * Downloads enrollment seed data in the background and reports the outcome to the
 * EnrollmentCodeActivity that started it. doInBackground hands its arguments to
 * resolveAndDownload, which picks the URL and calls downloadSeedData for the GET request. The
 * returned status string passes through onPostExecute to handleResult, which stores it and
 * notifies the activity. The activity is held weakly and can be replaced with setActivity or
 * dropped with clearActivity; the result stays in the task, so notifyActivity can deliver it again
 * after the screen is recreated.
 */
package com.Android.Afaria.enrollment;

import android.content.Context;
import android.os.AsyncTask;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ProductInfo;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.SslSocketFactory;
import com.Android.Afaria.transport.httpconnection.GetRequest;
import com.Android.Afaria.transport.httpconnection.HttpResponse;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

import org.jsoup.helper.StringUtil;

class EnrollmentCodeTask extends AsyncTask
{
    /**
     * Response body cap of 20 * 1024 = 20480, passed to HttpResponse.
     */
    private final int maxResponseSize = 20 * 1024;

    private boolean finished = false;
    private boolean skipCallback = false;
    private String result = null;
    private String seedData = null;
    private boolean followRedirect = false;
    private EnrollmentCode.CodeType codeType = EnrollmentCode.CodeType.Invalid;
    
    private WeakReference<EnrollmentCodeActivity> activityRef = null;

    EnrollmentCodeTask (EnrollmentCodeActivity activity, EnrollmentCode.CodeType type, boolean followRedirect)
    {
        super();
        this.codeType = type;
        this.followRedirect = followRedirect;
        this.setActivity (activity);
    }
    
    private String downloadSeedData(String url)
    {
        Context context = AfariaMain.getAppContext();
        // Status values are either localized messages or the literal markers "Success" and
        // "AuthFailed". With no live activity the enrollment-failed text is returned and no
        // request is made. Otherwise the incorrect-code text is what remains when execute()
        // returns false without throwing.
        String result = context.getString(R.string.ID_EC_ENROLLMENT_FAILED);
        EnrollmentCodeActivity activity = activityRef.get();
        HttpResponse response;

        if (activity != null)
        {
            result = context.getString(R.string.ID_INCORRECT_CODE);
            try
            {
                GetRequest getReq = new GetRequest(url);
                // The capabilities header always carries the product version number.
                getReq.setHeader("AfariaCaps", ProductInfo.versionNumber);                
                // isBlank treats null, empty and whitespace-only codes alike, so the Activation
                // header is sent only for a real code.
                if(!StringUtil.isBlank(activity.getEnrollmentCode().getActivationCode()))
                {
                    getReq.setHeader("Activation", activity.getEnrollmentCode().getActivationCode());
                }
                DebugLogger.logDebug("Enrollment", "Enrollment Code Url: " + url);
                response = new HttpResponse(getReq, this.maxResponseSize);
                
                if (response.execute())
                {
                    this.seedData = response.getResponseString();
                    result = "Success";
                }
            }
            catch (AfariaException ex)
            {
                if (ex.getErrorCode() == AfariaException.E_AUTHENTICATION_FAILED)
                {
                    DebugLogger.logDebug("Enrollment", "Downloading seed data failed authentication.");
                    result = "AuthFailed";
                }
                else
                {
                    DebugLogger.logDebug("Enrollment", "Downloading seed data failed. Error code: " + ex.getErrorCode());
                    DebugLogger.logDebug("Enrollment", "Downloading seed data failed. AfariaMain Error: " + ex.getLocalizedMessage());
                    result = context.getString(R.string.ID_EC_ENROLLMENT_FAILED);
                }
            }
            catch (MalformedURLException e)
            {
                DebugLogger.logError(
                        "Enrollment", 
                        "URL is not valid.  Url is: " + url + ". Exception: " + e.getLocalizedMessage(),
                        e);
                result = context.getString(R.string.ID_EC_ENROLLMENT_FAILED);
            }
            catch (Exception e)
            {
                DebugLogger.logDebug("Enrollment", e.toString());
                result = context.getString(R.string.ID_EC_ENROLLMENT_FAILED);
            }
            finally
            {
                // Runs on every path, including success.
                SslSocketFactory.release();
            }
        }

        return result;
        
    }
    
    /**
     * In the redirect branch the arguments are ignored entirely. "FAILURE" is returned when the
     * stored redirect URL is absent, when there are no arguments, or when the first argument is
     * empty.
     */
    protected String resolveAndDownload (String... params)
    {
        String downloadUrl = null;
        
        // If the enrollment URL is a google or tiny URL, retrieve the decrypted redirect URL
        // instead of the arg URL (which may be a short URL).
        if (this.followRedirect && (this.codeType == EnrollmentCode.CodeType.Google || this.codeType == EnrollmentCode.CodeType.TinyURL))
        {
            downloadUrl = ClientProperties.getDecryptedString("RedirectURL", null);
        }
        else if (params != null && params.length > 0)
        {
            downloadUrl = params[0];
        }

        if (downloadUrl != null && !downloadUrl.isEmpty())
        {
            return this.downloadSeedData(downloadUrl);
        }
        
        return "FAILURE";
    }

    void clearActivity()
    {
        // After clearing, notifyActivity drops the result silently. The result field is kept, so a
        // later setActivity followed by notifyActivity still delivers it.
        this.activityRef.clear();
    }
    
    void setActivity (EnrollmentCodeActivity activity)
    {
        this.activityRef = new WeakReference<EnrollmentCodeActivity>(activity);
    }
    
    protected void handleResult (String result_val)
    {
        // finished is set before the callback, so isFinished is already true inside
        // onEnrollmentDataResult.
        this.result = result_val;
        this.finished = true;
        
        this.notifyActivity();
    }
    
    public void notifyActivity()
    {
        EnrollmentCodeActivity activity = this.activityRef.get();
        
        if (activity != null)
            activity.onEnrollmentDataResult (this.result, !this.skipCallback, this.seedData);
    }

    public boolean isFinished()
    {
        return this.finished;
    }
    
    @Override
    protected Object doInBackground (Object[] params)
    {
        // AsyncTask passes an Object[]; copying it into a String[] throws ArrayStoreException if
        // any argument is not a String.
        return resolveAndDownload (java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute (Object result_val)
    {
        handleResult ((String) result_val);
    }
}
