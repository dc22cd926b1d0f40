/*
 * Holds two device restrictions, screen capture and camera, stores them in a PolicyBundle under
 * the same keys the restrictions configurator reads, and pushes them to the device through
 * DevicePolicyHelper. create builds an instance and loads it before handing it out. Setters flip
 * the inherited changed flag only when a value actually differs. applyPolicy sends the stored
 * flags, negated into "disabled" form, and removePolicy lifts both restrictions.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkPolicy;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Android For Work - Restrictions Policy.
 */
public class RestrictionsPolicy extends AndroidWorkPolicy {
	/**
	 * Defaults are screenshots off and camera on; stored values can replace them when the policy
	 * is loaded.
	 */
	protected boolean screenshotsEnabled = false;
	protected boolean cameraEnabled = true;

	/**
	 * Construction is protected, so outside code obtains instances through create, which also
	 * loads them.
	 */
	protected RestrictionsPolicy() {
		/*
		 * Setup the policy type.
		 */
		policyType = PolicyType.AfW_Restrictions;
	}
	
	/**
	 * Creates a new instance, loads the policy data.
	 * @return the new policy
	 */
	static public RestrictionsPolicy create() {
		RestrictionsPolicy policy = new RestrictionsPolicy();
		
		// Loading before returning means callers start from the stored state, not the field
		// defaults.
		policy.loadPolicy();
		
		return policy;
	}
	
	/**
	 * Removes all device policies applied by this policy.
	 * @return always true
	 */
	private boolean clearDevicePolicies() {
        final DevicePolicyHelper manager = new DevicePolicyHelper(AfariaMain.getAppContext()
                .getSystemService(Context.DEVICE_POLICY_SERVICE));
        final ComponentName adminComponent = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
        /*
         * Restrictions
         */
        manager.setScreenCaptureDisabled2(adminComponent, false);
        // Both calls pass false, lifting both restrictions whatever the current field values are.
        manager.setCameraDisabled2(adminComponent, false);
        return true;
	}
	
	/**
	 * Applies policy data as Android L Device Policies on the device.
	 * @return always true
	 */
	private boolean applyDevicePolicies() {
	    final DevicePolicyHelper manager = new DevicePolicyHelper(AfariaMain.getAppContext()
	            .getSystemService(Context.DEVICE_POLICY_SERVICE));
	    final ComponentName adminComponent = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
	    /*
	     * Restrictions
	     */
	    manager.setScreenCaptureDisabled2(adminComponent, !this.screenshotsEnabled);
	    // The fields store "enabled" but the helper takes "disabled", hence the negation:
	    // cameraEnabled true gives setCameraDisabled2(..., false).
	    manager.setCameraDisabled2(adminComponent, !this.cameraEnabled);
	    DebugLogger.logDebug("AndroidForWork",
	            "Provisioned Android L Restrictions");
	    return true;
	}
	
	@Override
	public boolean removePolicy() {
		return clearDevicePolicies();
	}

	@Override
	public boolean applyPolicy() {
		return applyDevicePolicies();
	}

	@Override
	public PolicyBundle getPolicyForSave() {
		PolicyBundle policyBundle = new PolicyBundle(PolicyType.AfW_Restrictions);
		
	    // The keys match the ones the configurator reads, so saved and configured values share one
	    // name.
	    policyBundle.putBoolean("AndroidWork.Restrictions.ScreenshotsEnabled", this.screenshotsEnabled);
        policyBundle.putBoolean("AndroidWork.Restrictions.CameraEnabled", this.cameraEnabled);

		return policyBundle;
	}
	
	public void setRestrictionsEnabled(boolean enable) {
		DebugLogger.logVerbose("AndroidForWork", "Restrictions.setEnableRestrictions: " + enable);
		// changed is set only on a real transition; setting the same value again leaves it as it
		// was.
		if ( enable != this.enabled ) {
			this.changed = true;
			this.enabled = enable;
		}
	}
	
	@Override
	public PolicyBundle getPolicyForLoad() {
		PolicyBundle policyBundle = new PolicyBundle(PolicyType.AfW_Restrictions);
		
		// Fields are overwritten only when the bundle has data, and the current values serve as
		// fallbacks for missing keys.
		if ( policyBundle.hasData() ) {
	    	this.screenshotsEnabled = policyBundle.getBooleanData("AndroidWork.Restrictions.ScreenshotsEnabled", this.screenshotsEnabled );
	    	this.cameraEnabled = policyBundle.getBooleanData("AndroidWork.Restrictions.CameraEnabled", this.cameraEnabled );
		}

		return policyBundle;
	}

	/**
	 * @param screenshotsEnabled the screenshotsEnabled to set
	 */
	public void setScreenshotsEnabled(boolean screenshotsEnabled) {
		DebugLogger.logVerbose("AndroidForWork", "Restrictions.setScreenshotsEnabled: " + screenshotsEnabled);
		if ( this.screenshotsEnabled != screenshotsEnabled ) {
			this.changed = true;
			this.screenshotsEnabled = screenshotsEnabled;
		}
	}

	/**
	 * @param cameraEnabled the cameraEnabled to set
	 */
	public void setCameraEnabled(boolean cameraEnabled) {
		DebugLogger.logVerbose("AndroidForWork", "Restrictions.setCameraEnabled: " + cameraEnabled);
		if ( this.cameraEnabled != cameraEnabled ) {
			this.changed = true;
			this.cameraEnabled = cameraEnabled;
		}
	}
}
