/*
 * Reads device identifiers and settings for requests. Secure and system settings come through the
 * ContentResolver taken at construction, a serial number comes from a chain of system property and
 * reflection lookups, and a sync device id comes from a series of policy sources. Every settings
 * read goes through readSetting, which needs both the Context and the ContentResolver (isReady).
 * Without them a read reports failure and the caller writes fallback text. getActiveSyncId tries
 * its sources in a fixed order and returns the first non-blank id; its last steps are an
 * IMEI-derived id for one device model, or null.
 */
package com.Android.Afaria.core.request;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.androidwork.pim.ExchangePolicy;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.knoxstandard.ExchangeAccountPolicy2;
import com.Android.Afaria.knoxstandard.KnoxPolicyManager;
import com.Android.Afaria.nitrodesk.NitrodeskCommands;
import com.Android.Afaria.nitrodesk.NitrodeskConfigurator;
import com.Android.Afaria.samsung.SamsungAccountService;
import com.Android.Afaria.samsung.SamsungInfoProxy;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.samsung.knox.KnoxContainerNotReadyException;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;
import com.Android.Afaria.tools.ReflectionUtils;
import com.Android.SamsungMMEP.SamsungMMEP.SamsungMMEP;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.jsoup.helper.StringUtil;

public class DeviceSettings {

    /**
     * Both fields stay null when constructed with a null Context; isReady then reports false and
     * every settings read fails.
     */
    private Context context = null;
    private ContentResolver contentResolver = null;

    /**
     * Uses the application context held by AfariaMain.
     */
    public DeviceSettings() {
        this(AfariaMain.getAppContext());
    }

    public DeviceSettings(Context context) {
        this.context = context;
        if (context != null) {
            this.contentResolver = context.getContentResolver();
        }
        // A missing context never makes construction throw; it is only logged, and later reads
        // return their fallbacks.
        if (!this.isReady()) {
            DebugLogger.logError("Requests", "DeviceSettings init failed no core Context and/or ContentResolver");
        }
    }


    /**
     * Copies a non-empty setting into settingValue and returns true. It returns false and leaves
     * settingValue untouched on null or empty arguments, a not-ready instance, or a missing or
     * empty setting, so callers must clear it themselves. isSecure chooses Settings.Secure over
     * Settings.System.
     */
    private boolean readSetting(String settingName, StringBuilder settingValue, boolean isSecure) {
        String settingStr;
        boolean success = false;
        if (settingValue != null
                && settingName != null
                && settingName.length() > 0
                && isReady()) {
            if (isSecure) {
                settingStr = Settings.Secure.getString(contentResolver, settingName);
            } else {
                settingStr = Settings.System.getString(contentResolver, settingName);
            }
            if ((settingStr != null) && (settingStr.length() > 0)) {
                // Clearing before appending replaces whatever text the caller passed in rather
                // than adding to it.
                settingValue.setLength(0);
                settingValue.append(settingStr);
                success = (settingValue.length() > 0);
            }
        }
        return success;
    }

    /**
     * Builds an EAS-style device id ("androidc" followed by a number derived from
     * a SHA-1 hash of the IMEI). Returns null when no IMEI is available.
     */
    private String getImeiBasedId(){
        try {
            final TelephonyManager telephonyManager =
                    (TelephonyManager)AfariaMain.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

            if(telephonyManager == null)
                return null;

            String imei = null;

            // From Android Q on the IMEI is not read, so imei stays null and the method returns
            // null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                imei = telephonyManager.getDeviceId();
            }

            if(imei != null && imei.length() > 0) {
                MessageDigest shaDigester = MessageDigest.getInstance("SHA-1");
                byte[] sha1hash;

                // The IMEI is hashed as UTF-8 bytes, and limit() is the encoded length, which
                // sizes the array exactly.
                ByteBuffer byteTemp = Charset.forName("UTF-8").encode(CharBuffer.wrap(imei));
                byte[] imeiBytes = new byte[byteTemp.limit()];
                byteTemp.get(imeiBytes);
                shaDigester.update(imeiBytes);

                sha1hash = shaDigester.digest();

                // The low four bits of the last digest byte pick an offset from 0 to 15, so the
                // four bytes read (offset up to offset+3, at most 18) stay inside the 20-byte
                // SHA-1 digest. For example, a last byte of 0x3A gives offset 10, and bytes 10
                // through 13 are used.
                int truncationIndex = sha1hash[19] & 0xf;

                // Masking the first byte with 0x7f clears the sign bit, so bin is between 0 and
                // 2147483647 and the id never holds a minus sign.
                int bin = (sha1hash[truncationIndex] & 0x7f) << 24
                        | (sha1hash[truncationIndex + 1] & 0xff) << 16
                        | (sha1hash[truncationIndex + 2] & 0xff) << 8
                        | (sha1hash[truncationIndex + 3] & 0xff);

                imei = "androidc" + Integer.toString(bin);

                return imei;
            }
        } catch (NoSuchAlgorithmException e) {
            DebugLogger.logDebug("Requests", "getActiveSyncIdForMotorolaTC55 - No Such Algorithm Error: " + e.getMessage());
        } catch (Exception e) {
            DebugLogger.logDebug("Requests", "getActiveSyncIdForMotorolaTC55 - Error: " + e.getMessage());
        }
        return null;
    }

    private boolean isReady() {
        return (this.context != null && this.contentResolver != null);
    }

    /**
     * Returns the ANDROID_ID secure setting, or "N/A" when it cannot be read.
     */
    public String getAndroidId() {

        StringBuilder androidId = new StringBuilder();
        if (!readSetting(Settings.Secure.ANDROID_ID, androidId, true)) {
            androidId.setLength(0);
            androidId.append("N/A");
        }
        return androidId.toString();
    }

    /**
     * Fills androidId with the setting or "N/A". Returns true when the read failed and false on
     * success. androidId must not be null, because the fallback writes to it.
     */
    public boolean readAndroidId(StringBuilder androidId) {
        boolean bFailed = false;

        if (!readSetting(Settings.Secure.ANDROID_ID, androidId, true)) {
            androidId.setLength(0);
            androidId.append("N/A");
            bFailed = true;
        }

        return bFailed;
    }

    /**
     * Delegates to getAndroidId, since retval starts null and the blank check always passes; the
     * result is the id or "N/A".
     */
    public String getAndroidIdOrNull() {
        String retval = null;

        if (StringUtil.isBlank(retval)) {
            retval = getAndroidId();
        }
        return retval;
    }

    /**
     * Always returns true. The builder ends as "Set" when the system setting exists and is not
     * "0", and as "Undefined" otherwise; for example "1" gives "Set", while "0" or a missing
     * setting gives "Undefined".
     */
    public boolean getLockPatternState(StringBuilder lockPatternState) {
        if (readSetting("lockscreen.patterneverchosen", lockPatternState, false)
                && (lockPatternState.toString().compareTo("0") != 0)) {
            lockPatternState.setLength(0);
            lockPatternState.append("Set");
        } else {
            lockPatternState.setLength(0);
            lockPatternState.append("Undefined");
        }
        return true;
    }

    /**
     * Tries sources in order, moving on while the value is blank or "unknown" in any case: the
     * ril.serialnumber property, ro.serialno, the wrapper owner when supported and enabled, the
     * Build.SERIAL field, then Build.getSerial. Returns null on Android Q and later, and null if
     * every source fails.
     */
    public String getSerialNumber() {
        String serialNo;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            serialNo = null;
            //We need to do some Reflection to find a serial number.
            //First we'll try the SystemProperties "ril.serialnumber"
            //We'll surround this in a try catch to prevent this
            //from throwing exceptions on reflection based errors causing us to crash.
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                // SystemProperties is not public SDK API, so it is reached by reflection. Any
                // failure leaves serialNo null and falls through to the next source.
                serialNo = (String) (get.invoke(c, "ril.serialnumber", null));
            } catch (Exception e) {
            }
            // isBlank is checked first so toLowerCase never runs on null.
            if (StringUtil.isBlank(serialNo) || "unknown".equals(serialNo.toLowerCase())) {
                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class, String.class);
                    serialNo = (String) (get.invoke(c, "ro.serialno", null));
                } catch (Exception e) {
                }
                if (StringUtil.isBlank(serialNo) || "unknown".equals(serialNo.toLowerCase())) {
                    SamsungPolicyHelper samsungHelper = new SamsungPolicyHelper();
                    if (samsungHelper.isAesSupported()) {
                        SamsungInfoProxy wrapper = samsungHelper.getBrowserWrapper();
                        if (wrapper != null && wrapper.isEnabled()) {
                            serialNo = wrapper.getOwner();
                        }
                    }
                    if (StringUtil.isBlank(serialNo) || "unknown".equals(serialNo.toLowerCase())) {
                        //Reflect out the "SERIAL" field of the Build class.
                        String fieldName = "SERIAL";
                        final Field field = ReflectionUtils.findField(android.os.Build.class, fieldName);
                        try {
                            serialNo = (String) ReflectionUtils.getFieldValue(android.os.Build.class, field);
                        } catch (Exception ex) {
                        }
                    }
                    if (StringUtil.isBlank(serialNo) || "unknown".equals(serialNo.toLowerCase())) {
                        try {
                            //Fall back to Build.getSerial() through reflection.
                            final Method getSerial = ReflectionHelper.findMethod(android.os.Build.class, "getSerial", new Class[0]);
                            serialNo = (String) ReflectionHelper.invokeMethod(context, getSerial);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // When the chain ends on this literal, the gsm.serial property replaces it. serialNo
            // is set to empty first, so a reflection failure returns an empty string rather than
            // the literal.
            if ("0123456789ABCDEF".equals(serialNo)) {
                serialNo = "";
                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class, String.class);
                    serialNo = (String) (get.invoke(c, "gsm.serial", null));
                } catch (Exception e) {
                }
            }
        } else {
            serialNo = null;
        }
        return serialNo;
    }

    //Looks up the ActiveSync device id from Android Work, Knox, NitroDesk
    //and the Samsung policies in turn.
    public String getActiveSyncId() {
        // Android Work: try the PIM device identifier, then the Gmail restrictions
        if (AndroidWorkHelper.isDeviceAdminForPackage()) {
            // The first non-blank value wins. Sources are tried in order: the work-profile PIM
            // identifier, the mail app restriction, the container exchange account, the
            // configurator device id, the policy or account service, then the IMEI-based id.
            ExchangePolicy pim = ExchangePolicy.newInstance();

            if (pim != null && !StringUtil.isBlank(pim.getDeviceIdentifier())) {
                String deviceIdentifier = pim.getDeviceIdentifier();

                DebugLogger.logInfo("Requests", "getActiveSyncID: pim.getDeviceIdentifier");
                return deviceIdentifier;
            }
            else {
                // If the restriction lookup throws, this stays "NotFound", so the search falls
                // through to the later sources.
                String activeSyncId = "NotFound";

                try {
                    ComponentName device_admin = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
                    DevicePolicyHelper devicePolicyManager = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
                    Bundle gmailRestrictions = devicePolicyManager.getApplicationRestrictions(device_admin, "com.google.android.gm");
                    // getCharSequence returns the default "NotFound" when the key is absent, so a
                    // missing entry is handled the same way as an exception.
                    activeSyncId = gmailRestrictions.getCharSequence("exchange_device_id", "NotFound").toString();
                }
                catch (Exception e) {
                    DebugLogger.logError("Requests", "Failed to retrieve the application ASID for Gmail.", e);
                }

                if (!activeSyncId.equals("NotFound")) {
                    return activeSyncId;
                }
            }
        }

        // Only KnoxContainerNotReadyException is caught here; if the container is not ready, the
        // search moves on.
        if (KnoxPolicyBase.isKnoxAvailable()) {
            KnoxPolicyBase knox = new KnoxPolicyBase();

            try {
                String activeSyncID = knox.getExchangeAccount().getDeviceId2();
                if (!StringUtil.isBlank(activeSyncID))
                {
                    DebugLogger.logInfo("Requests", "getActiveSyncID: kPB.getKnoxExchangePolicy");
                    return activeSyncID;
                }
            } catch (KnoxContainerNotReadyException e) {
                DebugLogger.logDebug("Requests", "Failure to get Knox activesync ID.");
            }
        }

        // Once entered, this branch always returns. The later sources are skipped whenever the
        // account config file exists or the remediation flag is set.
        if (NitrodeskConfigurator.hasAccountConfigFile() ||
                ClientProperties.getBoolean("Wiped_Nitro_Via_Remediation", false)) {
            String safeGuid = NitrodeskCommands.deviceId();

            // Locale.US keeps upper-casing independent of the device locale, so the id is the same
            // on every locale.
            safeGuid = safeGuid.toUpperCase(Locale.US);

            DebugLogger.logInfo("Requests", "getActiveSyncID: getSafeGUID");

            return safeGuid;
        }

        // The activation flag chooses between two exclusive paths: the policy manager's exchange
        // account policy, or the account service behind the helper.
        if (ClientProperties.getBoolean("SamsungElmActivated", false)) {
            KnoxPolicyManager goodKPM = new KnoxPolicyManager();
            if (goodKPM.isAvailable())
            {
                ExchangeAccountPolicy2 exchangeAccountPolicy = goodKPM.getExchangeAccountPolicy();
                if (exchangeAccountPolicy.isPolicyActive())
                {
                    String activesync_id = exchangeAccountPolicy.readDeviceId();
                    if (!StringUtil.isBlank(activesync_id))
                    {
                        DebugLogger.logInfo("Requests", "getActiveSyncID: exchangeAccountPolicy");
                        return activesync_id;
                    }
                }
            }
        } else {
            SamsungMMEP mmep = new SamsungMMEP(AfariaMain.getAppContext());
            // mmep is closed on both the early return and the fall-through, so each of these paths
            // releases it.
            mmep.open();

            SamsungPolicyHelper samsungHelper = new SamsungPolicyHelper();

            if (samsungHelper.isAesSupported()) {
                SamsungAccountService sa = samsungHelper.getRestrictionWrapper();
                if (sa.isSupported()) {
                    String adid = sa.getVersion();
                    if (!StringUtil.isBlank(adid)) {
                        mmep.close();
                        DebugLogger.logInfo("Requests", "getActiveSyncID: SEAP");

                        return adid;
                    }
                }
            }

            mmep.close();
        }

        // Manufacturer and model must match exactly, case included. For that device the
        // IMEI-derived id is returned even when it is null.
        if (Build.MANUFACTURER.equals("Motorola Solutions") && Build.MODEL.equals("TC55")) {
            DebugLogger.logInfo("Requests", "getActiveSyncID: TC55");
            return getImeiBasedId();
        }

        DebugLogger.logInfo("Requests", "getActiveSyncID: null");
        return null;
    }
}
