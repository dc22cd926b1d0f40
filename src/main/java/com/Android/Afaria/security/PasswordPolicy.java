/*
 * Reads password settings from a parsed config file into ClientProperties and later pushes the
 * stored values to the device policy manager through DevicePolicyHelper. loadConfig records the
 * storage-encryption and password-required flags, then either copies each present password setting
 * (applyPolicyFromSettings) or removes them all (clearPasswordPolicy). applyToDevice reads its
 * values back from ClientProperties, not from the file, so it works on a fresh instance as long as
 * some earlier load stored them. The expirationChanged field is the one piece of state carried
 * between the two steps: it is set while loading or by setExpirationChanged, and it decides
 * whether the expiration timeout is sent to the device.
 */
package com.Android.Afaria.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;

import java.util.EnumSet;

/**
 * loadConfig copies settings from the config file into ClientProperties. applyToDevice pushes the
 * stored values to the device policy manager.
 */
public class PasswordPolicy extends ConfigFileReader
{
    /**
     * Set from StorageEncrypt in loadConfig; cleared again at construction and at the end of each
     * applyToDevice.
     */
    private boolean storageEncrypt = false;
    /**
     * True when the expiration timeout should be pushed by the next applyToDevice; it starts
     * false, so a new instance skips the expiration unless loadConfig or setExpirationChanged sets
     * it.
     */
    private boolean expirationChanged = false;
    private DevicePolicyHelper devicePolicy = null;
    /**
     * Left null when the policy manager is unavailable at construction; applyToDevice and
     * readPasswordQuality repeat the isManagerAvailable check before using it.
     */
    private ComponentName adminComponent = null;
    private Context context = null;
    
    public PasswordPolicy(Context ctx) { super(); init(ctx); }
    
    public PasswordPolicy(String fileName, Context ctx) 
    {
        super(fileName);
        init(ctx);    
    }
    
    /**
     * Shared by both constructors, so the admin component and storage flag are set up the same way
     * whether or not a file name is given.
     */
    private void init(Context ctx)
    {
        this.context = ctx;
        this.devicePolicy = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        
        // The admin component names DeviceAdminController, the receiver every device policy call
        // in this class is made for.
        if(devicePolicy.isManagerAvailable())
            this.adminComponent = new ComponentName(this.context, DeviceAdminController.class);
            
        // resetStorageEncrypt only resets storageEncrypt.
        resetStorageEncrypt();
    }
    
    private void resetStorageEncrypt()
    { 
        this.storageEncrypt = false;
    }
    
    /**
     * Runs when the config turns the password requirement off: the requirement is stored as false
     * and the password settings, the restriction flag and the reason list are removed, so a later
     * applyToDevice finds none of them.
     */
    private void clearPasswordPolicy()
    {
        // Reset the password requirement.
        ClientProperties.setEncryptedBoolean("PasswordSecurity.EnableRequired", false);
        
        // Clear existing properties.
        ClientProperties.remove("PasswordSecurity.MinPasswordLength", "PasswordSecurity.PasswordQuality",
                "PasswordSecurity.MaxTimeTillLock", "PasswordSecurity.PasswordExpirationTimout",
                "PasswordSecurity.MaxPasswordAttempts", "PasswordSecurity.MinPasswordLength",
                "PasswordSecurity.MinPasswordSymbols", "PasswordSecurity.MinPasswordLetters",
                "PasswordSecurity.MinPasswordLowercase", "PasswordSecurity.MinPasswordNonLetter",
                "PasswordSecurity.MinPasswordNumeric", "PasswordSecurity.MinPasswordUppercase",
                "PasswordSecurity.PasswordHistoryLength", "PolicyRestrictionReason", 
                "PasswordSecurity.PolicyRestriction", "PasswordSecurity.PasswordComplexity");
    }
    
    /**
     * Copies each password setting present in the config into ClientProperties as an encrypted
     * string. Two keys differ: MaxTimeTillLock and the expiration timeout are written on every
     * call, with 0 when the file lacks them, while the other keys keep any older stored value.
     */
    private void applyPolicyFromSettings()
    {
        if(this.valueMap.containsKey("PasswordSecurity.PolicyRestriction"))
        {	
            boolean restricted = this.getValue("PasswordSecurity.PolicyRestriction").equals("1");

            // Acts only when the requested state differs from the stored flag; the default of
            // !restricted makes a missing flag count as a change. Example: config "1" with no
            // stored flag gives getFlag(..., false) = false, which differs from true, so Password
            // is added to the reason list and the global PolicyRestriction flag turns on.
            if(restricted != ClientProperties.getFlag("PasswordSecurity.PolicyRestriction", !restricted))
            {
                String restrictionList = ClientProperties.getDecryptedString("PolicyRestrictionReason", null);
                EnumSet<PolicyRestrictionReasons> set = PolicyRestrictionReasons.parseList(restrictionList);

                if(restricted)
                {
                    set.add(PolicyRestrictionReasons.Password);
                    ClientProperties.setEncryptedBoolean("PolicyRestriction", true);
                }
                else
                {
                    // The global PolicyRestriction flag is cleared only when Password was the sole
                    // reason, so any other reason keeps the device restricted; a set holding
                    // Password and one other reason just loses Password.
                    if(set.contains(PolicyRestrictionReasons.Password) && set.size() == 1)
                        ClientProperties.setEncryptedBoolean("PolicyRestriction", false);

                    set.remove(PolicyRestrictionReasons.Password);
                }

                // The updated set goes back as a string built by buildList, and the per-password
                // flag is stored last so the next load compares against the new state.
                String newList = PolicyRestrictionReasons.buildList(set);
                ClientProperties.setEncryptedString("PolicyRestrictionReason", newList);

                ClientProperties.setEncryptedBoolean("PasswordSecurity.PolicyRestriction", restricted);
            }
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.MaxTimeTillLock"))
        {
            String value = this.getValue("PasswordSecurity.MaxTimeTillLock");
            ClientProperties.setEncryptedString("PasswordSecurity.MaxTimeTillLock", value);
        }
        else
        {
            // Without a configured value the lock timeout is stored as "0" instead of keeping its
            // previous value.
            String value = "0";
            ClientProperties.setEncryptedString("PasswordSecurity.MaxTimeTillLock", value);
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.PasswordExpirationTimout"))
        {
            String value = this.getValue("PasswordSecurity.PasswordExpirationTimout");
            // Compares with the stored string so an unchanged timeout does not resend the
            // expiration; a first value, with nothing stored yet, counts as changed.
            String old = ClientProperties.getDecryptedString("PasswordSecurity.PasswordExpirationTimout", null);
            if(old == null || !value.equals(old))
                this.expirationChanged = true;
            ClientProperties.setEncryptedString("PasswordSecurity.PasswordExpirationTimout", value);
        }
        else
        {
            // When the file has no expiration, 0 is stored as a serialized Integer rather than a
            // string and the change is always flagged.
            this.expirationChanged = true;
            ClientProperties.setEncryptedSerializable("PasswordSecurity.PasswordExpirationTimout", Integer.valueOf(0));
        }
        
        // The remaining keys are copied only when present, so a value stored by an earlier load
        // survives when the file omits it.
        if(this.valueMap.containsKey("PasswordSecurity.PasswordHistoryLength"))
        {
            String value = this.getValue("PasswordSecurity.PasswordHistoryLength");
            ClientProperties.setEncryptedString("PasswordSecurity.PasswordHistoryLength", value);    
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.MinPasswordSymbols"))
        {
            String value = this.getValue("PasswordSecurity.MinPasswordSymbols");
            ClientProperties.setEncryptedString("PasswordSecurity.MinPasswordSymbols", value);    
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.MinPasswordLetters"))
        {
            String value = this.getValue("PasswordSecurity.MinPasswordLetters");
            ClientProperties.setEncryptedString("PasswordSecurity.MinPasswordLetters", value);    
        }

        if(this.valueMap.containsKey("PasswordSecurity.MinPasswordLowercase"))
        {
            String value = this.getValue("PasswordSecurity.MinPasswordLowercase");
            ClientProperties.setEncryptedString("PasswordSecurity.MinPasswordLowercase", value);    
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.MinPasswordNonLetter"))
        {
            String value = this.getValue("PasswordSecurity.MinPasswordNonLetter");
            ClientProperties.setEncryptedString("PasswordSecurity.MinPasswordNonLetter", value);    
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.MinPasswordNumeric"))
        {
            String value = this.getValue("PasswordSecurity.MinPasswordNumeric");
            ClientProperties.setEncryptedString("PasswordSecurity.MinPasswordNumeric", value);    
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.MinPasswordUppercase"))
        {
            String value = this.getValue("PasswordSecurity.MinPasswordUppercase");
            ClientProperties.setEncryptedString("PasswordSecurity.MinPasswordUppercase", value);    
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.MinPasswordLength"))
        {
            String value = this.getValue("PasswordSecurity.MinPasswordLength");
            ClientProperties.setEncryptedString("PasswordSecurity.MinPasswordLength", value);    
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.MaxPasswordAttempts"))
        {
            String value = this.getValue("PasswordSecurity.MaxPasswordAttempts");
            ClientProperties.setEncryptedString("PasswordSecurity.MaxPasswordAttempts", value);    
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.PasswordQuality"))
        {
            String value = this.getValue("PasswordSecurity.PasswordQuality");
            ClientProperties.setEncryptedString("PasswordSecurity.PasswordQuality", value);    
        }

        if(this.valueMap.containsKey("PasswordSecurity.PasswordComplexity"))
        {
            String value = this.getValue("PasswordSecurity.PasswordComplexity");
            ClientProperties.setEncryptedString("PasswordSecurity.PasswordComplexity", value);    
        }
    }

    /**
     * Maps the stored PasswordQuality name to a DevicePolicyManager constant, sends it to the
     * device and returns it so applyToDevice can decide on the complexity minimums. Null, empty,
     * "None" or any name not matched exactly, case included, gives PASSWORD_QUALITY_UNSPECIFIED.
     */
    private int applyPasswordQuality()
    {
        int quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        String passQuality = "None";
        passQuality = ClientProperties.getDecryptedString("PasswordSecurity.PasswordQuality", passQuality);
        
        if(passQuality != null && passQuality.length() > 0 && !passQuality.equals("None"))
        { 
            if(passQuality.equals("Numeric"))
            {
                // Numeric password : at least one digit required.
                quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            }
            else if(passQuality.equals("Alphabetic"))
            {
                // Alphabetic password: at least one letter required
                quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
            }
            else if(passQuality.equals("Alphanumeric"))
            {
                // Alphanumeric password: at least one letter and one digit required.
                quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            }
            else if(passQuality.equals("Complex (3.X Only)"))
            {
                // Minimum Complexity. (3.X only)
                quality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            }
        }
        
        this.devicePolicy.setPasswordQuality(adminComponent, quality);
        return quality;
    }

    private void applyMaxTimeToLock()
    {
        // A stored value of -9999 leaves the device setting untouched.
        int timeToLock = ClientProperties.getIntOrDefault("PasswordSecurity.MaxTimeTillLock", 0);
        if (-9999 != timeToLock) this.devicePolicy.setMaximumTimeToLock(adminComponent, (long) timeToLock);
    }

    /**
     * Does nothing unless expirationChanged is set; the flag is not cleared here, so each
     * applyToDevice on the same instance sends it again.
     */
    private void applyPasswordExpiration()
    {
        if(this.expirationChanged)
        {
            int timeoutInDays = ClientProperties.getIntOrDefault("PasswordSecurity.PasswordExpirationTimout", 0);
            if (-9999 != timeoutInDays)
            {
                // Convert days to milliseconds;
                long timeoutAsInts = timeoutInDays * 86400000L;
                devicePolicy.setPasswordExpirationTimeout(adminComponent, timeoutAsInts);
            }
        }
    }

    /**
     * As in the other apply methods, only -9999 skips the call; 0 is passed to the device like any
     * other value.
     */
    private void applyMaxAttempts()
    {
        int mMaxPasswordAttempts = ClientProperties.getIntOrDefault("PasswordSecurity.MaxPasswordAttempts", 0);
        if (-9999 != mMaxPasswordAttempts) this.devicePolicy.setMaximumFailedPasswordsForWipe(adminComponent, mMaxPasswordAttempts);
    }

    private void applyMinLength()
    {
        int minPasswordLength = ClientProperties.getIntOrDefault("PasswordSecurity.MinPasswordLength", 0);
        if (-9999 != minPasswordLength) this.devicePolicy.setPasswordMinimumLength(adminComponent, minPasswordLength);
    }

    /**
     * The six character-class minimums starting here are applied only when the quality is
     * PASSWORD_QUALITY_COMPLEX, as decided in applyToDevice.
     */
    private void applyMinSymbols()
    {
        int minSymbols = ClientProperties.getIntOrDefault("PasswordSecurity.MinPasswordSymbols", 0);
        if (-9999 != minSymbols) this.devicePolicy.setPasswordMinimumSymbols(adminComponent, minSymbols);
    }

    private void applyMinLetters()
    {
        int minLetters = ClientProperties.getIntOrDefault("PasswordSecurity.MinPasswordLetters", 0);
        if (-9999 != minLetters) this.devicePolicy.setPasswordMinimumLetters(adminComponent, minLetters);
    }

    private void applyMinLowercase()
    {
        int minLowercase = ClientProperties.getIntOrDefault("PasswordSecurity.MinPasswordLowercase", 0);
        if (-9999 != minLowercase) this.devicePolicy.setPasswordMinimumLowerCase(adminComponent, minLowercase);
    }

    private void applyMinNonLetter()
    {
        int minNonLetter = ClientProperties.getIntOrDefault("PasswordSecurity.MinPasswordNonLetter", 0);
        if (-9999 != minNonLetter) this.devicePolicy.setPasswordMinimumNonLetter(adminComponent, minNonLetter);
    }

    private void applyMinNumeric()
    {
        int minNumeric = ClientProperties.getIntOrDefault("PasswordSecurity.MinPasswordNumeric", 0);
        if (-9999 != minNumeric) this.devicePolicy.setPasswordMinimumNumeric(adminComponent, minNumeric);
    }

    private void applyMinUppercase()
    {
        int minUppercase = ClientProperties.getIntOrDefault("PasswordSecurity.MinPasswordUppercase", 0);
        if (-9999 != minUppercase) this.devicePolicy.setPasswordMinimumUpperCase(adminComponent, minUppercase);
    }

    private void applyPasswordHistory()
    {   
        int passHistory = ClientProperties.getIntOrDefault("PasswordSecurity.PasswordHistoryLength", 0);
        if (-9999 != passHistory) this.devicePolicy.setPasswordHistoryLength(adminComponent, passHistory);
    }

    /**
     * Must run before applyToDevice on the same instance for a changed expiration to be sent,
     * since applyPolicyFromSettings is what sets expirationChanged. Each block acts only when its
     * key is in the file, so a file without EnableRequired leaves the stored password policy as it
     * was.
     */
    public void loadConfig()
    {
        if(this.valueMap.containsKey("PasswordSecurity.StorageEncrypt"))
        {
            this.storageEncrypt = this.getValue("PasswordSecurity.StorageEncrypt").equals("1");
            ClientProperties.setEncryptedBoolean("EncryptInternalStorage", this.storageEncrypt);
        }
        
        if(this.valueMap.containsKey("PasswordSecurity.EnableRequired"))
        {
            // Marks that a password policy was received, whether it enables the requirement or
            // clears it.
            ClientProperties.setEncryptedBoolean("PasswordPolicySet", true);
            
            boolean pwdRequired = this.getValue("PasswordSecurity.EnableRequired").equals("1");
            ClientProperties.setEncryptedBoolean("PasswordSecurity.EnableRequired", pwdRequired);
            
            if(pwdRequired)	this.applyPolicyFromSettings();
            else this.clearPasswordPolicy();
        }
    }
    
    /**
     * Lets a caller make a fresh instance, which never ran loadConfig, resend the expiration
     * timeout.
     */
    public void setExpirationChanged(boolean value) { this.expirationChanged = value; }

    /**
     * Device calls are made only when the policy manager exists and the admin is active; otherwise
     * only the encryption-state check runs. Quality goes first because its return value decides
     * whether the character-class minimums are sent.
     */
    public void applyToDevice()
    {	
        if(this.devicePolicy.isManagerAvailable() && this.devicePolicy.isAdminActive(adminComponent))
        {
            // Some password properties will only be set if the password quality
            // is set to at least 3.X complexity.
            int quality = this.applyPasswordQuality();
            
            this.applyMaxTimeToLock();
            this.applyPasswordExpiration();
            this.applyMaxAttempts();
            this.applyMinLength();
            this.applyPasswordHistory();

            // The following properties will only be applied if password level
            // is set to 3.X complexity.
            if(quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
            {
                this.applyMinSymbols();
                this.applyMinLetters();
                this.applyMinLowercase();
                this.applyMinNonLetter();
                this.applyMinNumeric();
                this.applyMinUppercase();
            }
        }
        
        // Runs whether or not the admin is active, then clears storageEncrypt before the next
        // load.
        EncryptStorageActivity.checkEncryptionState(this.context);
        resetStorageEncrypt();
    }

    /**
     * Maps the stored PasswordComplexity level (None, Low, Medium, High) to a DevicePolicyManager
     * quality constant, reading ClientProperties only and not the device. It returns -1 when the
     * manager is unavailable, the admin is inactive, the stored value is null or empty, or the
     * name is none of the four.
     */
    public int readPasswordQuality()
    {
        int result = -1;

        if (this.devicePolicy.isManagerAvailable() && this.devicePolicy.isAdminActive(adminComponent))
        {
            String passQuality = "None";
            passQuality = ClientProperties.getDecryptedString("PasswordSecurity.PasswordComplexity", passQuality);

            if(passQuality != null && passQuality.length() > 0)
            {
                if(passQuality.equals("None"))
                    result = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                else if(passQuality.equals("Low"))
                    result = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                else if(passQuality.equals("Medium"))
                    result = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
                else if(passQuality.equals("High"))
                    result = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            }
        }

        return result;
    }
}
