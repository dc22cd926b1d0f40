/*
 * Builds NetworkInfo2 and Subscriber records from TelephonyHelper. A mccmnc.txt file in an
 * AfariaTest folder on external storage overrides the real operator with a roaming network read
 * from that file. The overloads without a context pass null to TelephonyHelper.getInstance.
 */
package com.Android.Afaria.tem;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import com.Android.Afaria.tools.DebugLogger;

import unnamed.NetworkInfo2;
import unnamed.Subscriber;

public class NetworkInfoHelper {

	public static NetworkInfo2 getNetworkInfo() {
		return getNetworkInfo(null);
	}

	public static NetworkInfo2 getNetworkInfo(Context context) {
		return buildNetworkInfo(TelephonyHelper.getInstance(context));
	}

	/**
	 * The file override wins; otherwise MCC and MNC come from telephony as integers turned into
	 * strings, and roaming comes from the device.
	 */
	private static NetworkInfo2 buildNetworkInfo(TelephonyHelper telephony) {

		NetworkInfo2 networkinfo = readFakeNetworkInfo();
		if (networkinfo != null) {
			return networkinfo;
		}

		OperatorInfo opInfo = telephony.getMccMnc();

		DebugLogger.logDebug("TEM", "NetworkInfo: [MCC]" + opInfo.mcc
				+ ",[MNC]" + opInfo.mnc);

		networkinfo = new NetworkInfo2();
		networkinfo.mcc = String.valueOf(opInfo.mcc);
		networkinfo.mnc = String.valueOf(opInfo.mnc);

		// Check if the device is roaming

		networkinfo.roaming = telephony.isDeviceRoaming();

		DebugLogger.logDebug("TEM", "NetworkInfo: [Roaming]"
				+ networkinfo.roaming);

		return networkinfo;
	}

	/**
	 * Returns fixed MCC "1" and MNC "2" without consulting telephony; roaming is not set here.
	 */
	public static NetworkInfo2 getDefaultNetworkInfo() {

		NetworkInfo2 networkInfo = new NetworkInfo2();

		networkInfo.mcc = "1";
		networkInfo.mnc = "2";

		DebugLogger.logDebug("TEM", "NetworkInfo: [MCC]" + networkInfo.mcc
				+ ",[MNC]" + networkInfo.mnc);

		return networkInfo;
	}

	public static Subscriber getSubscriber(Context context) {
		return buildSubscriber(TelephonyHelper.getInstance(context));
	}

	/**
	 * IMSI and MSISDN are fetched twice, once for the log and once for the record.
	 */
	private static Subscriber buildSubscriber(TelephonyHelper telephony) {

		DebugLogger.logDebug("TEM", "Subscriber: [IMSI]"
				+ telephony.getImsi() + ",[Msisdn]"
				+ telephony.getMsisdn());

		Subscriber subscriber = new Subscriber();
		subscriber.imsi = telephony.getImsi();
		subscriber.ownTelNumber = telephony.getMsisdn();

		return subscriber;
	}

	public static int getCellId() {
		return TelephonyHelper.getInstance(null).getCellId();
	}

	public static Subscriber getDefaultSubscriber() {
		return buildSubscriber(TelephonyHelper.getInstance(null));
	}

	public static int getNetworkTypeCode() {
		return TelephonyHelper.getInstance(null).getNetworkTypeCode();
	}

	/**
	 * Returns null when external storage has no root; the file itself may still not exist.
	 */
	public static File getFakeNetworkFile() {
		final File sdcardRoot = Environment.getExternalStorageDirectory();
		if (null != sdcardRoot) {
			final String path = sdcardRoot.getAbsolutePath() + "/AfariaTest";
			final File fakeNetworkFile = new File(path, "mccmnc.txt");
			return fakeNetworkFile;
		}
		return null;
	}

	public static boolean hasFakeNetworkFile() {
		final File fakeNetworkFile = getFakeNetworkFile();
		if (null != fakeNetworkFile) {
			return fakeNetworkFile.exists();
		}
		return false;
	}

	/**
	 * Reads only the first line, split at the first slash, so "310/260" gives MCC "310" and MNC
	 * "260". A line with no slash or a leading slash returns null and telephony is used instead.
	 * An empty file makes readLine return null, and the resulting exception is caught below.
	 */
	private static NetworkInfo2 readFakeNetworkInfo() {

		try {
			if (hasFakeNetworkFile()) {
				BufferedReader reader = null;
				File fakeNetworkFile = getFakeNetworkFile();
				try {
					reader = new BufferedReader(
							new java.io.FileReader(fakeNetworkFile));
					String line = reader.readLine();
					int index = line.indexOf('/');
					if (index > 0) {
						NetworkInfo2 networkinfo = new NetworkInfo2();
						networkinfo.mcc = line.substring(0, index);
						networkinfo.mnc = line.substring(index + 1,
								line.length());

						// A fake network file always reports roaming
						networkinfo.roaming = true;

						DebugLogger.logDebug(
								"TEM",
								"fakeRoamingNetworkInfo: [MCC]"
										+ networkinfo.mcc + ",[MNC]"
										+ networkinfo.mnc);
						DebugLogger.logDebug("TEM",
								"fakeRoamingNetworkInfo: [Roaming]"
										+ networkinfo.roaming);

						return networkinfo;
					}
				} catch (Exception e) {
					DebugLogger.logDebug("TEM",
							"fakeRoamingNetworkInfo: exception "
									+ e.getMessage());
				} finally {
					if (reader != null) {
						reader.close();
					}
				}

			}

		} catch (IOException e) {
			DebugLogger.logDebug("TEM",
					"fakeRoamingNetworkInfo: exception " + e.getMessage());
		}

		return null;
	}
}
