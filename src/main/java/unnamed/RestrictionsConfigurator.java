package unnamed;

import java.util.HashMap;

import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Android For Work - Restrictions Policy Configurator.
 * 
 * <p>
 * Reads all Restrictions settings and applies them to the Restrictions policy.
 */
public class RestrictionsConfigurator extends ConfigFileReader {
    
    /**
     * Simple constructor.
     */
	public RestrictionsConfigurator() {
		super();
    }
	
	public RestrictionsConfigurator(HashMap<String, String> values) {
	    // Only valueMap is set, and every key this class reads is looked up there.
	    this.valueMap = values;
	}

    /**
	 * Loads the restrictions configuration.
	 */
	private void loadVersionTwo() {
	    /*
	     * Create a new Restrictions policy. The configuration will be applied
	     *   to this object, and it will be saved with the settings applied.
	     */
	    final RestrictionsPolicy restrictionsPolicy = RestrictionsPolicy.create();
	    
	    /*
	     * Check the configuration file and see if Restrictions should be enabled.
	     */
	    final String enableRestrictionsKey = "AndroidWork.Restrictions.Enable";
	    // As with Chrome, this key being absent disables restrictions and skips the detail keys.
	    // All three keys here treat only exactly "1" as true; "true" or "yes" count as false.
	    if (valueMap.containsKey(enableRestrictionsKey)) {
	        restrictionsPolicy.setRestrictionsEnabled(getValue(enableRestrictionsKey).equals("1"));
	        
	        /*
	         * Check details and apply them here.
	         */
	        final String cameraEnabledKey = "AndroidWork.Restrictions.CameraEnabled";
	        // "1" enables the camera and any other present value disables it.
	        if (valueMap.containsKey(cameraEnabledKey)) {
	            restrictionsPolicy.setCameraEnabled(getValue(cameraEnabledKey).equals("1"));
	        }
	        final String screenshotsEnabledKey = "AndroidWork.Restrictions.ScreenshotsEnabled";
	        if (valueMap.containsKey(screenshotsEnabledKey)) {
	            restrictionsPolicy.setScreenshotsEnabled(getValue(screenshotsEnabledKey).equals("1"));
	        }
	    } else {
	        /*
	         * Restrictions are disabled...
	         */
	        restrictionsPolicy.setRestrictionsEnabled(false);
	    }
	    
	    /*
	     * At this point, all settings have been applied. Save the changes.
	     */
	    restrictionsPolicy.savePolicy(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void loadConfig() {
		DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Start");
		DebugLogger.logVerbose("AndroidForWork",
				"setConfiguration: policyType=" + PolicyType.AfW_Restrictions);
        
		try {
            /*
             * Apply the configuration.
             */
		    loadVersionTwo();
        } catch (Exception e) {
            /*
             * Log.
             */
            DebugLogger.logError("AndroidForWork", "setConfiguration: ", e);
        }

		// Done
		DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Done");
	}
	
	/**
	 * True only when the key is present and exactly "1". An absent key gives false, the same as
	 * RestrictionsPolicy's screenshot default.
	 */
	public boolean isScreenshotsEnabled() {
	    return valueMap.containsKey("AndroidWork.Restrictions.ScreenshotsEnabled")
	            && getValue("AndroidWork.Restrictions.ScreenshotsEnabled").equals("1");
	}
}
