/*
 * Reads and sets three restriction settings of the managed Knox container: share list, camera and
 * secure keypad. Each call first resolves the container's ContainerRestrictionPolicy through
 * getContainerRestrictionPolicy2. The readers pass false, so they never queue container creation,
 * and they turn a SecurityException from the policy into a logged false. The setters go through
 * getContainerRestrictionPolicy, which passes true and so can queue creation of a missing
 * container; any exception from the setter call itself reaches the caller.
 */
package com.Android.Afaria.samsung.knox;

import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.ContainerRestrictionPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

public class KnoxContainerRestrictions extends KnoxPolicyBase
{
    /**
     * Protected; the creator shown is KnoxPolicyBase.getRestrictionPolicy, which caches one
     * instance per owner and hands over the owner's callback.
     */
    protected KnoxContainerRestrictions( KnoxContainerCallback callbackOnApply )
    {
        super( callbackOnApply );
    }

    public boolean isShareListAllowed() throws KnoxContainerNotReadyException
    {
        // A refused query leaves false as the result, the same value a disabled setting gives.
        boolean allowed = false;

        ContainerRestrictionPolicy restrictionPolicy = getContainerRestrictionPolicy2( false );

        try
        {
            allowed = restrictionPolicy.isShareListAllowed();
        }
        catch ( SecurityException e )
        {
            DebugLogger.logError( "Knox", "isShareListAllowed SecurityException", e );
        }

        return allowed;
    }

    public boolean setShareListAllowed( boolean state ) throws KnoxContainerNotReadyException
    {
        boolean allowed = false;

        ContainerRestrictionPolicy restrictionPolicy = getContainerRestrictionPolicy();

        // Returns the policy call's result unchanged; if the container isn't usable,
        // KnoxContainerNotReadyException from the lookup propagates before the policy is touched.
        allowed = restrictionPolicy.allowShareList( state );

        return allowed;
    }

    public boolean isCameraEnabled() throws KnoxContainerNotReadyException
    {
        boolean cameraEnabled = false;

        ContainerRestrictionPolicy restrictionPolicy = getContainerRestrictionPolicy2( false );

        try
        {
            cameraEnabled = restrictionPolicy.isCameraEnabled( false );
        }
        catch ( SecurityException e )
        {
            DebugLogger.logError( "Knox", "isCameraEnabled SecurityException", e );
        }

        return cameraEnabled;
    }

    public boolean setCameraEnabled( boolean state ) throws KnoxContainerNotReadyException
    {
        boolean cameraEnable = false;

        ContainerRestrictionPolicy restrictionPolicy = getContainerRestrictionPolicy();

        // No SecurityException handling here, unlike isCameraEnabled, so a refusal reaches the
        // caller.
        cameraEnable = restrictionPolicy.setCameraState( state );

        return cameraEnable;
    }

    public boolean isSecureKeypadEnabled() throws KnoxContainerNotReadyException
    {
        boolean useSecureKeypadEnabled = false;

        ContainerRestrictionPolicy restrictionPolicy = getContainerRestrictionPolicy2( false );
        try
        {
            useSecureKeypadEnabled = restrictionPolicy.isUseSecureKeypadEnabled();
        }
        catch ( SecurityException e )
        {
            DebugLogger.logError( "Knox", "isUseSecureKeypadEnabled SecurityException", e );
        }

        return useSecureKeypadEnabled;
    }

    public boolean setSecureKeypadEnabled( boolean state ) throws KnoxContainerNotReadyException
    {
        boolean useSecureKeypadEnabled = false;

        ContainerRestrictionPolicy restrictionPolicy = getContainerRestrictionPolicy();

        useSecureKeypadEnabled = restrictionPolicy.setUseSecureKeypad( state );

        return useSecureKeypadEnabled;
    }

    public ContainerRestrictionPolicy getContainerRestrictionPolicy() throws KnoxContainerNotReadyException
    {
        return getContainerRestrictionPolicy2( true );
    }

    /**
     * throwException is forwarded as getContainerIdChecked's activateIfCreated flag: true may
     * queue container creation when none exists, though both values throw when no usable container
     * is found.
     */
    public ContainerRestrictionPolicy getContainerRestrictionPolicy2( boolean throwException ) throws KnoxContainerNotReadyException
    {
        ContainerRestrictionPolicy restrictionPolicy = null;

        try
        {
            // getContainerIdChecked throws KnoxContainerNotReadyException without declaring it
            if ( false )
            {
                throw (KnoxContainerNotReadyException) null;
            }

            int localContainerId = this.getContainerIdChecked(throwException);

            EnterpriseKnoxManager enterpriseKnoxManager = EnterpriseKnoxManager.getInstance();

            EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager( localContainerId );

            restrictionPolicy = containerManager.getContainerRestrictionPolicy();
        }
        catch ( KnoxContainerNotReadyException e )
        {
            // Re-wraps the failure with a method prefix on the message while keeping its container
            // status code, so callers reading getContainerStatus() see the same code.
            throw new KnoxContainerNotReadyException( "getContainerRestrictionPolicy: " + e.getMessage(), e, e.getContainerStatus() );
        }

        return restrictionPolicy;
    }
}
