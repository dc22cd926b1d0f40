/*
 * Obtains the container's enterprise SSO policy for one fixed SSO package and provider, and wraps
 * its calls. getSsoPolicy resolves the container and makes sure the SSO package is installed,
 * installing a preloaded APK through SsoCallback and waiting for its status. It then fetches the
 * policy and, when the response reports no error, waits for the "KnoxSsoServiceBound" flag in
 * ClientProperties. Write-style wrappers obtain the policy through getBoundSsoPolicy (callback
 * true), while the others pass false. Each wrapper logs and swallows library exceptions and turns
 * the int result into a boolean. bindFailed makes later binding waits skip the polling loop.
 */
package com.Android.Afaria.samsung.knox;

import android.os.Bundle;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterpriseSSOPolicy;
import com.sec.enterprise.knox.EnterpriseSSOResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class KnoxSsoPolicy extends KnoxPolicyBase {
    /**
     * The SSO service package inside the container, used for the install check, the policy lookup
     * and the install-callback filter.
     */
    private final String ssoPackageName = "com.centrify.sso.samsung";
    private final String preloadedApkPath = "/system/preloadedsso/ssoservice.apk_";
    /**
     * Passed as the first argument to every EnterpriseSSOPolicy call in this class.
     */
    private final String ssoProviderName = "centrify";
    /**
     * Set once waitForSsoBinding times out. After that, each wait returns the flag's current value
     * at once, without polling.
     */
    private Boolean bindFailed = false;

    protected KnoxSsoPolicy(KnoxContainerCallback contCallback) {
        super(contCallback);
    }

    public EnterpriseSSOPolicy getSsoPolicy(boolean callback) throws KnoxContainerNotReadyException {
        EnterpriseSSOPolicy eSSOPolicy = null;
        String errText = "";
        int err = -1;

        try {
            // callback is forwarded to getContainerIdChecked, which throws if no usable container
            // is found.
            int containerId = getContainerIdChecked(callback);
            EnterpriseContainerManager eContainerMan = EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(containerId);
            // A package that is missing and cannot be installed is reported as container-not-ready
            // with status 2000.
            if (!ensureSsoPackageInstalled(eContainerMan)) {
                throw new KnoxContainerNotReadyException("SSO package: "
                        + ssoPackageName + " couldn't be found or installed.",
                        2000);
            }

            EnterpriseSSOResponse eSSOResp = eContainerMan.getEnterpriseSSOPolicy(ssoPackageName);
            eSSOPolicy = eSSOResp.GetSSOPolicy();
            // Error codes -1 and -2 are only logged, and any non-null policy in the response is
            // still returned. The binding wait runs only for 0.
            err = eSSOResp.GetError();
            if (err == -1) {
                errText = "SSOResponse: Unable to bind to the SSO Service";
                DebugLogger.error("Knox", errText);
            } else if (err == -2) {
                errText = "SSOResponse: Package Name is incorrect";
                DebugLogger.error("Knox", errText);
            } else if (err == 0) {
                DebugLogger.verbose("Knox", "SSOResponse: No Errors");
                // A binding timeout is only logged; the policy is still returned.
                if (!waitForSsoBinding()) {
                    errText = "getContainerSsoPolicy: failed to bind to service";
                    DebugLogger.error("Knox", errText);
                }
            }
        } catch (KnoxContainerNotReadyException e) {
            // Rethrown with a method prefix, keeping the original container status.
            throw new KnoxContainerNotReadyException("getContainerSsoPolicy: "
                    + e.getMessage(), e, e.getContainerStatus());
        } catch (UnsupportedOperationException ex) {
            // The policy stays null here, so the check below turns this into a container-not-ready
            // exception.
            errText = ex.getMessage();
            DebugLogger.error("Knox", "SSO UnsupportedOperationException: " + errText);
        }

        // Every path that ends without a policy throws, so callers of this method receive a
        // non-null policy or an exception.
        if (eSSOPolicy == null) {
            throw new KnoxContainerNotReadyException(
                    "getContainerSsoPolicy: unexpected error", 2000);
        }

        return eSSOPolicy;
    }

    public String getSsoCustomerId() throws KnoxContainerNotReadyException {
        // Stays "" if the library call throws, and may become null if the library returns null.
        String csId = "";
        EnterpriseSSOPolicy eSso = null;
        eSso = getSsoPolicy(false);
        if (eSso != null) {
            try
            {
           csId = eSso.getSSOCustomerId(ssoProviderName);
           if (csId != null) {
                DebugLogger.debug("Knox", "getSsoCustomerId returned: "
                    + csId.toString());
            }
            } catch (SecurityException ex) {
                DebugLogger.logException("Knox", "getSsoCustomerId SecurityException", ex);    
            } catch (UnsupportedOperationException ex) {
                DebugLogger.logException("Knox", "getSsoCustomerId UnsupportedOperationException", ex);    
            } catch (NullPointerException nex) {
                DebugLogger.logException("Knox", "unenroll NullPointerException", nex);    
            }

        }

        return csId;
    }



    public boolean ensureSsoPackageInstalled(EnterpriseContainerManager eContainerMan) throws KnoxContainerNotReadyException {
        boolean isInstalled = false;
        ContainerApplicationPolicy ssoContAppPolicy = eContainerMan.getContainerApplicationPolicy();
        // Checks the container's installed package list for the SSO package before trying any
        // install.
        if (!Arrays.asList(ssoContAppPolicy.getPackages()).contains(ssoPackageName)) {
            // Package is not installed. Let's try to install the pre-loaded
            // version.
            checkContainerReady();
            SsoCallback cb = new SsoCallback();
            // If installPackage returns false, the method reports not installed without waiting.
            if (ssoContAppPolicy.installPackage(preloadedApkPath, 503, cb)) {
                isInstalled = cb.awaitInstall();
            }
        } else {
            isInstalled = true;
        }
        return isInstalled;
    }

    public boolean setSsoCustomerId(String sCustId) throws KnoxContainerNotReadyException  {
        int iRtn = -1;
        EnterpriseSSOPolicy eSso = null;
        eSso = getBoundSsoPolicy();
        // A null customer id skips the call, leaving iRtn at -1, so the method returns false.
        if (eSso != null && sCustId != null) {
            try
            {
            iRtn = eSso.setSSOCustomerId(ssoProviderName, sCustId);
            DebugLogger.verbose("Knox", "Called setSSOCustomerId");
            } catch (UnsupportedOperationException ex) {
                DebugLogger.logException("Knox", "setSsoCustomerId UnsupportedOperationException", ex);    
            } catch (NullPointerException nex) {
                DebugLogger.logException("Knox", "setSsoCustomerId NullPointerException", nex);    
            }
        }

        // Only a result of 0 counts as success, both here and in the other int-returning wrappers
        // except unenrollSso.
        if (iRtn == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean setCustomerInfo(String companyName, String companyLogo) throws KnoxContainerNotReadyException  {
        int iRtn = -1;
        EnterpriseSSOPolicy eSso = null;
        eSso = getBoundSsoPolicy();
        if (eSso != null) {
            try
            {
            iRtn = eSso.setCustomerInfo(ssoProviderName, companyName, companyLogo);
            DebugLogger.debug("Knox", "setCustomerInfo returned: " + Integer.valueOf(iRtn).toString());
            } catch (UnsupportedOperationException ex) {
                DebugLogger.logException("Knox", "setCustomerInfo UnsupportedOperationException", ex);    
            } catch (NullPointerException nex) {
                DebugLogger.logException("Knox", "unenroll NullPointerException", nex);    
            }
        }

        if (iRtn == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean setSsoWhiteList(String packageName, List<String> url) throws KnoxContainerNotReadyException {
        int iRtn = -1;
        EnterpriseSSOPolicy eSso = null;
        eSso = getBoundSsoPolicy();
        if (eSso != null) {
            try
            {
            iRtn = eSso.setSSOWhiteList(ssoProviderName, packageName, url);
            DebugLogger.debug("Knox", "setSsoWhiteList returned: " + Integer.valueOf(iRtn).toString());
            } catch (UnsupportedOperationException ex) {
                DebugLogger.logException("Knox", "setSsoWhiteList UnsupportedOperationException", ex);    
            } catch (NullPointerException nex) {
                DebugLogger.logException("Knox", "unenroll NullPointerException", nex);    
            }
        }
        if (iRtn == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean unenrollSso() throws KnoxContainerNotReadyException {
        int iRtn = -1;
        EnterpriseSSOPolicy eSso = null;
        eSso = getSsoPolicy(false);
        if (eSso != null) {
            try
            {
            iRtn = eSso.unenroll(ssoProviderName);
            DebugLogger.debug("Knox", "unenroll returned: " + Integer.valueOf(iRtn).toString());
            } catch (SecurityException ex) {
                DebugLogger.logException("Knox", "unenroll SecurityException", ex);    
            } catch (UnsupportedOperationException ex) {
                DebugLogger.logException("Knox", "unenroll UnsupportedOperationException", ex);    
            } catch (NullPointerException nex) {
                DebugLogger.debug("Knox", "unenroll NullPointerException, this could be normal");    
            }
        }
        // unenroll counts 0 and 2 as success. A NullPointerException is logged at debug level
        // only, and the method returns false.
        if (iRtn == 0 || iRtn == 2) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAppAllowed(String packageName) throws KnoxContainerNotReadyException {
        boolean appIsAllowed = false;
        EnterpriseSSOPolicy eSso = null;
        eSso = getSsoPolicy(false);
        if (eSso != null) {
            try
            {
            appIsAllowed = eSso.getAppAllowedState(ssoProviderName, packageName);
            DebugLogger.debug("Knox", "getAppAllowedState returned: " + Boolean.valueOf(appIsAllowed).toString());
            } catch (SecurityException ex) {
                DebugLogger.logException("Knox", "getAppAllowedState SecurityException", ex);    
            } catch (UnsupportedOperationException ex) {
                DebugLogger.logException("Knox", "getAppAllowedState UnsupportedOperationException", ex);    
            } catch (NullPointerException nex) {
                DebugLogger.logException("Knox", "getAppAllowedState NullPointerException", nex);    
            }
        }
        return appIsAllowed;
    }

    public boolean deleteSsoWhiteList(String packageName, List<String> url) throws KnoxContainerNotReadyException {
        int iRtn = -1;
        EnterpriseSSOPolicy eSso = null;
        eSso = getBoundSsoPolicy();
        if (eSso != null) {
            try
            {
            iRtn = eSso.deleteSSOWhiteList(ssoProviderName, packageName, url);
            DebugLogger.debug("Knox", "deleteSSOWhiteList returned: " + Integer.valueOf(iRtn).toString());
            } catch (UnsupportedOperationException ex) {
                DebugLogger.logException("Knox", "deleteSSOWhiteList UnsupportedOperationException", ex);    
            } catch (NullPointerException nex) {
                DebugLogger.logException("Knox", "unenroll NullPointerException", nex);    
            }
        }
        if (iRtn == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean forceReauthenticate() throws KnoxContainerNotReadyException {
        int iRtn = -1;
        EnterpriseSSOPolicy eSso = null;
        eSso = getSsoPolicy(false);
        if (eSso != null) {
            try
            {
            iRtn = eSso.forceReauthenticate(ssoProviderName);
            DebugLogger.debug("Knox", "forceReauthenticate returned: " + Integer.valueOf(iRtn).toString());
            } catch (SecurityException ex) {
                DebugLogger.logException("Knox", "forceReauthenticate SecurityException", ex);    
            } catch (UnsupportedOperationException ex) {
                DebugLogger.logException("Knox", "forceReauthenticate UnsupportedOperationException", ex);    
            } catch (NullPointerException nex) {
                DebugLogger.logException("Knox", "unenroll NullPointerException", nex);    
            }
        }
        if (iRtn == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public List<String> getAllowedApps() throws KnoxContainerNotReadyException {
        // A null application policy yields an empty list.
        ApplicationContainerPolicy appPolicy = getApplicationContainerPolicy(AfariaMain.getAppContext());
        List<String> appList = new ArrayList<String>();
        if (appPolicy != null) {
            for (String app : appPolicy.getPackages2()) {
                // Each isAppAllowed call runs getSsoPolicy again, repeating the container lookup
                // and the install check for every package.
                if (isAppAllowed(app)) {
                    appList.add(app);
                }
            }
        }
        return appList;
    }

    public EnterpriseSSOPolicy getBoundSsoPolicy() throws KnoxContainerNotReadyException{
        return (getSsoPolicy(true));
    }
    // Waits up to about 15 seconds for the SSO service to report that it is bound.
    public boolean waitForSsoBinding() {
        // After one timeout, later calls skip the wait and only read the flag.
        if (bindFailed) return ClientProperties.getBoolean("KnoxSsoServiceBound", false);
        long timeoutSeconds = 15;
        // Polls once per second while the counter is at least 0. Starting at 15, that allows
        // sleeps at 15 down to 0, so 16 sleeps before the counter reaches -1.
        while (!ClientProperties.getBoolean("KnoxSsoServiceBound", false) && (timeoutSeconds >= 0)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns false without setting bindFailed, so a
                // later call will poll again.
                Thread.currentThread().interrupt();
                return false;
            }
            timeoutSeconds--;
        }
        if (ClientProperties.getBoolean("KnoxSsoServiceBound", false)) {
            return true;
        } else {
            bindFailed = true;
            return false;
        }
    }
    private class SsoCallback extends EnterpriseContainerCallback {
        /**
         * One permit: awaitInstall takes it with acquire, then tryAcquire blocks until
         * updateStatus releases it or 60 seconds pass.
         */
        private final Semaphore statusSemaphore = new Semaphore(1, true);

        boolean installSucceeded = false;

        public boolean awaitInstall() {
            try {
                statusSemaphore.acquire();
                // The result of tryAcquire is ignored. On timeout, installSucceeded is returned as
                // it stands, false unless event 1006 arrived.
                statusSemaphore.tryAcquire(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            return installSucceeded;
        }

        @Override
        public void updateStatus(int eventId, Bundle bundle) {
            // Events for other packages are ignored. Any event for the SSO package wakes the
            // waiter, but only eventId 1006 marks success.
            if ((bundle.getString("packageName")).equalsIgnoreCase(ssoPackageName)) {
                if (eventId == 1006) {
                    installSucceeded = true;
                }
                statusSemaphore.release();
            }
        }
    }
}
