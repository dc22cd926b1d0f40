/*
 * Parses incoming SMS text, checks that it came from the management server, and carries out the
 * command it holds. processCommand2 is the entry point. processSmsCommand normalizes the text and
 * finds one of two markers. For the older unencrypted format it checks a SHA-256 hash through
 * isValidServer; for the newer one it decrypts with a nonce check in decryptCommand. The resulting
 * text is split at its first colon: a sender ending in CMD selects a device action, and any other
 * sender starts a session thread. The context and the bound service session are static state
 * shared by every method, so setContext must run first.
 */
package com.Android.Afaria;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Base64;

import com.Android.Afaria.androidwork.AndroidWorkCommand;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.androidwork.ProfileProvisioningService;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.request.InventoryScanTask;
import com.Android.Afaria.core.request.InventoryScanner;
import com.Android.Afaria.knoxstandard.KnoxPolicyManager;
import com.Android.Afaria.knoxstandard.KnoxStandard;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.nitrodesk.NitrodeskConfigurator;
import com.Android.Afaria.nitrodesk.NitrodeskReceiver;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.SamsungConfig;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.samsung.knox.KnoxAccountPolicy;
import com.Android.Afaria.samsung.knox.KnoxCommandUtil;
import com.Android.Afaria.security.AesUtil;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DeviceAdminControllerService;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StatusNotification;
import com.Android.Afaria.tools.SystemUtils;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class CommandProcessor
{
    
    /**
     * Server versions listed here may still send the older unencrypted format even though they
     * compare above the 7.0.6650.0 cutoff used in processSmsCommand.
     */
    private static final String[] supportedVersions = {"7.0.7003.0"};

    /**
     * Set only through setContext; the command paths pass this context on, so it must be set
     * before processCommand2 is called.
     */
    private static Context appContext = null;

    /**
     * Evaluated once when the class loads, so later installation or removal does not change which
     * branch wipeSamsungEAS takes. The command handlers below check installation again on every
     * call.
     */
    private static boolean mmepSupported = MmepManager.isMmepInstalled(AfariaMain.getAppContext());

    /**
     * Holds the session opened by bindMmep until unbindMmep unbinds it and resets it to null, so a
     * second unbindMmep call does nothing.
     */
    private static MmepSession mmepBinding = null;

    /**
     * Chooses one of two account-removal routes using the class-load-time flag. With the bound
     * service, a configuration is loaded only when the helper reports AES support, and the session
     * is then unbound. Otherwise the other policy manager deletes all accounts if it is available.
     * An exception on either route is logged and the session is unbound. The two account-policy
     * wipes at the end run in every case.
     */
    public static void wipeSamsungEAS()
    {
        try
        {
            if (mmepSupported)
            {
                bindMmep();
                SamsungPolicyHelper samsungPolicyHelper = new SamsungPolicyHelper();  
                if (samsungPolicyHelper.isAesSupported()) 
                {
                    SamsungConfig samsungConfig = new SamsungConfig(appContext, samsungPolicyHelper);
                    samsungConfig.loadConfig();
                    DebugLogger.logInfo("Message", "Wipe Samsung EAS successful.");
                }
                
                unbindMmep();
            }
            else 
            {
                KnoxPolicyManager knoxPolicyManager = new KnoxPolicyManager();  
                if (knoxPolicyManager.isAvailable()) 
                {
                    KnoxStandard samsungConfig = new KnoxStandard(appContext, knoxPolicyManager);
                    samsungConfig.deleteAllAccounts();
                    DebugLogger.logInfo("Message", "Wipe Samsung EAS successful.");
                }
            }

        }
        catch (Exception e)
        {
            DebugLogger.logError("Message", "CommandProcessor.wipeSamsungEAS():", e);
            unbindMmep();
        }

        KnoxAccountPolicy.wipeExchangeAccounts();            
        KnoxAccountPolicy.wipeEmailAccounts();
    }

    /**
     * A null argument is ignored, so any earlier context stays in place.
     */
    public static void setContext(Context ctx)
    {
        if (ctx != null)
        {
            appContext = ctx;
        }
    }

    /**
     * Returns true only when the text carried a recognized marker, passed authentication and was
     * acted on.
     */
    public static boolean processCommand2(String smsMessage)
    {
        boolean commandDone = processSmsCommand(smsMessage);
        DebugLogger.logInfo("Message", "Command Processor: " + commandDone);
        return commandDone;
    }
    
    /**
     * Builds the hash input as session GUID + client GUID + transmitter ID + command text, with
     * both GUIDs uppercased. It also builds a second input that uses the client GUID in place of
     * the session GUID, and a match against either Base64 SHA-256 hash is accepted. If any of the
     * three stored values is empty, or if reading or hashing throws, the result stays false.
     */
    private static boolean isValidServer(String hashSMS, String restMessage)
    {
        boolean isValid = false;
        try
        {
            ClientProperties.init(appContext);
            String sessionGuid = ClientProperties.getDecryptedString("LastSessionGUID", "");
            sessionGuid = sessionGuid.toUpperCase(Locale.US);
            String clientGUID = ClientProperties.getDecryptedString("ClientGUID", "");
            clientGUID = clientGUID.toUpperCase(Locale.US);
            String transmitter_ID = ClientProperties.getDecryptedString("TransmitterID", "");

            if (clientGUID.length() != 0 && sessionGuid.length() != 0 && transmitter_ID.length() != 0)
            {
                String hashMsg = sessionGuid + clientGUID + transmitter_ID + restMessage;
                String hashAfariaMsg = clientGUID + clientGUID + transmitter_ID + restMessage;
                String calculatedHash = hashSha256(hashMsg);
                String calculatedAfariaHash = hashSha256(hashAfariaMsg);
                DebugLogger.logInfo("Command", "SMS Hash: " + hashSMS);
                DebugLogger.logInfo("Command", "Calculated Hash: " + calculatedHash);
                DebugLogger.logInfo("Command", "Ignore lastSessionGUID calculated Hash: " + calculatedAfariaHash);                
                // compareTo returns 0 only for identical strings, so this is an exact,
                // case-sensitive match of the Base64 text.
                if (calculatedAfariaHash.compareTo(hashSMS) == 0 || calculatedHash.compareTo(hashSMS) == 0)
                {
                    isValid = true;
                    DebugLogger.logInfo("Command", "Hashes match!");
                }
                else
                {
                    DebugLogger.logInfo("Command", "Hashes do not match!");
                }
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Command", e.getMessage());
        }
        DebugLogger.logInfo("Command", "Valid Server: " + isValid);
        return isValid;
    }

    /**
     * If the message contains "CMD:" and "=$", rebuilds it as the text before
     * "=$", followed by "=$\$CMD:" and the text after "CMD:". Otherwise the
     * message is returned unchanged.
     */
    private static String normalizeCommand(String smsMessage) {
        int index;

        if ((index = smsMessage.indexOf("CMD:")) >= 0) {
            int post = smsMessage.indexOf("=$");

            if (post == -1) {
                return smsMessage;
            }

            // Example: "x=$yCMD:LOCK" gives prefix "x", postfix "LOCK" and the result
            // "x=$\$CMD:LOCK"; the text between "=$" and "CMD:" is dropped.
            String prefix = smsMessage.substring(0, post);
            String postfix = smsMessage.substring(index + 4,
                    smsMessage.length());

            return prefix + "=$\\$CMD:" + postfix;
        }
        
        return smsMessage;
    }

    /**
     * Opens and binds a new session, replacing whatever mmepBinding held. Callers in this class
     * unbind after the call and again in their catch blocks.
     */
    private static void bindMmep()
    {
        DebugLogger.logInfo("Message", "processCommand() binding");
        mmepBinding = new MmepSession(appContext);
        mmepBinding.bind();
    }

    private static void unbindMmep()
    {
        if (mmepBinding != null)
        {
            mmepBinding.unbind();
            mmepBinding = null;
        }
    }

    // returns true if the given message was for Afaria and we acted on it
    // (regardless of whether the message could have been meant for another
    // application),
    // false otherwise
    private static boolean processSmsCommand(String mensaje)
    {
        boolean commandDone = false;
        boolean sendResponseCmd = false;
        int from = 0;
        String firstPartOfMessage = "";

        mensaje = normalizeCommand(mensaje.trim());
        // The newer marker is searched for first. The older marker is tried only when the newer
        // one is absent, and a message with neither is ignored.
        int indiceAfaria = mensaje.indexOf("@#!2Afaria");
        String decryptedcmd = null;
        if (indiceAfaria == -1)
        {
            indiceAfaria = mensaje.indexOf("@#!Afaria");
            if (indiceAfaria == -1)
            {
                // not an Afaria command, so we don't do anything
                return commandDone;
            }
            
            // The older format is accepted only when the stored server version parses and either
            // equals a listed exception or is not above 7.0.6650.0 in parseVersionCode's ordering.
            // Any exception while parsing rejects the message.
            String svrVer = ClientProperties.getString("ServerVersion", "");
            long svrVerVal;
            try
            {
                svrVerVal = SystemUtils.parseVersionCode(svrVer);
                
                boolean cmdException = false;
                long highestSupportedOld = SystemUtils.parseVersionCode("7.0.6650.0");
                for (String versionStr : supportedVersions)
                {
                    if (SystemUtils.parseVersionCode(versionStr) == svrVerVal)
                    {
                        DebugLogger.logInfo("Message", "Server version " + svrVer + " has a command exception; command \"" + mensaje + "\" accepted");
                        cmdException = true;
                        break;
                    }
                }
                if (!cmdException && svrVerVal > highestSupportedOld) 
                {
                    DebugLogger.logInfo("Message", "Server version " + svrVer + " should be sending encrypted commands (too new); command \"" + mensaje + "\" rejected");
                    return false;
                }
            }
            catch (Exception e)
            {
                DebugLogger.logError("Message", "Invalid server version; old command format \"" + mensaje + "\" not accepted:", e);
                return false;
            }
            
            // The older marker is 9 characters long, and the next 44 characters hold the hash: a
            // 32-byte SHA-256 digest is 44 characters in padded Base64. Everything after the hash
            // is the command text it covers, and messages too short to hold the hash are ignored.
            from = indiceAfaria + 9;
            indiceAfaria = from + 44;
            if (mensaje.length() < indiceAfaria)
            {
                return commandDone;
            }
            firstPartOfMessage = mensaje.substring(from, indiceAfaria);
            decryptedcmd = mensaje.substring(indiceAfaria, mensaje.length());
            DebugLogger.logInfo("Message", "(Unencrypted message from old server version '" + svrVer + "') The First Part of the SMS Message Is : " + firstPartOfMessage);
            if (!isValidServer(firstPartOfMessage, decryptedcmd))
            {
                // it was from old AOP server, but had bad hash, so we don't do anything
                return commandDone;
            }
        }
        else
        {
            // decryptedcmd is null if the message is unparsable, undecryptable,
            // or outside the nonce window, so we don't do anything
            decryptedcmd = decryptCommand(mensaje.substring(indiceAfaria + 10));
            if (decryptedcmd == null) 
            {
                return commandDone;
            }
        }
        
        DebugLogger.logInfo("Message", "The rest of the SMS Message Is : " + decryptedcmd);
        // The text before the first colon names the sender. For "jdoeCMD:LOCKDEVICE" the sender
        // ends in CMD and cmd becomes "LOCKDEVICE". For "jdoe:42" a session thread starts with
        // transaction id 42 for user jdoe.
        int datosStart = decryptedcmd.indexOf(':');
        if (datosStart == -1)
        {
            // no ':' separator in the command, so we don't do anything  
            return commandDone;
        }
        
        String username = decryptedcmd.substring(0, datosStart);
        String cmd = "";
        if (username.endsWith("CMD"))
        {
            cmd = decryptedcmd.substring(datosStart + 1, decryptedcmd.length());
            sendResponseCmd = true;
        }
        else
        {
            if (AndroidWorkHelper.isProvisioningInProgress())
            {
                // reset the provisioning flags and start provisioning again
                ClientProperties.setBoolean("com.Android.Afaria.androidwork.PREPARE_ENVIRONMENT_STARTED", false);
                ClientProperties.setBoolean("com.Android.Afaria.androidwork.PROFILE_PROVISIONING_STARTED", false);                
                ProfileProvisioningService.enqueueProvisioning(appContext);
            }
            
            // strLen is the length of the whole remainder, so transID is every character after the
            // first colon. Integer.parseInt throws NumberFormatException for non-numeric or
            // out-of-range text, and nothing here catches it, so it propagates out of
            // processCommand2.
            int strLen = decryptedcmd.substring(datosStart + 1, decryptedcmd.length()).length();
            String transID = decryptedcmd.substring(datosStart + 1, datosStart + 1 + strLen);
            AfariaSessionThread session = new AfariaSessionThread(appContext, AfariaSessionThread.Reason.Outbound, Integer.parseInt(transID), username);
            session.start();
            commandDone = true;
        }

        if (sendResponseCmd)
        {
        	// Device-admin status is read once. For the wipe, lock, unlock and user-lock commands
        	// an active admin takes priority, and the bound service is used only as a fallback
        	// when it is installed. With neither, nothing happens, but the command still counts as
        	// done.
        	DevicePolicyHelper dpm = new DevicePolicyHelper(appContext.getSystemService(Context.DEVICE_POLICY_SERVICE));       
            boolean adminActive = dpm.isAdminActive(new ComponentName(appContext, DeviceAdminController.class));
            String cmdUp = cmd.toUpperCase(Locale.US);

            // Inventory collection processing
            if (cmdUp.startsWith("INV"))
            {
                InventoryScanTask inv = null;
                // The scan type follows the first colon: "INV:H" gives Hardware, "INV:S" Software,
                // "INV:B" Both and "INV:P" the stored policy. A bare "INV" has no colon, so
                // indexOf returns -1, the whole "INV" is compared, and the error branch logs.
                String collectionType = cmd.substring(cmd.indexOf(":") + 1);
                if ("H".equalsIgnoreCase(collectionType))
                {
                    inv = new InventoryScanTask("Outbounded Inventory Collection",  
                        InventoryScanner.InventoryScanType.Hardware);
                    inv.start();
                }
                else if ("S".equalsIgnoreCase(collectionType))
                {
                    inv = new InventoryScanTask("Outbounded Inventory Collection",  
                        InventoryScanner.InventoryScanType.Software);
                    inv.start();
                }
                else if ("B".equalsIgnoreCase(collectionType))
                {
                    inv = new InventoryScanTask("Outbounded Inventory Collection",  
                        InventoryScanner.InventoryScanType.Both);
                    inv.start();
                }
                else if ("P".equalsIgnoreCase(collectionType))
                {
                    // A stored policy of "Hardware" runs a Hardware scan and "Software" runs a
                    // Both scan; any other value, or no policy, is only logged.
                    String inventoryPolicy = ClientProperties.getString("InventoryPolicy", null);
                    
                    if (inventoryPolicy != null)
                    {
                        if ("Hardware".equalsIgnoreCase(inventoryPolicy))
                        {
                            inv = new InventoryScanTask("Outbounded Inventory Collection", 
                                InventoryScanner.InventoryScanType.Hardware);
                            inv.start();
                        }
                        else if ("Software".equalsIgnoreCase(inventoryPolicy))
                        {
                            inv = new InventoryScanTask("Outbounded Inventory Collection", 
                                InventoryScanner.InventoryScanType.Both);
                            inv.start();
                        }
                        else
                        {
                            DebugLogger.logDebug("Message", "Invalid Inventory Policy");
                        }
                    }
                    else
                    {
                        DebugLogger.logDebug("Message", "No Inventory Policy");
                    }
                }
                else
                {
                    DebugLogger.logError("Message", "Invalid inventory collection parameter");
                }
            }
            else if (cmdUp.equals("WIPEALLDATA"))
            {
                if (adminActive) 
                {
            		// The request is sent as an intent to the admin service's queue rather than
            		// carried out in this method.
            		Intent i = new Intent(appContext, DeviceAdminControllerService.class);
            		i.setAction("DEVICE_ADMIN");
            		i.putExtra("function", 4);
            		
            		DeviceAdminControllerService.enqueueProvisioningIntent(appContext, i);
                    
                } 
                else if (MmepManager.isMmepInstalled(appContext))
                {
                    try
                    {
                    	bindMmep();
                        // Only RemoteException is caught; the session is unbound both on success
                        // and on that failure.
                        MmepSession.getService().wipeAllData();
                        unbindMmep();
                    }
                    catch (RemoteException e)
                    {
                        DebugLogger.logInfo("Message", "WipeAllData failed: " + e.getMessage());
                        unbindMmep();
                    }
                }
            }
            else if (cmdUp.equals("WIPEPIMDATA") || cmdUp.equals("WIPENITRODESK")) 
            {
                // The broadcast goes to the mail receiver only when its account config file
                // exists, while wipeSamsungEAS runs in every case. The app-data wipe below follows
                // the same pattern with a different function value.
                if (NitrodeskConfigurator.hasAccountConfigFile())
                {
                    Intent intent = new Intent(appContext, NitrodeskReceiver.class);
                    intent.setAction("NITRODESK");
                    intent.putExtra("function", 11);
                    appContext.sendBroadcast(intent);                    
                }
                wipeSamsungEAS();
            }
            else if (cmdUp.equals("WIPEAPPDATA") || cmdUp.equals("WIPENITRODESKSDCARD")) 
            {
                if (NitrodeskConfigurator.hasAccountConfigFile())
                {
                    Intent intent = new Intent(appContext, NitrodeskReceiver.class);
                    intent.setAction("NITRODESK");
                    intent.putExtra("function", 12);
                    appContext.sendBroadcast(intent);                    
                }
                wipeSamsungEAS();
            }
            else if (cmdUp.equals("LOCKDEVICE")) 
            {
                if (adminActive) 
                {
            		Intent i = new Intent(appContext, DeviceAdminControllerService.class);
            		i.setAction("DEVICE_ADMIN");
            		// A random UUID becomes the new lock password and is encrypted with the AES
            		// store before it goes into the intent; nothing in this method stores or
            		// returns it.
            		String randomPass = UUID.randomUUID().toString();
            		i.putExtra("password", AesStore.getInstance().encryptString(randomPass));
            		i.putExtra("function", 1);
            		
            		DeviceAdminControllerService.enqueueProvisioningIntent(appContext, i);
                }
                else if (MmepManager.isMmepInstalled(appContext))
                {
                    try
                    {
                    	bindMmep();
                    	MmepSession.getService().lockDevice();
                    	unbindMmep();
                    }
                    catch (RemoteException e)
                    {
                        DebugLogger.logInfo("Message", "DeviceLock failed: " + e.getMessage());
                        unbindMmep();
                    }
                }
            } 
            else if (cmdUp.equals("FETCHLOG")) 
            {
            	DebugLogger.compressLogFile();
            }
            else if (cmdUp.equals("UNLOCKDEVICE")) 
            {
                if (adminActive) 
                {
            		Intent i = new Intent(appContext, DeviceAdminControllerService.class);
            		i.setAction("DEVICE_ADMIN");
            		i.putExtra("function", 2);
            		
            		DeviceAdminControllerService.enqueueProvisioningIntent(appContext, i);
                }
                else if (MmepManager.isMmepInstalled(appContext))
                {
                    // AdminUnlockFlag is set only when the bound service reports success; a
                    // RemoteException leaves successfulUnlock false.
                    boolean successfulUnlock = false;
                    try
                    {
                    	bindMmep();
                    	successfulUnlock = MmepSession.getService().unlockDevice();
                    	unbindMmep();
                    }
                    catch (RemoteException e)
                    {
                        DebugLogger.logInfo("Message", "DeviceUnlock failed: " + e.getMessage());
                        unbindMmep();
                    }

                    if (successfulUnlock) 
                    	ClientProperties.setBoolean("AdminUnlockFlag", true);
                }
            } 
            else if (cmdUp.equals("USERLOCK")) 
            {
                if (adminActive) 
                {
            		Intent i = new Intent(appContext, DeviceAdminControllerService.class);
            		i.setAction("DEVICE_ADMIN");
            		// Same request as the admin branch of the lock command, but without a password
            		// extra.
            		i.putExtra("function", 1);
            		
            		DeviceAdminControllerService.enqueueProvisioningIntent(appContext, i);
                }
                else if (MmepManager.isMmepInstalled(appContext))
                {
                    try
                    {
                    	bindMmep();
                    	MmepSession.getService().userLock();
                    	unbindMmep();
                    }
                    catch (RemoteException e)
                    {
                        DebugLogger.logInfo("Message", "UserLock failed: " + e.getMessage());
                        unbindMmep();
                    }
                }
            }
            else if (cmdUp.startsWith("REMEDIATE")) 
            {
                // The notification text is everything after the first colon, so "REMEDIATE:Update
                // now" shows "Update now". Without a colon, indexOf gives -1 and the whole command
                // text, keyword included, is shown. The NOTIFY branch below works the same way.
                String notifyMsg = cmd.substring(cmd.indexOf(":") + 1);
                StatusNotification.NotificationBuilder remedNotifyBuilder = new StatusNotification.NotificationBuilder(appContext, R.id.remediation_user_notification).setTicker2(notifyMsg);
                StatusNotification remedNotify = remedNotifyBuilder.setTitle(appContext.getString(R.string.remediation_notify_title))
                        .setText(notifyMsg)
                        .putExtra("NotifyMsg", notifyMsg)
                        .build();
                remedNotify.show();
            }
            else if (cmdUp.startsWith("NOTIFY")) 
            {
                String notifyMsg = cmd.substring(cmd.indexOf(":") + 1);
                StatusNotification.NotificationBuilder userNotifyBuilder = new StatusNotification.NotificationBuilder(appContext, R.id.notify_user_notification).setTicker2(notifyMsg);
                StatusNotification userNotify = userNotifyBuilder.setTitle(appContext.getString(R.string.notify_title))
                        .setText(notifyMsg)
                        .putExtra("NotifyMsg", notifyMsg)
                        .build();
                userNotify.show();
            }
            else if (cmdUp.startsWith("ANDROIDWORKLOCK")) 
            {
            	// Stores a work-configuration policy whose command entry is the lock value, then
            	// applies all stored policies. The wipe branch below does the same with the wipe
            	// value.
            	PolicyBundle bundle = new PolicyBundle(PolicyType.AndroidWorkConfiguration);
                bundle.put(AndroidWorkCommand.AW_COMMAND.name(), AndroidWorkCommand.AW_LOCK);
                PolicyManager.storePolicy(appContext, bundle);
                PolicyManager.applyPolicies(appContext);
            }
            else if (cmdUp.startsWith("ANDROIDWORKWIPE")) 
            {
            	PolicyBundle bundle = new PolicyBundle(PolicyType.AndroidWorkConfiguration);
                bundle.put(AndroidWorkCommand.AW_COMMAND.name(), AndroidWorkCommand.AW_WIPE);
                PolicyManager.storePolicy(appContext, bundle);
                PolicyManager.applyPolicies(appContext);
            }
            else if (KnoxCommandUtil.isKnoxCommand(cmd))
            {
            	KnoxCommandUtil.processCommand(cmd);
            }
            
            // Any message from a CMD sender counts as handled, even when no branch above matched
            // it.
            commandDone = true;
        }
        
        return commandDone;
    }
    
    /**
     * Decrypts with the stored security key and expects "nonce:command" as plaintext; the caller
     * passes the text after the 10-character newer marker. The nonce must be greater than the
     * stored ServerDBTickCount: with 100 stored, 100 is rejected, while 101 is accepted and saved,
     * so replayed or older messages fail. An empty stored count means -1, so any non-negative
     * nonce passes. An empty key, a missing colon, a non-numeric nonce or any decryption exception
     * yields null.
     */
    private static String decryptCommand(String in) {
        String result = null;

        try
        {
            long highestAllowableNonce = -1;            
            ClientProperties.init(appContext);
            String encryptionKey = ClientProperties.getDecryptedString("SecurityKey", "");
            String strTickCount = ClientProperties.getDecryptedString("ServerDBTickCount", "");
            if (encryptionKey.length() != 0)
            {            
                String decrypted = AesUtil.decryptEmbeddedIv(in, encryptionKey);
                int colonIndex = decrypted.indexOf(":");
                if (colonIndex == -1) 
                {
                    return null;
                }
                
                long incomingNonce = Long.parseLong(decrypted.substring(0, colonIndex));
                if (strTickCount.length() != 0) 
                {
                    highestAllowableNonce = Long.parseLong(strTickCount);
                }
                
                if (highestAllowableNonce >= incomingNonce)
                {
                    DebugLogger.logInfo("Message", "TickCount from server (" + incomingNonce + ") is invalid!");
                    return null;
                }
                
                DebugLogger.logInfo("Message", "TickCount from server (" + incomingNonce + ") is valid!");
                // The nonce is saved before the command is returned, so the same message is
                // rejected on a second arrival even if acting on it later fails.
                ClientProperties.setEncryptedString("ServerDBTickCount", Long.toString(incomingNonce));
                result = decrypted.substring(colonIndex + 1);
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Message", e.getMessage());
        }
        DebugLogger.logInfo("Message", "Valid Server: " + (result != null));
        return result;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the digest as
     * unwrapped Base64. A 32-byte digest gives 44 characters, which matches the hash field carried
     * by the older message format.
     */
    private static String hashSha256(String text) throws NoSuchAlgorithmException
    {
        byte[] dataBytes = text.getBytes();

        MessageDigest md = MessageDigest.getInstance("SHA256");
        md.update(dataBytes);
        byte[] mdbytes = md.digest();

        String enc_hash = Base64.encodeToString(mdbytes, Base64.NO_WRAP);

        return enc_hash;
    }

}
