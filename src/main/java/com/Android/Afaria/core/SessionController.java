/*
 * Runs one client management session against a configured server and then applies what the server
 * delivered. Both executeSession entry points, executeSessionWithTransmitter and
 * executeSessionWithXecInfo, optionally bind the MmepSession service and hold sessionLock. Inside
 * the lock, executeSessionWithTransmitter first fills an xecInfo from stored ClientProperties;
 * both then call startSession, which resets status and loads the session store, and doSession.
 * doSession connects a transport, runs the request thread and retries while the status is 4. It
 * then applies queued config files, required apps, identity certificates and password checks. All
 * state is static and shared between calls: statusCode drives computeReturnCode,
 * saveLastConnectStatus, reportAuthFailure and the branches after the transport finishes.
 * initialize must run first, because appContext and deviceAdmin come from its Context.
 */
package com.Android.Afaria.core;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.AppPolicyHolder;
import com.Android.Afaria.AppSetup;
import com.Android.Afaria.ClientCommsConfig;
import com.Android.Afaria.ContainerType;
import com.Android.Afaria.EsdApkProcessor;
import com.Android.Afaria.HeartbeatConfig;
import com.Android.Afaria.R;
import com.Android.Afaria.UIstatusMessenger;
import com.Android.Afaria.LG.LgPolicyApplier;
import com.Android.Afaria.applist.AppDownloader;
import com.Android.Afaria.applist.AppListItem;
import com.Android.Afaria.applist.AppListManager;
import com.Android.Afaria.applist.DownloadService;
import com.Android.Afaria.applist.PackageBroadcastReceiver;
import com.Android.Afaria.androidwork.AndroidWorkCommand;
import com.Android.Afaria.androidwork.AndroidWorkConfigPolicy;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.certificates.CertExpirationStore;
import com.Android.Afaria.certificates.CertificateKeyStore;
import com.Android.Afaria.certificates.CertificateWithData;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.request.AndroidBluetoothRequest;
import com.Android.Afaria.core.request.AndroidWiFiRequest;
import com.Android.Afaria.core.request.InventoryScanner;
import com.Android.Afaria.core.storage.AuthTokenST;
import com.Android.Afaria.core.storage.CprsST;
import com.Android.Afaria.core.storage.SessStoreBase;
import com.Android.Afaria.enrollment.CheckinAgent;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.knoxstandard.KnoxApplicationPolicy;
import com.Android.Afaria.knoxstandard.KnoxPolicyManager;
import com.Android.Afaria.knoxstandard.KnoxStandard;
import com.Android.Afaria.knoxstandard.KnoxStandardAccountManager;
import com.Android.Afaria.knoxstandard.SamsungAccountConfigurator;
import com.Android.Afaria.knoxstandard.SamsungPolicyHandler;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.nitrodesk.NitrodeskConfigurator;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyFetchTask;
import com.Android.Afaria.policy.PolicyHandler;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.power.DozeMonitor;
import com.Android.Afaria.progressbar.ProgressBroadcastReceiver;
import com.Android.Afaria.samsung.AppControlManager;
import com.Android.Afaria.samsung.SamsungAccountManager;
import com.Android.Afaria.samsung.SamsungConfig;
import com.Android.Afaria.samsung.SamsungEmailAccountManager;
import com.Android.Afaria.samsung.SamsungPolicy;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.samsung.knox.ApplicationContainerPolicy;
import com.Android.Afaria.samsung.knox.KnoxConfig;
import com.Android.Afaria.samsung.knox.KnoxLicenseThread;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.samsung.knox.KnoxPolicyState;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.security.CertificateManager;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.security.PasswordPolicy;
import com.Android.Afaria.security.PolicyRestrictionReasons;
import com.Android.Afaria.security.SecurityPolicyApplier;
import com.Android.Afaria.security.SrvrToken;
import com.Android.Afaria.tools.ConditionSignalManager;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.UrlParser;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.HttpConnectionConfig;
import com.Android.Afaria.transport.HttpPacketHandler;
import com.Android.Afaria.transport.HttpsTrustManager;
import com.Android.Afaria.transport.NetworkStatus;
import com.Android.Afaria.transport.PacketConfig;
import com.Android.Afaria.transport.TcpTransportConfig;
import com.Android.Afaria.transport.TransportCancelException;
import com.Android.Afaria.transport.TransportConfig;
import com.Android.Afaria.transport.TransportSSLException;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.StartupAppStore;

/**
 * Holds only static members, so one session at a time shares every field below. The executeSession
 * methods are static synchronized, serializing callers on the class monitor, and sessionLock also
 * makes a running session visible to other threads through isSessionActive. Config file paths
 * reach the class through queueConfigFile and are consumed by processConfigFiles or
 * removeAwConfig, possibly in a later session when an earlier one returned before draining them.
 */
public class SessionController {
  // Core data
  private static String workingDir; // Session storage root
  /**
   * Set by setupSession to the "tmp" subdirectory of workingDir; setupSession throws when the
   * directory cannot be created.
   */
  private static String tempDir;
  /**
   * Path of the session store file, built by loadSessionStorage; besides that it appears only in
   * log messages.
   */
  private static String storageFileName;
  private static byte   platformFlag; // Client type
  /**
   * Separate from sessionFlags below; setupSession resets it to 0 at the start of every session.
   */
  private static int    sessionFlag; // Session request options
  /**
   * Created by initialize; while it is null, isDeviceAdminCompliant reports compliant and both
   * password checks report sufficient.
   */
  private static DevicePolicyHelper deviceAdmin = null;
  /**
   * A new HelloSessionTask for each connect attempt in doSession, set back to null when connecting
   * fails. cancelSession and isCancelled act only while it is non-null.
   */
  private static RequestProcessor transportThread = null;
  /**
   * Assigned by setupSession from the caller's xecInfo and left in place after the session ends,
   * so authenticate, ensureIdentityCertificate and processConfigFiles all read the data of the
   * latest session. It is null before the first startSession.
   */
  private static xecInfo xecData = null; // Session run data
  private static boolean stateFlag = false; // Session flow control flag
  @SuppressWarnings("unused")
  private static int timeoutSeconds = 60 * 60;
  /**
   * Created lazily by loadSessionStorage and kept across sessions until clearSessionStorage sets
   * it back to null.
   */
  private static SessionStore sessionStore = null; // Session storage
  /**
   * Evaluated once at class load: 1 for Windows on x86, 2 for anything else.
   */
  private static int osType = detectOsType(); // Client OS type
  /**
   * Set by startSession; it stays null until the first session starts, and cancelSession uses it
   * only on its failure path.
   */
  private static DebugListener messenger = null;
  /**
   * Replaced at the start of each connect attempt in doSession. connectEnrollmentServer passes
   * whichever instance was created last.
   */
  private static PolicyHandler policyHandler = null;
  /**
   * Reset to false at the top of doSession and set to true only by cancelSession.
   */
  private static boolean cancelled = false;
  // Status information
  private static int statusCode = 0; // Server reported code
  /**
   * Read only by computeReturnCode, and only when statusCode is 23; startSession resets it to 0.
   */
  private static int subType = 0; // Optional server provided sub-code
  /**
   * startSession sets it to 8; setSessionFlags overwrites it and reacts to individual bits.
   */
  private static int sessionFlags = 0; // Optional flags set for session
  // Context for client application
  private static Context appContext = null;
  // Session connection status save
  private static Date lastRequestDate = null;
  /**
   * Stamped by setSessionFlags when bit 0x40 is set; lastRequestDate above is stamped for bit 8.
   */
  private static Date lastUpdateDate = null;
  /**
   * Recomputed by computeReturnCode after each connect attempt and reset to 0 by startSession.
   */
  private static int returnCode = 0; // Session return value
  /**
   * Held by the executeSession methods for the whole fill, startSession and doSession sequence.
   * isSessionActive and setInventoryOptions treat a held lock as "session running".
   */
  public static final ReentrantLock sessionLock = new ReentrantLock();
  // List for files to be processed
  private static Stack<String> pendingFiles = new Stack<String>();
  /**
   * The decimal text of 3, built once at class load.
   */
  public static final String sessionTypeCode = Integer.toString(3);
  // Session object tag
  public static String sessionTag = "Session";

  public static int getStatusCode() {
    return statusCode;
  }
  
  public static byte getPlatformFlag() {
    return platformFlag;
  }
  
  public static String getDefaultErrorCode() {
    return "-10";
  }
  
  public static String getAppName() {
	return ProductInfo.productName;
  }
  
  public static String getVersionString() {
	String retval = new String();
    retval += "\n\tAfariaMain Android Client\n\t" + ProductInfo.fullVersionString;
    retval += "\n\tBuildVersion - ";
    String minor = Integer.toString(SessionController.getMinorVersion());
    retval += (int) SessionController.getMajorVersion() + ".";
    if( minor.length() < 2 ) {
      retval += "0";
    }
    retval += minor;
    retval += ".";
    retval += (int) SessionController.getBuildRevision();
    retval += ".0";
    return retval;
  }
  
  /**
   * Short.parseShort throws NumberFormatException when buildNumber is not numeric or is outside
   * -32768 to 32767.
   */
  public static short getBuildRevision() {
    return Short.parseShort(ProductInfo.buildNumber);
  }
  
  /**
   * Packs the minor version into bits 0 to 7, the major version into bits 8 to 15 and the build
   * number from bit 16 upward. For example, major 5, minor 3 and build 120 give 3 | 1280 | 7864320
   * = 7865603. A minor above 255 would overlap the major bits.
   */
  public static int getVersionCode() {
      return ProductInfo.versionMinor | ProductInfo.versionMajor << 8 | Integer.parseInt(ProductInfo.buildNumber) << 16;
  }

  /**
   * The byte cast wraps values above 127 to negative numbers; getVersionString casts back to int,
   * so a major of 200 would print as -56.
   */
  public static byte getMajorVersion() {
	return (byte) ProductInfo.versionMajor;
  }
  
  public static byte getMinorVersion() {
	return (byte) ProductInfo.versionMinor;
  }

  /**
   * True for every osType except 1, that is, unless detectOsType found Windows on an x86
   * architecture.
   */
  public static boolean isUnixSystem() {
    return 2 == osType;
  }
  
  public static boolean isStateFlag() {
	return stateFlag;
  }
  
  /**
   * Returns 1 only when os.name contains "windows" in any case and os.arch equals exactly "x86";
   * every other combination returns 2.
   */
  private static int detectOsType() {
    String osName = System.getProperty("os.name");
    if (((osName.toLowerCase(Locale.US)).indexOf("windows") != -1) && (System.getProperty("os.arch").equals("x86"))){
      return 1;
	}
    return 2;
  }
  
  /** Authenticate credentials sent to server */
  private static boolean authenticate(){
    // Returns true without touching the store when no user name is saved. Otherwise it copies the
    // credentials into xecData, sets flag 2048 and reconciles the stored auth token (session
    // object type 2). A token without a password is seeded. An expired token is replaced by one
    // with an empty password. A token owned by another user is replaced by one with the current
    // credentials. A valid token of the same owner is left alone and the method returns true. Any
    // exception is logged and gives false.
    String userName = Credentials.getUserName();
    if (userName == null) {
      return true;
    }
    xecData.setUserName(Credentials.getUserName());
    xecData.setEncPswdStr(Credentials.getEncryptedPassword());
    xecData.setDomain(Credentials.getDomain());
    xecData.setFlags(2048);
    
    // getSessionObject returns a new, unstored AuthTokenST when none exists under this name; the
    // cast relies on type 2 mapping to AuthTokenST there.
    AuthTokenST tokenST = (AuthTokenST)SessionController.getSessionObject(xecData.getAuthName(), 2);
    SrvrToken srvrToken, newToken;
    try {
      if (tokenST.hasToken()) {
        srvrToken = new SrvrToken(tokenST.getToken());
        
      } else {
        srvrToken = new SrvrToken();
        
      }
      
      // A token without a password is new or was cleared; an empty user name cannot seed it, so
      // the method returns false without storing anything.
      if (! srvrToken.hasPassword()) {
        
        if (xecData.getUserName().length() <= 0) {
          return false;
        }
        tokenST.setUsrInfo(xecData.getSrvrIPAddr(), xecData.getUserName());
        
        srvrToken.setUsrInfo(xecData.getUserName(), xecData.getPswdStr(), xecData.getDomain());
        tokenST.processSrvToken(srvrToken);
        
      } else {
        
        // newToken carries the current credentials only for the isSameOwner comparison below; both
        // replacement branches build a further fresh token.
        newToken = new SrvrToken();
        newToken.setUsrInfo(xecData.getUserName(), xecData.getPswdStr(), xecData.getDomain());
        if (tokenST.isExpired()) {
          removeSessionObject(xecData.getAuthName(), 2);
          
          //setup a fresh new one
          newToken = new SrvrToken();
          
          // Clears both the persisted password and the password in xecData, so the replacement
          // token below is built with an empty password.
          Credentials.setPassword(AfariaMain.getAppContext(), new String());

          xecData.setPswdStr(new String());
          tokenST.setUsrInfo(xecData.getSrvrIPAddr(), xecData.getUserName());
          newToken.setUsrInfo(xecData.getUserName(), xecData.getPswdStr(), xecData.getDomain());
                  
          tokenST.processSrvToken(newToken);
          
        } else if (!newToken.isSameOwner(srvrToken.getToken())) {
          removeSessionObject(xecData.getAuthName(), 2);
          
          //setup a fresh new one
          newToken = new SrvrToken();
          
          tokenST.setUsrInfo(xecData.getSrvrIPAddr(), xecData.getUserName());
          newToken.setUsrInfo(xecData.getUserName(), xecData.getPswdStr(), xecData.getDomain());
          
          tokenST.processSrvToken(newToken);
          
        } else {
          return true;
        }
      }

      // addSessionObject stores tokenST only when no entry with the same toString() and type
      // exists. The two replacement branches removed the old entry first, so their token is always
      // added.
      SessionController.addSessionObject(tokenST);
      return true;
      
    } catch (Exception e) {
      DebugLogger.error("Core", "Exception: " + e.getMessage());
    }
    return  false;
  }
  
  /**
   * Returns at once unless the manufacturer string contains "samsung", isSamsungApiAvailable
   * succeeds, the SDK level is above 17 and MMEP is installed. It then either uninstalls MMEP,
   * when Knox is supported and both DeleteTheMmep and SamsungElmActivated are set, or disables it.
   * doSession calls it both at the start and in its finally block.
   */
  private static void handleSamsungKnox() {
    //we check for Samsung first to prevent unnecessary API calls on any/all non-Samsung/Knox/ELM devices
    if (!Build.MANUFACTURER.toLowerCase().contains("samsung") ||
        !isSamsungApiAvailable() ||
        Build.VERSION.SDK_INT <= 17 ||
        !MmepManager.isInstalled(AfariaMain.getAppContext())) {
      return;
    }
    
    KnoxPolicyManager knoxManager = new KnoxPolicyManager();

    //Knox is installed and activated, MMEP can go bye-bye
    if( knoxManager.isSupported() && 
        ClientProperties.getBoolean("DeleteTheMmep", false) &&
        ClientProperties.getBoolean("SamsungElmActivated",  false) ) {
      checkAndClearMmep(knoxManager);
    } else {
      
      //If it was not upgraded or we don't know yet if it was or not
      if( AppSetup.getBooleanPref("AOP_PREFS_String") ||
          !AppSetup.getBooleanPref("AOP_PREFS_String") && !PackageBroadcastReceiver.getBooleanPreference("UPGRADE_PREFS_String") ) {
        MmepManager.disable(AfariaMain.getAppContext());
      }
    }
  }
  
  /**
   * True only on an unmanaged device with no pending work-profile inflation, with AdminEnableFlag
   * raised and still without an active device admin. doSession clears both flags at its start, so
   * only this session's processConfigFiles can raise AdminEnableFlag.
   */
  private static boolean isAdminTriggerNeeded() {
    if (!AndroidWorkHelper.isManaged() &&
        !ClientProperties.getFlag("AndroidWorkInflate", false) &&
        ClientProperties.getFlag("AdminEnableFlag", false) &&
        !isDeviceAdminCompliant()) {
      return true;
    }
    return false;
  }
  
  /**
   * True when the vendor API class cannot be loaded at all, or on a "samsung" device at SDK 17 or
   * lower with MMEP installed and neither activation flag set. Both executeSession methods then
   * block in MmepManager.waitForService before taking sessionLock.
   */
  private static boolean isSamsungElmReady() {
    return !isSamsungApiAvailable() ||
            (MmepManager.isInstalled(AfariaMain.getAppContext()) &&
            Build.MANUFACTURER.toLowerCase().contains("samsung") &&
            Build.VERSION.SDK_INT <= 17 &&
            !ClientProperties.getBoolean("SamsungElmActivated", false) && 
            !ClientProperties.getBoolean("KnoxStandardElmActivation", false)) ;
  }
  
  /**
   * Passes -1 and null, so any queued authentication bundle carries neither a channel ID nor a
   * transmitter ID.
   */
  private static void reportSessionStatus() {
	reportAuthFailure(-1, null);
  }

  private static void checkRequiredApps() {
    try {
      // The wait key is registered before AppListManager.startRequest runs, so the completion
      // signal has a registered waiter. The wait is capped at 10000 ms, and processRequiredApps
      // runs after a timeout or an interruption too.
      ConditionSignalManager waiter = ConditionSignalManager.getInstance();
      waiter.register("AppPortalGetList");
      if(MmepManager.isInstalled(AfariaMain.getAppContext())){
        //Bind up front and only go on if the Samsung service is ready.
        MmepSession service = new MmepSession(AfariaMain.getAppContext());
        service.bind();
        SamsungPolicyHelper samsungPolicyHelper = new SamsungPolicyHelper();
        
        final boolean elmReady = samsungPolicyHelper.isAesSupported();
        // When MMEP is installed but AES is not supported, the app list is never requested and
        // processRequiredApps is skipped.
        if(!elmReady) {
          service.unbind();
          return;
        }
        
        //We can release the resources now..
        service.unbind();
      }
      try {
        AppListManager.init(appContext);
        AppListManager.startRequest();
        waiter.waitForSignal("AppPortalGetList", 10000L);
      } catch(NoSuchElementException nse) {
        DebugLogger.error("Apps", "NoSuchElementException: " + nse.getMessage());
      } catch(InterruptedException e) {
        DebugLogger.error("Apps", "InterruptedException: " + e.getMessage());
      }
      
      //Do this regardless of whether we gave a timeout so we can do any additional logic
      processRequiredApps();
      
    } catch (Exception e) {
      DebugLogger.exception("Apps", "Exception: ", e);
    }
    
    DebugLogger.debug("Apps", "checkPackageServerForRequiredApps done.");
  }
  
  /**
   * Pops and applies every queued config file as an AndroidWorkConfigPolicy and deletes each file
   * even when applying it fails, leaving the queue empty. If nothing was queued, it queues an
   * AW_CLEAR command and processes it at once, which removes the work configuration.
   */
  private static void removeAwConfig() {
    ConfigFileReader.resetState();
    boolean awConfigFound = false;
    while (!pendingFiles.empty()) {
      awConfigFound = true;
      String configFile = pendingFiles.pop();
      try {
        new AndroidWorkConfigPolicy(configFile).apply();
      } catch (Exception e) {
        DebugLogger.exception("Core", "Exception: ", e);
      } finally {
        try {
          // File.delete reports failure through its return value, which is ignored; the catch only
          // covers exceptions thrown while deleting.
          File toDelete = new File(configFile);
          toDelete.delete();
        } catch (Exception ee) {
        }//don't care.  suppress exception
      }
    }

    if (!awConfigFound) {
      DebugLogger.debug("Core","No AW Config present, but we're managed.  Removing AW configuration.");
      PolicyBundle pb = new PolicyBundle(PolicyType.AndroidWorkConfiguration);
      pb.putExtra(AndroidWorkCommand.AW_COMMAND.name(), AndroidWorkCommand.AW_CLEAR);
      PolicyManager.queuePolicy(appContext, pb);
      PolicyManager.processPending(appContext);
      
    }
  }

  //Check whether the AW configuration policy is present in the queued config files.
  private static boolean isAfwPolicyPresent() {
    // Checks only in the AndroidForWork container. It scans a clone of the queue, so the real
    // queue stays intact for removeAwConfig or processConfigFiles. It returns true on the first
    // file whose policy reports hasAfwPolicy, resetting the reader state before each file. Files
    // that fail to parse are logged and skipped.
    if (ContainerType.getCurrent() == ContainerType.Container.AndroidForWork) {
      @SuppressWarnings("unchecked")
      Stack<String> pendingFilesTmp = (Stack<String>)pendingFiles.clone();
      while (!pendingFilesTmp.empty()) {
        String configFile = pendingFilesTmp.pop();
        try {
          ConfigFileReader.resetState();
          AndroidWorkConfigPolicy awp = new AndroidWorkConfigPolicy(configFile);
          if (awp.hasAfwPolicy()) {
            DebugLogger.info("Core", "isAfwPolicyPresentInConfigFile: true");
            return true;
          }
        } catch (Exception e) {
          DebugLogger.debug("Core",
                        "Failed to determine if this device is AW or Legacy.  Assuming Legacy and prompting for Device Admin.");

        }
      }
    }
    DebugLogger.info("Core", "isAfwPolicyPresentInConfigFile: false");
    return false;
  }
  
  /**
   * Loads only when no store exists yet and xecData is valid. The file name is
   * "<transId>_<channelCount>_<channelId0>_SessionStorageFileName" under dbgDir; for example,
   * transaction 12, one channel and channel 7 give "12_1_7_SessionStorageFileName". Once loaded,
   * the store is kept for later sessions until clearSessionStorage nulls it.
   */
  private static void loadSessionStorage() throws IOException {
	if ((null == sessionStore) && xecData.isValid()) {
	  String sessionPath = OSFile.concatPath(workingDir, "dbgDir");
	  new File(sessionPath).mkdirs();
	  storageFileName = OSFile.concatPath(sessionPath, xecData.getTransId() + "_" +
									  xecData.getChannelCount() + "_" +
									  xecData.getChannelID(0) +
									  "_SessionStorageFileName");
	  storageFileName = OSFile.formatPath(storageFileName);
	  sessionStore = new SessionStore(storageFileName);
	  DebugLogger.debug("Core", "\t***Session Storage Factory load");
	  sessionStore.dump(); 
	}
  }
  
  /**
   * Removes the two keys that setInventoryOptions writes. doSession calls it at the start, so
   * inventory choices from one session do not carry into the next.
   */
  private static void clearInventoryPrefs() {
	final String[] list = { "InventoryType", "InventoryEncrypt" };  
	ClientProperties.remove(list);
  }
  
  /** Start and maintain session*/
  public static synchronized int executeSession(AfariaSessionThread.Reason aReason, int channelID) {
    // A null transmitter makes the callee use fillXecInfo instead of fillXecInfoWithChannel.
    return executeSessionWithTransmitter(aReason, channelID, null);
  }
  
    /** Start and maintain session*/
  public static synchronized int executeSessionWithTransmitter(
                                        AfariaSessionThread.Reason aReason, int channelID, String transmitterID) {
	// Binding failures are only logged, and the session still runs. The bound service is released
	// only after the lock is dropped and pending policies have been processed.
	Context appContext = AfariaMain.getAppContext();
	MmepSession samsungService = null;

	try {
	  if (MmepManager.isBindingRequired(appContext)) {
    	DebugLogger.info("Core", "executeSynchronousSession(int channelID, String transmitterID) binding");
		samsungService = new MmepSession(SessionController.appContext);
		samsungService.bind();
      }
	} catch(Exception e) {
	  DebugLogger.error("Core", "executeSynchronousSession, Exception : " + e.getMessage());
	}
	
	if(isSamsungElmReady()) {
	  MmepManager.waitForService(appContext);
	}
    
    int sessionStatus = 0;
    
	// Held from filling xecInfo through doSession. Policies queued meanwhile, such as the
	// authentication bundle from reportAuthFailure, are processed by PolicyManager.processPending
	// after unlock.
	sessionLock.lock();
	try {
	  UIstatusMessenger statusMessenger = null;
	  xecInfo mXecData = new xecInfo();
	  statusMessenger = new UIstatusMessenger();
	  boolean isFilled = false;
	  if( transmitterID != null ) {
		isFilled = SessionController.fillXecInfoWithChannel(mXecData, channelID, transmitterID);
	  } else {
		isFilled = SessionController.fillXecInfo(mXecData, channelID);
	  }
	  // When filling fails, for example with no server address stored, no session runs and the
	  // method returns 0.
	  if( !isFilled ) {
	    DebugLogger.error("Core", "Core.fillXec failed");
	  } else {
	    DebugLogger.info("Core", "Run Forrest (executeSynchronousSession called): " + aReason.getDescription());
		
	    try {
	      try {
	        startSession(mXecData, statusMessenger);
	        DebugLogger.info("Core", "Starting doSession");
	    
	        doSession(aReason, mXecData);
	        // Read right after doSession, so it includes the 4000 that doSession sets when the
	        // device dozed. If startSession or doSession throws, sessionStatus stays 0.
	        sessionStatus = getStatusCode();
	        DebugLogger.info("Core", "Session Complete: " + sessionStatus);
	    
	        // Passes the channel and transmitter so the queued authentication bundle can name the
	        // channel that failed.
	        reportAuthFailure(channelID, transmitterID);
	      } catch(Exception e) {
	        DebugLogger.exception("Core", "Exception: ", e);
	    
	      } finally {
            // Runs even when doSession throws, so LastStatus and lastStatusDate are updated after
            // every attempted session.
            saveLastConnectStatus();
	      }
	    } catch(Exception e) {
	      DebugLogger.exception("Core", "executeSynchronousSession Exception: ", e);
	    }
	  }
	  
	} finally {
	  sessionLock.unlock();
	}
	
    PolicyManager.processPending(appContext);
    
    if (null != samsungService) {
      // A pending upgrade is only logged; the service is unbound either way.
      if (MmepManager.isUpgradePending(appContext)) {
        DebugLogger.info("Core", "Waiting for upgrade...");
      }
      samsungService.unbind();
    }
    
    // Runs after unbinding, on every call, including calls where the session was never started.
    EsdApkProcessor.processQueued(appContext);
    return sessionStatus;
  }

  /** Start and maintain session with prepared execution data */
  public static synchronized int executeSessionWithXecInfo(AfariaSessionThread.Reason aReason, xecInfo mXecData) {
    // Same sequence as executeSessionWithTransmitter except that the caller supplies the xecInfo
    // already filled, so no fill step can fail. Authentication failures are reported through
    // reportSessionStatus without channel or transmitter extras.
    Context appContext = AfariaMain.getAppContext();
    MmepSession samsungService = null;

    try {
      if (MmepManager.isBindingRequired(appContext)) {
        DebugLogger.info("Core", "executeSynchronousSession(xecInfo mXecData) binding");
        samsungService = new MmepSession(appContext);
        samsungService.bind();
      }
    } catch(Exception e) {
      DebugLogger.error("Core", "executeSynchronousSession, Exception : " + e.getMessage());
    }

    if(isSamsungElmReady()) {
      MmepManager.waitForService(appContext);
    }

    int sessionStatus = 0;

    sessionLock.lock();
    try {
      UIstatusMessenger statusMessenger = new UIstatusMessenger();
      DebugLogger.info("Core", "Run Forrest (executeSynchronousSession called): " + aReason.getDescription());

      try {
        try {
          startSession(mXecData, statusMessenger);
          DebugLogger.info("Core", "Starting doSession");

          doSession(aReason, mXecData);
          sessionStatus = getStatusCode();
          DebugLogger.info("Core", "Session Complete: " + sessionStatus);

          reportSessionStatus();
        } catch(Exception e) {
          DebugLogger.exception("Core", "Exception: ", e);

        } finally {
          saveLastConnectStatus();
        }
      } catch(Exception e) {
        DebugLogger.error("Core", "executeSynchronousSession, Exception : " + e.getMessage());
      }

    } finally {
      sessionLock.unlock();
    }

    PolicyManager.processPending(appContext);

    if (null != samsungService) {
      if (MmepManager.isUpgradePending(appContext)) {
        DebugLogger.info("Core", "Waiting for upgrade...");
      }
      samsungService.unbind();
    }

    EsdApkProcessor.processQueued(appContext);
    return sessionStatus;
  }
  
  /** Access the debug messenger **/
  public static DebugListener getMessenger() {
    return  messenger;
  }
  
  /**
   * Statuses 26, 27, 28 and 30 queue an Authentication policy bundle holding the status code and
   * whether the app was in the foreground. The channel is added unless it is -1 and the
   * transmitter unless it is null. Status 39 instead notifies CertificatesAPI of a rejection.
   * Other statuses do nothing.
   */
  private static void reportAuthFailure(int channelID, String transmitterID) {
	Context appContext = AfariaMain.getAppContext();
	if ((statusCode == 26) ||
		(statusCode == 27) ||
		(statusCode == 28) ||
		(statusCode == 30)) {
	  PolicyBundle pb = new PolicyBundle(AuthenticationUI.AuthFailureCause.Session.getID(), PolicyType.Authentication);
	  pb.put("StatusCode", statusCode);
	  if ( AfariaMain.isAppForeground() ) {
        pb.put("SessionType", "FGType");
	  } else {
        pb.put("SessionType", "BGType");
	  }

	  if( channelID != -1)
        pb.put("StatusUIChannelID", channelID);
      if( transmitterID != null )
        pb.put("StatusUITransmitterID", transmitterID);
	  PolicyManager.queuePolicy(appContext, pb);
	}
    
	if (statusCode == 39) {
	  CertificatesAPI.notifyRejected(appContext);
	}
  }
  
  /**
   * Must run before any session: fillXecInfo returns false without a context, getFilesDir
   * dereferences appContext, and deviceAdmin stays null until this runs.
   */
  public static void initialize(Context context){
	appContext = context;
	deviceAdmin = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
  }
   
  /**
   * Checks free space, starts the download through DownloadService, then polls every 100 ms until
   * the downloader completes, fails or 18000 polls (30 minutes) pass. Too little space makes it
   * return quietly without downloading. A failure or timeout throws.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private static void downloadApplication(Context appContext, AppListItem packageServerApp) throws Exception {
    // Make sure we have enough space to install this application.
    long numBlocksNeeded = 0;
    long availBlockCount = 0;
    try {
      // Check available space.
      StatFs stats = new StatFs(appContext.getFilesDir().getAbsolutePath());
      long blockSize = 0;
      // The long-returning StatFs methods exist from API 18; older releases use the int versions.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
        blockSize = stats.getBlockSizeLong();
        availBlockCount = stats.getAvailableBlocksLong();
        
      } else {
        blockSize = stats.getBlockSize();
        availBlockCount = stats.getAvailableBlocks();
        
      }
      
      // Get the number of blocks needed for this
      numBlocksNeeded = (packageServerApp.mPackageSize + blockSize - 1) / blockSize;
    } catch (Exception getStatusEx) {
      DebugLogger.exception("Apps",
                          "Could not get file status during DownloadApplication.  Exception: " +
                          getStatusEx.getLocalizedMessage(), getStatusEx);
    }
    
    // Require twice the room we need
    if (numBlocksNeeded >= (availBlockCount / 2)) {
      // Reached unless free blocks exceed twice the need. For a 10485760-byte package on 4096-byte
      // blocks, numBlocksNeeded = (10485760 + 4095) / 4096 = 2560; with 5000 free blocks, 2560 >=
      // 2500 and the method returns. If StatFs failed, both values stay 0 and it also returns.
      DebugLogger.error("Apps", "App Portal: Not enough memory to install app");
      return;
    }
    
    try {
      DebugLogger.debug("Apps", "App Portal: DownloadApplication " + packageServerApp.mPackageName);
      DownloadService.startDownload(appContext, packageServerApp);
      
    } catch (Exception e) {
      DebugLogger.exception("Apps",
                          "Exception with DownloadService.StartDownload: " + e.getLocalizedMessage(),
                          e);
    }
    
    int poll_count = 0;
    String bytesDownloaded = "";
    final int maxSleepCount = 18000; // 18000 * 100 ms = 30 minutes
    // A null download cache, the downloading state and the starting state all keep polling. Any
    // other state except completed throws, with the server status text when mDownload exists.
    while (true) {
      Thread.sleep(100);
      
      if (++poll_count > maxSleepCount) {
        throw new Exception("Download timed out.");
        
      }
      if (packageServerApp.mDownloadCache == null) {
        DebugLogger.verbose("Apps", "(" + poll_count + ") mDownload == null");
        
      } else if (packageServerApp.mDownloadCache.getState() == AppDownloader.StateDownloading) {
        if (packageServerApp.mDownload != null) {
          // Logs only when the byte count has changed since the last poll, to avoid a log line
          // every 100 ms.
          if (!String.valueOf(packageServerApp.mDownload.getBytesDownloaded()).equals(bytesDownloaded)) {
            DebugLogger.verbose("Apps", "(" + poll_count + ") Downloaded: " +
                            packageServerApp.mDownload.getBytesDownloaded());
            bytesDownloaded = String.valueOf(packageServerApp.mDownload.getBytesDownloaded());
            
          }
        } else {
          DebugLogger.verbose("Apps", "(" + poll_count + ") Downloaded: app.mDownload is null...?");
          
        }
        
      } else if (packageServerApp.mDownloadCache.getState() == AppDownloader.StateStarting) {
        DebugLogger.verbose("Apps", "(" + poll_count + ") getState == STARTING");
        
      } else if (packageServerApp.mDownloadCache.getState() != AppDownloader.StateCompleted) {
        if (packageServerApp.mDownload == null) {
          throw new Exception("Download unsuccessful: We are done, but not for a good reason " +
                                      "(Failure, Cancel, etc.). No status reported from server.");
          
        } else {
          throw new Exception("Download unsuccessful: " + packageServerApp.mDownload.getStatusText());
        }
      } else {
        return;
      }
    }
  }
  
  public static synchronized void doSession(AfariaSessionThread.Reason reason, xecInfo aXecData) throws Exception {
    // Registered for the whole session. If an exception occurs while the device is dozing, it is
    // swallowed instead of rethrown, and the finally block forces statusCode to 4000.
    DozeMonitor dozeMonitor = new DozeMonitor();
    try {
      //Start monitoring for Doze mode
      dozeMonitor.register();
      ProgressBroadcastReceiver.sendProgress("ProgressSession", "EXECUTING");
      cancelled = false;
  	
      // Runs before the Knox state flags are reset, so MMEP is disabled or removed before any
      // config processing in this session.
      handleSamsungKnox();
      KnoxPolicyState.setKnoxConfig(true);
      KnoxPolicyState.setKnoxAppPolicy(true);
      clearInventoryPrefs();
      // Clearing both flags means isAdminTriggerNeeded at the end reflects only what this
      // session's processConfigFiles decided.
      ClientProperties.setEncryptedBoolean("AdminEnableFlag", false);
      ClientProperties.setEncryptedBoolean("AndroidWorkInflate", false);
      CertExpirationStore.clearRenewalWindows();

      // Hook into the logging mechanism
      SessionLog.init(appContext);
      SessionLog.logSuccess("Session Reason: " + reason.getDescription());
      // Without a network, the status is 38 and the transport loop is skipped, but the config,
      // certificate and enrollment steps below still run.
      if (!NetworkStatus.isNetworkAvailable()) {
        DebugLogger.error("Core", "No active network");
        SessionLog.logError(StringResolver.getString2(R.string.NETWORK_INACTIVE));
        setStatusCode(38);
      } else {
        authenticate();
        // Execute transport; a busy server is tried up to the configured count of times
        int retry_count = ClientProperties.getInt("connect_retry_count", 2);
        // The count includes the first attempt. With the defaults, status 4 on the first try drops
        // the count from 2 to 1 and sleeps 1000 ms; status 4 again drops it to 0, sleeps and
        // stops, for two attempts in all. Any other status ends the loop after one attempt.
        int retry_delay = ClientProperties.getInt("connect_retry_delay", 1000);

        do {
          // connect/session execution timer
          Date connectRequest = new Date();
          policyHandler = new PolicyHandler();
          try {
            // Invalid execution data skips the transport, logs the xec file error, sets status 34
            // and zeroes retry_count so no retry happens.
            if (xecData.isValid()) {
              xecData.updateRunInfo(aXecData);
              // Setup packet handling
              PacketConfig packetCfg = new PacketConfig();
              // Build TCP stack
              TransportConfig transportConfig;
              String transportType;
              String farmId = null;
              // HTTP without secure uses HttpConnectionConfig labelled HTTP, and HTTP with secure
              // uses it labelled HTTPS. Both take the farm ID and prefix. Secure alone uses
              // TcpTransportConfig labelled XNETS, and neither flag gives XNET. Only the HTTP
              // variants set farmId, which the status-40 message below includes.
              if ((xecData.getHTTP()) || (xecData.getSecure())) {
                if (xecData.getHTTP() && !xecData.getSecure()) { // HTTP Forwarding
                  transportType = " HTTP";
                  farmId = xecData.FarmID();
                  transportConfig = new HttpConnectionConfig(farmId, xecData.RSPrefix());
                } else if (xecData.getHTTP() && xecData.getSecure()) { 
                  // HTTPS Forwarding
                  transportType = " HTTPS";
                  farmId = xecData.FarmID();
                  transportConfig = new HttpConnectionConfig(farmId, xecData.RSPrefix());
                } else {
                  transportConfig = new TcpTransportConfig(); // XNETS
                  transportType = " XNETS"; 
                } 
              } else {
                transportConfig = new TcpTransportConfig(); // XNET
                transportType = " XNET";
              }
              boolean transportFlag = true;
              try {
                transportThread = new HelloSessionTask(packetCfg, transportConfig);

                SessionLog.logStatus(String.format(StringResolver.getString2(R.string.IDS_COMM_CONNECTING), 
                                                   transportType + "://" + 
                                                   transportConfig.getHost() + ":" + 
                                                   transportConfig.getPort()));
                // Set before connect, so a connect failure leaves status 7 unless connect changed
                // it, and computeReturnCode maps 7 to 3.
                statusCode = 7;
                transportThread.connect();
                // HTTP channels send their POST headers immediately after connecting, before the
                // request thread starts.
                if (transportThread.getChannel() instanceof HttpPacketHandler) {
                  HttpPacketHandler httpPacketHandler  = 
                         (HttpPacketHandler) transportThread.getChannel();
                  httpPacketHandler.sendPostHeaders();
                }
              } catch (TransportCancelException tce) {
                SessionLog.logResult("", cancelled, statusCode);
                transportFlag = false;
                transportThread = null;
              } catch (TransportSSLException sslex) {
                SessionLog.logError(StringResolver.getString2(R.string.IDS_SESS_HOSTNAME_MISMATCH));
                SessionLog.logSuccess("TransportSSLException: " + sslex.getMessage());
                transportFlag = false;
                transportThread = null;
              } catch (Exception tcex) {
                // IO error
                SessionLog.logError(StringResolver.getString2(R.string.IDS_SESS_NO_ANSWER));
                SessionLog.logSuccess("Exception: " + tcex.getMessage());
                transportFlag = false;
                transportThread = null;
              }
              // Every connect failure ends up here. The thrown exception is caught below, which
              // records the result, closes the log and rethrows. The retry loop and all
              // post-session steps are then skipped unless the device is dozing.
              if (!transportFlag) {
                SessionLog.close();
                // Failure intializing Transport; abort now
                throw new Exception();
              }
              String infoText = String.format(StringResolver.getString2(R.string.IDS_COMM_CONNECTED), 
                                              transportConfig.getHost() + ":" + transportConfig.getPort());
              transportThread.showMessage(infoText);
              Date finishInit = new Date();
              DebugLogger.debug("Core", "-+-+-+Initialization took " + (finishInit.getTime() - connectRequest.getTime()) / 1000 + " seconds");
              // A cancel that arrives between connecting and starting sets status 6, which
              // computeReturnCode maps to 1, and the request thread never starts.
              if (!cancelled) {
                try {
                  transportThread.start();
                  DebugLogger.debug("Core", "RP started");
                  // join blocks until the request thread ends; whatever statusCode holds
                  // afterwards decides the retry, the return code and the later branches.
                  transportThread.join();
                } catch (Exception e) {
                  DebugLogger.error("Core", "RP Exception: " + e.getMessage());
                } finally {
                  // Status 40 is logged as a transport failure with host and port, plus the farm
                  // ID when an HTTP transport was used.
                  if (statusCode == 40) {
                    if (farmId != null) {
                      SessionLog.logError(String.format(
                     StringResolver.getString2(R.string.IDS_COMM_TRANSPORT_FAILURE), 
                                                        transportConfig.getHost() + ":" + transportConfig.getPort() + " " +
                                                        StringResolver.getString2(R.string.ID_CFG_FARMID) +
                                                        ": " + farmId));
                    } else {
                      SessionLog.logError(String.format(
                     StringResolver.getString2(R.string.IDS_COMM_TRANSPORT_FAILURE), 
                          transportConfig.getHost() + ":" + transportConfig.getPort()));
                    } 
                  }
                  DebugLogger.debug("Core", StringResolver.getString2(R.string.RP_COMPLETE));
                }
              } else {
            	setStatusCode(6);  
              }
              // Save session information
              saveSessionStorage();
              // The store is saved after every attempt that reached the transport, including
              // retried ones.
              DebugLogger.debug("Core", StringResolver.getString2(R.string.SAVE_SESSION) + storageFileName);
            } else {
              SessionLog.logError(StringResolver.getString2(R.string.XECFILE_EXCEPTION) + xecData.getErrMsg());
              SessionLog.logStatusCode(StringResolver.getString2(R.string.XECFILE_FAILED) + xecData.getXecFilename(), 0);
              setStatusCode(34);
              retry_count = 0;
            }
            // Done I/O
          } catch (Exception ex) {
              DebugLogger.exception("Core", "Exception: ", ex);
              computeReturnCode();
              SessionLog.logResult("", cancelled, statusCode);
              SessionLog.close();
              throw ex;
          }
          // Runs after every attempt, so returnCode reflects the last attempt when retries happen.
          computeReturnCode();
          SessionLog.logResult("", cancelled, statusCode);
          Date endconnect = new Date();
          DebugLogger.debug("Core", "-+-+-+Total Channel time " + (endconnect.getTime() - connectRequest.getTime()) / 1000 + " seconds");
          // Status 4 is the only one that retries; setSessionFlags sets it when bit 0x10 or 0x20
          // arrives.
          if (4 == statusCode) {
              retry_count--;
              Thread.sleep(retry_delay);
          } else {
              retry_count = 0;
          }
        } while (retry_count > 0);
      }

      ClientProperties.removeKey("SentUserPrompts");
      CertificateManager certificateManager = CertificateManager.getInstance();
      certificateManager.reloadPending();
      ProgressBroadcastReceiver.sendProgress("ProgressProcessConfigFile", "EXECUTING");
      // On an unmanaged device, an AFW policy in the queue sets AndroidWorkInflate, queues
      // enrollment and drains the queue. processConfigFiles then returns early because of that
      // flag. A managed device drains the queue through removeAwConfig only after a status-1
      // session; otherwise its files stay queued.
      if (!AndroidWorkHelper.isManaged()) {
        if (isAfwPolicyPresent()) {
          ClientProperties.setEncryptedBoolean("AndroidWorkInflate", true);
          PolicyManager.queuePolicy(appContext, PolicyType.AndroidWorkEnrollment);
          removeAwConfig();
        }
        processConfigFiles();
        
      } else if (1 == statusCode) {
        removeAwConfig();
      }

      // Checked after config processing because the config files may add certificates to the
      // pending set.
      if (certificateManager.hasPendingCertificates()) {
        certificateManager.showPendingDialog();
      }
      SessionLog.close();
      DebugLogger.debug("Core", "Main thread exiting");
      // The first status-1 session only records IS_FIRST_SESSION_COMPLETE. Enrollment, apps,
      // identity certificate and password checks start from the following session.
      if (ClientProperties.getBoolean("IS_FIRST_SESSION_COMPLETE", false)) {
        if (1 == statusCode) {
          
          // While ESD packages are pending, enrollment, required apps and the identity check wait
          // for a later session; the password policy check still runs.
          if (!EsdApkProcessor.hasPendingEsd()) {
            connectEnrollmentServer(dozeMonitor);
            // An empty or missing app policy also clears the Knox app-policy state flag.
            if (AppPolicyHolder.policy != null && AppPolicyHolder.policy.length() != 0) {
              // Optionally check package server for apps and install/update them
              checkRequiredApps();
            } else {
              // no app policy present
              KnoxPolicyState.setKnoxAppPolicy(false);
            }
            ensureIdentityCertificate();
          }
          checkPasswordPolicy();
        } else if (36 != statusCode) {
          // Every non-success status except 36, including 38 for no network, still contacts the
          // enrollment server.
          connectEnrollmentServer(dozeMonitor);
        }
      } else {
        if (1 == statusCode) {
          ClientProperties.setBoolean("IS_FIRST_SESSION_COMPLETE", true);
        }
      }
      // Queues the admin prompt when processConfigFiles found no active device admin on an
      // unmanaged device.
      if (isAdminTriggerNeeded()) {
        DebugLogger.info("Core", "isAdminTriggerNeeded: true");
        PolicyBundle pb = new PolicyBundle(PolicyType.AfariaAdmin);
        PolicyManager.queuePolicy(appContext, pb);
      }

    } catch (Exception ex) {
      // Only a dozing device turns an exception into a normal return; the finally block then
      // records 4000.
      if (!dozeMonitor.isDozing()) {
          throw ex;
      }
      else {
          DebugLogger.debug("Core","Device moved to Doze mode during session. Exiting from doSession.");
      }

    } finally {
        // The second handleSamsungKnox runs after config processing, which may have changed
        // DeleteTheMmep or SamsungElmActivated.
        handleSamsungKnox();
        if(dozeMonitor.isDozing()){
          statusCode = 4000;
        }
        //Stop monitoring for Doze mode
        dozeMonitor.unregister();
      }
  }
  
  /**
   * Ignored when no session holds sessionLock. Only Hardware, Software and Both are saved; other
   * scan types are dropped. The saved keys are removed again at the start of the next doSession.
   */
  public static void setInventoryOptions (InventoryScanner.InventoryScanType inventoryType, String filename, boolean isEncrypted) {
    if(!isSessionActive()) {
      return;
    }

    //Save the inventory type for re-runs.
    if( inventoryType == InventoryScanner.InventoryScanType.Hardware ||
        inventoryType == InventoryScanner.InventoryScanType.Software ||
        inventoryType == InventoryScanner.InventoryScanType.Both ) {
      ClientProperties.setInt("InventoryType", inventoryType.toInt());
      ClientProperties.setBoolean("InventoryEncrypt", isEncrypted);
    }
  }
  
  /**
   * sessionStore must already exist, which loadSessionStorage ensures only when xecData is valid.
   * A match on toString() and type keeps the stored entry and drops the argument.
   */
  public static void addSessionObject(SessStoreBase sessionObject){
	DebugLogger.debug("Core", "\t***adding SessionObject");
	sessionObject.dump();
	sessionStore.dump();
	SessStoreBase tmpObject = sessionStore.find(sessionObject.toString(), sessionObject.type());
	if (null == tmpObject) {
	  // not found in the store add new
	  DebugLogger.debug("Core", "\tAdding new session object to store");
	  sessionStore.add(sessionObject);
	  
	} else {
	  // found, so no need to add
	  DebugLogger.debug("Core", "\tSession object already exists in store");
	  tmpObject.dump();
	}
	sessionStore.dump();  
  }
  
  /**
   * Makes the passed xecInfo the shared xecData, creates the tmp directory and loads the session
   * store. Either failure is logged and rethrown as a bare Exception, which aborts startSession
   * before doSession runs.
   */
  private static void setupSession(xecInfo aXecInfo) throws Exception {
	// Assign execution data
	xecData = aXecInfo;
	//TODO: this call to detectOsType is ignoring return value
	detectOsType();
	if (null != appContext) {
      ClientProperties.init(appContext);
    }

	DebugLogger.debug("Core", "Working Directory " + workingDir);
	DebugLogger.debug("Core", "System type " + (isUnixSystem() ? "unix" : "Windows"));
	
	// Reset current session flags
	sessionFlag = 0;
	// Check for existence/create temp directory
	tempDir = OSFile.concatPath(workingDir, "tmp");
	File   tempDirPath = new File(tempDir);
	// An existing directory passes; mkdirs returning false means creation failed, so the session
	// aborts.
	if (!tempDirPath.exists() && !tempDirPath.mkdirs()) {
      String errString = StringResolver.getString2(R.string.ERR_CANNOTCREATETEMPDIR) + tempDir;
      SessionLog.logStatusCode(errString, 0);
      DebugLogger.error("Core", errString);
      throw new Exception();
    } else {
      DebugLogger.debug("Core", StringResolver.getString2(R.string.CREATE_TEMPDIR) + tempDir);
    }
	try {
	  loadSessionStorage();
	} catch (Exception e) {
      String errString = StringResolver.getString2(R.string.ERR_SESSIONSTOREFILE) + getWorkingDir();
      SessionLog.logStatusCode(errString, 0);
      DebugLogger.error("Core", errString);
      throw new Exception();
	}
	DebugLogger.debug("Core", StringResolver.getString2(R.string.SESSFILE_LOADED) + storageFileName);
  }
  
  /** Prepare session for execution */
  public static void startSession(xecInfo aXecInfo, DebugListener aMessenger) throws Exception {
	// workingDir must be set before setupSession builds the tmp and dbgDir paths from it.
	// getFilesDir needs appContext from initialize.
	workingDir = getFilesDir();
	messenger = aMessenger;
	statusCode = 0;
	// The initial flag value is 8, the same bit that setSessionFlags treats as a request.
	sessionFlags = 8;
	subType = 0;
	returnCode = 0;
	setupSession(aXecInfo);
  }
  
  /**
   * Skipped while dozing. With CallbackSupport, a CheckinAgent connection runs; otherwise only a
   * policy fetch runs. That fetch uses the policyHandler from the latest connect attempt, which
   * comes from an earlier session, or is null, when this session made no attempt.
   */
  public static synchronized void connectEnrollmentServer(DozeMonitor dozeMonitor) {
    if(dozeMonitor.isDozing()) {
        DebugLogger.debug("Core","Device moved to Doze mode during session. Skipping enrollment server connection.");
    } else if (ClientProperties.getBoolean("CallbackSupport", false)) {
        DebugLogger.debug("Core", "connectToEnrollmentServer: Start");
        CheckinAgent checkinAgent = new CheckinAgent(appContext, CheckinAgent.CheckinType.Connection);
        checkinAgent.execute();
    } else {
        DebugLogger.debug("Core", "connectToEnrollmentServer: Starting enrollment server getPolicies connection only.");
        PolicyFetchTask.requestPolicies(policyHandler);
    }
  }
  
  public static void logException(Exception e) {
    DebugLogger.exception("Core", "Exception: ", e);
  }
  
  /**
   * A missing entry is only logged; the store is left unchanged and nothing is thrown.
   */
  public static void removeSessionObject(String name, int type){
	DebugLogger.debug("Core", "\t***removing session object (name:type) - " + name + " : " + type);
	sessionStore.dump();
	if (!sessionStore.remove(name, type)) {
      DebugLogger.error("Core", "\tError in removing the object from store");
	}
	sessionStore.dump();
  }
  
  /**
   * Reports true when there is no helper, no policy manager or no active admin, because nothing
   * can be enforced. With an active admin, it fails when the reported quality is below
   * minimumComplexity, for example quality 2 against a minimum of 3. It also fails when the
   * expiration timestamp is non-zero and not later than now.
   */
  public static boolean isPasswordSufficient(int minimumComplexity) {
    if(SessionController.deviceAdmin != null && SessionController.deviceAdmin.isManagerAvailable()) {
      ComponentName adminName = 
                       new ComponentName(appContext, DeviceAdminController.class);
      if (SessionController.deviceAdmin.isAdminActive(adminName)) {
        // Requires the reported quality to be at least minimumComplexity; a lower quality counts
        // as insufficient.
        boolean active = SessionController.deviceAdmin.getPasswordQuality() >= 
   													  minimumComplexity ? true : false;
        long passwordExpirationTimestamp = 
		            SessionController.deviceAdmin.getPasswordExpiration(adminName);
        long currentTimeStamp = System.currentTimeMillis();
        //A password expiration timestamp of 0 means expiration is disabled
        if(!active) {
          DebugLogger.info("Security", 
        		"Password complexity is flagged as insufficient based on password strength");
          return false;

        } else if ((passwordExpirationTimestamp != 0) &&
            (passwordExpirationTimestamp <= currentTimeStamp)) {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
          DebugLogger.info("Security", 
        		"Password is flagged as insufficient based on password expiration time. \n\t" +
                        "Current Time: " + sdf.format(new Date(currentTimeStamp)) +
                        " (" + currentTimeStamp + ")\n" + "\tExpiration Time: " +
                        sdf.format(new Date(passwordExpirationTimestamp)) + "(" + passwordExpirationTimestamp + ")");
          return false;
        }
        DebugLogger.info("Security", "Password is sufficient");

      } else {
        DebugLogger.info("Security", 
                          "Password is reported as sufficient, since we're currently not a " +
                          "device admin and cannot enforce password policies.");
      }
    }
    
    return true;
  }
  
  private static boolean isIdentityCertExpiringSoon(PkcsCertificate identityCert) {
    boolean isPending = false;
    try {
      // Two renewal windows, in days, are read; the server window wins when both are set. Both at
      // 0 means renewal is not enabled, so the certificate never counts as expiring.
      int serverWindowDays = CertExpirationStore.getRenewalWindowDays("{2C62162D-B9E4-4501-BBD9-5C6D2636CB1C}");
      int userReauthWindowDays = CertExpirationStore.getRenewalWindowDays("{DE13A3C5-719F-4DA5-A160-E7ECA9BB8A94}");
      DebugLogger.debug("Core","isIdentityCertExpiringSoon: enrollmentServerWindow="+serverWindowDays+" userIdentityWindow="+userReauthWindowDays);
      if (serverWindowDays == 0 && userReauthWindowDays == 0) {
        DebugLogger.debug("Core", "isIdentityCertExpiringSoon: Auto renewal not enabled at server.");
        return false;
      }
    
      // The certificate is reloaded from Credentials. A missing certificate or expiry date leaves
      // the result false.
      identityCert = Credentials.getIdentityCertificate();
      if (identityCert != null) {
        Date expirationDate = identityCert.getDate();
        if (expirationDate != null) {
          Calendar renewalDate = Calendar.getInstance();
          if (serverWindowDays != 0) {
            renewalDate.add(Calendar.DAY_OF_YEAR, serverWindowDays);
            
          } else if (userReauthWindowDays != 0) {
            renewalDate.add(Calendar.DAY_OF_YEAR, userReauthWindowDays);
            
          }
          // Pending when expiry falls before now plus the window. With a 30-day window, a
          // certificate expiring in 20 days is pending and one expiring in 40 days is not.
          if (expirationDate.getTime() < renewalDate.getTime().getTime()) {
            isPending = true;
          }
        }
      }

    } catch (AfariaException e) {
      //just assume it's not about to expire
      DebugLogger.debug("Core", "isIdentityCertExpiringSoon: Failure to check certificate expiration.");
    }
    DebugLogger.debug("Core", "isIdentityCertExpiringSoon: " + isPending);
    return isPending;
  }
  
  /**
   * Returns false for a null xecInfo, a missing context, an empty stored server address or any
   * parse exception. On success, xecData holds the lowercased address and port, one channel, the
   * relay farm ID and prefix, and the saved credentials when a user name exists.
   */
  public static boolean fillXecInfo(xecInfo xecData,
		                            int channelID) {
	boolean retval = false;
	
    if( xecData == null || appContext == null ) {
      DebugLogger.error("Core", "xecInfo null or context null");
      return retval;
    }
    ClientProperties.init( appContext );
    String ipText = ClientProperties.getDecryptedString("serverIP", "");
    DebugLogger.debug("Core", "FillXex.sTmp: " + ipText);
    ipText = ipText.toLowerCase(Locale.US);
    DebugLogger.info("Core", "IP: " + ipText);
	
    if( null == ipText || ipText.length() <= 0 ) {
      // Not configured yet
      DebugLogger.error("Core", "fillXec IP empty");
      return retval;
    }
    final int configuredPort;
    try {
      UrlParser urlParser = new UrlParser(); 
      urlParser.parse(ipText);
      configuredPort = urlParser.getPort();
    
      DebugLogger.info("Core", "Port: " + configuredPort);
      String rsFarmID = ClientProperties.getDecryptedString("relayServerFarmID", "");
      DebugLogger.info("Core", "RSfarmID: " + rsFarmID);
      String rsPrefix = ClientProperties.getDecryptedString("relayServerPrefix", "");
      DebugLogger.info("Core", "RSprefix: " + rsPrefix);
      // Set the server address
      xecData.setAddress(ipText, configuredPort);
      // Set the channel ID
      int[] chanIDs = new int[2];
      // Channel 0 clears the channel name; any other ID is stored as given and keeps the existing
      // name.
      if( channelID == 0 ) {
        chanIDs[0] = 0;
        xecData.setChannelName("");
      } else {
        chanIDs[0] = channelID;
      }
      chanIDs[1] = 0;
      // Two slots are passed with a count of 1, so only chanIDs[0] is used and the second slot
      // stays 0.
      xecData.setChannelIDs(chanIDs, 1);
      xecData.setFarmID(rsFarmID);
      xecData.setRSPrefix(rsPrefix);
      if (Credentials.getUserName() != null) {
        xecData.setUserName(Credentials.getUserName());
        xecData.setDomain(Credentials.getDomain());
        xecData.setEncPswdStr(Credentials.getEncryptedPassword());
      }
      retval = true;
      
    } catch (Exception e) {
      DebugLogger.exception("Core", "Exception: ", e);
    }
    
    return retval;
  }
  
  
  public static boolean fillXecInfoWithChannel(xecInfo xecData,
		                                       int channelID, 
                                               String transmitterID) {
    // Replaces the plain channel IDs set by fillXecInfo with XecChannelInfo entries. The first
    // holds the channel ID twice plus the transmitter, the second is default-constructed, and the
    // count is again 1.
    boolean retval = SessionController.fillXecInfo(xecData, channelID);
    if( retval ) {
      XecChannelInfo[] chanInfoStructs = new XecChannelInfo[2];
      chanInfoStructs[0] = new XecChannelInfo(channelID, channelID, transmitterID);
      chanInfoStructs[1] = new XecChannelInfo();
      xecData.setChannelIDs(chanInfoStructs, 1); 
    }
    
    return retval;
  }
  
  /**
   * Disables MMEP before uninstalling it. DeleteTheMmep is cleared only when the uninstall
   * succeeds, so a failed uninstall is retried in the next session.
   */
  private static boolean checkAndClearMmep(KnoxPolicyManager policyManager) {
    KnoxApplicationPolicy akpa = policyManager.getApplicationPolicy();
    MmepManager.disable(AfariaMain.getAppContext());
    boolean result = akpa.uninstallApp("com.Android.SamsungMMEP", false);
    if (result) {
      ClientProperties.setBoolean("DeleteTheMmep", false);
    }
    return result;
  }
  
  /**
   * Builds a new xecInfo from stored settings without touching the shared xecData. Unlike
   * fillXecInfo, it uses the stored serverChannel name and channel 0. It returns null for an empty
   * address or a parse error.
   */
  public static xecInfo getCurrentXecInfo() {
    ClientProperties.init(appContext);
    String ipText = 
          ClientProperties.getDecryptedString("serverIP", "");
    ipText = ipText.toLowerCase(Locale.US);
    DebugLogger.info("Core", "IP: " + ipText);
    if( ipText.length() > 0 ) {
      try {
        xecInfo currentXecInfo = new xecInfo();
        UrlParser urlParser = new UrlParser(); 
        urlParser.parse(ipText);
        int port = urlParser.getPort();
        DebugLogger.info("Core", "Port: " + port);
        String channelText = 
          ClientProperties.getDecryptedString("serverChannel", "");
        DebugLogger.info("Core", "Channel: " + channelText);
        String rsFarmID = 
                  ClientProperties.getDecryptedString("relayServerFarmID", "");
        DebugLogger.info("Core", "RSfarmID: " + rsFarmID);
        String rsPrefix = 
               ClientProperties.getDecryptedString("relayServerPrefix", "");
              DebugLogger.info("Core", "RSprefix: " + rsPrefix);
        // Set the server address
        currentXecInfo.setAddress(ipText, port);
        // Set the channel ID
        int[] chanIDs = new int[2];
        chanIDs[0] = 0;
        chanIDs[1] = 0;
        currentXecInfo.setChannelName(channelText);
        currentXecInfo.setChannelIDs(chanIDs, 1);
        currentXecInfo.setFarmID(rsFarmID);
        currentXecInfo.setRSPrefix(rsPrefix);
        if (Credentials.getUserName() != null) {
          currentXecInfo.setUserName(Credentials.getUserName());
          currentXecInfo.setDomain(Credentials.getDomain());
          currentXecInfo.setEncPswdStr(Credentials.getEncryptedPassword());
        }
        return currentXecInfo;
      } catch (Exception e) {
        DebugLogger.exception("Core", "Exception: ", e);
      }
    } else {
      DebugLogger.error("Core", "getCurrentXecInfo IP empty");
    }
    
    return null;
  }

  /**
   * Acts only between connect and the end of an attempt, while transportThread exists. Setting
   * cancelled before startAckThread lets doSession see the cancel before it starts the request
   * thread. A failure is reported through messenger, which is null if no session has started.
   */
  public static void cancelSession() {
    try {
      if (transportThread != null ) {
        cancelled = true;
        transportThread.startAckThread();
        DebugLogger.debug("Core", "cancelSession");
      }

    } catch (Exception e) {
      getMessenger().sendDebugMsg("UI_CANCELSESSIONFAILED");
      DebugLogger.error("Core", "cancelSession failed: " + e);
    }
  }

  /**
   * Reports false whenever there is no transport thread, even if cancelled was set, for example
   * after a connect failure nulled the thread.
   */
  public static boolean isCancelled() {
    return(transportThread != null) ? cancelled : false;
  }
  
    /**
     * Empty or null input returns false. A GUID is written only when none can be read or the
     * stored one equals the fixed literal below, compared without regard to case. true means that
     * write succeeded.
     */
    public static boolean setClientGuid(String guidText) {
        if( guidText != null && guidText.length() > 0 ) {
            final StringBuilder previousGuid = new StringBuilder();
            if( false == ClientProperties.readDecryptedInto("ClientGUID", previousGuid, null) ||
                "{00000000-0000-0000-C000-000000000046}".equalsIgnoreCase(previousGuid.toString()) ) {
                if (ClientProperties.setEncryptedString("ClientGUID", guidText)) {
                    SessionLog.logSuccess(StringResolver.getString2(R.string.UI_DBG_NEWGUID));
                    return true;
                }
            }
        }
        return false; 
    }
    
  public static String readClientGuid() {
	String clientGuid = 
		ClientProperties.getDecryptedString("ClientGUID", null);
	return clientGuid;
  }
 
  /**
   * A null builder returns false without reading anything.
   */
  public static boolean getClientGuidInto(StringBuilder aClientGuid) {
	return (null != aClientGuid) ? ClientProperties.readDecryptedInto("ClientGUID", aClientGuid, null) : false;
  }

  /**
   * When nothing matches, type 1 yields a new CprsST and type 2 a new AuthTokenST; other types
   * yield null. New objects are not added to the store; callers must pass them to
   * addSessionObject.
   */
  public static SessStoreBase getSessionObject(String name, int type) {
    DebugLogger.debug("Core", "\t***get session object from store (name:type) - " + name + " : " + type);
    sessionStore.dump();
    SessStoreBase sessionObject = sessionStore.find(name, type);
    if (null == sessionObject) {
      DebugLogger.error("Core", "\tFailed to find session object.Creating new one");
      switch (type) {
        case 1:
          return new CprsST(name);
        case 2:
          return new AuthTokenST(name);
        default:
          DebugLogger.error("Core", "\tBad object type requested in getSessionObject - " + type);
          return null;
      }
    }
    DebugLogger.debug("Core", "\tFound session object in store");
    sessionObject.dump();
    return sessionObject;
  }

  /**
   * Returns null for a null context instead of throwing, unlike getFilesDir.
   */
  public static String getFilesDirFor(Context context) {
    if (context != null) {
      return context.getFilesDir().getAbsolutePath();
    }
    return null;
  }
  
  // Not synchronized: the stats requests call it on the request thread while doSession, which
  // holds the class lock, waits for that thread.
  public static boolean ensureIdentityCertificate() {
	// Only the string "1" enables the check; any other value returns true without looking at
	// certificates.
	boolean reenroll = (ClientProperties.getString("UseIdentityCertificate", "0").equals("1"));
    boolean present = true;
    if (reenroll) {
	  CertificateWithData identityCert = null;
	  try {
		identityCert = Credentials.getIdentityCertificate();
	  } catch (AfariaException e) {
        DebugLogger.error("MobSec", "Error attempting to load identity certificate.");
	  } 
      
	  //A missing or soon expiring certificate triggers a new enrollment.
      if (identityCert == null || isIdentityCertExpiringSoon(identityCert)) {
        // A missing certificate, or one inside the renewal window, makes the result false unless
        // the SSO branch below installs a usable replacement.
        present = false;
        
        //Check for SSO's identity cert.
        if (Credentials.isSsoEnabled()) {
          PkcsCertificate authCert = CertificatesAPI.getSsoCertificate();
          // An SSO certificate without a key is not installed, and no identity request is queued,
          // so the method returns false.
          if (authCert != null && authCert.getKey() != null) {

            CertificateKeyStore.saveCertToKeyStore("Identity", authCert);
            try {
              // The trust cache is cleared after the keystore changes; a failure to clear is
              // logged and does not stop the install.
              HttpsTrustManager.getInstance().clearCache();
            } catch (GeneralSecurityException e) {
              DebugLogger.error("MobSec", "Error clearing HttpsTrustManager cache: "+e.getMessage());
            }
            try {
              if (Credentials.getIdentityCertificate() != null) {
                // The stored auth token is removed so the next authenticate builds a new one, and
                // the method returns true. If the certificate still cannot be loaded, it returns
                // false here instead.
                removeSessionObject(xecData.getAuthName(), 2);
                present = true;
              }
              return present;
            } catch (AfariaException e) {
              DebugLogger.error("MobSec", "Error attempting to load identity certificate.");
            }
          }

        } else {
          // Without SSO, an Authentication bundle for an identity request is queued with status
          // 403 and the latest xecData.
          PolicyBundle pb = new PolicyBundle(AuthenticationUI.AuthFailureCause.IdentityRequest.getID(),
                                             PolicyType.Authentication);
          pb.put("StatusCode", 403);
          pb.putExtra("AuthXecInfo", xecData);
          PolicyManager.queuePolicy(appContext, pb);
        }
        present = false;
      }
    }
	
    return present;
  }
  
  public static void saveLastConnectStatus() {
    if( appContext != null ) {
      Date completionTime = new Date();
      // Uses the default locale's short date and medium time format.
      String finishDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(completionTime);
      ClientProperties.init(appContext);
      ClientProperties.setString("LastConnect", "");
      // Only status 1 counts as "pass"; every other code, including 4000 after dozing, records
      // "fail". LastConnect is reset to an empty string each time.
      ClientProperties.setString("LastStatus", (statusCode == 1) ? "pass" : "fail");
      ClientProperties.setString("lastStatusDate", finishDate);
    }
  }
  
  //This is range code returned to a server that initiates sessions.
  static void computeReturnCode() {
    int tempRetValue;
    // Several server statuses share one return value; for example 2, 5 and 6 all give 1, and 8, 19
    // and 22 give 100. Status 38 for no network, 34 for bad execution data and any other unlisted
    // code give 101.
    switch (statusCode) {
      case 1:
        tempRetValue = 0;
        break;
      case 2:
      case 5:
      case 6:
        tempRetValue = 1;
        break;
      case 3:
      case 4:
        tempRetValue = 2;
        break;
      case 7:
        tempRetValue = 3;
        break;
      case 8:
      case 19:
      case 22:
        tempRetValue = 100;
        break;
      case 9:
      case 10:
      case 11:
      case 14:
        tempRetValue = 4;
        break;
      case 12:
      case 16:
      case 17:
      case 21:
        tempRetValue = 6;
        break;
      case 13:
      case 18:
        tempRetValue = 5;
        break;
      case 15:
        tempRetValue = 8;
        break;
      case 20:
        tempRetValue = 9;
        break;
      case 23:
        // Status 23 alone depends on subType: 1 gives 11, 2 gives 10, 3 gives 21 and anything else
        // gives 7.
        switch (subType) {
          case 1:
            tempRetValue = 11;
            break;
          case 2:
            tempRetValue = 10;
            break;
          case 3:
            tempRetValue = 21;
            break;
          default:
            tempRetValue = 7;
            break;
        }
        break;
      case 26:
        tempRetValue = 13;
        break;
      case 27:
        tempRetValue = 14;
        break;
      case 28:
        tempRetValue = 15;
        break;
      case 29:
        tempRetValue = 16;
        break;
      case 30:
        tempRetValue = 17;
        break;
      case 31:
        tempRetValue = 18;
        break;
      case 32:
        tempRetValue = 19;
        break;
      case 33:
        tempRetValue = 20;
        break;
      case 36:
        tempRetValue = 23;
        break;
      case 37:
        tempRetValue = 26;
        break;
      default:
        tempRetValue = 101;
        break;
      
    }
    
    // Stored only; this method does not return the value.
    returnCode = tempRetValue;
    DebugLogger.debug("Core", StringResolver.getString2(R.string.SESSRETURN_VALUE) + tempRetValue);
  }
  
  /**
   * Throws NullPointerException when initialize has not been called, because appContext is still
   * null.
   */
  public static String getFilesDir() {
    return appContext.getFilesDir().getAbsolutePath();
  }
  
  /**
   * Installs, updates, locks or relaxes packages from the app list. It works only when MMEP is
   * installed with AES support, through AppControlManager, or when ELM is activated without MMEP,
   * through KnoxApplicationPolicy. Otherwise it returns at once. Knox container apps go through
   * KnoxConfig and the container policy. When no app in the list is a Knox app, the Knox
   * app-policy state flag is cleared at the end.
   */
  public static void processRequiredApps() {
    KnoxPolicyManager samsungPolicyManager = new KnoxPolicyManager();
    Context appContext = AfariaMain.getAppContext();
    MmepSession samsungService;
    SamsungPolicyHelper samsungPolicyHelper;

    boolean mmep = MmepManager.isInstalled(AfariaMain.getAppContext());

    // The service stays bound through the whole loop and is released only at the end, or at once
    // when AES is unsupported.
    if (mmep) {
      // Bind up front so the service stays bound for the whole method
      samsungService = new MmepSession(AfariaMain.getAppContext());
      samsungService.bind();
      samsungPolicyHelper = new SamsungPolicyHelper();

      if (!samsungPolicyHelper.isAesSupported()) {
        samsungService.unbind();
        return;
      }

    } else {
        if( !ClientProperties.getBoolean("SamsungElmActivated", false) ) {
            //MMEP isn't installed and ELM has not been activated.
            return;
        }
        samsungService = null;
        samsungPolicyHelper = null;
    }

    // A null list skips the loop but still unbinds and clears the Knox app-policy flag, since
    // hasSavedPkgs stays false.
    List<AppListItem> apps = AppListManager.getAppList();

    boolean hasSavedPkgs = false;
    if (apps != null) {
      DebugLogger.debug("Apps", "App Portal: Receiving " + apps.size() + " apps from Package Server.");
      // Exactly one of the two handlers is non-null below: the MMEP wrapper when MMEP is
      // installed, otherwise the Knox handler.
      AppControlManager appControlManager = null;
      if(mmep) {
          appControlManager = samsungPolicyHelper.getAdminWrapper();
      }
      KnoxApplicationPolicy knoxApplicationHandler = null;
      if( !mmep && ClientProperties.getBoolean("SamsungElmActivated", false) ) {
          knoxApplicationHandler = samsungPolicyManager.getApplicationPolicy();
      }

      ApplicationContainerPolicy knoxContainerPolicy = new KnoxPolicyBase().getApplicationContainerPolicy(SessionController.appContext);
      StartupAppStore startupStore = new StartupAppStore();
      startupStore.load();
      for (AppListItem app : apps) {

        if (app.isKnox()) {
          hasSavedPkgs = true;

        }

        if (app.isRequired()){
          // An app counts as misplaced when its name starts with "sec_container_1.", it is
          // installed, it is a Knox app, Knox is available and it is not in the container. For
          // example, "sec_container_1.com.example.mail" installed outside the container is
          // misplaced and gets reinstalled.
          boolean inContainer = knoxContainerPolicy.isPackageInContainer(app.mPackageName);

          // Installed container app that is not in its container
          boolean isAppContainerCheck = (app.mPackageName.startsWith("sec_container_1.")) &&
                                        (app.mInstalled) && 
                                        (app.isKnox()) && KnoxPolicyBase.isKnoxAvailable() &&
                                        (!inContainer);

          if ( isAppContainerCheck || !app.mInstalled ) {
            //Not installed, or installed outside of its container.
            if(isAppContainerCheck) {
              // The MMEP path only unhides the misplaced package; the Knox path uninstalls it so
              // it can be reinstalled into the container.
              if( mmep && appControlManager != null ) {
                  appControlManager.setPackageHidden(app.mPackageName, false);
              } else if( knoxApplicationHandler != null ) {
                  knoxApplicationHandler.uninstallApp(app.mPackageName, false);
              }
            }
              
            // App-store apps are never downloaded here; for them, only the misplaced-package step
            // above applies.
            if( !app.mAppStore ) {
              Bundle progressBdl = new Bundle();
              progressBdl.putString("RequiredAppName", app.mDispName);
              progressBdl.putInt("RequiredAppListSize", apps.size());
              ProgressBroadcastReceiver.sendProgress("ProgressProcessRequiredApps", "EXECUTING", progressBdl);
            
              try {
                DebugLogger.debug("Core", "Core: Starting DownloadApplication for " + app.mPackageName + ".");
                
                downloadApplication(appContext, app);
                
              } catch (Exception e) {
                String appDispName = "<Unknown App Name>";
                if (app.mDispName != null) {
                  appDispName = app.mDispName;
                }
                String appPkgName = "<Unknown Package Name>";
                if (app.mPackageName != null) {
                  appPkgName = app.mPackageName;
                }
                DebugLogger.exception("Apps", "Error downloading " + appDispName +
                                " (" + appPkgName + ")! Exception: " + e.getLocalizedMessage(), e);
                
                // Walks at most 10 nested causes, and then skips this app so the loop continues
                // with the next one.
                try {
                  // Log at most 10 inner causes
                  Throwable t = e.getCause();
                  int count = 0;
                  if (t == null) {
                    count = 10;
                  }
                  while (t != null && (count++ < 10)) {
                    DebugLogger.exception("Apps", "Inner Exception: " + t.getLocalizedMessage(), t);
                    t = t.getCause();
                  }
                } catch (Exception ex) {
                  DebugLogger.exception("Core", "Attempting to get inner exceptions failed. " + ex.getLocalizedMessage(), ex);
                  
                }
                continue;
              }
              DebugLogger.debug("Apps", "App Portal: Install " + app.mPackageName);
              String absolutePath;
              try {
                // A path that cannot be resolved skips the install for this app; the loop moves
                // on.
                absolutePath = app.mDownloadCache.getDownloadedFile().getCanonicalPath();
              } catch (IOException ioex) {
                DebugLogger.exception("Apps", "Error retrieving downloaded application path.  IOException: " + ioex.getLocalizedMessage(), ioex);
                continue;
              }
                    
              //Install and set uninstall disabled
              if (app.isKnox() && KnoxPolicyBase.isKnoxAvailable()) {
                KnoxConfig knoxConfig = new KnoxConfig(SessionController.appContext);

                // Container packages and every app on Knox 2 or later are installed into the
                // container. The "sec_container_1." prefix is stripped from mPackageName before
                // starting, so "sec_container_1.com.example.mail" starts as "com.example.mail".
                if ((app.mPackageName.startsWith("sec_container_1.")) || (KnoxPolicyBase.isKnox2OrLater())) {
                  knoxConfig.installApp(absolutePath, true);
                  if (app.startAfterInstall()) {
                    if (app.mPackageName.startsWith("sec_container_1.")) {
                      app.mPackageName = app.mPackageName.substring("sec_container_1.".length());
                    }
                    knoxConfig.startApp(app.mPackageName);
                  }
                }
                
                // Knox apps finish here, skipping the startup store and the FINISHED progress
                // broadcast sent for other apps.
                app.mDownloadCache = null;
                continue;
              }
              boolean success;
              // success comes from whichever handler exists; with neither, it is false, yet the
              // app can still be recorded as a startup app.
              if (mmep && appControlManager != null) {
                  success = appControlManager.setPackageBlocked(absolutePath, false);
                  appControlManager.setPackageEnabled(app.mPackageName, true);
              } else if (knoxApplicationHandler != null) {
                  success = knoxApplicationHandler.installApp(absolutePath, false);
                  knoxApplicationHandler.setUninstallDisabled(app.mPackageName, true);
              } else {
                  success = false;
              }

              if (app.startAfterInstall()) {
                startupStore.addStartupApp(app.mPackageName);
              }
              
              final String msgEnding = success ? " installed successfully" : " did not install successfully";
              DebugLogger.debug("Core", "Core: " + app.mPackageName + msgEnding);
              
              ProgressBroadcastReceiver.sendProgress("ProgressProcessRequiredApps", "FINISHED", progressBdl);
              app.mDownloadCache = null;
              DebugLogger.debug("Apps", "installRequiredApplications android enterprise app done.");
            }
            continue;
          }

          // An installed required app is kept locked: uninstall is blocked through the container
          // policy for Knox apps, enabled through MMEP or uninstall-disabled through the Knox
          // handler.
          DebugLogger.debug("Apps", "Package " + app.mPackageName + " is already installed.");

          if (app.isKnox()) {
            knoxContainerPolicy.applyUninstallPolicy(app.mPackageName, true, appControlManager);

          } else if (mmep && appControlManager != null) {
            appControlManager.setPackageEnabled(app.mPackageName, true);

          } else if (knoxApplicationHandler != null) {
            knoxApplicationHandler.setUninstallDisabled(app.mPackageName, true);
          }
          
          // Updates only apps the list marks as updated and not from an app store. A download or
          // update failure is logged, and the loop continues with the next app.
          if (app.mHasUpdate && !app.mAppStore) { // is app and needs update
            try {
              downloadApplication(appContext, app);
              DebugLogger.debug("Apps",
                                "App Portal: Update " + app.mPackageName);
              String path = app.mDownloadCache.getDownloadedFile().getCanonicalPath();
              if (mmep && appControlManager != null) {
                  appControlManager.isPackageRestricted(path);
              } else if (knoxApplicationHandler != null) {
                  knoxApplicationHandler.updateApp(path);
              }
          
              if (app.isKnox()) {
                knoxContainerPolicy.applyUninstallPolicy(app.mPackageName, true, appControlManager);

              } else if (mmep && appControlManager != null) {
                appControlManager.setPackageEnabled(app.mPackageName, true);

              } else if (knoxApplicationHandler != null) {
                knoxApplicationHandler.setUninstallDisabled( app.mPackageName, true );
              }
              
              app.mDownloadCache = null;
              
            } catch (Exception e) {
              DebugLogger.exception("Core", "Exception: ", e);
            }
          }
        } else {
          // if app is not required and installed, then disable it
          if (app.mInstalled) {
              // Installed apps that are no longer required get the reverse treatment: uninstall
              // allowed, or disabled through MMEP.
              if( app.isKnox() ) {
                knoxContainerPolicy.applyUninstallPolicy(app.mPackageName, false, appControlManager);
              } else if( mmep && appControlManager != null ) {
                appControlManager.setPackageEnabled( app.mPackageName, false);
              } else if( knoxApplicationHandler != null ) {
                knoxApplicationHandler.setUninstallDisabled( app.mPackageName, false );
              }
          }
        }
      } // for
    }
    
    if (samsungService != null) {
      samsungService.unbind();
    }
    
    // No Knox app in the list clears the Knox app-policy state.
    if (!hasSavedPkgs) {
      KnoxPolicyState.setKnoxAppPolicy(false);
    }
  }
  
  /**
   * An empty quality setting or "None", in any case, means no requirement and returns true.
   * Otherwise an insufficient password queues a Password policy and returns false.
   */
  public static boolean checkPasswordPolicy() {
    String passQuality = ClientProperties.getDecryptedString("PasswordSecurity.PasswordQuality", "None");
    if(!passQuality.isEmpty() && !passQuality.equalsIgnoreCase("None")) {
      if(! isPasswordStrengthSufficient()) {
          PolicyManager.queuePolicy(appContext, PolicyType.Password);
          return false;
      }
    }
    return true;
  }
  
  public static void processConfigFiles() {
    ConfigFileReader.resetState();
    // With no queued files and no pending ESD, the Knox config state is cleared before any early
    // return below.
    if(pendingFiles.empty() && !EsdApkProcessor.hasPendingEsd()){
      KnoxPolicyState.setKnoxConfig(false);

    }

    // While the work profile is being inflated, the queue is left for removeAwConfig, which
    // doSession runs right after queuing enrollment.
    if( ClientProperties.getFlag("AndroidWorkInflate", false) ) {
      return;
    }

    // Without an active device admin, all files stay queued and AdminEnableFlag prompts for admin
    // at the end of doSession.
    if( !isDeviceAdminCompliant() ) {
      ClientProperties.setEncryptedBoolean("AdminEnableFlag", true);
      return;
    }
    // Pops from the stack, so the most recently queued file is processed first.
    while (!pendingFiles.empty()) {
      String configFile = pendingFiles.pop();
      // The readers share one parsed file, which is read again only after a reset: each queued
      // file needs its own.
      ConfigFileReader.resetState();
      try {
        // The password policy is applied before the restriction check, so it takes effect even
        // when the other policies are held back.
        PasswordPolicy pp = new PasswordPolicy(configFile, appContext);
        pp.loadConfig();
        pp.applyToDevice();
        
        // Below API 29 the admin's own sufficiency check is used; from 29 on, the quality read
        // from the file is compared through checkPasswordComplexity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            checkPasswordPolicy();
            
        } else {
            checkPasswordComplexity(pp.readPasswordQuality());
            
        }
        
        boolean allowPolicies = true;
        
        //We assume we *CAN* allow all policies unless we *CANNOT* resolve one of the reasons to block.
        boolean isPolicyRestrictionInEffect = ClientProperties.getFlag("PolicyRestriction", false);
        // Only the Password reason can block. It blocks unless the policy manager is available,
        // the admin is active and the password is sufficient. The inner "!isManagerAvailable() ||"
        // term is always false at that point.
        if (isPolicyRestrictionInEffect) {
          String reasonString = ClientProperties.getDecryptedString("PolicyRestrictionReason", null);
          Iterator<PolicyRestrictionReasons> i = PolicyRestrictionReasons.parseList(reasonString).iterator();
          
          while(i.hasNext() && allowPolicies) {
            PolicyRestrictionReasons reason = i.next();
            switch(reason) {
              case Password:
                DevicePolicyHelper dph = new DevicePolicyHelper(appContext.getSystemService(Context.DEVICE_POLICY_SERVICE));
                ComponentName adminName = new ComponentName(appContext, DeviceAdminController.class);
                if(!(dph.isManagerAvailable() && dph.isAdminActive(adminName) &&
                     (!dph.isManagerAvailable() || dph.isPasswordSufficient()))) {
                  allowPolicies &= false;
                  break;

                }
              default:
                break;

            }
          }

          // When blocked, the channel and original transmitter are saved so a later session can
          // resume on that channel. The blocked file is still deleted by the finally block.
          if(!allowPolicies) {
            xecInfo xi = getXecData();
            ClientProperties.setInt("PolicyRestrictionResumeChannelID", xi.getChannelID(0));
            String transmitterId = xi.getOriginalTransmitterID(0);
            if( transmitterId != null && transmitterId.length() != 0 ) {
              ClientProperties.setString("PolicyRestrictionResumeTransID", transmitterId);
            }
          }
        }

        if(isPolicyRestrictionInEffect && !allowPolicies) {
          // Policies are not applied while the restriction is in effect.
        } else {

            SecurityPolicyApplier sp;

            // Each reader below parses the same file path; the reset at the top of the loop is
            // what makes each file be read fresh.
            if (ContainerType.getCurrent() == ContainerType.Container.AndroidForWork) {
              AndroidWorkConfigPolicy awcp = new AndroidWorkConfigPolicy(configFile);
              awcp.apply();
            }
              
            AndroidWiFiRequest wr = new AndroidWiFiRequest(configFile);
            wr.loadConfig();
            wr.loadVersionOne();
            (new AndroidBluetoothRequest(configFile)).loadConfig();
            (new HeartbeatConfig(configFile, appContext)).loadConfig();
            (new ClientCommsConfig(configFile, appContext)).loadConfig();
            sp = new SecurityPolicyApplier(configFile, appContext);
            sp.loadConfig();

          NitrodeskConfigurator nc = new NitrodeskConfigurator(configFile, appContext);
          nc.load();
          nc.apply();

            LgPolicyApplier lgApplier = new LgPolicyApplier(configFile, appContext);
            lgApplier.load();
            lgApplier.apply();
            
            // MMEP installed and not marked for deletion, or SDK 17 or lower, uses the MMEP path.
            // Otherwise an activated ELM uses the Knox path. Without activation, the license is
            // requested and the method returns. The finally block still deletes the current file,
            // and the remaining files stay queued.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            if (manufacturer.contains("samsung") && isSamsungApiAvailable() ) {
              if (( MmepManager.isInstalled(AfariaMain.getAppContext()) && !ClientProperties.getBoolean("DeleteTheMmep", false) ) || 
                  Build.VERSION.SDK_INT <= 17 ) {
              applySamsungPolicies(configFile);
            } else if(ClientProperties.getBoolean("SamsungElmActivated", false)) {
                applyKnoxPolicies(configFile);
			  } else {
                ClientProperties.setBoolean("KnoxStandardElmActivation", true);
                startKnoxLicense();
                // The remaining config files stay queued
                return;
			  }
            }
            // Knox container settings apply on any device where Knox is available, independent of
            // the manufacturer branch above.
            if (KnoxPolicyBase.isKnoxAvailable()) {
              DebugLogger.info("Knox", KnoxPolicyBase.getKnoxVersion());
              new KnoxConfig(configFile, appContext).apply();
            }
        }
      } catch (Exception e) {
        DebugLogger.exception("Core", "Exception: ", e);
        
      } finally {
        // Every popped file is deleted, whether applying it succeeded, failed or was blocked.
        try {
        File launcherFile = new File(configFile);
        launcherFile.delete();

        } catch (Exception e) {
          //suppress
        }
      }
    }
  }
  
  public static boolean isSamsungApiAvailable() {
    //This method detect samsung API and Libs
    try {
      // Loads the class by name and builds an instance with the app context. Any failure, such as
      // a missing class or constructor or a constructor that throws, returns false. Each call
      // builds a new instance.
      Class<?> enterpriseDeviceManagerClass = Class.forName("com.samsung.android.knox.EnterpriseDeviceManager");
      Constructor<?> constructor = enterpriseDeviceManagerClass.getConstructor(Context.class);
      Object instance = constructor.newInstance(AfariaMain.getAppContext());
      if(instance != null) {
        DebugLogger.info("Core", "Samsung API found.");
        return true;
      }
    }
    catch (Exception e) {
      DebugLogger.info("Core", "Samsung API not found.");
    }
    //Samsung Elm API is not found on Device
    return false;
  }
  
  public static void startKnoxLicense() {
    // In the foreground, the license thread starts directly. In the background, a SamsungElm
    // policy with isKlms false is queued, and processing is started.
    if( AfariaMain.isAppForeground() ) {
      new KnoxLicenseThread(false, AfariaMain.getAppContext()).start();
    } else {
      Context ctx = AfariaMain.getAppContext();
      PolicyBundle pb = new PolicyBundle(PolicyType.SamsungElm);
      pb.putExtra("isKlms", false);
      PolicyManager.queuePolicy(ctx, pb);
      PolicyManager.startProcessing(ctx);
    }
  }

  public static String getWorkingDir() {
    return workingDir;
  }
  
  public static String getDataDir() {
    return AfariaMain.getAppContext().getApplicationInfo().dataDir;
  }

  public static String getTempDir() {
	return tempDir;
  }

  public static xecInfo getXecData() {
	return xecData;
  }

  /**
   * Saves the store and then deletes the whole dbgDir, including the file just saved. Nulling the
   * field makes the next setupSession load a new store. Errors are logged, not thrown.
   */
  public static void clearSessionStorage() {
	try {
	  if (sessionStore != null) {
		sessionStore.save();
		sessionStore = null;
	  }
      String sessionStorage = OSFile.concatPath(getFilesDir(), "dbgDir");
      OSFile.deleteDirectory(new File(sessionStorage));

	} catch (Exception e) {
	  DebugLogger.exception("Core", "Core.clearSessionStorage():", e);
	}
  }

  /**
   * Does nothing when no store is loaded; a save failure is logged and the session continues.
   */
  public static void saveSessionStorage() {
	DebugLogger.debug("Core", "\t***Saving session storage to file");
	if (sessionStore != null) {
	  sessionStore.dump();
	  try {
		sessionStore.save();
	  } catch (Exception e) {
		DebugLogger.exception("Core", "Save error: " + storageFileName, e);
	  }
	  sessionStore.dump();
    }
  }
  
  /**
   * The checks run in order, so the busy bits win. For example, 0x18 first sets status 7 and
   * stamps lastRequestDate, then bit 0x10 sets status 4, which doSession retries.
   */
  public static void setSessionFlags(int value) {
	sessionFlags = value;
	if ((value & 8) > 0) {
      setStatusCode(7);
      lastRequestDate = new Date();
	}
	if ((value & 0x40) > 0) {
	  lastUpdateDate = new Date();
	}
	if (((value & 0x20) > 0) || ((value & 0x10) > 0)) {
	  setStatusCode(4);
	}
  }
  
  public static void setSubType(int value) {
    SessionController.subType = value;
  }
  
  /** Utility method to remove a session object. */
  public static void removeSessionObjectFor(SessStoreBase sessObject) {
	// Matches by toString() and type, the same key that addSessionObject uses.
	removeSessionObject(sessObject.toString(), sessObject.type());
  }

  /**
   * Duplicates are allowed, and the stack returns files newest first.
   */
  public static void queueConfigFile(String fileName) {
    pendingFiles.add(fileName);
  }
  
  /*
    * Returns the CLIENTGUID without hyphens and without its leading and trailing characters.
  */
  public static String getFormattedClientGuid() {
      // Returns null when no GUID is stored and an empty string unchanged.
      String clientGuid = ClientProperties.getDecryptedString("ClientGUID", null);

      if(clientGuid != null && !clientGuid.isEmpty()) {
          // After the hyphens are removed, the first and last characters are dropped;
          // "{1234-5678}" becomes "12345678". A value shorter than two characters after removal
          // throws StringIndexOutOfBoundsException.
          clientGuid = clientGuid.replace("-", "");
          clientGuid = clientGuid.substring(1, clientGuid.length() - 1);
      }
      return clientGuid;
  }
  
  /**
   * Binds MMEP and, only with AES support, picks the config class by API level: 1 for
   * SamsungConfig, 2 for SamsungPolicy, anything else for SamsungEmailAccountManager. It then
   * loads and applies that config. Legacy accounts apply below API 14, and the account manager
   * starts when email or Exchange accounts are configured.
   */
  private static void applySamsungPolicies(String configPath) {
    //initialize mmep session if available
    MmepSession mmepSession = new  MmepSession(AfariaMain.getAppContext());
    mmepSession.bind();
    //apply policies based on samsung api version
    SamsungPolicyHelper helper = new SamsungPolicyHelper();
    if (helper.isAesSupported()) {

      int samsungEnterpriseApiLevel = helper.getApiVersion();
      SamsungConfig samsungConfig = null;

      if( 1 == samsungEnterpriseApiLevel ) {
        samsungConfig = new SamsungConfig( configPath, appContext, helper );
      }
      else if( 2 == samsungEnterpriseApiLevel ) {
        samsungConfig =  new SamsungPolicy( configPath, appContext, helper );
      } else {
        samsungConfig = new SamsungEmailAccountManager( configPath, appContext, helper );
      }
      
      samsungConfig.load();
      samsungConfig.apply();
      
      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
        samsungConfig.applyLegacyAccounts();
      }

      if( samsungConfig.hasEmailAccounts() || samsungConfig.hasExchangeAccounts() ){
        SamsungAccountManager.startIfNeeded(appContext);
      }          
    }
    // Disconnect the service                    
    mmepSession.unbind();
  }
  
  /**
   * -1 means no requirement and returns true. Otherwise an insufficient password stores the
   * minimum as PasswordComplexity, queues a Password policy and returns false.
   */
  public static boolean checkPasswordComplexity(int minimumAppPoolPasswordComplexity) {
    if ((minimumAppPoolPasswordComplexity != -1) &&
        (!isPasswordSufficient(minimumAppPoolPasswordComplexity)) ) {
      ClientProperties.setInt("PasswordComplexity",
                              minimumAppPoolPasswordComplexity);

      // Pass the minimum password complexity required by App Pool
      PolicyBundle pb = new PolicyBundle(PolicyType.Password);
      PolicyManager.queuePolicy(appContext, pb);
      return false;
    }
    return true;
  }
  
  public static void setStatusCode(int code) {
	statusCode = code;
  }
  
  /**
   * Does nothing when KnoxPolicyManager reports no support. Otherwise it picks KnoxStandard for
   * API level 1, SamsungPolicyHandler for 2 and SamsungAccountConfigurator for anything else. It
   * then loads and applies that config, with the same legacy-account and account-manager steps as
   * applySamsungPolicies.
   */
  private static void applyKnoxPolicies(String configPath) {
    DebugLogger.info("Core", "Process Samsung policies");
    KnoxPolicyManager policyManager = new KnoxPolicyManager();
    if (policyManager.isSupported()) {
      DebugLogger.info("Core", "Samsung DPM Supported");
      
      int samsungEnterpriseApiLevel = policyManager.getApiVersion();
      KnoxStandard samsungConfig = null;

      if (1 == samsungEnterpriseApiLevel) {
        samsungConfig = new KnoxStandard(configPath, appContext, policyManager);
        
      } else if (2 == samsungEnterpriseApiLevel) {
        samsungConfig = new SamsungPolicyHandler(configPath, appContext, policyManager);

      } else {
        samsungConfig = new SamsungAccountConfigurator(configPath, appContext, policyManager);

      }
      samsungConfig.load();
      samsungConfig.apply();
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        samsungConfig.applyLegacyAccounts();
      }

      if (samsungConfig.hasEmailAccounts() || samsungConfig.hasExchangeAccounts()) {
        KnoxStandardAccountManager.startIfEnabled(appContext);
      }
    }
  }
  
  /**
   * Any non-zero stored value counts as enabled.
   */
  public static boolean usesWinTypeStrings() {
	return (ClientProperties.getInt("use_win_type_strings", 0) != 0);
  }

  public static boolean usesPushHostAsDomain() {
	return (ClientProperties.getInt("push_host_as_domain", 0) != 0);
  }

  /**
   * A missing helper or an unavailable policy manager counts as compliant, so only an available
   * manager with an inactive admin fails.
   */
  public static boolean isDeviceAdminCompliant() {
    return (SessionController.deviceAdmin == null ||
      !SessionController.deviceAdmin.isManagerAvailable() ||
            SessionController.deviceAdmin.isAdminActive(
              new ComponentName(appContext, DeviceAdminController.class)));
  }
  
  /**
   * Like isPasswordSufficient, but it uses the admin's own sufficiency check instead of a quality
   * threshold. At API 29 and above it returns true, taking the same logging branch as an inactive
   * admin.
   */
  public static boolean isPasswordStrengthSufficient() {
    
    if(SessionController.deviceAdmin != null && SessionController.deviceAdmin.isManagerAvailable()) {
      ComponentName adminName = 
                       new ComponentName(appContext, DeviceAdminController.class);
      if (SessionController.deviceAdmin.isAdminActive(adminName) && Build.VERSION.SDK_INT < 29) {
        boolean active = SessionController.deviceAdmin.isPasswordSufficient();
        long passwordExpirationTimestamp = 
		            SessionController.deviceAdmin.getPasswordExpiration(adminName);
        long currentTimeStamp = System.currentTimeMillis();
        
        if(!active) {
          DebugLogger.info("Security", 
        		"Password is flagged as insufficient based on password strength or length");
          return false;
          
        } else if ((passwordExpirationTimestamp != 0) &&
                   (passwordExpirationTimestamp <= currentTimeStamp)) {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
          DebugLogger.info("Security", 
                        "Password is flagged as insufficient based on password expiration time. \n\t" +
                        "Current Time: " + sdf.format(new Date(currentTimeStamp)) +
                        " (" + currentTimeStamp + ")\n" + "\tExpiration Time: " +
                        sdf.format(new Date(passwordExpirationTimestamp)) + "(" + passwordExpirationTimestamp + ")");

          return false;
        }
        DebugLogger.info("Security", "Password is sufficient");
      } else { 
        DebugLogger.info("Security", 
                      "Password is reported as sufficient, since we're currently not a " +
                      "device admin and cannot enforce password policies.");
      }
    }
    // Assume everything is fine
    return true;
  }

  /**
   * isLocked reports a lock held by any thread, so callers outside the session thread also see
   * true while a session runs.
   */
  public static boolean isSessionActive() {
    boolean result = sessionLock.isLocked();
    DebugLogger.debug("Core", "isSessionActive:" + result);
    return result;
  }
  
}
