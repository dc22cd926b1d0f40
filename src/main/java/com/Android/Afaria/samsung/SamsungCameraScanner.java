/*
 * Extends the Samsung inventory scan's hardware section with a camera state and microphone values.
 * It reads them from the native restriction policy when the helper reports AES support, and
 * otherwise from the Knox misc policy when the SamsungElmActivated property is set. Each branch
 * returns early, adding nothing of its own, when its policy is missing or disabled.
 */
package com.Android.Afaria.samsung;

import com.Android.Afaria.core.ClientProperties;

public class SamsungCameraScanner extends SamsungInventoryScan {

    @Override
    protected void addHardwareInfo() {        
        super.addHardwareInfo();        
        SamsungPolicyHelper nativeUtils   = new SamsungPolicyHelper();
        
        boolean mic = false;
        
        // A fresh helper decides the branch here, instead of the useNativeApi flag cached by the
        // constructor.
        if(nativeUtils.isAesSupported()) {
            // Returning here skips the camera value, both microphone values and the final
            // MicrophoneEnabled entry.
            if(nativeRestrictionPolicy == null || !nativeRestrictionPolicy.isEnabled())
                return;                                      

                // the camera is reported disabled only when both the policy and the device agree
                if( ( nativeRestrictionPolicy.setPolicyVisible(false) == SamsungDeviceUtils.isCameraEnabled(this.context) )            
                    && (!nativeRestrictionPolicy.setPolicyVisible(false)) 
                    && !SamsungDeviceUtils.isCameraEnabled(this.context))
                addValue("CameraEnabled", "No");

                   // This is added whenever the branch gets this far, whatever the camera check
                   // found, because the if above governs only the single addValue before it.
                   addValue("Microphone", "Present");
                mic = nativeRestrictionPolicy.setPolicyBlocked(false);
                
            } else {
                if (!ClientProperties.getBoolean("SamsungElmActivated", false))
                    return;

                if (knoxPolicy == null || !knoxPolicy.isAvailable())
                    return;

                if( ( knoxPolicy.isCameraEnabled(false) == SamsungDeviceUtils.isCameraEnabled(this.context) )            
                    && (!knoxPolicy.isCameraEnabled(false)) 
                    && !SamsungDeviceUtils.isCameraEnabled(this.context))
                addValue("CameraEnabled", "No");

                   addValue("Microphone", "Present");
               mic = knoxPolicy.isMicrophoneEnabled(false);
            }
            
            // mic stays false unless the chosen policy call returned true.
            addValue("MicrophoneEnabled", Boolean.toString(mic));
    }
}
