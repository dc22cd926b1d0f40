package com.Android.Afaria.nitrodesk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.certificates.CertExpirationStore;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.ConditionSignalManager;
import com.Android.Afaria.tools.ConditionSignalManager.ResponseCode;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.garravel.android.aidl.AfariaNitrodeskClientService;
import com.garravel.android.aidl.CommandBase;
import com.garravel.android.aidl.RegisterRequest;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlPullParser;

/**
 * Extends ConfigFileReader to reuse two of its parts: load reads its valueMap through containsKey
 * and getValue, and readAccountConfigFile feeds each saved line to parseLine and reads the result
 * back through getCurrentKey, getCurrentValue and getSeparatorIndex.
 */
public class NitrodeskConfigurator extends ConfigFileReader
{
    /**
     * Used to send every command to the client service, to look up installed packages, to name
     * this app's own package in the register request, and to add or remove the stored policy
     * bundle.
     */
    private final Context       context;
    /**
     * Holds the named conditions ("NitrodeskRegistration", "NitrodeskValidation",
     * "NitrodeskGetPolicies", "NitrodeskAccountConfiguration") whose response codes decide which
     * step runs next in apply, applyPolicy, wipeDevice and fetchPolicies.
     */
    private final ConditionSignalManager signalManager;
    /**
     * Becomes true once ensureRegistered has sent a register request and is never set back to
     * false here, so each instance sends at most one register request however many times it is
     * used.
     */
    private boolean             registered;

    private String              userId;
    /**
     * Holds the AesStore-encrypted password: load encrypts the plain value, apply stores the
     * encrypted form in the bundle, and applyPolicy reads it back unchanged, so this field never
     * holds plain text.
     */
    private String              password;
    private String              email;
    private String              server;
    private String              domain;
    /**
     * Kept as the raw setting text and passed through unchanged, both into the command and into
     * the saved account file at index 5.
     */
    private String              allowAnyCert;
    /**
     * Encrypted like password; sendAccountConfiguration may replace it with the password split off
     * the certificate text or with the one returned for a retrieved certificate.
     */
    private String              certPassword;
    /**
     * Can hold a "(SCEP)" marker with a certificate name, or "data::password" text, until
     * sendAccountConfiguration turns it into certificate data alone.
     */
    private String              certificate;
    /**
     * Only an AutoStart value of "1" in load, or "true" in a bundle, sets this; any other value,
     * or a missing one, leaves it false.
     */
    private boolean             autoStart;
    /**
     * Three-state on purpose: null means the group's OnlyOnce key never appeared, and each value
     * is passed as is to policyXmlOnlyOnce for every setting of its group.
     */
    private Boolean             onceOnlySetting;
    private Boolean             onceOnlyEmail;
    private Boolean             onceOnlyCalendar;
    /**
     * Concatenation of policyXml fragments in the order load found them; stays null until the
     * first entry, and a non-null value alone is enough for apply to go ahead.
     */
    private String              policyString;
    /**
     * Concatenation of policyXmlOnlyOnce fragments for the user, email and calendar settings, null
     * until the first one; sent between the header and footer in setUserConfig.
     */
    private String              userConfigString;
    
    private final static String NITRODESK    = "Nitrodesk";
    private final static String EXCEPTION    = "Exception: ";
    /**
     * Bare file name; every method that touches it prefixes SessionController.getFilesDir() and
     * File.separator, so all of them open the same file.
     */
    private final static String ACCOUNTCONFIG_FILENAME = "NitroAccountConfig.dat";
    /**
     * Keys of the saved account file lines; the template in saveAccountConfigFile writes them in a
     * fixed order, and that order, not the key text, is what configNeedsUpdate relies on.
     */
    private final static String USERID = "UserId";
    private final static String PASSWORD = "Password";
    private final static String EMAIL = "Email";
    private final static String DOMAIN = "Domain";
    private final static String SERVER = "Server";
    private final static String ALLOWANYSERVERCERT = "AllowAnyServerCert";
    private final static String CERTPASSWORD = "CertPassword";
    private final static String CERTIFICATE = "Certificate";
    private final static String LASTCONFIG = "LastConfig";
    /**
     * Prefix of the account keys in the settings map; for example the server is read from
     * NITRO_CFG + "Server", giving "NitroDesk.NitroDeskConfig.Server".
     */
    private final static String NITRO_CFG = "NitroDesk.NitroDeskConfig.";

    
    /**
     * Builds an instance without a settings file; its fields start unset, so load has nothing from
     * a file to work with, while applyPolicy can fill them from a bundle and wipeDevice needs none
     * of them.
     */
    public NitrodeskConfigurator(final Context context)
    {
        this.context = context;
        this.registered = false;
        this.userId = null;
        this.password = null;
        this.email = null;
        this.server = null;
        this.domain = null;
        this.allowAnyCert = null;
        this.certPassword = null;
        this.certificate = null;
        this.autoStart = false;
        this.onceOnlySetting = null;
        this.onceOnlyEmail = null;
        this.onceOnlyCalendar = null;
        this.policyString = null;
        this.userConfigString = null;
        // getInstance hands back the manager that awaitSignal registers and waits on, and that
        // ensureRegistered resets before registering.
        this.signalManager  = ConditionSignalManager.getInstance();
        
        
    }

    /**
     * Same start state as the other constructor; only this one names the settings file whose
     * values load reads.
     */
    public NitrodeskConfigurator(final String nitrodeskSettingsSdCardFile,
            final Context context)
    {
        // The settings file path is handed to ConfigFileReader, whose valueMap and getValue
        // load reads.
        super(nitrodeskSettingsSdCardFile);
        this.context = context;
        this.registered = false;
        this.userId = null;
        this.password = null;
        this.email = null;
        this.server = null;
        this.domain = null;
        this.allowAnyCert = null;
        this.certPassword = null;
        this.certificate = null;
        this.autoStart = false;
        this.onceOnlySetting = null;
        this.onceOnlyEmail = null;
        this.onceOnlyCalendar = null;
        this.policyString = null;
        this.userConfigString = null;    
        this.signalManager  = ConditionSignalManager.getInstance();
    }
    
    /*************************************************************************
     * awaitSignal() Open paths method.
     * @param operation
     * 
     * Start the operation and wait for its signal - no need to check
     * the response code here.
     *************************************************************************/
    
    private void awaitSignal (String operation)
    {
        // Registers the condition, then waits only while its code is NO_RESPONSE or LOCKED; any
        // other code, such as SUCCESSFUL, returns at once. Interruption and NoSuchElementException
        // end the wait quietly, so callers always read the response code themselves afterwards.
        try
        {
    		// Registration happens on each call, including for the conditions that
    		// ensureRegistered already registered and reset before sending its request.
    		signalManager.register(operation);	
    		// An answer that came before the wait is taken as it is.
    		final ResponseCode code = signalManager.getResponseCode(operation);
    		if (code == ResponseCode.NO_RESPONSE || code == ResponseCode.LOCKED)
    		{
    			// A wait that ends without an answer leaves the code as it was, which is why
    			// fetchPolicies tries a second wait when it still reads NO_RESPONSE.
    			signalManager.waitForSignal(operation, 30000L);
    		}
        }
        
        catch (InterruptedException e)
		{
			//Do nothing.
		}
        catch(NoSuchElementException e)
        {
        	//Do nothing.
        }
    }
    
    /************************************************************************
     * applyEntry() writes the entry to the persisted file
     * @param fileName
     * @param entry
     ************************************************************************/
    private void applyEntry(String fileName, String entry)
    {
        // A failed write is only logged; the caller gets no sign of it, so saveAccountConfigFile
        // still reports that the configuration needed writing.
        try
        {
            AesStore.getInstance().writeEncryptedFile(fileName,entry);
        }
        catch(Exception ex)
        {
            DebugLogger.error(NITRODESK, EXCEPTION + ex.getMessage());
        }
    }

    /***********************************************************************
     * appendUserConfig() - Appends a string to userConfig string.
     * @param key
     * @param value
     * @param onceOnly
     ***********************************************************************/
    private void appendUserConfig(String key, String value, Boolean onceOnly)
    {
        // The first entry starts the string and each later one is appended, so the fragments keep
        // the order of the calls in load. onceOnly may be null when the group had no OnlyOnce key.
        if(null == userConfigString)
        {
            userConfigString = NitrodeskCommands.policyXmlOnlyOnce(key, value, onceOnly);
        }
        else
        {
            userConfigString = userConfigString + NitrodeskCommands.policyXmlOnlyOnce(key, value, onceOnly);
        }
    }
    
    /*************************************************************************
     * hasAccountConfigFile() Check if config is present
     *************************************************************************/
    public static boolean hasAccountConfigFile()
    {
        // Only checks that the file exists, not what it holds; any exception while building the
        // path is logged and gives false.
        boolean bResult = false;
        
        try
        {
            // Built the same way as in createAccountConfigFile and saveAccountConfigFile; the
            // three paths must stay equal or the checks and writes land on different files.
            final String path = SessionController.getFilesDir() + File.separator + ACCOUNTCONFIG_FILENAME;
            final File file = new File(path);
            bResult = file.exists();
        }
        catch (Exception e)
        {
            DebugLogger.error(NITRODESK, EXCEPTION + e.getMessage());
        }
        return bResult;
    }
    
    /*************************************************************************
     * configNeedsUpdate() - Check if config data differs from the saved
     * account config file values
     *************************************************************************/
    private boolean configNeedsUpdate(ArrayList<String> attributes)
    {
        // Compares each field with the saved value at its index and sets the result to true on the
        // first mismatch; later matches never set it back to false. A list shorter than eight
        // values throws IndexOutOfBoundsException, which is caught below and also counts as a
        // change; index 8, the write time, is never compared.
        boolean result = false;
        try
        {
            // Index 0 is the user id; a null field matches only an empty saved value. For example
            // userId "jdoe" against a saved "jdoe" is no change, and null against a saved "jdoe"
            // is a change.
            if ((userId == null && attributes.get(0).equals("")) || 
                (userId != null && userId.equals(attributes.get(0))))
            {
               result = false; 
            }
            else
            {
                result = true;
            }
            
            // Index 1 holds the decimal hashCode of the plain password, or "0" for none, so the
            // field is decrypted and hashed before comparing. For example a plain "abc" gives
            // 31*(31*97+98)+99 = 96354, which matches a saved "96354". Text that is not a number
            // makes parseInt throw NumberFormatException, which this method does not catch.
            if ((password == null && attributes.get(1).equals("0")) || 
                (password != null && AesStore.getInstance().decrypt(password).hashCode() == Integer.parseInt(attributes.get(1))))
            {
               result = result | false; 
            }
            else
            {
                result = true;
            }
            
            // Index 2 is the email; compared case-sensitively, unlike the user-name check in
            // storeExchangeUserName.
            if ((email == null && attributes.get(2).equals("")) || 
                (email != null && email.equals(attributes.get(2))))
            {
               result = result | false; 
            }
            else
            {
                result = true; 
            }
            // Index 3 is the domain, with the same null-against-empty rule.
            if ((domain == null && attributes.get(3).equals("")) ||
                (domain != null && domain.equals(attributes.get(3))))
            {
                result = result | false;
            }
            else
            {
               result = true;
            }
            
            // As with the other fields, a null server matches only the empty saved value.
            if ((server == null && attributes.get(4).equals("")) ||
                (server != null && server.equals(attributes.get(4))))
            {
               result = result | false; 
            }
            else
            {
                result = true;
            }
            // Index 5 is the raw allow-any-certificate text, compared as plain strings.
            if ((allowAnyCert == null && attributes.get(5).equals("")) || 
                (allowAnyCert != null && allowAnyCert.equals(attributes.get(5))))
            {
               result = result | false; 
            }
            else
            {
                result = true;
            }
            // Index 6 holds the encrypted certificate password; both sides are decrypted first, so
            // the check is on the plain passwords rather than on the stored cipher text.
            if ((certPassword == null && attributes.get(6).equals("")) || 
                (certPassword != null && AesStore.getInstance().decrypt(certPassword).equals(AesStore.getInstance().decrypt(attributes.get(6)))))
            {
                result = result | false;
            }
            else
            {
                result = true;
            }
            // Index 7 is the certificate text, compared as the field holds it at the time of the
            // call.
            if ((certificate == null && attributes.get(7).equals("")) || 
                (certificate != null && certificate.equals(attributes.get(7))))
            {
                result = result | false;
            }
            else
            {
                result = true;
            }       
        }
        catch (IndexOutOfBoundsException e)
        {
            // Reached when the saved file has fewer values than the eight indexes read above,
            // including when readAccountConfigFile returned an empty list.
            DebugLogger.error(NITRODESK, EXCEPTION + e.getMessage()+ " Details:" );
            DebugLogger.error(NITRODESK, "Error reading data from Nitrodesk configuration file. The configuration data will be re-applied.");
            result = true;
        }
        return result;
    }

    /**************************************************************************
     * storeExchangeUserName() stores the exchange user name if none is stored yet
     * or the stored one matches the previous value.
     * @param exchangeUN
     * @param certName previous user name value
     **************************************************************************/
    private void storeExchangeUserName(String exchangeUN, String certName)
    {
        // The stored name is decrypted, with "" when none is set. It is replaced only when empty
        // or equal, ignoring case, to certName, the email saved before. For example stored "a@x",
        // old email "A@x", new email "b@x" gives "b@x", while a stored name equal to neither is
        // kept.
        String storedUserName = ClientProperties.getDecryptedString("exchangeUserName", "");
        if(storedUserName.length() == 0 || storedUserName.equalsIgnoreCase(certName))
        {
            ClientProperties.setEncryptedString("exchangeUserName", exchangeUN);
        }
        
    }
    
    /**************************************************************************
     * storeRawEntry() stores raw entry to policy string
     * @param name
     * @param newEntry
     **************************************************************************/
    private void storeRawEntry(String name, String newEntry)
    {
        // Same append pattern as appendUserConfig, but with policyXml and no once-only flag;
        // newEntry may be null, as for "ResetPolicies".
        if(null == policyString)
        {
            policyString = NitrodeskCommands.policyXml(name, newEntry);
        }
        else
        {
            policyString = policyString + NitrodeskCommands.policyXml(name, newEntry);
        }
        
    }
    
    /**************************************************************************
     * splitCertificateAndPassword() splits "certificate::password" into the
     * certificate and the encrypted certificate password.
     * @param cert
     **************************************************************************/
    private void splitCertificateAndPassword(String cert)
    {
        // Splits at the first "::" only: "data::pass" gives certificate "data" and an encrypted
        // "pass", and "a::b::c" gives "a" and an encrypted "b::c". Without "::" both fields stay
        // as they were.
        if (cert.contains("::"))
        {
            certificate = cert.substring(0,cert.indexOf("::"));
            certPassword = AesStore.getInstance().encryptString(cert.substring(cert.indexOf("::")+2));
        }

    }

    /**************************************************************************
     * lacksDeviceConfiguration() Checks if config has been applied already
     *************************************************************************/
    private boolean lacksDeviceConfiguration(String config)
    {
        // Starts from true and turns false only when some Configuration start tag carries a
        // deviceid equal to NitrodeskCommands.deviceId(); the loop stops at that first match. A
        // parse error, or a null config (StringReader throws on null), is logged and leaves true.
        boolean res = true;
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the tag as written and
            // getAttributeValue(null, "deviceid") finds the attribute by its plain name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(config));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) 
            {                
                if (eventType == XmlPullParser.START_TAG) 
                {
                    final String name = parser.getName();
                    if ((null != name) && name.equals("Configuration"))
                    {
                        final String value = parser.getAttributeValue(null, "deviceid");
                        // The match is exact and case-sensitive; a Configuration tag for another
                        // device is passed over and the scan goes on.
                        if (null != value && value.equals(NitrodeskCommands.deviceId()))
                        {
                            res = false;
                            break;
                        }
                    }
                }
                eventType = parser.next();
            }
        }
        catch (Exception e)
        {
            DebugLogger.error(NITRODESK, "Error parsing Nitrodesk configuration information.");
        }
        return res;
    }
    
    /************************************************************************
     * readAccountConfigFile() reads the values of the saved account config file
     * @param configFileName
     ***********************************************************************/
    private ArrayList<String> readAccountConfigFile(String configFileName)
    {
        // 9 is only the starting capacity, matching the nine template lines; the list begins empty
        // and holds only the values actually read.
        ArrayList<String> result = new ArrayList<String>(9);
        try
        {
            final String linesString = AesStore.getInstance().readEncryptedFile(configFileName); 
            // A null read gives an empty list, which configNeedsUpdate turns into a change through
            // its index exception.
            if(linesString == null)
            {
                return result;
            }

            // Splits on the same line separator that the template joins with, so each saved line
            // becomes one entry.
            String lines[] = linesString.split(System.getProperty("line.separator"));
            if (lines != null)
            {
                for (String nextLine : lines)
                {
                    // A line for which parseLine yields no key, or no separator index, adds
                    // nothing, so every later value moves down one index and the fixed indexes in
                    // configNeedsUpdate then point at the wrong lines.
                    parseLine(nextLine);
                    final String key = getCurrentKey();
                    if (key != null)
                    {
                        final String value = getCurrentValue();
                        if ((value != null) && (-1 != getSeparatorIndex()))
                        {
                            result.add(value);  
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            DebugLogger.error(NITRODESK, EXCEPTION +ex.getMessage());
        }
        return result;
    }
    
    /*************************************************************************
     * createAccountConfigFile() Create local account config file, or delete
     * it if it already exists
     *************************************************************************/
    private void createAccountConfigFile ()
    {
        // Called when certificate retrieval fails. Either way the next saveAccountConfigFile
        // writes again: a deleted file makes its createNewFile succeed, and a new empty file reads
        // back as an empty list, which configNeedsUpdate counts as a change.
        try
        {
            final String path = SessionController.getFilesDir() + File.separator + ACCOUNTCONFIG_FILENAME;
            final File file = new File(path);
            // createNewFile returns false when the file already exists, and only then is it
            // deleted; a file that was just created is left empty.
            if (!file.createNewFile())
            {
                file.delete();
            }
            
        }
        catch (IOException e)
        {
            DebugLogger.error(NITRODESK, e.getMessage());
        }
    }
   

    /**************************************************************************
     * fetchPolicies() fetches nitrodesk policies.
     * @return true if the configuration has not been applied to this device
     **************************************************************************/
    private boolean fetchPolicies()
    {
        // Returns true only when a SUCCESSFUL answer lacks a Configuration for this device. No
        // answer, or any other code, gives false, so saveAccountConfigFile then goes on to its
        // certificate expiry check.
        boolean response = false;

        // The command goes out before the wait, and the answer may arrive in between; the
        // condition already holds it by then.
        AfariaNitrodeskClientService.sendCommand(context, NitrodeskCommands.getPoliciesCommand(), CommandBase.CommandType.GET_POLICIES);
        // The condition was registered by ensureRegistered. awaitSignal waits up to 30 s for it.
        awaitSignal ("NitrodeskGetPolicies");
        // A second wait runs only on NO_RESPONSE, so the answer may take up to two full waits; a
        // LOCKED code after the first wait gets no retry here.
        if (signalManager.getResponseCode("NitrodeskGetPolicies")== ResponseCode.NO_RESPONSE)
        {
        	awaitSignal ("NitrodeskGetPolicies");
        }
        
        if (signalManager.getResponseCode("NitrodeskGetPolicies")==ResponseCode.SUCCESSFUL)
        {
        	// The message text of the answer is the XML that lacksDeviceConfiguration scans for
        	// this device's Configuration tag.
        	final String policies = signalManager.getMessage("NitrodeskGetPolicies");
            response = lacksDeviceConfiguration(policies);
        }
        
        return response;
        
    }
    
    /**************************************************************************
     * applyPolicy() applies a stored Nitrodesk policy bundle
     * @param nitrodeskPolicy the policy bundle
     **************************************************************************/
    public void applyPolicy(PolicyBundle nitrodeskPolicy)
    {
        // Bundles of any other type are ignored. The setting names read here must match those
        // apply writes, and password fields come back still encrypted.
        if (nitrodeskPolicy.getType() == PolicyType.Nitrodesk)
        {
            userId = nitrodeskPolicy.getSetting("UID");
            password = nitrodeskPolicy.getSetting("Password");
            email = nitrodeskPolicy.getSetting("Email");
            server = nitrodeskPolicy.getSetting("Server");
            domain = nitrodeskPolicy.getSetting("Domain");
            allowAnyCert = nitrodeskPolicy.getSetting("AllowAnyCert");
            certPassword = nitrodeskPolicy.getSetting("CertPassword");
            certificate = nitrodeskPolicy.getSetting("Certificate");
            // parseBoolean returns false for null, so a bundle without "Autostart" leaves
            // autoStart false.
            autoStart = Boolean.parseBoolean(nitrodeskPolicy.getSetting("Autostart"));
            // A missing OnceOnly setting stays null rather than false, keeping the three-state
            // value that apply saved as null.
            onceOnlySetting = nitrodeskPolicy.getSetting("OnceOnlySetting") == null ? null : Boolean.valueOf(Boolean.parseBoolean(nitrodeskPolicy.getSetting("OnceOnlySetting")));
            // Same null-preserving rule as onceOnlySetting, for the email group.
            onceOnlyEmail = nitrodeskPolicy.getSetting("OnceOnlyEmail") == null ? null : Boolean.valueOf(Boolean.parseBoolean(nitrodeskPolicy.getSetting("OnceOnlyEmail")));
            // Same rule again, for the calendar group.
            onceOnlyCalendar = nitrodeskPolicy.getSetting("OnceOnlyCalendar") == null ? null : Boolean.valueOf(Boolean.parseBoolean(nitrodeskPolicy.getSetting("OnceOnlyCalendar")));
            policyString = nitrodeskPolicy.getSetting("PolicyString");
            userConfigString = nitrodeskPolicy.getSetting("UserConfigString");
            
            // False only when no client package is installed, and then nothing is sent at all.
            if (ensureRegistered())
            {
            	awaitSignal ("NitrodeskRegistration");
                awaitSignal ("NitrodeskValidation");
                
                // A LOCKED registration next to a SUCCESSFUL validation gets one more wait, so
                // registration can still turn SUCCESSFUL before the check below.
                if (signalManager.getResponseCode("NitrodeskRegistration")==ResponseCode.LOCKED&&
            		signalManager.getResponseCode("NitrodeskValidation")==ResponseCode.SUCCESSFUL)
                {
                	awaitSignal ("NitrodeskRegistration");
                }
                if (signalManager.getResponseCode("NitrodeskRegistration")==ResponseCode.SUCCESSFUL&&
                	signalManager.getResponseCode("NitrodeskValidation")==ResponseCode.SUCCESSFUL)
                {
                	// Sent only when both signals are SUCCESSFUL; may rewrite the certificate
                	// fields or return early when certificate retrieval fails.
                	sendAccountConfiguration();
                	DebugLogger.debug(NITRODESK,"Performing account configuration...");
                	// Policies and user settings below go out only after this wait returns, by
                	// answer or by timeout.
                	awaitSignal ("NitrodeskAccountConfiguration");
                }

                // Sent whenever registration was requested, even when the account configuration
                // above was skipped.
                sendPolicies();
                setUserConfig();
                DebugLogger.debug(NITRODESK,"Performing policies configuration...");
            }
        }
    }

    /**************************************************************************
     * wipeDevice() sends a wipe command to NitroDesk
     *************************************************************************/
    public void wipeDevice(final boolean wipeWithSd)
    {
        // Only the registration step gates the wipe; none of the loaded fields are needed.
        DebugLogger.debug(NITRODESK,"Registering...");
        if (ensureRegistered())
        {
        	awaitSignal ("NitrodeskRegistration");
            awaitSignal ("NitrodeskValidation");
            
            // Unlike apply, either SUCCESSFUL signal is enough here, and no extra wait is made for
            // a LOCKED registration.
            if (signalManager.getResponseCode("NitrodeskRegistration")==ResponseCode.SUCCESSFUL ||
            	signalManager.getResponseCode("NitrodeskValidation")==ResponseCode.SUCCESSFUL)
            {
                String nitrodeskCommand;
    
                // true selects wipeWithSdCommand; otherwise wipeCommand is sent.
                if (wipeWithSd)
                {
                	DebugLogger.debug(NITRODESK,"Getting config XML for Wipe with SD...");
                    nitrodeskCommand = NitrodeskCommands.wipeWithSdCommand();
                }
                else
                {
                	DebugLogger.debug(NITRODESK,"Getting config XML for Wipe...");
                    nitrodeskCommand = NitrodeskCommands.wipeCommand();
                }
    
                DebugLogger.debug(NITRODESK, "Sending Wipe command...");
                // The command is sent without waiting for an answer, and the bundle is removed
                // right after.
                AfariaNitrodeskClientService.sendCommand(context, nitrodeskCommand, CommandBase.CommandType.WIPE);
    
                // Removes the bundle of type Nitrodesk that apply adds through
                // PolicyManager.addPolicy.
                PolicyManager.removePolicy(context, PolicyType.Nitrodesk);
            }
            else
            {
            	DebugLogger.debug(NITRODESK,"Failed to register with NitroDesk...");
            }
        }
    }

    /**************************************************************************
     * apply() registers with NitroDesk and applies the loaded settings
     *************************************************************************/
    public void apply()
    {
        // Needs load first; with no server, no policy entries and no user settings it does
        // nothing, even when a user id or email was loaded.
        if (hasServer() || hasPolicyString() || hasUserConfigString())
        {
            if (ensureRegistered())
            {
            	awaitSignal ("NitrodeskRegistration");
                awaitSignal ("NitrodeskValidation");
                if (this.signalManager.getResponseCode("NitrodeskRegistration") == ResponseCode.LOCKED&&
                	this.signalManager.getResponseCode("NitrodeskValidation")==ResponseCode.SUCCESSFUL)
                {
                	awaitSignal ("NitrodeskRegistration");
                }
                if (this.signalManager.getResponseCode("NitrodeskRegistration")==ResponseCode.SUCCESSFUL&&
                	this.signalManager.getResponseCode("NitrodeskValidation")==ResponseCode.SUCCESSFUL)
                {
                    // true means the account file was just created, the values changed, the client
                    // lacks this device's configuration, or the certificate is expiring; false
                    // means nothing changed, so only the fragments are resent.
                    if(saveAccountConfigFile())
                    {
                        // The setting names here must match those applyPolicy reads; the passwords
                        // go in still encrypted, as the fields hold them.
                        final PolicyBundle policy = new PolicyBundle(PolicyType.Nitrodesk);
                        policy.setSetting("UID", userId);
                        policy.setSetting("Password",password);
                        policy.setSetting("Email",email);
                        policy.setSetting("Server",server);
                        policy.setSetting("Domain",domain);
                        policy.setSetting("AllowAnyCert",allowAnyCert);
                        policy.setSetting("CertPassword",certPassword);
                        policy.setSetting("Certificate",certificate);
                        policy.setSetting("Autostart",Boolean.toString(autoStart));
                        // A null flag stays null, so applyPolicy can bring back the "no OnlyOnce
                        // key" state.
                        policy.setSetting("OnceOnlySetting",onceOnlySetting == null ? null: Boolean.toString(onceOnlySetting));
                        policy.setSetting("OnceOnlyEmail", onceOnlyEmail == null ? null: Boolean.toString(onceOnlyEmail));
                        policy.setSetting("OnceOnlyCalendar",onceOnlyCalendar == null ? null: Boolean.toString(onceOnlyCalendar));
                        policy.setSetting("PolicyString",policyString);
                        policy.setSetting("UserConfigString",userConfigString);
                        
                        // The bundle is handed to PolicyManager; this method itself sends no
                        // account configuration on this path.
                        PolicyManager.addPolicy(context, policy);
                    }
                    else
                    {
                        // Nothing changed, so the account configuration is not sent again; only
                        // the policy and user setting fragments are resent.
                        sendPolicies();

                        try
                        {
                            // Thread.sleep takes milliseconds, so this waits 2 s between the
                            // policy command and the user settings command; an interruption only
                            // cuts the pause short.
                            Thread.sleep(2000);
                        }
                        catch (Exception e)
                        {
                            
                        }
                        
                        setUserConfig();
                        DebugLogger.debug(NITRODESK,"Performing policies configuration...");
                    }
                }
            }
        }
    }
    
    
    /************************************************************************
     * sendAccountConfiguration() sends the account configuration to NitroDesk.
     ***********************************************************************/
    public void sendAccountConfiguration()
    {
        // Turns the certificate field into plain certificate data first, then counts the call in
        // "NitrodeskStatus" and sends the CONFIG command.
        if(certificate != null)
        {
            DebugLogger.debug(NITRODESK,"Nitrodesk certificate present: true");
            if(certificate.contains("(SCEP)"))
            {
                DebugLogger.debug(NITRODESK,"Attempting SCEP request for Nitrodesk certifcate.");
                // replace removes every "(SCEP)" occurrence, and the rest of the text is used as
                // the certificate name to retrieve.
                certificate = certificate.replace("(SCEP)", "");
                final PkcsCertificate cert = CertificatesAPI.retrieveCertificate(certificate, EnrollmentAPI.CertContext.Nitrodesk);
                if(null == cert)
                {
                    SessionLog.logError("Nitrodesk exchange configuration failed.");
                    DebugLogger.error(NITRODESK, "SCEP Request failed");
                    // Returns before the status counter and the command, so nothing is sent, and
                    // the account file is reset so that the next save writes again.
                    createAccountConfigFile();
                    return;
                }
                else
                {
                    // The certificate becomes its base64 data and certPassword takes the retrieved
                    // certificate's encrypted password.
                    certificate = cert.getOriginalDataBase64();
                    certPassword = cert.getEncryptedPassword();
                }
            }
            else if(certificate.contains("::"))
            {
                DebugLogger.debug(NITRODESK,"Attempting to parse Nitrodesk certifcate.");
                splitCertificateAndPassword(certificate);
            }
            DebugLogger.debug(NITRODESK,"Nitrodesk certificate successfully parsed.");
        }


        // 0 becomes 1 and any other value becomes 2; for example the first call sets 1, and a
        // second call sets 2.
        if (ClientProperties.getInt("NitrodeskStatus", 0) == 0)
        {
            ClientProperties.setInt("NitrodeskStatus",1);
        }
        else
        {
            ClientProperties.setInt("NitrodeskStatus",2);
        }
        // Build the account configuration command.
        String nitrodeskCommand = NitrodeskCommands.configureCommand(context, 
                (userId == null ? "" : userId),
                (password == null ? "" : AesStore.getInstance().decrypt(password)),
                (email == null ? "" : email), 
                (domain == null ? "" : domain),
                server, 
                (allowAnyCert == null ? "" : allowAnyCert), 
                (certPassword == null ? "" : AesStore.getInstance().decrypt(certPassword)),
                (certificate == null ? "" : certificate),
                autoStart,
                (policyString == null ? "" : policyString),
                (userConfigString == null ? "" : userConfigString));
  
        // The same command text is kept in the static configData field before it is sent.
        AfariaNitrodeskClientService.configData = nitrodeskCommand;
        AfariaNitrodeskClientService.sendCommand(context, nitrodeskCommand, CommandBase.CommandType.CONFIG);
            
        // Reads 1 only when this call moved the status from 0, so the session thread starts only
        // on the first account configuration.
        if (ClientProperties.getInt("NitrodeskStatus", 0) == 1)
        {
            final Thread asidThread = new AfariaSessionThread(context, AfariaSessionThread.Reason.NitrodeskASID,0);
            asidThread.start();
        }
    }
    
    /**************************************************************************
     * sendPolicies() Sends the set policies NitroDesk command.
     **************************************************************************/
    public void sendPolicies()
    {
        // Nothing is sent while policyString is null; otherwise the fragments go between the
        // header and footer as a single SET_POLICIES command.
        if (policyString != null)
        {
            final String nitrodeskCommand1 = NitrodeskCommands.setPoliciesHeader() + policyString;
            final String nitrodeskCommand = nitrodeskCommand1 + NitrodeskCommands.setPoliciesFooter();
            AfariaNitrodeskClientService.sendCommand(context, nitrodeskCommand, CommandBase.CommandType.SET_POLICIES);
        }
    }
    
    /**************************************************************************
     * setUserConfig() Sends user Configuration NitroDesk command.
     **************************************************************************/
    public void setUserConfig()
    {
        // Same header, fragments and footer pattern as sendPolicies, sent as SET_USER_CONFIG.
        if (userConfigString != null)
        {
            final String nitrodeskCommand1 = NitrodeskCommands.setUserConfigurationHeader() + userConfigString;
            final String nitrodeskCommand = nitrodeskCommand1 + NitrodeskCommands.setUserConfigurationFooter();
            AfariaNitrodeskClientService.sendCommand(context, nitrodeskCommand, CommandBase.CommandType.SET_USER_CONFIG);
        }
    }

    /**************************************************************************
     * ensureRegistered() Makes sure the application is registered with NitroDesk.
     *************************************************************************/
    public boolean ensureRegistered()
    {
        // True means a register request was sent by this instance, not that registration worked;
        // callers read the "NitrodeskRegistration" and "NitrodeskValidation" signals for that.
        boolean result = false;
        
        if (!registered)
        {
        	
           
            final RegisterRequest registerRequest = new RegisterRequest();
            // No package found returns false with registered still false, so a later call looks
            // again.
            registerRequest.packageName = findTouchDownPackage();
            if (registerRequest.packageName == null)
            {
                DebugLogger.debug(NITRODESK,"TouchDown package not found on device");
                return result;
            }
            
            registerRequest.className       = "com.garravel.android.aidl.MDMAgentService";
            // clientPackage names this app's own package, taken from the context.
            registerRequest.clientPackage  = context.getPackageName();
            registerRequest.clientService = "com.garravel.android.aidl.AfariaNitrodeskClientService";
            registerRequest.source      = 0;
            registerRequest.action       = "MDMTDClient";
            // The answers can arrive before their waits begin: their conditions are registered first.
            // Answers of an earlier run are dropped.
            for (final String signal : new String[] {"NitrodeskValidation", "NitrodeskGetPolicies", "NitrodeskAccountConfiguration"})
            {
                // "NitrodeskRegistration" is not in this list; awaitSignal registers it when the
                // callers wait on it.
                signalManager.register(signal);
                signalManager.notifySignal(signal, ResponseCode.NO_RESPONSE);
            }
            // Called only after the three conditions are reset, so any answer to this request
            // finds them ready.
            AfariaNitrodeskClientService.register(context, registerRequest);
                        
            // Set right after the call, whatever its outcome, so this instance never sends a
            // second request.
            registered = true;

        }
        result = registered;
        return result;
    }

    public String findTouchDownPackage()
    {
        // Look for one of the known TouchDown packages, in order.

        String nitroidPackage = null;

        // Three package names are tried in a fixed order and the first one installed wins;
        // NameNotFoundException just moves on to the next.
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo("com.nitrodesk.afaria.nitroid", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        if (packageInfo == null)
        {
            try
            {
                packageInfo = context.getPackageManager().getPackageInfo("com.nitrodesk.droid20.nitroid", 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }

        if (packageInfo == null)
        {
            try
            {
                packageInfo = context.getPackageManager().getPackageInfo("com.nitrodesk.honey.nitroid", 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }

        if (packageInfo != null)
        {
            // The returned name is the package name of the first match, or null when none of the
            // three is installed.
            nitroidPackage = packageInfo.packageName;
        }

        return nitroidPackage;
    }

    /**************************************************************************
     * hasServer() true if a server is configured
     *************************************************************************/
    public boolean hasServer ()
    {
        // Also one of the three conditions that let apply go ahead.
        return null != server;
    }

    /**************************************************************************
     * hasPolicyString() true if policy entries were loaded
     *************************************************************************/
    public boolean hasPolicyString()
    {
        // Non-null once load stored at least one policy entry.
        return null != policyString;
    }
    
    /**************************************************************************
     * hasUserConfigString() true if user configuration entries were loaded
     *************************************************************************/
    public boolean hasUserConfigString()
    {
        // Non-null once load appended at least one user, email or calendar setting.
        return null != userConfigString;
    }
  
    /**************************************************************************
     * saveAccountConfigFile() writes the account config file if the
     * configuration changed, was not applied, or the certificate is expiring.
     *************************************************************************/
    public boolean saveAccountConfigFile()
    {
        // Despite its name, isExpiring is true whenever the file must be written, and that is the
        // value returned.
        boolean isExpiring = false;
        // Line order here fixes the indexes that readAccountConfigFile returns and configNeedsUpdate
        // reads: 0 UserId, 1 Password, 2 Email, 3 Domain, 4 Server, 5 AllowAnyServerCert, 6
        // CertPassword, 7 Certificate, 8 LastConfig. Reordering or inserting a line here means
        // changing every index in configNeedsUpdate and the get(2) and get(7) calls below.
        final String template = NitrodeskConfigurator.USERID + ":%s"     + System.getProperty("line.separator") +
                                NitrodeskConfigurator.PASSWORD + ":%s"   + System.getProperty("line.separator") +
                                NitrodeskConfigurator.EMAIL + ":%s"      + System.getProperty("line.separator") +
                                NitrodeskConfigurator.DOMAIN + ":%s"     + System.getProperty("line.separator") +
                                NitrodeskConfigurator.SERVER + ":%s"     + System.getProperty("line.separator") +
                                NitrodeskConfigurator.ALLOWANYSERVERCERT + ":%s" + System.getProperty("line.separator") +
                                NitrodeskConfigurator.CERTPASSWORD + ":%s" + System.getProperty("line.separator") +
                                NitrodeskConfigurator.CERTIFICATE + ":%s" + System.getProperty("line.separator") +
                                NitrodeskConfigurator.LASTCONFIG + ":%s"; 
        
        try
        {
            ArrayList<String> resultArray = null;
            
            // Same path as hasAccountConfigFile and createAccountConfigFile.
            final String path = SessionController.getFilesDir() + File.separator + ACCOUNTCONFIG_FILENAME;

            final File file = new File(path);
            // A file that did not exist is created empty here and always counts as needing a
            // write.
            if (!file.createNewFile())
            {
                resultArray = readAccountConfigFile(path);
                // fetchPolicies runs only when configNeedsUpdate found no change, so the policy
                // round trip, with up to two waits, happens only then.
                if(configNeedsUpdate(resultArray) || fetchPolicies())
                {
                    isExpiring = true;
                }
                else
                {
                    // Safe to index here, since configNeedsUpdate returned false only after
                    // reading all eight indexes without an exception.
                    final String certName = resultArray.get(7);
                    if(!certName.equals(""))
                    {
                        // An empty saved certificate skips this check; the expiry store is built
                        // from AfariaMain.getAppContext() rather than the context field.
                        if(CertExpirationStore.getInstance(AfariaMain.getAppContext()).isCertExpiring2(certName))
                        {
                            isExpiring = true;
                            DebugLogger.debug(NITRODESK,"Certificate is expiring");
                        }
                    }
                }
            }
            else
            {
                isExpiring = true;
            }

            // Returns false without writing anything or touching the stored user name.
            if(!isExpiring)
            {
                return isExpiring;
            }

            // Writes the entry through AesStore, and readAccountConfigFile reads it back the same way.
            // The password field is written as the hashCode of the plain password rather than the
            // password itself. The certificate password is written in its encrypted form.
            applyEntry(path, String.format(template,
                    userId == null ? "" : userId,
                    password == null ? "0" : AesStore.getInstance().decrypt(password).hashCode(),
                    email == null ? "" : email,
                    domain == null ? "" :domain,
                    server == null ? "" : server,
                    allowAnyCert == null ? "": allowAnyCert,
                    certPassword == null ? "" : certPassword,
                    certificate == null ? "" : certificate,
                    Calendar.getInstance().getTimeInMillis()) );

            // The user name is updated only when an email is set.
            if(email != null)
            {
                // When the file was just created, resultArray is null and certName is null.
                // storeExchangeUserName then updates the user name only if none is stored yet, since
                // equalsIgnoreCase(null) is false.
                storeExchangeUserName(email,resultArray != null && resultArray.size() > 2 ? resultArray.get(2) : null);
            }
        }
        catch (Exception ex) 
        {
            // The result is whatever isExpiring was when the exception came; for example a
            // NumberFormatException from configNeedsUpdate gives false.
            DebugLogger.error(NITRODESK,EXCEPTION + ex.getMessage());
        }

        return isExpiring;
    }
    
    
    /************************************************************************
     * load() - Load Nitrodesk Settings from Afaria Settings.
     ***********************************************************************/
    public void load()
    {
        // Policy
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.ResetPolicies"))
        {
            // Only "1", ignoring case, adds the entry; any other value adds nothing.
            if (getValue("NitroDesk.NitroDeskEAS.ResetPolicies").equalsIgnoreCase("1"))
            {
                // Stored with a null value, so the fragment is built by policyXml from the name
                // alone.
                storeRawEntry("ResetPolicies", null);
            }
        }

        if (valueMap.containsKey(NITRO_CFG + "AccountLicenseKey"))
        {
            // Read with the account prefix but stored as the policy entry "LicenseKey", so it
            // travels in policyString, not as an account field.
            storeRawEntry("LicenseKey", getValue(NITRO_CFG +"AccountLicenseKey"));
        }
        
        if (valueMap.containsKey(NITRO_CFG + "UserId"))
        {
            // A present key overwrites the field even with an empty value; an absent one leaves it
            // null.
            userId = getValue(NITRO_CFG +"UserId");
        }
        
        if(valueMap.containsKey(NITRO_CFG + PASSWORD))
        {
            // Read as plain text and encrypted right away.
            final String pass = getValue(NITRO_CFG + PASSWORD);
            // Passwords are kept encrypted in the fields from this point on. sendAccountConfiguration and
            // configNeedsUpdate decrypt them when needed.
            password = AesStore.getInstance().encryptString(pass);
        }
        
        if(valueMap.containsKey(NITRO_CFG + "Email"))
        {
            email = getValue(NITRO_CFG + "Email");
        }
        
        if(valueMap.containsKey(NITRO_CFG + SERVER))
        {
            // A server value alone is enough for apply to go ahead.
            server = getValue(NITRO_CFG + SERVER);
        }
        
        if (valueMap.containsKey(NITRO_CFG + DOMAIN))
        {
            domain = getValue(NITRO_CFG + DOMAIN);
        }
        
        if (valueMap.containsKey(NITRO_CFG + "AllowAnyServerCert"))
        {
            allowAnyCert = getValue(NITRO_CFG + "AllowAnyServerCert");
        }

        if (valueMap.containsKey(NITRO_CFG + "CertPassword"))
        {
            final String certpass = getValue(NITRO_CFG + "CertPassword");
            // May later be replaced when the certificate text carries its own password after "::".
            certPassword = AesStore.getInstance().encryptString(certpass);
        }

        if (valueMap.containsKey(NITRO_CFG + CERTIFICATE))
        {
            // Read raw before the "(SCEP)" and "::" rule below decides what to keep.
            final String certi = getValue(NITRO_CFG + CERTIFICATE);
            // A "(SCEP)" value, or one without "::", is kept whole for sendAccountConfiguration. Otherwise the
            // name before the first "::" is dropped, so "name::data::pass" becomes "data::pass".
            certificate = (certi.contains("(SCEP)") || !certi.contains("::")) ? certi : certi.substring(certi.indexOf("::")+2);
        }
        
        if (valueMap.containsKey(NITRO_CFG + "AutoStart"))
        {
            // Only "1", ignoring case, turns autostart on; any other value turns it off.
            if (getValue(NITRO_CFG + "AutoStart").equalsIgnoreCase("1"))
            {
                autoStart = true;
            }
            else
            {
                autoStart = false; 
            }
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.DevicePasswordEnabled"))
        {
            // From here each present policy key adds one fragment under its name without the
            // prefix, in the order of these checks, and that order is the order sent.
            storeRawEntry("DevicePasswordEnabled", getValue("NitroDesk.NitroDeskEAS.DevicePasswordEnabled"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.AlphaNumericDevicePasswordRequired"))
        {
            storeRawEntry("AlphaNumericDevicePasswordRequired", getValue("NitroDesk.NitroDeskEAS.AlphaNumericDevicePasswordRequired"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.MinDevicePasswordLength"))
        {
            // The value is passed on as text; this code checks no number or range.
            storeRawEntry("MinDevicePasswordLength", getValue("NitroDesk.NitroDeskEAS.MinDevicePasswordLength"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.MinDevicePasswordComplexCharacters"))
        {
            storeRawEntry("MinDevicePasswordComplexCharacters", getValue("NitroDesk.NitroDeskEAS.MinDevicePasswordComplexCharacters"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.DevicePasswordHistoryCount"))
        {
            storeRawEntry("DevicePasswordHistoryCount", getValue("NitroDesk.NitroDeskEAS.DevicePasswordHistoryCount"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.DevicePasswordExpirationDays"))
        {
            storeRawEntry("DevicePasswordExpirationDays", getValue("NitroDesk.NitroDeskEAS.DevicePasswordExpirationDays"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.MaxDevicePasswordFailedAttempts"))
        {
            storeRawEntry("MaxDevicePasswordFailedAttempts", getValue("NitroDesk.NitroDeskEAS.MaxDevicePasswordFailedAttempts"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.MaxInactivityTimeDeviceLock"))
        {
            storeRawEntry("MaxInactivityTimeDeviceLock", getValue("NitroDesk.NitroDeskEAS.MaxInactivityTimeDeviceLock"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.RequireDeviceEncryption"))
        {
            storeRawEntry("RequireDeviceEncryption", getValue("NitroDesk.NitroDeskEAS.RequireDeviceEncryption"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.RequireStorageCardEncryption"))
        {
            storeRawEntry("RequireStorageCardEncryption", getValue("NitroDesk.NitroDeskEAS.RequireStorageCardEncryption"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.AllowStorageCard"))
        {
            storeRawEntry("AllowStorageCard", getValue("NitroDesk.NitroDeskEAS.AllowStorageCard"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.AttachmentsEnabled"))
        {
            storeRawEntry("AttachmentsEnabled", getValue("NitroDesk.NitroDeskEAS.AttachmentsEnabled"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.MaxAttachmentSize"))
        {
            // Like the other entries, an empty value is still stored whenever the key exists.
            storeRawEntry("MaxAttachmentSize", getValue("NitroDesk.NitroDeskEAS.MaxAttachmentSize"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.MaxCalendarAgeFilter"))
        {
            storeRawEntry("MaxCalendarAgeFilter", getValue("NitroDesk.NitroDeskEAS.MaxCalendarAgeFilter"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.MaxEmailAgeFilter"))
        {
            storeRawEntry("MaxEmailAgeFilter", getValue("NitroDesk.NitroDeskEAS.MaxEmailAgeFilter"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.MaxEmailBodyTruncationSize"))
        {
            storeRawEntry("MaxEmailBodyTruncationSize", getValue("NitroDesk.NitroDeskEAS.MaxEmailBodyTruncationSize"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.AllowHTMLEmail"))
        {
            storeRawEntry("AllowHTMLEmail", getValue("NitroDesk.NitroDeskEAS.AllowHTMLEmail"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEAS.RequireManualSyncWhenRoaming"))
        {
            storeRawEntry("RequireManualSyncWhenRoaming", getValue("NitroDesk.NitroDeskEAS.RequireManualSyncWhenRoaming"));
        }
        
        // Keys with the security prefix feed the same policyString as the EAS keys above.
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableCopyToPhoneBook"))
        {
            storeRawEntry("DisableCopyToPhoneBook", getValue("NitroDesk.NitroDeskSecurity.DisableCopyToPhoneBook"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.PhoneBookCopyFields"))
        {
            storeRawEntry("PhoneBookCopyFields", getValue("NitroDesk.NitroDeskSecurity.PhoneBookCopyFields"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableEmailWidget"))
        {
            storeRawEntry("DisableEmailWidget", getValue("NitroDesk.NitroDeskSecurity.DisableEmailWidget"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.HideEmailInfoOnNotificationBar"))
        {
            storeRawEntry("HideEmailInfoOnNotificationBar", getValue("NitroDesk.NitroDeskSecurity.HideEmailInfoOnNotificationBar"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableCalendarWidget"))
        {
            storeRawEntry("DisableCalendarWidget", getValue("NitroDesk.NitroDeskSecurity.DisableCalendarWidget"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.HideCalendarInfoOnNotificationBar"))
        {
            storeRawEntry("HideCalendarInfoOnNotificationBar", getValue("NitroDesk.NitroDeskSecurity.HideCalendarInfoOnNotificationBar"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableTaskWidget"))
        {
            storeRawEntry("DisableTaskWidget", getValue("NitroDesk.NitroDeskSecurity.DisableTaskWidget"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.HideTaskInfoOnNotificationBar"))
        {
            storeRawEntry("HideTaskInfoOnNotificationBar", getValue("NitroDesk.NitroDeskSecurity.HideTaskInfoOnNotificationBar"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableUniversalWidget"))
        {
            storeRawEntry("DisableUniversalWidget", getValue("NitroDesk.NitroDeskSecurity.DisableUniversalWidget"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.HideWidgetDataWhenLocked"))
        {
            storeRawEntry("HideWidgetDataWhenLocked", getValue("NitroDesk.NitroDeskSecurity.HideWidgetDataWhenLocked"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableSpeechNotification"))
        {
            storeRawEntry("DisableSpeechNotification", getValue("NitroDesk.NitroDeskSecurity.DisableSpeechNotification"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableChangeSignature"))
        {
            storeRawEntry("DisableChangeSignature", getValue("NitroDesk.NitroDeskSecurity.DisableChangeSignature"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.SetSignature"))
        {
            // The signature text goes into the policy fragment as given.
            storeRawEntry("SetSignature", getValue("NitroDesk.NitroDeskSecurity.SetSignature"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableEasyPINRecovery"))
        {
            storeRawEntry("DisableEasyPINRecovery", getValue("NitroDesk.NitroDeskSecurity.DisableEasyPINRecovery"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableDatabaseBackup"))
        {
            storeRawEntry("DisableDatabaseBackup", getValue("NitroDesk.NitroDeskSecurity.DisableDatabaseBackup"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableReconfiguration"))
        {
            storeRawEntry("DisableReconfiguration", getValue("NitroDesk.NitroDeskSecurity.DisableReconfiguration"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableSettingsBackup"))
        {
            storeRawEntry("DisableSettingsBackup", getValue("NitroDesk.NitroDeskSecurity.DisableSettingsBackup"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableCleanup"))
        {
            storeRawEntry("DisableCleanup", getValue("NitroDesk.NitroDeskSecurity.DisableCleanup"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.DisableExportTo3rdPartyWidgets"))
        {
            storeRawEntry("DisableExportTo3rdPartyWidgets", getValue("NitroDesk.NitroDeskSecurity.DisableExportTo3rdPartyWidgets"));
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskSecurity.SetSuppressions"))
        {
            // Last policy entry; everything after this goes into userConfigString instead.
            storeRawEntry("SetSuppressions", getValue("NitroDesk.NitroDeskSecurity.SetSuppressions"));
        }
        
       // Settings
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.OnlyOnce"))
        {
            // "0", ignoring case, gives false and anything else, even empty text, gives true. It
            // is read before the group's entries because appendUserConfig takes the flag's value
            // at each call.
            onceOnlySetting = getValue("NitroDesk.NitroDeskUserSettings.OnlyOnce").equalsIgnoreCase("0") ? false : true;
        }
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.PushEnabled"))
        {
            // Each present user setting adds one fragment tagged with onceOnlySetting, which is
            // null when no OnlyOnce key exists.
            appendUserConfig("PushEnabled", getValue("NitroDesk.NitroDeskUserSettings.PushEnabled"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.PollingFrequency"))
        {
            appendUserConfig("PollingFrequency", getValue("NitroDesk.NitroDeskUserSettings.PollingFrequency"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.PollAtOffPeak"))
        {
            appendUserConfig("PollAtOffPeak", getValue("NitroDesk.NitroDeskUserSettings.PollAtOffPeak"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.OffPeakPollInterval"))
        {
            appendUserConfig("OffPeakPollInterval", getValue("NitroDesk.NitroDeskUserSettings.OffPeakPollInterval"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.EmailSyncHistory"))
        {
            appendUserConfig("EmailSyncHistory", getValue("NitroDesk.NitroDeskUserSettings.EmailSyncHistory"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.CalendarSyncHistory"))
        {
            // Same pattern; the value goes through unchecked.
            appendUserConfig("CalendarSyncHistory", getValue("NitroDesk.NitroDeskUserSettings.CalendarSyncHistory"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.EmailBodyStyle"))
        {
            appendUserConfig("EmailBodyStyle", getValue("NitroDesk.NitroDeskUserSettings.EmailBodyStyle"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.NotifySuccessfulPolling"))
        {
            appendUserConfig("NotifySuccessfulPolling", getValue("NitroDesk.NitroDeskUserSettings.NotifySuccessfulPolling"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.NotifyFailedPolling"))
        {
            appendUserConfig("NotifyFailedPolling", getValue("NitroDesk.NitroDeskUserSettings.NotifyFailedPolling"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.NotifyPasswordFailure"))
        {
            appendUserConfig("NotifyPasswordFailure", getValue("NitroDesk.NitroDeskUserSettings.NotifyPasswordFailure"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.NotifyNewEmail"))
        {
            appendUserConfig("NotifyNewEmail", getValue("NitroDesk.NitroDeskUserSettings.NotifyNewEmail"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.NotifyAppointments"))
        {
            appendUserConfig("NotifyAppointments", getValue("NitroDesk.NitroDeskUserSettings.NotifyAppointments"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.ShowEmailsOnStartup"))
        {
            appendUserConfig("ShowEmailsOnStartup", getValue("NitroDesk.NitroDeskUserSettings.ShowEmailsOnStartup"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.EnableHTMLEmail"))
        {
            appendUserConfig("EnableHTMLEmail", getValue("NitroDesk.NitroDeskUserSettings.EnableHTMLEmail"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.NoDeleteOnServer"))
        {
            appendUserConfig("NoDeleteOnServer", getValue("NitroDesk.NitroDeskUserSettings.NoDeleteOnServer"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.NoMarkReadOnServer"))
        {
            appendUserConfig("NoMarkReadOnServer", getValue("NitroDesk.NitroDeskUserSettings.NoMarkReadOnServer"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.UpdateContactChangesToPhone"))
        {
            appendUserConfig("UpdateContactChangesToPhone", getValue("NitroDesk.NitroDeskUserSettings.UpdateContactChangesToPhone"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.DeferServerUpdates"))
        {
            appendUserConfig("DeferServerUpdates", getValue("NitroDesk.NitroDeskUserSettings.DeferServerUpdates"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.DisableSmartReplies"))
        {
            appendUserConfig("DisableSmartReplies", getValue("NitroDesk.NitroDeskUserSettings.DisableSmartReplies"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.AlwaysBCCSelf"))
        {
            appendUserConfig("AlwaysBCCSelf", getValue("NitroDesk.NitroDeskUserSettings.AlwaysBCCSelf"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.ManualSyncWhenRoaming"))
        {
            appendUserConfig("ManualSyncWhenRoaming", getValue("NitroDesk.NitroDeskUserSettings.ManualSyncWhenRoaming"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.NormalizePhoneNumbers"))
        {
            // Same pattern, tagged with the user group's flag.
            appendUserConfig("NormalizePhoneNumbers", getValue("NitroDesk.NitroDeskUserSettings.NormalizePhoneNumbers"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.ExcludeAttachmentsFromGallery"))
        {
            appendUserConfig("ExcludeAttachmentsFromGallery", getValue("NitroDesk.NitroDeskUserSettings.ExcludeAttachmentsFromGallery"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.AppointmentRemindersAtNonPeakTime"))
        {
            appendUserConfig("AppointmentRemindersAtNonPeakTime", getValue("NitroDesk.NitroDeskUserSettings.AppointmentRemindersAtNonPeakTime"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.IncludePhoneContactsInPickList"))
        {
            appendUserConfig("IncludePhoneContactsInPickList", getValue("NitroDesk.NitroDeskUserSettings.IncludePhoneContactsInPickList"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.CleanSDCardOnRemoteWipe"))
        {
            appendUserConfig("CleanSDCardOnRemoteWipe", getValue("NitroDesk.NitroDeskUserSettings.CleanSDCardOnRemoteWipe"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.FilteredTasksOnHomeScreenAndWidgets"))
        {
            appendUserConfig("FilteredTasksOnHomeScreenAndWidgets", getValue("NitroDesk.NitroDeskUserSettings.FilteredTasksOnHomeScreenAndWidgets"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.HonorBackgroundDataSetting"))
        {
            appendUserConfig("HonorBackgroundDataSetting", getValue("NitroDesk.NitroDeskUserSettings.HonorBackgroundDataSetting"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.DisableTabletMode"))
        {
            appendUserConfig("DisableTabletMode", getValue("NitroDesk.NitroDeskUserSettings.DisableTabletMode"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.EmailTextViewSize"))
        {
            appendUserConfig("EmailTextViewSize", getValue("NitroDesk.NitroDeskUserSettings.EmailTextViewSize"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.EmailDownloadSize"))
        {
            // Same pattern; no size limit is checked here.
            appendUserConfig("EmailDownloadSize", getValue("NitroDesk.NitroDeskUserSettings.EmailDownloadSize"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.CopyToPhoneNameFormat"))
        {
            appendUserConfig("CopyToPhoneNameFormat", getValue("NitroDesk.NitroDeskUserSettings.CopyToPhoneNameFormat"), onceOnlySetting);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskUserSettings.ReminderRepeat"))
        {
            // Last user setting; the email group below uses its own flag.
            appendUserConfig("ReminderRepeat", getValue("NitroDesk.NitroDeskUserSettings.ReminderRepeat"), onceOnlySetting);
        }


        // Email
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.OnlyOnce"))
        {
            // Same "0"-only-false rule, for the email group's fragments.
            onceOnlyEmail = getValue("NitroDesk.NitroDeskEmailOptions.OnlyOnce").equalsIgnoreCase("0") ? false : true;
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailMultiSelectors"))
        {
            // Email settings are tagged with onceOnlyEmail, not onceOnlySetting, but go into the
            // same userConfigString.
            appendUserConfig("EmailMultiSelectors", getValue("NitroDesk.NitroDeskEmailOptions.EmailMultiSelectors"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailShowSummary"))
        {
            appendUserConfig("EmailShowSummary", getValue("NitroDesk.NitroDeskEmailOptions.EmailShowSummary"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailHighlightSender"))
        {
            appendUserConfig("EmailHighlightSender", getValue("NitroDesk.NitroDeskEmailOptions.EmailHighlightSender"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailSearchAsYouType"))
        {
            appendUserConfig("EmailSearchAsYouType", getValue("NitroDesk.NitroDeskEmailOptions.EmailSearchAsYouType"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailFetchEmbeddedImages"))
        {
            appendUserConfig("EmailFetchEmbeddedImages", getValue("NitroDesk.NitroDeskEmailOptions.EmailFetchEmbeddedImages"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailMoveToAny"))
        {
            // Same pattern, tagged with the email group's flag.
            appendUserConfig("EmailMoveToAny", getValue("NitroDesk.NitroDeskEmailOptions.EmailMoveToAny"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailHighlightUnread"))
        {
            appendUserConfig("EmailHighlightUnread", getValue("NitroDesk.NitroDeskEmailOptions.EmailHighlightUnread"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailPreviewAttachments"))
        {
            appendUserConfig("EmailPreviewAttachments", getValue("NitroDesk.NitroDeskEmailOptions.EmailPreviewAttachments"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailAlwaysExpandFolders"))
        {
            appendUserConfig("EmailAlwaysExpandFolders", getValue("NitroDesk.NitroDeskEmailOptions.EmailAlwaysExpandFolders"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailConfirmDeletes"))
        {
            appendUserConfig("EmailConfirmDeletes", getValue("NitroDesk.NitroDeskEmailOptions.EmailConfirmDeletes"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailConfirmMove"))
        {
            appendUserConfig("EmailConfirmMove", getValue("NitroDesk.NitroDeskEmailOptions.EmailConfirmMove"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailToolbarMode"))
        {
            appendUserConfig("EmailToolbarMode", getValue("NitroDesk.NitroDeskEmailOptions.EmailToolbarMode"), onceOnlyEmail);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskEmailOptions.EmailAfterDeleteGoto"))
        {
            // Last email setting.
            appendUserConfig("EmailAfterDeleteGoto", getValue("NitroDesk.NitroDeskEmailOptions.EmailAfterDeleteGoto"), onceOnlyEmail);
        }
        
        // Calendar
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.OnlyOnce"))
        {
            // Same rule, for the calendar group, read before its entries.
            onceOnlyCalendar = getValue("NitroDesk.NitroDeskCalendarOptions.OnlyOnce").equalsIgnoreCase("0") ? false : true;
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarLightTheme"))
        {
            // Calendar settings are tagged with onceOnlyCalendar and appended after all user and
            // email settings.
            appendUserConfig("CalendarLightTheme", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarLightTheme"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarAllDayEventsAt12"))
        {
            appendUserConfig("CalendarAllDayEventsAt12", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarAllDayEventsAt12"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarAllDayInWidget"))
        {
            appendUserConfig("CalendarAllDayInWidget", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarAllDayInWidget"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarShowUpcomingOnly"))
        {
            appendUserConfig("CalendarShowUpcomingOnly", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarShowUpcomingOnly"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarCustomWeekView"))
        {
            // Same pattern, tagged with the calendar group's flag.
            appendUserConfig("CalendarCustomWeekView", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarCustomWeekView"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarEnableResources"))
        {
            appendUserConfig("CalendarEnableResources", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarEnableResources"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarTasksInAgenda"))
        {
            appendUserConfig("CalendarTasksInAgenda", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarTasksInAgenda"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarOverdueTasksInAgenda"))
        {
            appendUserConfig("CalendarOverdueTasksInAgenda", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarOverdueTasksInAgenda"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarDefaultReminder"))
        {
            appendUserConfig("CalendarDefaultReminder", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarDefaultReminder"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarDefaultPrivacy"))
        {
            appendUserConfig("CalendarDefaultPrivacy", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarDefaultPrivacy"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarDefaultStatus"))
        {
            appendUserConfig("CalendarDefaultStatus", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarDefaultStatus"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarZoom"))
        {
            appendUserConfig("CalendarZoom", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarZoom"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarWorkStart"))
        {
            // Values are passed as text; no time format is checked.
            appendUserConfig("CalendarWorkStart", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarWorkStart"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarWorkEnd"))
        {
            appendUserConfig("CalendarWorkEnd", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarWorkEnd"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarFirstWeekday"))
        {
            appendUserConfig("CalendarFirstWeekday", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarFirstWeekday"), onceOnlyCalendar);
        }
        
        if (valueMap.containsKey("NitroDesk.NitroDeskCalendarOptions.CalendarLastWeekday"))
        {
            // Last fragment appended; apply and applyPolicy send the whole string with
            // setUserConfig.
            appendUserConfig("CalendarLastWeekday", getValue("NitroDesk.NitroDeskCalendarOptions.CalendarLastWeekday"), onceOnlyCalendar);
        }
    }
}
