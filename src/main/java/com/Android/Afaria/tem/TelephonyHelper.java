package com.Android.Afaria.tem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.Android.Afaria.tools.DebugLogger;

/**
 * A singleton provider for device telephony info.
 */
public class TelephonyHelper {
    private final Context context;
    private static TelephonyHelper instance = null;
    private final TelephonyManager telephonyManager;
    private String imsi;
    private String msisdn;

    private TelephonyHelper(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.imsi = null;
        this.msisdn = null;        
        this.context = context;
    }

    /**
     * Folds MCCs that share a country into one value so they compare equal, e.g. 311 and 316 both
     * give 310, 235 gives 234. Any MCC not listed is returned unchanged.
     */
    private int countryFromMcc(int mcc) {
        DebugLogger.logInfo("TEM", "countryFromMcc: " + mcc);
        switch (mcc) {
            case 234 :
                return 234;
            case 235 :
                return 234;

            case 310 :
                return 310;
            case 311 :
                return 310;
            case 312 :
                return 310;
            case 313 :
                return 310;
            case 314 :
                return 310;
            case 315 :
                return 310;
            case 316 :
                return 310;

            case 404 :
                return 404;
            case 405 :
                return 404;
            case 440 :
                return 440;
            case 441 :
                return 440;
            case 460 :
                return 460;
            case 461 :
                return 460;
        }
        return mcc;
    }

    // get the singleton instance
    // returns null if assigned context is null.
    public static TelephonyHelper getInstance(Context context) {
        // The first non-null context creates the instance and later calls ignore their context. A
        // null context before that returns null.
        if ((instance == null) && (context != null)) {
            instance = new TelephonyHelper(context);
        }
        return instance;
    }

    private void saveImsi(String s) {
        SharedPreferences prefs = context.getSharedPreferences("TelephonyInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("imsi", s);
        // commit() writes synchronously, so the value is on disk before getStoredImsi() can read
        // it.
        editor.commit();
    }

    private void saveMsisdn(String s) {
        SharedPreferences prefs = context.getSharedPreferences("TelephonyInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("msisdn", s);
        editor.commit();
    }

    /* Gets the International Mobile Subscriber Identity (IMSI)
     * retrieves it from the telephony manager the first time and
     * caches it. If no IMSI is available, the stored value is returned.
     * A too short IMSI is extended with the MSISDN digits or the IMEI;
     * if neither is available it will return null
    */

    public String getImsi() {
        // Stays "" on API 29 and higher, so that path always falls through to the stored IMSI.
        String retVal = "";

        // if we already read it, don't re-read it.
        // Can return null if no info is available.

        try {
            if (imsi != null) {
                retVal = imsi;
            } else {
                // API Level 29 (Android 10) or higher cant access subscriber id
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    retVal = telephonyManager.getSubscriberId();
                }

                // A missing IMSI is not cached in memory, so every call asks the telephony manager
                // again until one is found.
                if ((retVal == null) || retVal.equals("")) {
                    DebugLogger.logError("TEM", "Error: No IMSI found - unknown subscriber.");
                    // IMSI not available.
                    // Need to see if we got it before (cached)
                    return getStoredImsi();
                } else {
                    // Values shorter than 10 characters get a suffix. The MSISDN is tried first,
                    // then the IMEI. Example: "12345" with line number "+1 (23) 45" becomes
                    // "12345N12345".
                    if (retVal.length() < 10) {
                        // invalid IMSI returned. Use supplemental keys.
                        DebugLogger.logError("TEM","Error: Invalid IMSI returned as " + retVal + ". - Bug BZ35809 unsupported Firmware.");
                        String msisdn = telephonyManager.getLine1Number();
                        // remove any non-digits that were injected into the msisdn
                        StringBuilder stringBuilder = new StringBuilder();
                        // Only ASCII digits are kept, so a number made only of punctuation counts
                        // as empty and the IMEI is used.
                        for (int i = 0; (msisdn != null) && (i < msisdn.length()); i++) {
                            char ch = msisdn.charAt(i);
                            if(ch >= '0'&& ch <='9')
                                stringBuilder.append(msisdn.charAt(i));
                        }
                        msisdn = stringBuilder.toString();

                        if(msisdn.length() > 0){  // tag it with N to indicate it was msisdn
                            retVal = retVal + "N" + msisdn;
                        } else {
                            String imei = telephonyManager.getDeviceId();
                            if ((imei == null) || (imei.length() == 0)) {
                                DebugLogger.logError("TEM", "Error: No IMEI found.");
                                // Nothing is cached on this path, so the next call tries all
                                // sources again.
                                return null;
                            } else{// tag it with E to indicate imei
                                retVal = retVal + "E" + imei;
                            }
                        }
                    }

                    // cache this value in storage preferences

                    imsi = retVal;
                    // Only the final value, with its N or E suffix, is cached and saved. Later
                    // calls return it without asking the telephony manager.
                    saveImsi(imsi);
                }
            }
        }catch (SecurityException exception){
            // After this, imsi is returned as it stands, which is null if nothing was cached
            // earlier.
            DebugLogger.logError("TEM", "Device doesnt have READ_PHONE_STATE permission and app target Android 10 or higher", exception);
        }

        return imsi;
    }

    /* Gets the Mobile Station International Subscriber Directory Number (MSISDN)
  * retrieves it from the telephony manager the first time and
  * caches it.
  * This is not always on the SIM.
 */

    public String getMsisdn() {
        String retVal = "";

        // if we already read it, don't re-read it.
        // Can return null if no info is available.

        if (msisdn != null) {
            retVal = msisdn;
        } else {

            retVal = telephonyManager.getLine1Number();
            // Only null falls back to the stored value. An empty line number is cached and saved
            // as it is.
            if (retVal == null) {
                DebugLogger.logWarning("TEM", "Warning: No Msisdn found - Phone number not included on SIM.");
                // not in SIM so msisdn not available.
                // Need to see if we got it before (cached)
                return getStoredMsisdn();
              } else {
                // cache this value in storage preferences
                msisdn = retVal;
                saveMsisdn(msisdn);
            }
        }
        return msisdn;
    }

    /* Retrieves the name of the network operator.
 */

    public String getNetworkOperatorName() {
        String networkOperatorName = telephonyManager.getNetworkOperatorName();

        if (networkOperatorName == null) {
            DebugLogger.logError("TEM", "Error: No network operator name found. Device offline or CDMA.");
        }

        return networkOperatorName;
    }

    /* Retrieves the MCC and MNC.
 * network operator string is: MCC+MNC 3 digit MCC, 2 to 3 MNC digits.
 */

    public OperatorInfo getMccMnc() {
        // Expected form is MCC followed by MNC, e.g. "310260" gives mcc 310 and mnc 260, and
        // "23415" gives 234 and 15.
        String networkOperator = telephonyManager.getNetworkOperator();
        OperatorInfo opInfo = new OperatorInfo();

        // On any failure the OperatorInfo comes back exactly as constructed, with roaming unset.
        if (networkOperator == null) {
            DebugLogger.logError("TEM", "Error: No network operator found. Device offline or CDMA.");
            return opInfo;
        }

        DebugLogger.logDebug("TEM", "getNetworkOperator : " + networkOperator);
        
                                  // Must be 5 or 6 digits. 3 MCC, 2 or 3 MNC.
        if ((networkOperator.length() < 5) || (networkOperator.length() > 6)) {
            DebugLogger.logError("TEM", "Error: Invalid network operator string " + networkOperator + ".");
        } else {

            String mcc;
            String mnc;

            try {
                mcc = networkOperator.substring(0, 3);
                // The MNC is parsed as a number, so leading zeros are lost: "31001" gives mnc 1.
                mnc = networkOperator.substring(3);

                opInfo.mcc = Integer.parseInt(mcc);
                opInfo.mnc = Integer.parseInt(mnc);
                // The roaming flag is set only after both parts parse.
                opInfo.roaming = telephonyManager.isNetworkRoaming();
            } catch (NumberFormatException e) {
                DebugLogger.logError("TEM", "Error: Unable to parse NetworkOperator string " + networkOperator + ".");
            }
        }
        return opInfo;
    }

    /* Retrieves the Network Type Code - not enums.
 */

    public int getNetworkTypeCode() {
        // These codes are a separate numbering from the TelephonyManager constants. Any type not
        // listed, including newer ones, returns 0.
        int retVal = 0;  // 0 reserved for unassigned.

        int networkType = telephonyManager.getNetworkType();

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN :
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS :
                retVal = 5;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE :
                retVal = 7;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS :
                retVal = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA :
                retVal = 16;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0 :
                retVal = 17;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A :
                retVal = 18;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT :
                retVal = 19;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA :
                retVal = 13;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA :
                retVal = 14;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                retVal = 15;
                break;
        }

        return retVal;
    }

    /* Is roaming - the network roaming flag is confirmed by comparing
  * the country of the network MCC with the country of the IMSI MCC.
 */

    public boolean isDeviceRoaming() {
        boolean retVal = false;
        OperatorInfo opInfo;

        retVal = telephonyManager.isNetworkRoaming();
        int imsiCountry = 0; // invalid MCC
        // The MCC cross-check runs only when the network reports roaming, so this method never
        // reports roaming on its own.
        if (retVal) {
            // phone may report the wrong MCC so going to test it
            opInfo = getMccMnc();

            String imsi = getImsi();
            try {
                // The MCC is the first three characters. This still holds when getImsi() has added
                // an N or E suffix.
                if ((imsi != null) && (imsi.length() > 2)) {
                    // With no IMSI, or one shorter than 3 characters, imsiCountry stays 0 and is
                    // compared as it is.
                    imsiCountry = Integer.parseInt(imsi.substring(0, 3));
                }
            } catch (NumberFormatException e) {
                DebugLogger.logError("TEM", "Error: isDeviceRoaming ex: " + e.getMessage());
                return retVal; // unparsable IMSI country: treat as roaming
            }

            // Example: network MCC 311 with IMSI MCC 310 maps to 310 on both sides, so the device
            // is treated as not roaming.
            if (countryFromMcc(opInfo.mcc) != countryFromMcc(imsiCountry)) {
                retVal = true;
            } else {
                retVal = false; // network and SIM are in the same country
            }

        }
        return retVal;
    }

    /* Retrieves the Cell ID - -1 if not found
 */
    public int getCellId() {
        int retVal = -1;  // assigned or -1 if not found
        int gsmCID;
        int cdmaBSID;

        int phoneType = telephonyManager.getPhoneType();

        /*
     * This code will retrieve the CID if the type is GSM/3GPP (type 1).
     * For CDMA phones (type 2), this method will retrieve the base station ID.
         */
        if (TelephonyManager.PHONE_TYPE_GSM == phoneType) { // 1
            // get to CELLID
            GsmCellLocation gsmLocation = (GsmCellLocation) telephonyManager.getCellLocation();
            if (gsmLocation == null) {
                DebugLogger.logError("TEM", "Error: Unable to retrieve CellID, unknown location.");
                return -1;
            }
            gsmCID = gsmLocation.getCid();
            // -1 is logged but still returned, which matches the "not found" value.
            if (-1 == gsmCID)
                DebugLogger.logError("TEM", "Error: Unable to retrieve CellID, no CellID for position.");
            retVal = gsmCID;
        } else if (TelephonyManager.PHONE_TYPE_CDMA == phoneType) {  // 2
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
            if (cdmaLocation == null) {
                DebugLogger.logError("TEM", "Error: Unable to retrieve CellID, unknown location.");
                return -1;
            }
            cdmaBSID = cdmaLocation.getBaseStationId();
            if (-1 == cdmaBSID)
                DebugLogger.logError("TEM", "Error: Unable to retrieve CellID, no CellID for position.");
            retVal = cdmaBSID;
        } else {
            // Phone types other than GSM and CDMA leave retVal at -1.
            DebugLogger.logError("TEM", "Error: Unknown phone type " + Integer.toString(phoneType) + " - not GSM/3GPP/CDMA so unable to process CellId");
        }

        return retVal;
    }

    public String getStoredImsi() {
        SharedPreferences prefs = context.getSharedPreferences("TelephonyInfo", Context.MODE_PRIVATE);
        // Returns null if no IMSI was ever saved.
        return prefs.getString("imsi", null);
    }

    public String getStoredMsisdn() {
        SharedPreferences prefs = context.getSharedPreferences("TelephonyInfo", Context.MODE_PRIVATE);
        return prefs.getString("msisdn", null);
    }
}
