/*
 * Turns a flat map of string settings from the device-management configuration into an
 * AndroidForWorkSecurityPolicy and saves it. The map becomes the inherited valueMap. loadConfig
 * runs buildPolicy, which creates a policy already loaded by create() and sets its enabled flags
 * from which keys are present. It then copies password values only when the enable-password key
 * exists, replaces the server certificate list from the inherited list map, and saves with
 * savePolicy(false). Any exception in that chain is logged and skips every later step, including
 * the save.
 */
package unnamed;

import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class AndroidForWorkConfigFileReader extends ConfigFileReader
{
  /**
   * The given map is stored as valueMap, so every containsKey and getValue lookup below reads this
   * same map object.
   */
  public AndroidForWorkConfigFileReader(HashMap<String, String> mdmProperties) 
  {
    valueMap = mdmProperties;
  }

  private void setEnabledFlags(AndroidForWorkSecurityPolicy policy)
  {
    // Presence of a key, not its value, decides each flag, so an EnablePassword entry of "0" still
    // turns the password section on. The certificate check reads the inherited listMap rather than
    // valueMap.
    boolean passwordSectionEnabled = valueMap.containsKey("AndroidWork.Security.EnablePassword");
    boolean certificateSectionEnabled = listMap.containsKey("AndroidWork.Security.InstallCertificate");
    DebugLogger.logInfo("AndroidForWork", "setEnabledFlagsForPolicy: passwordSectionEnabled=" + passwordSectionEnabled);
    DebugLogger.logInfo("AndroidForWork", "setEnabledFlagsForPolicy: certificatesPresent=" + certificateSectionEnabled);
    
    policy.setPasswordEnabled(passwordSectionEnabled);
    
    // The policy as a whole is enabled when either section is present. With neither key, enabled
    // is false, even though applyCertSettings still passes the certificate list on.
    boolean policyEnabled = passwordSectionEnabled || certificateSectionEnabled;
    policy.enabled = policyEnabled;
  }
 
  private void buildPolicy() 
  {
    // create() returns a policy that has already run loadPolicy, so a setting absent from the map
    // keeps its loaded value. Each setter marks the policy changed only when a value differs.
    AndroidForWorkSecurityPolicy newPolicy = AndroidForWorkSecurityPolicy.create();
    setEnabledFlags(newPolicy);
    applyPasswordSettings(newPolicy);
    applyCertSettings(newPolicy);
    // Saving comes last, so it is skipped whenever any step above throws.
    newPolicy.savePolicy(false);
  } 
  
  private void applyPasswordSettings(AndroidForWorkSecurityPolicy newPolicy) 
  {
    // Every password value is copied only under this key. Without it the loaded values stay as
    // they were, although setEnabledFlags has already switched password enforcement off.
    if (valueMap.containsKey("AndroidWork.Security.EnablePassword"))
    {
      if (valueMap.containsKey("AndroidWork.Security.PasswordQuality"))
      {
        newPolicy.setPasswordQuality(getValue("AndroidWork.Security.PasswordQuality"));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.MinPasswordLength"))
      {
        // Numeric entries go through Integer.parseInt, so a value such as "8a" throws
        // NumberFormatException. That ends buildPolicy before the certificates and the save, and
        // loadConfig logs it.
        newPolicy.setMinPasswordLength(Integer.parseInt(getValue("AndroidWork.Security.MinPasswordLength")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.MaxPasswordAttempts"))
      {
        newPolicy.setMaxFailedPasswordsForWipe(Integer.parseInt(getValue("AndroidWork.Security.MaxPasswordAttempts")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.MaxTimeTillLock"))
      {
        newPolicy.setMaxTimeToLock(Integer.parseInt(getValue("AndroidWork.Security.MaxTimeTillLock")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.PasswordHistoryLength"))
      {
        newPolicy.setPasswordHistoryLength(Integer.parseInt(getValue("AndroidWork.Security.PasswordHistoryLength")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.PasswordExpirationTimout"))
      {
        newPolicy.setPasswordExpirationTime(Integer.parseInt(getValue("AndroidWork.Security.PasswordExpirationTimout")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.MinPasswordLetters"))
      {
        newPolicy.setMinPasswordLetters(Integer.parseInt(getValue("AndroidWork.Security.MinPasswordLetters")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.MinPasswordLowercase"))
      {
        newPolicy.setMinPasswordLowercase(Integer.parseInt(getValue("AndroidWork.Security.MinPasswordLowercase")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.MinPasswordUppercase"))
      {
        newPolicy.setMinPasswordUppercase(Integer.parseInt(getValue("AndroidWork.Security.MinPasswordUppercase")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.MinPasswordNonLetter"))
      {
        newPolicy.setMinPasswordNonLetter(Integer.parseInt(getValue("AndroidWork.Security.MinPasswordNonLetter")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.MinPasswordNumeric"))
      {
        newPolicy.setMinPasswordNumeric(Integer.parseInt(getValue("AndroidWork.Security.MinPasswordNumeric")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.MinPasswordSymbols"))
      {
        newPolicy.setMinPasswordSymbols(Integer.parseInt(getValue("AndroidWork.Security.MinPasswordSymbols")));
      }
      
      if (valueMap.containsKey("AndroidWork.Security.DisableSmartLock"))
      {
        String value = getValue("AndroidWork.Security.DisableSmartLock");
        // Only the exact string "1" disables Smart Lock; "true", "0" or " 1" all give false.
        newPolicy.setDisableSmartLock(Boolean.valueOf(value.equals("1")));
      }
    }
  }
    
  
 private void applyCertSettings(AndroidForWorkSecurityPolicy newPolicy) 
  {
    // The list is passed on whether or not the policy is enabled, and setSecurityCerts rebuilds
    // the server certificate map from it.
    ArrayList<String> certList = getList("AndroidWork.Security.InstallCertificate");
    newPolicy.setSecurityCerts(certList);
  }   
  
  public void loadConfig() 
  {
    DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Start");
    DebugLogger.logVerbose("AndroidForWork", "setConfiguration: policyType=" + PolicyType.AfW_Security);
    // Catching Exception keeps a bad configuration value from reaching the caller; the error is
    // logged and the Done line is still written.
    try
    {
      buildPolicy();
    }
    catch (Exception e)
    {
      DebugLogger.logError("AndroidForWork", "setConfiguration: ", e);
    }
     
    DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Done");
  }
}
