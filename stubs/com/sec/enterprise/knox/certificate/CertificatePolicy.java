package com.sec.enterprise.knox.certificate;

import android.content.Context;

import com.samsung.android.knox.SamsungDeviceStandIn;
import com.samsung.android.knox.StandInPolicy;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Samsung's Knox CertificatePolicy (Knox SDK, not served by any registry): keeps the
 * trusted and untrusted certificate lists, the revocation/OCSP checks per package and the
 * validation flags it is told. Absent device: getInstance throws.
 */
public class CertificatePolicy extends StandInPolicy
{
	public static CertificatePolicy getInstance(Context context) { return SamsungDeviceStandIn.get(CertificatePolicy.class); }

	private boolean add(String name, List<X509Certificate> certs)
	{
		if (certs == null) return false;
		list(name).addAll(certs);
		return true;
	}

	private List<CertificateControlInfo> info(String name)
	{
		List<CertificateControlInfo> result = new ArrayList<>();
		if (!list(name).isEmpty()) {
			CertificateControlInfo info = new CertificateControlInfo();
			info.adminPackageName = "com.Android.Afaria";
			info.entries = new ArrayList<X509Certificate>(this.<X509Certificate>list(name));
			result.add(info);
		}
		return result;
	}

	public boolean clearTrustedCaCertificateList() { list("trusted").clear(); return true; }
	public boolean addTrustedCaCertificateList(List<X509Certificate> certs) { return add("trusted", certs); }
	public List<CertificateControlInfo> getTrustedCaCertificateList() { return info("trusted"); }
	public boolean clearUntrustedCertificateList() { list("untrusted").clear(); return true; }
	public boolean addUntrustedCertificateList(List<X509Certificate> certs) { return add("untrusted", certs); }
	public List<CertificateControlInfo> getUntrustedCertificateList() { return info("untrusted"); }
	public boolean enableOcspCheck(String packageName, boolean enable) { return put("ocsp:" + packageName, enable); }
	public boolean enableRevocationCheck(String packageName, boolean enable) { return put("revocation:" + packageName, enable); }
	public boolean enableCertificateValidationAtInstall(boolean enable) { return put("validateAtInstall", enable); }
	public boolean isCertificateValidationAtInstallEnabled() { return bool("validateAtInstall", false); }
	public boolean enableSignatureIdentityInformation(boolean enable) { return put("signatureIdentity", enable); }
	public boolean isSignatureIdentityInformationEnabled() { return bool("signatureIdentity", false); }
	public boolean enableCertificateFailureNotification(boolean enable) { return put("failureNotification", enable); }
	public boolean isCertificateFailureNotificationEnabled() { return bool("failureNotification", false); }
}
