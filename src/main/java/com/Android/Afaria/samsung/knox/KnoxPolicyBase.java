/*
 * Base for the Knox container wrappers: it finds the container this client owns, reports and
 * changes its state, and hands out per-owner policy helpers. containerId is a 1-based index into
 * EnterpriseContainerManager.getOwnContainers(); getContainerIdChecked turns it into a real
 * container id and throws KnoxContainerNotReadyException, carrying a status code, whenever the
 * container is missing, busy or not ours. Status, lock, unlock and activation calls reach the
 * platform through getContainerManager, which relies on that check. The helper getters create each
 * wrapper lazily and give it the constructor's callback; the static methods probe the Knox SDK
 * version and start container creation.
 */
package com.Android.Afaria.samsung.knox;

import android.app.ActivityManager;
import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.KnoxLicenseHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.List;

import unnamed.KnoxContainerPolicies;

public class KnoxPolicyBase
{
    /**
     * Static, so one KnoxContainerPolicies is shared by every instance; created lazily by
     * getKnoxLicenseHelper.
     */
    private static KnoxContainerPolicies licenseManager;
    /**
     * The helper fields below start null and are filled once by their getters, then reused for the
     * life of this instance.
     */
    AuditLogHelper auditLogHelper;
    ApplicationContainerPolicy appPolicy;
    KnoxContainerRestrictions restrictionPolicy;
    KnoxPasswordPolicy passwordPolicy;
    SeAndroidPolicyWrapper seAndroidPolicy;
    KnoxVpnManager vpnManager;
    ContainerFirewallWrapper containerFirewall;
    BrowserPolicyHelper browserPolicy;
    KnoxSsoPolicy knoxSsoPolicy;
    KnoxCertificatePolicyWrapper certificatePolicy;
    InventoryRequestRunner inventoryRunner;
    KnoxEmailPolicy emailPolicy;

    // 1-based index of the container we manage among the containers we own
    protected int containerId;

    /**
     * Leaves the callback null, so every helper this instance creates also gets a null callback.
     */
    public KnoxPolicyBase()
    {
        this(null);
    }

    public KnoxPolicyBase( KnoxContainerCallback callbackOnApply )
    {
        // 1 selects the first entry of getOwnContainers(); removeOwnContainer and
        // getContainerIdChecked both index with this value.
        containerId = 1;
        this.callback = callbackOnApply;
    }

    public static boolean createContainer( Context context )
    {
        // Uses a fresh KnoxContainerCallback as the creation callback.
        return KnoxPolicyBase.createContainer( context, new KnoxContainerCallback() );
    }

    /**
     * Returns the platform create call's result, or false without calling it when Knox is
     * unavailable or, on Knox 2.0 or later, when any container is already listed. On a false
     * result it looks for a running container agent to choose between a reboot notice and an error
     * log.
     */
    public static boolean createContainer( Context context, EnterpriseContainerCallback enterpriseContainerCallback )
    {
        if ( !isKnoxAvailable() )
        {
            return false;
        }

        if ( isKnox2OrLater() )
        {
            // A null or empty list counts as no container owned.
            List<Integer> containers = KnoxContainerManager.getContainers();

            if ( (containers != null) && (containers.size() > 0) )
            {
                // Here, we own one
                DebugLogger.logError( "Knox", "KnoxPolicyBase.createContainer: can't create container, we already own one" );
                return false;
            }
        }

        boolean containerStarted = EnterpriseContainerManager.createContainer( enterpriseContainerCallback, 1 );

        if ( !containerStarted )
        {
            ActivityManager activity_manager = ((ActivityManager) AfariaMain.getAppContext().getSystemService( Context.ACTIVITY_SERVICE ));

            List<ActivityManager.RunningServiceInfo> lst = activity_manager.getRunningServices( Integer.MAX_VALUE );

            // Starting true on pre-2.0 Knox skips the agent scan and the reboot notice, so a
            // failed create there is reported only by the false return.
            boolean containerAgentFound = !isKnox2OrLater();

            if ( !containerAgentFound )
            {
                // Scans every running service (limit Integer.MAX_VALUE) for one from the container
                // agent package.
                for ( int i = 0; i < lst.size(); i++ )
                {
                    if ( lst.get( i ).service.getPackageName().equals( "com.sec.knox.containeragent" ) )
                    {
                        containerAgentFound = true;

                        break;
                    }
                }

                if ( !containerAgentFound )
                {
                    // With no agent running on Knox 2.0 or later, the user is told a reboot is
                    // needed.
                    KnoxNotifier notifier = new KnoxNotifier(context);

                    notifier.notifyRebootRequired();
                }
                else
                {
                    DebugLogger.logError("Knox", "createContainer call returned false--container agent is running" );
                }
            }
        }
        else
        {
            DebugLogger.logInfo( "Knox", "KNOX container creation started." );
        }
        return containerStarted;
    }

    public static boolean isKnoxAvailable()
    {
        // A null version (SDK missing or failing) and an empty string both mean unavailable.
        String version = KnoxPolicyBase.getKnoxVersion();
        if ( version != null && version.length() > 0 )
        {
            DebugLogger.logVerbose( "Knox", "Samsung KNOX version: " + version );
            return true;
        }
        else
        {
            DebugLogger.logVerbose( "Knox", "Samsung KNOX version Not available" );
            return false;
        }
    }

    public static String getKnoxVersion()
    {
        // The version relies on the samsung knox framework,
        // if it's not available, it throws
        try
        {
            // Throwable is caught, not just Exception, so a device without the Knox classes, which
            // raises a linkage error on first use of EnterpriseKnoxManager, yields null instead of
            // crashing.
            EnterpriseKnoxManager.EnterpriseKnoxSdkVersion enterpriseKnoxManagerVersion =
                EnterpriseKnoxManager.getInstance().getVersion();

            return enterpriseKnoxManagerVersion.toString();
        }
        catch ( Throwable e )
        {
            return null;
        }
    }

    /**
     * isKnoxAboveVersion1 gates the KLMS creation path in getContainerIdChecked; isKnox2OrLater
     * gates the existing-container check and the agent scan in createContainer.
     */
    public static boolean isKnoxAboveVersion1()
    {
        boolean isGreaterThanKnox1 = false;
        try
        {
            // Strictly greater than 1.0, so 1.0 itself gives false and any later SDK, 1.2
            // included, gives true; any failure leaves false.
            isGreaterThanKnox1 = ( EnterpriseKnoxManager.getInstance()
                                                        .getVersion()
                                                        .compareTo( EnterpriseKnoxManager.EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_1_0 ) > 0 );
        }
        catch ( Throwable e )
        {
            // leave the value as false
        }
        return isGreaterThanKnox1;
    }

    public static boolean isKnox2OrLater()
    {
        boolean is2OrLater = false;
        try
        {
            // Inclusive: SDK 2.0 itself counts.
            is2OrLater = EnterpriseKnoxManager.getInstance().getVersion().compareTo( EnterpriseKnoxManager.EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_0 ) >= 0;
        }
        catch ( Throwable e )
        {
            // leave the value as false
        }
        return is2OrLater;
    }

    public static boolean isKnox1_2OrLater()
    {
        boolean is1_2OrLater = false;
        try
        {
            is1_2OrLater = EnterpriseKnoxManager.getInstance().getVersion().compareTo( EnterpriseKnoxManager.EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_1_2_0 ) >= 0;
        }
        catch ( Throwable e )
        {
            // leave the value as false
        }
        return is1_2OrLater;
    }

    public static void startWorker()
    {
        // Each call builds and starts a new ContainerStatusUpdate; no reference to it is kept.
        ContainerStatusUpdate containerStatusUpdate = new ContainerStatusUpdate();

        containerStatusUpdate.start();
    }

    /**
     * Disables, through the admin wrapper, every package the container's
     * ApplicationContainerPolicy reports, addressing each by a "sec_container_1." prefix. When
     * MMEP is installed a session is connected first and is always disconnected in finally; any
     * exception is only logged, so one bad package stops the loop without reaching the caller.
     */
    public static void setAllKnoxAppsUninstallEnabled()
    {
        Context context = null;
        boolean mmepInstalled = false;
        MmepSession session = null;

        try
        {
            context = AfariaMain.getAppContext();
            mmepInstalled = MmepManager.isMmepInstalled( context );
            if ( mmepInstalled )
            {
                session = new MmepSession( context );
                session.connect();
            }

            com.Android.Afaria.samsung.AppControlManager appControl = new com.Android.Afaria.samsung.SamsungPolicyHelper().getAdminWrapper();

            // Packages installed in the secure container
            String[] securelyInstalledPackages = (new KnoxPolicyBase().getApplicationContainerPolicy( AfariaMain.getAppContext() )).getPackages2();

            for ( String packageName : securelyInstalledPackages )
            {
                // For example, package com.example.mail is addressed as
                // sec_container_1.com.example.mail.
                appControl.setPackageEnabled( "sec_container_1." + packageName, false );
            }
        }
        catch ( Exception e )
        {
            DebugLogger.logError( "Knox", "setAllKnoxAppsUninstallEnabled: " + e.toString() );
        }
        finally
        {
            if ( session != null )
            {
                session.disconnect();
            }
        }
    }

    // API wrappers
    public KnoxVpnManager getVpnManager()
    {
        // Created on first call with this instance's callback and cached; later calls return the
        // same object.
        if ( vpnManager == null )
        {
            vpnManager = new KnoxVpnManager( callback );
        }
        return vpnManager;
    }

    public ContainerFirewallWrapper getContainerFirewall()
    {
        if ( containerFirewall == null )
        {
            containerFirewall = new ContainerFirewallWrapper( callback );
        }
        return containerFirewall;
    }

    public BrowserPolicyHelper getBrowserPolicy()
    {
        if ( browserPolicy == null )
        {
            browserPolicy = new BrowserPolicyHelper( callback );
        }
        return browserPolicy;
    }

    public KnoxSsoPolicy getKnoxSsoPolicy()
    {
        if ( knoxSsoPolicy == null )
        {
            knoxSsoPolicy = new KnoxSsoPolicy( callback );
        }
        return knoxSsoPolicy;
    }

    public InventoryRequestRunner getInventoryRunner()
    {
        if ( inventoryRunner == null )
        {
            // Built without the callback, like the SE Android and certificate wrappers.
            inventoryRunner = new InventoryRequestRunner();
        }
        return inventoryRunner;
    }

    protected int getContainerId2() throws KnoxContainerNotReadyException
    {
        // Passes true, so on a device with no container this may queue container creation, which
        // still ends in KnoxContainerNotReadyException.
        return getContainerIdChecked( true );
    }

    public void resetPolicies()
    {
        // Runs after every removeContainer attempt, whether or not removal succeeded.
        Context context = AfariaMain.getAppContext();

        // Clears the shared license helper and the static policy and container state before
        // marking SamsungElm as not applied.
        getKnoxLicenseHelper().clearAll();

        KnoxPolicyState.reset();

        KnoxContainerState.reset();

        PolicyManager.setPolicyApplied( context, PolicyType.SamsungElm, false );

    }

    public boolean removeOwnContainer()
    {
        // Removes the container at the 1-based containerId index, not a raw platform id.
        return removeContainer( containerId );
    }

    public boolean isContainerLocked() throws KnoxContainerNotReadyException
    {
        boolean isContainerLocked = false;

        // Unlike isContainerActive, this reads the status directly, so a missing or unready
        // container raises KnoxContainerNotReadyException instead of returning false.
        int status = getContainerManager().getStatus();

        // 95: locked
        isContainerLocked = (status == KnoxContainerNotReadyException.CONTAINER_LOCKED);

        return isContainerLocked;
    }

    public boolean isContainerActive()
    {
        boolean isContainerActive = false;

        // getContainerStatus never throws, so this never does either.
        int status = getContainerStatus();

        // 91: active
        isContainerActive = (status == KnoxContainerNotReadyException.CONTAINER_ACTIVE);

        return isContainerActive;
    }

    /**
     * Returns the live platform status, or the code the KnoxContainerNotReadyException was thrown
     * with when the lookup fails; for example, with no container at all
     * getContainerIdChecked(false) throws with -1.
     */
    public int getContainerStatus()
    {
        int containerStatus;

        try
        {
            containerStatus = getContainerManager().getStatus();
        }
        catch ( KnoxContainerNotReadyException e )
        {
            containerStatus = e.getContainerStatus();
        }

        return containerStatus;
    }

    public boolean lockContainer() throws KnoxContainerNotReadyException
    {
        // A not-ready container propagates from getContainerManager before lock is tried; only
        // SecurityException and IllegalArgumentException from lock itself are logged and turned
        // into false.
        EnterpriseContainerManager containerManager = getContainerManager();

        // Preset for the IllegalArgumentException case and replaced in the SecurityException
        // handler, so each log names its own cause.
        String errorMessage = "lockContainer IllegalArgumentException: Container does not exists or container creation/removal is in progress.";

        try
        {
            return containerManager.lock();
        }
        catch ( SecurityException e )
        {
            errorMessage = "lockContainer SecurityException: This API requires the caller to have the android.permission.sec.MDM_ENTERPRISE_CONTAINER";

            DebugLogger.logError( "Knox", errorMessage, e );
        }
        catch ( IllegalArgumentException e )
        {
            DebugLogger.logError( "Knox", errorMessage, e );
        }

        return false;
    }

    public boolean unlockContainer() throws KnoxContainerNotReadyException
    {
        // Same error handling as lockContainer.
        EnterpriseContainerManager containerManager = getContainerManager();
        String errorMessage = "unlockContainer IllegalArgumentException: Container does not exists or container creation/removal is in progress.";

        try
        {
            return containerManager.unlock();
        }
        catch ( SecurityException e )
        {
            errorMessage = "unlockContainer SecurityException: This API requires the caller to have the android.permission.sec.MDM_ENTERPRISE_CONTAINER";

            DebugLogger.logError( "Knox", errorMessage, e );
        }
        catch ( IllegalArgumentException e )
        {
            DebugLogger.logError( "Knox", errorMessage, e );
        }

        return false;
    }

    public boolean activateContainer2() throws KnoxContainerNotReadyException
    {
        boolean started = false;

        EnterpriseContainerManager containerManager = getContainerManager();

        // Platform exceptions from activateContainer are not caught here.
        started = containerManager.activateContainer();

        return started;
    }

    protected EnterpriseContainerManager getContainerManager() throws KnoxContainerNotReadyException
    {
        // false: looking up the manager never queues container creation.
        return this.getContainerManagerChecked( false );
    }

    protected void checkContainerReady() throws KnoxContainerNotReadyException
    {
        // Only status 96 is rejected here; a missing container or any other not-ready code returns
        // normally.
        int containerStatus = getContainerStatus();
        // 96: created, but not activated
        if ( containerStatus == 96 )
        {
            throw new KnoxContainerNotReadyException( "KnoxContainerNotReady", 2004 );
        }
    }

    public ApplicationContainerPolicy getApplicationContainerPolicy( Context context )
    {
        if ( appPolicy == null )
        {
            // context is used only on first creation; later calls return the cached object
            // whatever context they pass.
            appPolicy = new ApplicationContainerPolicy( context, this.callback );
        }

        return appPolicy;
    }

    public KnoxPasswordPolicy getPasswordPolicy( Context context )
    {
        if ( passwordPolicy == null )
        {
            passwordPolicy = new KnoxPasswordPolicy( context, this.callback );
        }
        return passwordPolicy;
    }

    public SeAndroidPolicyWrapper getSeAndroidPolicy( Context context )
    {
        if ( seAndroidPolicy == null )
        {
            seAndroidPolicy = new SeAndroidPolicyWrapper( context );
        }
        return seAndroidPolicy;
    }

    public AuditLogHelper getAuditLogHelper( Context context )
    {
        if ( auditLogHelper == null )
        {
            auditLogHelper = new AuditLogHelper( context, this.callback );
        }
        return auditLogHelper;
    }

    /**
     * Returns the id of our container, or throws KnoxContainerNotReadyException if it isn't usable.
     *
     * @param activateIfCreated if no container exists, try to queue its creation
     * @return container Id
     */
    protected int getContainerIdChecked( boolean activateIfCreated ) throws KnoxContainerNotReadyException
    {
        // Maps the 1-based containerId to the platform id of that owned container and verifies it;
        // every failing path ends in KnoxContainerNotReadyException. For example, with containerId
        // 1 and two owned containers, ownContainers[0].getContainerId() is returned if its status
        // is readable, not 93, and the container exists.
        int localContainerId = containerId;
        try
        {
            EnterpriseContainerObject[] ownContainers = EnterpriseContainerManager.getOwnContainers();
            if ( ownContainers != null && ownContainers.length >= containerId )
            {
                localContainerId = ownContainers[ containerId - 1 ].getContainerId();
                EnterpriseKnoxManager enterpriseKnoxManager = EnterpriseKnoxManager.getInstance();

                // -1 marks a status that was never read; it is checked again below together with
                // existence.
                int status = -1;
                try
                {
                    // IllegalStateException from the manager or its status becomes code 1002.
                    status = enterpriseKnoxManager.getEnterpriseContainerManager( localContainerId ).getStatus();
                }
                catch ( IllegalStateException e )
                {
                    DebugLogger.logInfo( "Knox", "Exception trying to get container status " );
                    throw new KnoxContainerNotReadyException( "Container does not exist", 1002 );
                }
                // 93: creation in progress
                if ( status == 93 )
                {
                    throw new KnoxContainerNotReadyException( "Container creation started", 93 );
                }

                if ( status == -1 ||
                     !EnterpriseContainerManager.doesContainerExists( localContainerId ) )
                {
                    throw new KnoxContainerNotReadyException( "Container does not exist", -1 );
                }
            }
            else if ( EnterpriseContainerManager.doesContainerExists( containerId ) ) 
            {
                throw new KnoxContainerNotReadyException( "Container Id " + containerId + " exists, but we don't own it.", 2002 );
            }
            else if ( activateIfCreated ) // No container yet, try to queue its creation
            {
                // With a nonzero Knox_Attestation property, creation waits until
                // Knox_Attestation_Passed is true; otherwise code 2005.
                int attestationPreference = ClientProperties.getInt( "Knox_Attestation", 0 );

                if ( (attestationPreference != 0) && !ClientProperties.getBoolean( "Knox_Attestation_Passed", false ) )
                {
                    throw new KnoxContainerNotReadyException( "attestationRequested", 2005 );
                }

                Context context = AfariaMain.getAppContext();

                if ( context == null )
                {
                    throw new KnoxContainerNotReadyException( "Can't run container creation without a context.", 1002 );
                }

                String licenseType;
                // On SDKs above 1.0, creation needs the license helper to report "KLMS" for this
                // container index; anything else, null or empty included, gives 2006.
                if ( isKnoxAboveVersion1() )
                {
                    licenseType = getKnoxLicenseHelper().getContainerStatus(containerId);
                    if ( (licenseType == null) || (licenseType.length() <= 0) || !licenseType.equals( "KLMS" ) )
                    {
                        throw new KnoxContainerNotReadyException( "KLMS activation required", 2006 );
                    }
                    // Queues a KnoxContainer policy, then applies SamsungElm at once only if the
                    // app is in the foreground and the session lock is free; in the background it
                    // marks SamsungElm unapplied and runs pending policies instead. A foreground
                    // call with the session locked applies nothing here.
                    PolicyManager.addPolicy( context, new PolicyBundle( PolicyType.KnoxContainer ) );
                    if ( AfariaMain.isAppForeground() )
                    {
                        if ( !SessionController.sessionLock.isLocked() )
                        {
                            PolicyManager.applyPolicy( context, PolicyType.SamsungElm );
                        }
                    }
                    else
                    {
                        PolicyManager.setPolicyApplied( context, PolicyType.SamsungElm, false );
                        PolicyManager.applyPendingPolicies( context );
                    }

                    // Even after queueing, the caller gets code 93, so no container id is returned
                    // until a later call finds the created container.
                    throw new KnoxContainerNotReadyException( "Knox container creation queued", 93 );
                }
                else if ( KnoxLicenseHelper.isKnoxLicenseApiUsable() )
                {
                    // On Knox 1.x with a usable license API only the ELM policy is applied; this
                    // path never creates a container and always throws 2007.
                    PolicyManager.applyPolicy( context, PolicyType.SamsungElm );

                    throw new KnoxContainerNotReadyException( "KNOX 1.0 doesn't support container creation. ", 2007 );
                }
                else
                {
                    // This SecurityException is caught by the handler below and reported as code
                    // -1.
                    throw new SecurityException( "Knox 1.0 compatibility requires ELM activation." );
                }
            }
            else
            {
                throw new KnoxContainerNotReadyException( "Container doesn't exist", -1 );
            }
        }
        catch ( SecurityException e )
        {
            // Any SecurityException, from the platform calls or thrown above, is logged and mapped
            // to -1.
            DebugLogger.logDebug( "Knox", "java.lang.SecurityException: probably got during containermanager getStatus with message: " + e.getMessage() );
            throw new KnoxContainerNotReadyException( "Container does not exist", -1 );
        }
        catch ( KnoxContainerNotReadyException e )
        {
            // Not-ready exceptions raised above keep their own message and code.
            throw e;
        }
        catch ( Exception e )
        {
            // Any other exception is wrapped with code 1002, keeping the cause.
            throw new KnoxContainerNotReadyException( "Container creation unknown error", e, 1002 );
        }
        return localContainerId;
    }

    public KnoxCertificatePolicyWrapper getCertificatePolicy( Context context )
    {
        if ( certificatePolicy == null )
        {
            certificatePolicy = new KnoxCertificatePolicyWrapper( context );
        }
        return certificatePolicy;
    }

    public KnoxEmailPolicy getEmailPolicy( Context context )
    {
        // The context argument is not used; only the callback is passed on.
        if ( emailPolicy == null )
        {
            emailPolicy = new KnoxEmailPolicy( this.callback );
        }
        return emailPolicy;
    }

    protected EnterpriseContainerManager getContainerManagerChecked( boolean activateOnSecure ) throws KnoxContainerNotReadyException
    {
        // activateOnSecure is passed on as activateIfCreated.
        int localContainerId = getContainerIdChecked( activateOnSecure );

        EnterpriseContainerManager containerManager = EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager( localContainerId );
        // A null manager for a verified id is reported as CONTAINER_DOESNT_EXIST.
        if ( containerManager == null )
        {
            throw new KnoxContainerNotReadyException( "Container with id " + localContainerId + "doesn't exist", KnoxContainerNotReadyException.CONTAINER_DOESNT_EXIST );
        }

        return containerManager;
    }

    public boolean removeContainer( int containerId )
    {
        // The parameter is a 1-based index into getOwnContainers(), like the field it shadows.
        // Starting true means a missing entry at that index, or one with id -1, counts as removed
        // without any platform call; for example, index 2 with one owned container returns true.
        boolean containerRemoved = true;
        try
        {
            EnterpriseContainerObject[] ownContainers = EnterpriseContainerManager.getOwnContainers();
            if ( ownContainers != null && ownContainers.length >= containerId )
            {
                int localContainerId = ownContainers[ containerId - 1 ].getContainerId();
                if ( localContainerId != -1 )
                {
                    DebugLogger.logInfo( "Knox", "Removing Samsung KNOX container" );

                    // This instance's callback is handed to the platform removal.
                    containerRemoved = EnterpriseContainerManager.removeContainer( localContainerId, callback );
                }
            }
        }
        catch ( Exception e )
        {
            containerRemoved = false;
            DebugLogger.logError( "Knox", "Couldn't delete container", e );
        }

        // Runs even when removal failed or threw.
        resetPolicies();

        return containerRemoved;
    }

    protected String describeStatus( int status )
    {
        String retVal = null;

        // Maps status codes to labels for logs; an unmatched code comes back as
        // String.valueOf(status), its decimal digits.
        switch ( status )
        {
            case KnoxContainerNotReadyException.CONTAINER_ACTIVE:
                retVal = "Active";
                break;
            case KnoxContainerNotReadyException.CONTAINER_CREATED_NOT_ACTIVATED:
                retVal = "Created, but not activated";
                break;
            case KnoxContainerNotReadyException.CONTAINER_CREATION_IN_PROGRESS:
                retVal = "Creation in progress";
                break;
            case KnoxContainerNotReadyException.CONTAINER_INACTIVE:
                retVal = "Inactive";
                break;
            case KnoxContainerNotReadyException.CONTAINER_LOCKED:
                retVal = "Locked";
                break;
            case KnoxContainerNotReadyException.CONTAINER_DOESNT_EXIST:
                retVal = "Doesn't exist";
                break;
            case KnoxContainerNotReadyException.CONTAINER_REMOVE_IN_PROGRESS:
                retVal = "Removal in progress";
                break;
            case KnoxContainerNotReadyException.CONTAINER_REQUIRES_ACTIVATION:
                retVal = "Requires activation";
                break;
            case KnoxContainerNotReadyException.CONTAINER_REBOOT_REQUIRED:
                retVal = "Reboot required";
                break;
            case KnoxContainerNotReadyException.CONTAINER_NOT_OURS:
                retVal = "Not ours";
                break;
            case KnoxContainerNotReadyException.CONTAINER_UNKNOWN_ERROR:
                retVal = "Unknown error";
                break;
            case KnoxContainerNotReadyException.CONTAINER_SETUP_FAILURE:
                retVal = "Setup failure";
                break;
            default:
                retVal = String.valueOf( status );
        }
        return retVal;
    }

    public KnoxContainerPolicies getKnoxLicenseHelper()
    {
        // Lazily fills the static field, so the first instance to ask creates the helper that all
        // others share.
        if ( licenseManager == null )
        {
            licenseManager = new KnoxContainerPolicies();
        }
        return licenseManager;
    }

    public KnoxContainerRestrictions getRestrictionPolicy()
    {
        if ( restrictionPolicy == null )
        {
            restrictionPolicy = new KnoxContainerRestrictions( callback );
        }
        return restrictionPolicy;
    }

    public KnoxExchangeAccount getExchangeAccount()
    {
        // Not cached here; each call asks KnoxExchangeAccount.getInstance with this instance's
        // callback.
        return KnoxExchangeAccount.getInstance( callback );
    }

    /**
     * Assigned in the constructor and handed to each helper the getters create.
     */
    protected KnoxContainerCallback callback;
}
