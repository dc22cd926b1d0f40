package com.Android.Afaria.samsung;

import android.content.Context;

import com.Android.Afaria.knoxstandard.KnoxStandard;

/**
 * The account-line helpers of the Knox container path; they are the device-wide (Knox Standard)
 * ones.
 */
public class KnoxUtils {

	/** A client certificate named by an account line, and what was read for it. */
	public static class ExchangeCertHolder {
		public byte[] certData;
		public String certPath;
		public String certPassword;
	}

	/** True for a non-empty value. */
	public static boolean isValid(String value) {
		return KnoxStandard.isNotEmpty(value);
	}

	public static String normalizeUuid(String uuid) {
		return KnoxStandard.normalizeUuid(uuid);
	}

	/**
	 * Reads the certificate the holder names; on return it holds the data and the (encrypted)
	 * password that go with it.
	 */
	public static boolean loadCertificate(ExchangeCertHolder holder, Context context) {
		KnoxStandard.CertificateData data = new KnoxStandard.CertificateData();
		data.source = holder.certPath;
		data.password = holder.certPassword;
		boolean loaded = KnoxStandard.loadExchangeCertificate(data, context);
		holder.certData = data.certBytes;
		holder.certPassword = data.password;
		return loaded;
	}
}
