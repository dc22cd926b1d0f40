/*
 * Holds the Android for Work password and trusted-certificate settings, persists them as a
 * PolicyBundle and enforces them through the device policy manager. A reader fills it through the
 * setters, each of which raises the inherited changed flag only on a real difference.
 * setSecurityCerts also compares the desired server certificates with the recorded client
 * (installed) ones. applyPolicy pushes password rules when the password section is enabled and
 * then reconciles certificates. removePolicy resets the password rules and uninstalls every
 * recorded certificate. serverCerts and clientCerts, keyed by alias, are the shared state that
 * detection, installation and removal all read and update.
 */
package unnamed;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkPolicy;
import com.Android.Afaria.certificates.TrustedCertificates;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.security.TrustAgentController;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class AndroidForWorkSecurityPolicy extends AndroidWorkPolicy
{
  //Password
  protected boolean passwordEnabled = false;
  protected int minPasswordLength = 0;
  protected int passwordHistoryLength = 0;
  protected int passwordExpirationTimeout = 0;
  protected int maxTimeToLock = 0;
  protected int maxFailedPasswordsForWipe = 0;
  /**
   * Defaults to "Something", which both getPasswordQualityConstant and resetToSomethingDefaults
   * match case-insensitively.
   */
  protected String passwordQuality = "Something";
  protected int minPasswordLetters = 0;
  protected int minPasswordLowercase = 0;
  protected int minPasswordUppercase = 0;
  protected int minPasswordNonLetter = 0;
  protected int minPasswordNumeric = 0;
  protected int minPasswordSymbols = 0;
  protected boolean disableSmartLock = false;

  //Certificates
  protected HashMap<String, CertificateData> serverCerts = new HashMap<String, CertificateData>();
  protected HashMap<String, CertificateData> clientCerts = new HashMap<String, CertificateData>();
  
  //Constructor
  protected AndroidForWorkSecurityPolicy() 
  {
    super();
    // policyType is inherited; setting it to AfW_Security matches the type used for this class's
    // save and load bundles.
    policyType = PolicyType.AfW_Security;
  }
  
  /**
   * The constructor is protected, so this is how callers get an instance, and loadPolicy runs
   * before it is returned.
   */
  public static AndroidForWorkSecurityPolicy create()
  {
    AndroidForWorkSecurityPolicy policy = new AndroidForWorkSecurityPolicy();
    policy.loadPolicy();
    return policy;
  }
      
  
  private void clearAdminPolicies()
  {
    // Fresh device policy and trust-agent helpers are built on each call, with
    // DeviceAdminController as the admin component that every setting is applied against.
    DevicePolicyHelper devicePolicyManager = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
    TrustAgentController controller = new TrustAgentController(devicePolicyManager);
    ComponentName deviceAdminReceiver = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
    
    // If deactivating, reset all of our policies.
    int minPasswordQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    int minPasswordLength = 0;
    int maxFailedPasswordsForWipe = 0;
    long maxTimeToLock = 0;
    long passwordExpirationTime = 0;
    int passwordHistoryLength = 0;
    int minCharsLength = 0;
    int minLowerCaseLength = 0;
    int minUpperCaseLength = 0;
    int minNonLetterCaseLength = 0;
    int minNumericCaseLength = 0;
    int minSymbolsCaseLength = 0;
    
    // Every rule is set back to zero or unspecified in the same order applyPolicy uses, including
    // the trust-agent call between the non-letter and numeric minimums.
    devicePolicyManager.setPasswordQuality(deviceAdminReceiver, minPasswordQuality);
    devicePolicyManager.setPasswordMinimumLength(deviceAdminReceiver,minPasswordLength);
    devicePolicyManager.setMaximumFailedPasswordsForWipe(deviceAdminReceiver,maxFailedPasswordsForWipe);
    devicePolicyManager.setMaximumTimeToLock(deviceAdminReceiver,maxTimeToLock);
    devicePolicyManager.setPasswordHistoryLength(deviceAdminReceiver,passwordHistoryLength);
    devicePolicyManager.setPasswordExpirationTimeout(deviceAdminReceiver, passwordExpirationTime);
    devicePolicyManager.setPasswordMinimumLetters(deviceAdminReceiver, minCharsLength);
    devicePolicyManager.setPasswordMinimumLowerCase(deviceAdminReceiver,minLowerCaseLength);
    devicePolicyManager.setPasswordMinimumUpperCase(deviceAdminReceiver, minUpperCaseLength);
    devicePolicyManager.setPasswordMinimumNonLetter(deviceAdminReceiver, minNonLetterCaseLength);
    // Both trust-agent flags are false here, where applyPolicy passes disableSmartLock and true.
    controller.applyTrustAgentState(deviceAdminReceiver, false, false);
    devicePolicyManager.setPasswordMinimumNumeric(deviceAdminReceiver, minNumericCaseLength);
    devicePolicyManager.setPasswordMinimumSymbols(deviceAdminReceiver, minSymbolsCaseLength);
  }
  
  private void removeSecurityCerts()
  {
    DebugLogger.logDebug("AndroidForWork", "removeSecurityCertificates: Start");
    DebugLogger.logDebug("AndroidForWork", "removeSecurityCertificates: numOfCertsInstalled=" + clientCerts.size());
    
    // serverCerts is emptied and the loop's list is empty, so nothing is re-added.
    // removeCertsNotDefinedAtServer then finds every clientCerts entry absent at the server,
    // uninstalls it and drops its record.
    serverCerts.clear();
    ArrayList<String> certStrings = new ArrayList<String>();
    for (String certString : certStrings)
    {
      CertificateData certData = CertificateData.parseCertificateData(certString);
      serverCerts.put(certData.getAlias(), certData);
    }
    
    //Make the client match the server
    removeCertsNotDefinedAtServer();
    
    DebugLogger.logDebug("AndroidForWork", "removeSecurityCertificates: numOfCertsInstalled=" + clientCerts.size());
    DebugLogger.logDebug("AndroidForWork", "removeSecurityCertificates: Done");
  } 
  
  //Password
  public void setMinPasswordLength(int size)
  {
    DebugLogger.logVerbose("AndroidForWork", "setMinimumPasswordLength: " + size);
    // Like every setter here, this writes the field and raises changed only when the value
    // differs, so feeding the same configuration twice leaves changed as it was.
    if (size != getMinPasswordLength())
    {
      minPasswordLength = size;
      changed = true;
    }
  }
  
  public void setDisableSmartLock(Boolean flag)
  {
    DebugLogger.logVerbose("AndroidForWork", "setDisableSmartLock: " + flag);
    // The Boolean argument is unboxed for the comparison with the primitive field.
    if (flag != disableSmartLock)
    {
      disableSmartLock = flag;
      changed = true;
    }
  }
  
  public void setPasswordQuality(String quality)
  {
    DebugLogger.logVerbose("AndroidForWork", "setPasswordQuality: " + quality);
    // The comparison is case-sensitive, so "complex" after "Complex" counts as a change, even
    // though getPasswordQualityConstant maps both to the same constant.
    if (!quality.equals(passwordQuality))
    {
      passwordQuality = quality;
      changed = true;
    }
  }
  
  public void setSecurityCerts(ArrayList<String> certList)
  {
    DebugLogger.logDebug("AndroidForWork", "setSecurityCertificates: Start");
    // The map is rebuilt from scratch. Strings that parse to null are skipped, and for a repeated
    // alias the later string wins.
    serverCerts.clear();
    for (String certString: certList)
    {
      CertificateData certData = CertificateData.parseCertificateData(certString);
      if (certData != null)
      {
        serverCerts.put(certData.getAlias(), certData);
      }
    }
    // The || short-circuits, so when a setter has already raised changed, detectCertChanges is not
    // called at all.
    changed = changed || detectCertChanges();
    DebugLogger.logDebug("AndroidForWork", "setSecurityCertificates: Done");
  }
  
  @Override
  public boolean removePolicy() 
  {
    DebugLogger.logDebug("AndroidForWork", "removePolicy: Start");
    // Password rules are reset before certificates are removed, and true is returned whatever the
    // outcome.
    clearAdminPolicies();
    removeSecurityCerts();
    isPolicyEnabled();
    DebugLogger.logDebug("AndroidForWork", "removePolicy: Done");
    return true;
  }

  public void setMaxFailedPasswordsForWipe(int max)
  {
    DebugLogger.logVerbose("AndroidForWork", "setMaximumFailedPasswordsForWipe: " + max);
    if (max != getMaxFailedPasswordsForWipe())
    {
      maxFailedPasswordsForWipe = max;
      changed = true;
    }
  }
  
  @Override
  public boolean applyPolicy() 
  {
    DebugLogger.logDebug("AndroidForWork", "applyPolicy: passwordEnabled=" + isPasswordEnabled());
    // Password rules are pushed only when the password section is enabled; certificates are
    // reconciled below either way.
    if (isPasswordEnabled())
    {
      DevicePolicyHelper devicePolicyManager = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
      TrustAgentController controller = new TrustAgentController(devicePolicyManager);
      ComponentName deviceAdminReceiver = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
      
      // For quality "Something" this zeroes every numeric field in memory, so the values pushed
      // below are all zero whatever the configuration gave. For any other quality it does nothing.
      resetToSomethingDefaults(0);

      devicePolicyManager.setPasswordQuality(deviceAdminReceiver, getPasswordQualityConstant());
      devicePolicyManager.setPasswordMinimumLength(deviceAdminReceiver,getMinPasswordLength());
      devicePolicyManager.setMaximumFailedPasswordsForWipe(deviceAdminReceiver,getMaxFailedPasswordsForWipe());
      devicePolicyManager.setMaximumTimeToLock(deviceAdminReceiver,getMaxTimeToLock());
      devicePolicyManager.setPasswordHistoryLength(deviceAdminReceiver,getPasswordHistoryLength());
      // Stored in days and converted to milliseconds with a long multiplier: 30 days gives 30 ×
      // 86400000 = 2,592,000,000 ms, which would overflow an int.
      devicePolicyManager.setPasswordExpirationTimeout(deviceAdminReceiver, getPasswordExpirationTime() * 86400000L);
      devicePolicyManager.setPasswordMinimumLetters(deviceAdminReceiver, minPasswordLetters);
      devicePolicyManager.setPasswordMinimumLowerCase(deviceAdminReceiver, minPasswordLowercase);
      devicePolicyManager.setPasswordMinimumUpperCase(deviceAdminReceiver, minPasswordUppercase);
      devicePolicyManager.setPasswordMinimumNonLetter(deviceAdminReceiver, minPasswordNonLetter);
      // disableSmartLock and true go to the trust-agent controller at the same point in the
      // sequence that clearAdminPolicies uses.
      controller.applyTrustAgentState(deviceAdminReceiver, disableSmartLock, true);
      devicePolicyManager.setPasswordMinimumNumeric(deviceAdminReceiver, minPasswordNumeric);
      devicePolicyManager.setPasswordMinimumSymbols(deviceAdminReceiver, minPasswordSymbols);
      
      // When the current device password does not meet the new rules, a Password policy is queued
      // through PolicyManager instead of this call failing.
      if (!devicePolicyManager.isPasswordSufficient())
      {
        DebugLogger.logDebug("AndroidForWork", "applyPolicy: Insufficient password detected. Queueing policy.");
        PolicyManager.queuePolicy(AfariaMain.getAppContext(), PolicyType.Password);
      }
      else
      {
        DebugLogger.logDebug("AndroidForWork", "applyPolicy: Active password is sufficient.");
      }
    }
    applySecurityCerts();
    return true;
  }
  
  @Override
  protected PolicyBundle getPolicyForSave() 
  {
    // Keys here must match those read in getPolicyForLoad. passwordQuality is saved as its name,
    // not as its DevicePolicyManager constant.
    PolicyBundle bundle = new PolicyBundle(PolicyType.AfW_Security);
    
    //Password
    bundle.putBoolean("AndroidWork.Security.EnablePassword", isPasswordEnabled());
    bundle.putString("AndroidWork.Security.PasswordQuality", passwordQuality);
    bundle.putInt("AndroidWork.Security.MinPasswordLength", getMinPasswordLength());
    bundle.putInt("AndroidWork.Security.MaxPasswordAttempts", getMaxFailedPasswordsForWipe());
    bundle.putInt("AndroidWork.Security.MaxTimeTillLock", getMaxTimeToLock());
    bundle.putInt("AndroidWork.Security.PasswordHistoryLength", getPasswordHistoryLength());
    bundle.putInt("AndroidWork.Security.PasswordExpirationTimout", getPasswordExpirationTime());
    bundle.putInt("AndroidWork.Security.MinPasswordLetters", minPasswordLetters);
    bundle.putInt("AndroidWork.Security.MinPasswordLowercase", minPasswordLowercase);
    bundle.putInt("AndroidWork.Security.MinPasswordUppercase", minPasswordUppercase);
    bundle.putInt("AndroidWork.Security.MinPasswordNonLetter", minPasswordNonLetter);
    bundle.putInt("AndroidWork.Security.MinPasswordNumeric", minPasswordNumeric);
    bundle.putInt("AndroidWork.Security.MinPasswordSymbols", minPasswordSymbols);
    bundle.putBoolean("AndroidWork.Security.DisableSmartLock", disableSmartLock);
    
    //Certificates
    bundle.addData("AndroidWork.Security.certStringsFromServer", serverCerts);
    bundle.addData("AndroidWork.Security.certStringsOnClient", clientCerts);
    
    return bundle;
  }

  //Getters and Setters
  public void setMaxTimeToLock(int max)
  {
    DebugLogger.logVerbose("AndroidForWork", "setMaximumTimeToLock: " + max);
    if (max != getMaxTimeToLock())
    {
      maxTimeToLock = max;
      changed = true;
    }
  }
  
  public void setPasswordEnabled(boolean enabled)
  {
    DebugLogger.logVerbose("AndroidForWork", "setEnablePassword: " + enabled);
    if (enabled != isPasswordEnabled())
    {
      passwordEnabled = enabled;
      changed = true;
    }
  }
  

  

  @Override
  protected PolicyBundle getPolicyForLoad() 
  {
    PolicyBundle bundle = new PolicyBundle(PolicyType.AfW_Security);
    
    // Fields are overwritten only when the bundle reports itself valid; otherwise the field
    // defaults stay.
    if (bundle.isValid())
    {
      //Password
      passwordEnabled = bundle.getBooleanData("AndroidWork.Security.EnablePassword", passwordEnabled);
      passwordQuality = bundle.getString("AndroidWork.Security.PasswordQuality");
      minPasswordLength = bundle.getInt("AndroidWork.Security.MinPasswordLength");
      maxFailedPasswordsForWipe = bundle.getInt("AndroidWork.Security.MaxPasswordAttempts");
      maxTimeToLock = bundle.getInt("AndroidWork.Security.MaxTimeTillLock");
      passwordHistoryLength = bundle.getInt("AndroidWork.Security.PasswordHistoryLength");
      passwordExpirationTimeout = bundle.getInt("AndroidWork.Security.PasswordExpirationTimout");
      minPasswordLetters = bundle.getInt("AndroidWork.Security.MinPasswordLetters");
      minPasswordLowercase = bundle.getInt("AndroidWork.Security.MinPasswordLowercase");
      minPasswordUppercase = bundle.getInt("AndroidWork.Security.MinPasswordUppercase");
      minPasswordNonLetter = bundle.getInt("AndroidWork.Security.MinPasswordNonLetter");
      minPasswordNumeric = bundle.getInt("AndroidWork.Security.MinPasswordNumeric");
      minPasswordSymbols = bundle.getInt("AndroidWork.Security.MinPasswordSymbols");
      disableSmartLock = bundle.getBooleanData("AndroidWork.Security.DisableSmartLock", disableSmartLock);
      
      //Certificates
      DebugLogger.logDebug("AndroidForWork", "getCertDataFromServer: Start");
      // Both maps are replaced by the objects the bundle returns, not merged into the existing
      // ones.
      serverCerts = bundle.getSapCertDataHashMap("AndroidWork.Security.certStringsFromServer");
      DebugLogger.logDebug("AndroidForWork", "getCertDataFromServer: Done");
  
      DebugLogger.logDebug("AndroidForWork", "getCertDataOnClient: Start");
      clientCerts = bundle.getSapCertDataHashMap("AndroidWork.Security.certStringsOnClient");
      DebugLogger.logDebug("AndroidForWork", "getCertDataOnClient: Done");
    }
    
    return bundle;
  }
 

  public void setPasswordHistoryLength(int length)
  {
    DebugLogger.logVerbose("AndroidForWork", "setPasswordHistoryLength: " + length);
    if (length != getPasswordHistoryLength())
    {
      passwordHistoryLength = length;
      changed = true;
    }
  }
  
  public void setPasswordExpirationTime(int timeout)
  {
    DebugLogger.logVerbose("AndroidForWork", "setPasswordExpirationTime: " + timeout);
    if (timeout != getPasswordExpirationTime())
    {
      passwordExpirationTimeout = timeout;
      changed = true;
    }
  }
  
  public void setMinPasswordLetters(int letters)
  {
    DebugLogger.logVerbose("AndroidForWork", "setMinimumPasswordLetters: " + letters);
    if (letters != minPasswordLetters)
    {
      minPasswordLetters = letters;
      changed = true;
    }
  }
  
  public void setMinPasswordLowercase(int lowerCase)
  {
    DebugLogger.logVerbose("AndroidForWork", "setMinimumPasswordLowercase: " + lowerCase);
    if (lowerCase != minPasswordLowercase)
    {
      minPasswordLowercase = lowerCase;
      changed = true;
    }
  }
  
  public void setMinPasswordUppercase(int upperCase)
  {
    DebugLogger.logVerbose("AndroidForWork", "setMinimumPasswordUppercase: " + upperCase);
    if (upperCase != minPasswordUppercase)
    {
      minPasswordUppercase = upperCase;
      changed = true;
    }
  }
  
  protected boolean detectCertChanges() 
  {
    boolean detectedChange = false;

    // The loop stops at the first server cert that counts as changed: a new alias, different data,
    // missing from the trusted store, or isInstalledOnDevice() true (logged as expiringSoon).
    // Because of the break, detectedChange is true after the loop exactly when some cert
    // triggered.
    for (CertificateData serverCert : serverCerts.values())
    {
      CertificateData clientCert = clientCerts.get(serverCert.getAlias());
      DebugLogger.logDebug("AndroidForWork", "detectChangeInCerts: alias=" + serverCert.getAlias());
      boolean previouslyInstalled = (clientCert != null);
      DebugLogger.logDebug("AndroidForWork", "detectChangeInCerts: previouslyInstalled=" + previouslyInstalled);
      
      if (previouslyInstalled)
      {
        // A new TrustedCertificates helper is made for each previously recorded cert.
        TrustedCertificates trustedCertHelper = new TrustedCertificates();
        boolean dataChanged =  !clientCert.equals(serverCert);
        boolean noLongerInstalled = !trustedCertHelper.isTrustedCertInstalled(clientCert);
        boolean inRenewalWindow = clientCert.isInstalledOnDevice();
        
        DebugLogger.logDebug("AndroidForWork", "detectChangeInCerts: dataChanged=" + dataChanged);
        DebugLogger.logDebug("AndroidForWork", "detectChangeInCerts: noLongerInstalled=" + noLongerInstalled);
        DebugLogger.logDebug("AndroidForWork", "detectChangeInCerts: expiringSoon=" + inRenewalWindow);
        
        detectedChange = dataChanged || noLongerInstalled || inRenewalWindow;
      }
      else
      {
        DebugLogger.logDebug("AndroidForWork", "detectChangeInCerts: New cert detected.");
        detectedChange = true;
      }
      if (detectedChange)
      {
        break;
      }
    }
    
    // This runs even after a change was found, and a client alias missing from serverCerts also
    // yields true. For example, client {A,B} with an unchanged server {A} gives true through B.
    for (CertificateData clientCert : clientCerts.values())
    {
      boolean noLongerDefinedAtServer = (serverCerts.get(clientCert.getAlias()) == null);
      if (noLongerDefinedAtServer)
      {
        DebugLogger.logDebug("AndroidForWork", "detectChangeInCerts: Cert no longer defined at server detected.");
        detectedChange = true;
        break;
      }
    }
    DebugLogger.logDebug("AndroidForWork", "detectChangeInCerts: " + detectedChange);
    return detectedChange;
  }
  
  protected void applySecurityCerts()
  {
    // Afterwards, every alias in clientCerts is also in serverCerts; certs whose install returned
    // false keep whatever record they had before.
    applyCertsDefinedAtServer();
    removeCertsNotDefinedAtServer();
    
    DebugLogger.logDebug("AndroidForWork", "applySecurityCertificates: Done");
  }
  
  public void setMinPasswordNonLetter(int nonLetter)
  {
    DebugLogger.logVerbose("AndroidForWork", "setMinimumPasswordNonLetter: " + nonLetter);
    if (nonLetter != minPasswordNonLetter)
    {
      minPasswordNonLetter = nonLetter;
      changed = true;
    }
  }
  
  protected void applyCertsDefinedAtServer()
  {
    DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: Start");
    TrustedCertificates trustedCertHelper = new TrustedCertificates();
    
    ArrayList<CertificateData> certsToAdd = new ArrayList<CertificateData>();
    for (CertificateData serverCert : serverCerts.values())
    {
      CertificateData clientCert = clientCerts.get(serverCert.getAlias());
      DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: alias=" + serverCert.getAlias());

      boolean certApplied = false;
      boolean previouslyInstalled = clientCert != null;
      DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: previouslyInstalled=" + previouslyInstalled);
      // The triggers are checked in this order. Changed data and isInstalledOnDevice() both
      // uninstall the recorded cert before installing the server one. A cert missing from the
      // store is only installed again. With none true, nothing is installed.
      if (previouslyInstalled)
      {
        boolean dataChanged =  !clientCert.equals(serverCert);
        boolean noLongerInstalled = !trustedCertHelper.isTrustedCertInstalled(clientCert);
        boolean inRenewalWindow = clientCert.isInstalledOnDevice();
        
        DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: dataChanged=" + dataChanged);
        DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: noLongerInstalled=" + noLongerInstalled);
        DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: expiringSoon=" + inRenewalWindow);
        
        if (dataChanged)
        {
          DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: Cert definition at server has changed. Applying cert.");
          trustedCertHelper.uninstallTrustedCert(clientCert);
          certApplied = trustedCertHelper.installTrustedCert(serverCert);
        }
        else if (inRenewalWindow)
        {
          DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: Cert is in the renewal window. Applying new cert.");
          trustedCertHelper.uninstallTrustedCert(clientCert);
          certApplied = trustedCertHelper.installTrustedCert(serverCert);
        }
        else if (noLongerInstalled)
        {
          DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: Cert is no longer installed on device. Applying cert.");
          certApplied = trustedCertHelper.installTrustedCert(serverCert);
        }
      }
      else
      {
        DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: Cert is new. Applying cert.");
        certApplied = trustedCertHelper.installTrustedCert(serverCert);
      }
      
      // Only certs whose install returned true are recorded. An unchanged cert keeps its existing
      // clientCerts entry, and a failed install leaves any previous entry in place.
      if (certApplied)
      {
        certsToAdd.add(serverCert);
      }
    }
    
    // clientCerts is updated after the loop, so every comparison above sees the records as they
    // were before this pass.
    for (CertificateData certData : certsToAdd)
    {
      clientCerts.put(certData.getAlias(),certData);
      DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: Cert applied. alias=" + certData.getAlias());
    }
    
    DebugLogger.logDebug("AndroidForWork", "applyCertsDefinedAtServer: Done");
  }
 
  public void setMinPasswordNumeric(int num)
  {
    DebugLogger.logVerbose("AndroidForWork", "setMinimumPasswordNumeric: " + num);
    if (num != minPasswordNumeric)
    {
      minPasswordNumeric = num;
      changed = true;
    }
  }
  
  protected void removeCertsNotDefinedAtServer() 
  {
    DebugLogger.logDebug("AndroidForWork", "removeCertsNotDefinedAtServer: Start");
    TrustedCertificates trustedCertHelper = new TrustedCertificates();
    
    ArrayList<CertificateData> certsToRemove = new ArrayList<CertificateData>();
    // Matches are collected first and removed after the loop, because removing from clientCerts
    // while iterating its values() would throw ConcurrentModificationException.
    for (CertificateData clientCert : clientCerts.values())
    {
      boolean noLongerDefinedAtServer = (serverCerts.get(clientCert.getAlias()) == null);
      if (noLongerDefinedAtServer)
      {
        DebugLogger.logDebug("AndroidForWork", "removeCertsNotDefinedAtServer: noLongerDefinedAtServer=true alias=" + clientCert.getAlias());
        // The device uninstall happens inside the loop, and the record is dropped for each match
        // whatever that call did.
        trustedCertHelper.uninstallTrustedCert(clientCert);
        certsToRemove.add(clientCert);
      }
    }
    
    for (CertificateData certData : certsToRemove)
    {
      clientCerts.remove(certData.getAlias());
      DebugLogger.logDebug("AndroidForWork", "removeCertsNotDefinedAtServer: Cert Removed. alias=" + certData.getAlias());
    }  
    
    DebugLogger.logDebug("AndroidForWork", "removeCertsNotDefinedAtServer: Done");
  }

  public void setMinPasswordSymbols(int symbol)
  {
    DebugLogger.logVerbose("AndroidForWork", "setMinimumPasswordSymbol: " + symbol);
    if (symbol != minPasswordSymbols)
    {
      minPasswordSymbols = symbol;
      changed = true;
    }
  }
  
  public void installNonScepCerts()
  {
    DebugLogger.logDebug("AndroidForWork", "installNonScepCerts: Start");
    try
    {
      TrustedCertificates trustedCerts = new TrustedCertificates();
      // Every server cert that is not a ScepCertificateData is installed, and clientCerts is
      // neither consulted nor updated. The inner catch logs a failing cert while the rest are
      // still tried; the outer catch covers failures outside it, such as creating the helper.
      for (CertificateData certData : serverCerts.values()) 
      {
        try 
        {
          if (!(certData instanceof ScepCertificateData)) 
          {
            DebugLogger.logDebug("AndroidForWork", "installNonScepCerts: Applying cert. alias=" + certData.getAlias());
            boolean certApplied = trustedCerts.installTrustedCert(certData);
            if (certApplied)
            {
              DebugLogger.logDebug("AndroidForWork", "installNonScepCerts: Cert applied. alias=" + certData.getAlias());
            }
          }
        } 
        catch (Exception e) 
        {
          DebugLogger.logError("AndroidForWork", "installNonScepCerts: Exception:", e);
        }
      }
    }
    catch (Exception e)
    {
      DebugLogger.logError("AndroidForWork", "installNonScepCerts: Exception:", e);
    }
    
    DebugLogger.logDebug("AndroidForWork", "installNonScepCerts: Done");
  }
  
  protected void resetToSomethingDefaults(int minPasswordLength)
  {
    // Only quality "Something" (in any case) resets. The argument becomes the minimum length and
    // every other numeric rule becomes 0, while changed and disableSmartLock are left untouched.
    if ("Something".equalsIgnoreCase(passwordQuality))
    {
      DebugLogger.logDebug("AndroidForWork", "setSomethingQualitySettings: Configuration detected: quality=Something");
      this.minPasswordLength = minPasswordLength;
      maxFailedPasswordsForWipe = 0;
      maxTimeToLock = 0;
      passwordHistoryLength = 0;
      passwordExpirationTimeout = 0;
      minPasswordLetters = 0;
      minPasswordLowercase = 0;
      minPasswordUppercase = 0;
      minPasswordNonLetter = 0;
      minPasswordNumeric = 0;
      minPasswordSymbols = 0;
    }
  }
  
  public int getPasswordQualityConstant() 
  {
    // Case-insensitive mapping from the stored name; null or any unrecognized name yields
    // PASSWORD_QUALITY_UNSPECIFIED.
    if ("Complex".equalsIgnoreCase(passwordQuality))
    {
      return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
    }
    else if ("Alphabetic".equalsIgnoreCase(passwordQuality))
    {
      return DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
    }
    else if ("Alphanumeric".equalsIgnoreCase(passwordQuality))
    {
      return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
    }
    else if ("Numeric".equalsIgnoreCase(passwordQuality))
    {
      return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
    }
    else if ("Something".equalsIgnoreCase(passwordQuality))
    {
      return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
    }
    return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
  }
  
  public boolean isPasswordEnabled() 
  {
    return passwordEnabled;
  }

  public int getMinPasswordLength() 
  {
    return minPasswordLength;
  }
  
  public int getPasswordHistoryLength()
  {
    return passwordHistoryLength;
  }
  
  public int getPasswordExpirationTime() 
  {
    return passwordExpirationTimeout;
  }
  
  public int getMaxTimeToLock() 
  {
    return maxTimeToLock;
  }
  
  public int getMaxFailedPasswordsForWipe() 
  {
    return maxFailedPasswordsForWipe;
  }
}
