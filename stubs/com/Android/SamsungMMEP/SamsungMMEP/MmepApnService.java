package com.Android.SamsungMMEP.SamsungMMEP;

import android.content.ComponentName;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the service interface of the "SamsungMMEP" companion app (vendor-distributed, served by no
 * registry): only the members the project calls. The first int of most methods is the handle from
 * getHandle() or the id from createApn()/createWifiProfile(). The results the companion hands back as the
 * project's own Parcelables are generic here, so that this file compiles against the Android SDK alone.
 * MmepSession.getService() hands out the working replacement (MmepStore) while the companion is present.
 */
public interface MmepApnService {
    // used by SamsungWifiAdmin
    boolean addNetworkProfile(int handle, int a1) throws RemoteException;
    boolean disableNetwork(int handle, String a1) throws RemoteException;
    boolean enableNetwork(int handle, String a1) throws RemoteException;
    boolean setCaCertificate(int handle, String a1, String a2) throws RemoteException;
    int getMaxNetworkCount(int handle) throws RemoteException;
    String getNetworkAddress(int handle, String a1) throws RemoteException;
    String getNetworkAlias(int handle, String a1) throws RemoteException;
    String getNetworkCertificate(int handle, String a1) throws RemoteException;
    String getNetworkConfig(int handle, String a1) throws RemoteException;
    String getNetworkKey(int handle, String a1) throws RemoteException;
    List<String> getNetworkList(int handle) throws RemoteException;
    String getNetworkMethod(int handle, String a1) throws RemoteException;
    String getNetworkName(int handle, String a1) throws RemoteException;
    String getNetworkOption(int handle, String a1) throws RemoteException;
    int getNetworkPriority(int handle, String a1) throws RemoteException;
    String getNetworkPriorityName(int handle, String a1) throws RemoteException;
    String getNetworkProtocol(int handle, String a1) throws RemoteException;
    String getNetworkStatus(int handle, String a1) throws RemoteException;
    String getNetworkValue(int handle, String a1) throws RemoteException;
    List<String> getProfileNames(int handle) throws RemoteException;
    int getWifiSecurityLevel(int handle) throws RemoteException;
    boolean hasNetwork(int handle, String a1) throws RemoteException;
    boolean isAutoConnectEnabled(int handle) throws RemoteException;
    boolean isNetworkAvailable(int handle, String a1) throws RemoteException;
    boolean isRoamingAllowed(int handle) throws RemoteException;
    boolean isWifiEnabled(int handle) throws RemoteException;
    boolean isWifiPolicyEnforced(int handle) throws RemoteException;
    boolean removeNetwork(int handle, String a1) throws RemoteException;
    boolean setAllowUserCreation(int handle, boolean a1) throws RemoteException;
    boolean setAllowUserPolicyChanges(int handle, boolean a1) throws RemoteException;
    boolean setAllowUserProfiles(int handle, boolean a1) throws RemoteException;
    boolean setCertificate(int handle, String a1, String a2) throws RemoteException;
    boolean setCredential(int handle, String a1, String a2) throws RemoteException;
    boolean setMinimumRequiredSecurity(int handle, int a1) throws RemoteException;
    boolean setNetworkAttribute(int handle, String a1, String a2) throws RemoteException;
    boolean setNetworkCertificate(int handle, String a1, String a2) throws RemoteException;
    boolean setNetworkEnabled(int handle, String a1, boolean a2) throws RemoteException;
    boolean setNetworkFlag(int handle, String a1, boolean a2) throws RemoteException;
    boolean setNetworkIdentity(int handle, String a1, String a2) throws RemoteException;
    boolean setNetworkMethod(int handle, String a1, String a2) throws RemoteException;
    boolean setNetworkOption(int handle, String a1, String a2) throws RemoteException;
    boolean setNetworkPrivateKey(int handle, String a1, String a2) throws RemoteException;
    boolean setNetworkProperty(int handle, String a1, String a2) throws RemoteException;
    boolean setNetworkProtocol(int handle, String a1, String a2) throws RemoteException;
    boolean setNetworkStatus(int handle, String a1, String a2) throws RemoteException;
    boolean setNetworkValue(int handle, String a1, String a2) throws RemoteException;
    boolean setPasswordHidden(int handle, boolean a1) throws RemoteException;
    boolean setPrivateKey(int handle, String a1, String a2) throws RemoteException;
    boolean setPromptCredentialsEnabled(int handle, boolean a1) throws RemoteException;
    boolean setSecurityLevel(int handle, String a1, int a2) throws RemoteException;
    boolean setTlsCertificateSecurityLevel(int handle, int a1) throws RemoteException;
    // used by AppControlManager
    boolean addAppSignature(int handle, String a1, byte[] a2) throws RemoteException;
    boolean addAppPermissionToBlackList(int handle, String a1) throws RemoteException;
    boolean removeAppPermissionFromBlackList(int handle, String a1) throws RemoteException;
    boolean addAppSignatureToBlackList(int handle, String a1) throws RemoteException;
    boolean removeAppSignatureFromBlackList(int handle, String a1) throws RemoteException;
    boolean setAsManagedApp(int handle, String a1) throws RemoteException;
    void enableAndroidBrowser(int handle) throws RemoteException;
    void disableAndroidBrowser(int handle) throws RemoteException;
    void enableYouTube(int handle) throws RemoteException;
    void disableYouTube(int handle) throws RemoteException;
    void enableVoiceDialer(int handle) throws RemoteException;
    void disableVoiceDialer(int handle) throws RemoteException;
    String[] addPackages(int handle, String[] a1, boolean a2) throws RemoteException;
    boolean checkMode(int handle, int a1) throws RemoteException;
    void clearAppControlLog(int handle) throws RemoteException;
    void disableAppControl(int handle) throws RemoteException;
    void disableMarket(int handle) throws RemoteException;
    void enableAppControl(int handle) throws RemoteException;
    void enableMarket(int handle) throws RemoteException;
    String[] getAllowedPackages(int handle) throws RemoteException;
    long getAppCount(int handle, String a1) throws RemoteException;
    long getAppDataUsage(int handle, String a1) throws RemoteException;
    <T extends Parcelable> List<T> getAppInfoByType(int handle, int a1) throws RemoteException;
    <T extends Parcelable> List<T> getAppInfoList(int handle, int a1, boolean a2) throws RemoteException;
    long getAppTraffic(int handle, String a1) throws RemoteException;
    long getAppUsageTime(int handle, String a1) throws RemoteException;
    <T extends Parcelable> List<T> getBlackList(int handle) throws RemoteException;
    String[] getBlackListPackages(int handle) throws RemoteException;
    <T extends Parcelable> List<T> getFilteredAppInfoList(int handle, int a1, boolean a2) throws RemoteException;
    String[] getHiddenPackages(int handle) throws RemoteException;
    <T extends Parcelable> T[] getManagedApps(int handle, String a1) throws RemoteException;
    <T extends Parcelable> List<T> getNetworkStats(int handle) throws RemoteException;
    <T extends Parcelable> List<T> getWhiteList(int handle) throws RemoteException;
    void hidePackage(int handle, String a1) throws RemoteException;
    boolean isBlackListed(int handle, String a1) throws RemoteException;
    boolean isEnabled(int handle) throws RemoteException;
    boolean isPackageBlackListed(int handle, String a1) throws RemoteException;
    boolean isPackageBlocked(int handle, String a1) throws RemoteException;
    boolean isPackageDisabled(int handle, String a1) throws RemoteException;
    boolean isPackageEnabledState(int handle, String a1) throws RemoteException;
    boolean isPackageFrozen(int handle, String a1) throws RemoteException;
    boolean isPackageLocked(int handle, String a1) throws RemoteException;
    boolean isPackageProtected(int handle, String a1) throws RemoteException;
    boolean isPackageRestricted(int handle, String a1) throws RemoteException;
    boolean isPackageTrusted(int handle, String a1) throws RemoteException;
    boolean isPackageUnknown(int handle, String a1) throws RemoteException;
    boolean isPackageWhiteListed(int handle, String a1) throws RemoteException;
    boolean removeFromBlackList(int handle, String a1) throws RemoteException;
    boolean removeFromWhiteList(int handle, String a1) throws RemoteException;
    void removeWhiteListed(int handle, String a1) throws RemoteException;
    void resetAppControl(int handle) throws RemoteException;
    void resetBlackList(int handle) throws RemoteException;
    void resetWhiteList(int handle) throws RemoteException;
    void setPackageAllowed(int handle, String a1, boolean a2) throws RemoteException;
    void setPackageBlocked(int handle, String a1, boolean a2) throws RemoteException;
    void setPackageEnabled(int handle, String a1, boolean a2) throws RemoteException;
    void setPackageHidden(int handle, String a1, boolean a2) throws RemoteException;
    void unblockPackage(int handle, String a1) throws RemoteException;
    void unhidePackage(int handle, String a1) throws RemoteException;
    // used by BooleanPolicyProxy
    boolean A(int handle, boolean a1) throws RemoteException;
    boolean aa(int handle, boolean a1) throws RemoteException;
    boolean ac(int handle, boolean a1) throws RemoteException;
    boolean ad(int handle, boolean a1) throws RemoteException;
    boolean af(int handle, boolean a1) throws RemoteException;
    boolean ar(int handle, boolean a1) throws RemoteException;
    boolean as(int handle, boolean a1) throws RemoteException;
    boolean aU(int handle) throws RemoteException;
    boolean au(int handle, boolean a1) throws RemoteException;
    boolean av(int handle, boolean a1) throws RemoteException;
    boolean aW(int handle) throws RemoteException;
    boolean aw(int handle, boolean a1) throws RemoteException;
    boolean aY(int handle) throws RemoteException;
    boolean aZ(int handle) throws RemoteException;
    boolean B(int handle, boolean a1) throws RemoteException;
    boolean ba(int handle) throws RemoteException;
    boolean bb(int handle) throws RemoteException;
    boolean bc(int handle) throws RemoteException;
    boolean bd(int handle) throws RemoteException;
    boolean be(int handle) throws RemoteException;
    boolean bY(int handle) throws RemoteException;
    boolean bZ(int handle) throws RemoteException;
    boolean ca(int handle) throws RemoteException;
    boolean D(int handle, boolean a1) throws RemoteException;
    boolean E(int handle, boolean a1) throws RemoteException;
    boolean F(int handle, boolean a1) throws RemoteException;
    boolean G(int handle, boolean a1) throws RemoteException;
    boolean H(int handle, boolean a1) throws RemoteException;
    boolean I(int handle, boolean a1) throws RemoteException;
    boolean L(int handle, boolean a1) throws RemoteException;
    boolean M(int handle, boolean a1) throws RemoteException;
    boolean N(int handle, boolean a1) throws RemoteException;
    boolean O(int handle, boolean a1) throws RemoteException;
    boolean P(int handle, boolean a1) throws RemoteException;
    boolean Q(int handle, boolean a1) throws RemoteException;
    boolean R(int handle, boolean a1) throws RemoteException;
    boolean S(int handle, boolean a1) throws RemoteException;
    boolean U(int handle, boolean a1) throws RemoteException;
    boolean V(int handle, boolean a1) throws RemoteException;
    boolean W(int handle, boolean a1) throws RemoteException;
    boolean X(int handle, boolean a1) throws RemoteException;
    boolean Y(int handle, boolean a1) throws RemoteException;
    boolean Z(int handle, boolean a1) throws RemoteException;
    // used by AccountServiceWrapper
    long addAccount(int handle, String a1, String a2, String a3, int a4, String a5, String a6, String a7, String a8, int a9, String a10, String a11, boolean a12, boolean a13, boolean a14, boolean a15, boolean a16, boolean a17, String a18, boolean a19) throws RemoteException;
    void applyChanges(int handle) throws RemoteException;
    boolean clearAccount(int handle, long a1) throws RemoteException;
    boolean deleteAccount(int handle, long a1) throws RemoteException;
    boolean disableBooleanSetting(int handle, boolean a1, long a2) throws RemoteException;
    boolean disableStringSetting(int handle, String a1, long a2) throws RemoteException;
    boolean enableBooleanSetting(int handle, boolean a1, long a2) throws RemoteException;
    boolean enableStringSetting(int handle, String a1, long a2) throws RemoteException;
    long getAccountId(int handle, String a1, String a2, String a3) throws RemoteException;
    boolean lockBooleanSetting(int handle, boolean a1, long a2) throws RemoteException;
    boolean lockStringSetting(int handle, String a1, long a2) throws RemoteException;
    boolean removeBooleanSetting(int handle, boolean a1, long a2) throws RemoteException;
    boolean removeIntSetting(int handle, int a1, long a2) throws RemoteException;
    boolean removeStringSetting(int handle, String a1, long a2) throws RemoteException;
    boolean resetStringSetting(int handle, String a1, long a2) throws RemoteException;
    boolean setBooleanSetting(int handle, boolean a1, long a2) throws RemoteException;
    boolean setIntSetting(int handle, int a1, long a2) throws RemoteException;
    boolean setStringSetting(int handle, String a1, long a2) throws RemoteException;
    boolean unlockStringSetting(int handle, String a1, long a2) throws RemoteException;
    boolean updateBooleanSetting(int handle, boolean a1, long a2) throws RemoteException;
    boolean updateIntSetting(int handle, int a1, long a2) throws RemoteException;
    boolean updateStringSetting(int handle, String a1, long a2) throws RemoteException;
    boolean wipeStringSetting(int handle, String a1, long a2) throws RemoteException;
    // used by SamsungAccountService
    long addAccount(int handle, String a1, String a2, String a3, String a4, int a5, int a6, boolean a7, String a8, String a9, String a10, boolean a11, boolean a12, String a13, boolean a14, boolean a15, boolean a16, String a17, String a18) throws RemoteException;
    long addAccountWithDetails(int handle, String a1, String a2, String a3, String a4, int a5, int a6, boolean a7, String a8, String a9, String a10, boolean a11, boolean a12, String a13, boolean a14, boolean a15, boolean a16, String a17, String a18, int a19, int a20, int a21, int a22, int a23, int a24, int a25, int a26, boolean a27, int a28, int a29, byte[] a30, String a31) throws RemoteException;
    boolean applyFlags(int handle, boolean a1, boolean a2, boolean a3, boolean a4, long a5) throws RemoteException;
    boolean checkStatus(int handle, int a1, int a2, int a3, long a4) throws RemoteException;
    boolean clearEntry(int handle, long a1) throws RemoteException;
    boolean disableFlag(int handle, boolean a1, long a2) throws RemoteException;
    boolean enableFlag(int handle, boolean a1, long a2) throws RemoteException;
    String getVersion(int handle) throws RemoteException;
    boolean isActive(int handle, long a1) throws RemoteException;
    boolean isSupported(int handle) throws RemoteException;
    long queryId(int handle, String a1, String a2, String a3) throws RemoteException;
    long queryIdSince(int handle, String a1, String a2, String a3, String a4, long a5) throws RemoteException;
    boolean removeBooleanValue(int handle, boolean a1, long a2) throws RemoteException;
    boolean removeIntValue(int handle, int a1, long a2) throws RemoteException;
    boolean removeNamedEntry(int handle, String a1, long a2) throws RemoteException;
    boolean removeStatus(int handle, int a1, int a2, int a3, long a4) throws RemoteException;
    boolean removeStringValue(int handle, String a1, long a2) throws RemoteException;
    void resetAll(int handle) throws RemoteException;
    void setBooleanValue(int handle, boolean a1, long a2) throws RemoteException;
    void setBytesValue(int handle, byte[] a1, String a2, long a3) throws RemoteException;
    void setIntValue(int handle, int a1, long a2) throws RemoteException;
    void setPolicyValue(int handle, String a1, long a2) throws RemoteException;
    // used by AdminPolicyProxy
    boolean a(int handle, String a1, byte[] a2, String a3, String a4) throws RemoteException;
    boolean ag(int handle, String a1) throws RemoteException;
    boolean ah(int handle, String a1) throws RemoteException;
    boolean ai(int handle, String a1) throws RemoteException;
    List<String> aj(int handle, String a1) throws RemoteException;
    void aj(int handle, boolean a1) throws RemoteException;
    void ak(int handle, boolean a1) throws RemoteException;
    boolean bj(int handle) throws RemoteException;
    boolean bk(int handle) throws RemoteException;
    boolean bl(int handle) throws RemoteException;
    <T extends Parcelable> List<T> bm(int handle) throws RemoteException;
    int bn(int handle) throws RemoteException;
    boolean bo(int handle) throws RemoteException;
    <T extends Parcelable> T br(int handle, String a1) throws RemoteException;
    void c(int handle, ComponentName a1, boolean a2) throws RemoteException;
    void c(int handle, String a1, byte[] a2) throws RemoteException;
    void d(int handle, ComponentName a1, boolean a2) throws RemoteException;
    boolean e(int handle, String a1, String a2) throws RemoteException;
    boolean k(int handle, int a1) throws RemoteException;
    // used by SamsungApnSettings
    int createApn() throws RemoteException;
    void setAccountId(int handle, long a1) throws RemoteException;
    void setApn(int handle, String a1) throws RemoteException;
    void setAuthType(int handle, int a1) throws RemoteException;
    void setBearer(int handle, int a1) throws RemoteException;
    void setMcc(int handle, String a1) throws RemoteException;
    void setMmsc(int handle, String a1) throws RemoteException;
    void setMmsProxy(int handle, String a1) throws RemoteException;
    void setMnc(int handle, String a1) throws RemoteException;
    void setName(int handle, String a1) throws RemoteException;
    void setPassword(int handle, String a1) throws RemoteException;
    void setPort(int handle, String a1) throws RemoteException;
    void setProxy(int handle, String a1) throws RemoteException;
    void setServer(int handle, String a1) throws RemoteException;
    void setType(int handle, String a1) throws RemoteException;
    void setUsername(int handle, String a1) throws RemoteException;
    // used by FeatureManager
    boolean isPolicyActive(int handle) throws RemoteException;
    boolean isPolicyAllowed(int handle) throws RemoteException;
    boolean isPolicyEnabled(int handle) throws RemoteException;
    boolean isPolicyLocked(int handle) throws RemoteException;
    boolean isPolicySet(int handle) throws RemoteException;
    boolean isPolicyVisible(int handle) throws RemoteException;
    boolean setFlagA(int handle, boolean a1) throws RemoteException;
    boolean setFlagB(int handle, boolean a1) throws RemoteException;
    boolean setFlagC(int handle, boolean a1) throws RemoteException;
    boolean setFlagD(int handle, boolean a1) throws RemoteException;
    boolean setFlagE(int handle, boolean a1) throws RemoteException;
    boolean setFlagF(int handle, boolean a1) throws RemoteException;
    boolean setFlagG(int handle, boolean a1) throws RemoteException;
    boolean setFlagWithLevel(int handle, boolean a1, int a2) throws RemoteException;
    boolean setLevel(int handle, int a1) throws RemoteException;
    // used by SamsungDataPolicy
    void applyPolicyFlag(int handle, boolean a1) throws RemoteException;
    void applyPolicyOption(int handle, boolean a1) throws RemoteException;
    boolean setPolicyActive(int handle, boolean a1) throws RemoteException;
    boolean setPolicyAllowed(int handle, boolean a1) throws RemoteException;
    boolean setPolicyBlocked(int handle, boolean a1) throws RemoteException;
    boolean setPolicyEnabled(int handle, boolean a1) throws RemoteException;
    boolean setPolicyLocked(int handle, boolean a1) throws RemoteException;
    boolean setPolicyVisible(int handle, boolean a1) throws RemoteException;
    void storeBytes(int handle, byte[] a1) throws RemoteException;
    void storeBytesWithKey(int handle, byte[] a1, String a2) throws RemoteException;
    void storeData(int handle, String a1, byte[] a2) throws RemoteException;
    // used by SamsungPolicyProxy
    boolean isBluetoothAllowed(int handle) throws RemoteException;
    boolean isBrowserAllowed(int handle) throws RemoteException;
    boolean isCameraAllowed(int handle) throws RemoteException;
    boolean isMicrophoneAllowed(int handle) throws RemoteException;
    boolean isScreenCaptureAllowed(int handle) throws RemoteException;
    boolean isWifiAllowed(int handle) throws RemoteException;
    boolean setBluetoothAllowed(int handle, boolean a1) throws RemoteException;
    boolean setBrowserAllowed(int handle, boolean a1) throws RemoteException;
    boolean setCameraAllowed(int handle, boolean a1) throws RemoteException;
    boolean setMicrophoneAllowed(int handle, boolean a1) throws RemoteException;
    boolean setWifiAllowed(int handle, boolean a1) throws RemoteException;
    // used by SamsungPolicyHelper
    void clearAdminPermission(int handle, ComponentName a1, int a2) throws RemoteException;
    int getApiVersion(int handle) throws RemoteException;
    int getHandle() throws RemoteException;
    boolean isAdminActive(int handle) throws RemoteException;
    boolean isAesSupported(int handle) throws RemoteException;
    void setAdminComponent(int handle, ComponentName a1) throws RemoteException;
    void setAdminPermission(int handle, ComponentName a1, int a2) throws RemoteException;
    boolean setFeatureEnabled(int handle, boolean a1) throws RemoteException;
    boolean setFeatureEnabledWithTag(int handle, boolean a1, String a2) throws RemoteException;
    void setLicenseKey(int handle, String a1) throws RemoteException;
    // used by SamsungInfoProxy
    String getKey(int handle) throws RemoteException;
    String getLabel(int handle) throws RemoteException;
    String getName(int handle) throws RemoteException;
    String getOwner(int handle) throws RemoteException;
    String getPolicy(int handle) throws RemoteException;
    String getSerialNumber(int handle) throws RemoteException;
    String getStatus(int handle) throws RemoteException;
    boolean isLocked(int handle) throws RemoteException;
    // used by SamsungCertificateManager
    String[] getCertificateAliases(int handle) throws RemoteException;
    String getCertificateIssuer(int handle, String a1) throws RemoteException;
    String getCertificateSubject(int handle, String a1) throws RemoteException;
    String getCertificateType(int handle, String a1) throws RemoteException;
    String getCertificateValue(int handle, String a1) throws RemoteException;
    boolean hasCertificate(int handle, String a1) throws RemoteException;
    boolean isCertificateStoreEnabled(int handle) throws RemoteException;
    // used by SamsungComponentPolicy
    void addComponentState(int handle, ComponentName a1, int a2) throws RemoteException;
    void addToAllowList(int handle, String a1) throws RemoteException;
    int getStatusCode(int handle) throws RemoteException;
    boolean isActive(int handle) throws RemoteException;
    boolean isAllowed(int handle) throws RemoteException;
    boolean isEnabledFor(int handle, int a1) throws RemoteException;
    void removeComponentState(int handle, ComponentName a1, int a2) throws RemoteException;
    // used by ScreenPolicyProxy
    void ag(int handle, boolean a1) throws RemoteException;
    void ah(int handle, boolean a1) throws RemoteException;
    void ai(int handle, boolean a1) throws RemoteException;
    boolean bf(int handle) throws RemoteException;
    boolean bg(int handle) throws RemoteException;
    boolean bh(int handle) throws RemoteException;
    boolean bi(int handle) throws RemoteException;
    // used by ApnManager
    long addApn(int handle, int a1) throws RemoteException;
    boolean deleteApn(int handle, long a1) throws RemoteException;
    <T extends Parcelable> T getApn(int handle, long a1) throws RemoteException;
    <T extends Parcelable> T getDefaultApn(int handle) throws RemoteException;
    boolean isApnLocked(int handle) throws RemoteException;
    boolean updateApn(int handle, int a1) throws RemoteException;
    // used by MmepManager
    void activateAdmin() throws RemoteException;
    int getInstalledVersion() throws RemoteException;
    boolean isAdminActive() throws RemoteException;
    void removeActiveAdmin(int handle, ComponentName a1) throws RemoteException;
    void requestUpgrade(String a0, String a1) throws RemoteException;
    // used by CommandProcessor
    void lockDevice() throws RemoteException;
    boolean unlockDevice() throws RemoteException;
    void userLock() throws RemoteException;
    void wipeAllData() throws RemoteException;
    // used by SamsungSecurityService
    boolean checkPair(int handle, String a1, String a2) throws RemoteException;
    List<String> getNames(int handle) throws RemoteException;
    boolean isSet(int handle) throws RemoteException;
    boolean setFlag(int handle, boolean a1) throws RemoteException;
    // used by SamsungWifiAdminProfile
    int createWifiProfile() throws RemoteException;
    String getWifiProfileName(int handle) throws RemoteException;
    void setWifiProfileName(int handle, String a1) throws RemoteException;
    void setWifiProfileValue(int handle, String a1) throws RemoteException;
    // used by SamsungPackageService
    boolean isPackageAllowed(int handle, String a1) throws RemoteException;
    List<String> listPackages(int handle) throws RemoteException;
    void setPackageFlag(int handle, String a1, boolean a2) throws RemoteException;
    // used by SamsungEnterpriseVpnConnection
    // used by SamsungReadyPolicy
    boolean isReady(int handle) throws RemoteException;
    boolean setReady(int handle, boolean a1) throws RemoteException;
    // used by SamsungCertificateInfo
    <T extends Parcelable> T getCertificateInfo(int handle) throws RemoteException;
    // used by SamsungSupport
    boolean isSupported() throws RemoteException;
    // enrollment/CheckinAgent (via MmepSession.getInstance()) (1)
    List<ComponentName> getActiveAdmins() throws RemoteException;
    // used by SamsungEnterpriseVpnConnection
    int createVpnConnection() throws RemoteException;
    byte[] getVpnConnectionData(int handle) throws RemoteException;
}
