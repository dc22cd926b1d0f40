package android.app.enterprise;

import android.content.ComponentName;

import com.samsung.android.knox.StandInPolicy;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's SecurityPolicy (Samsung SDK, not served by any registry): keeps the
 * installed certificates (by keystore name "USRCERT_x" for credentials, "CACERT_x" otherwise, with
 * the keystore they went to), the credential-storage password and state (1 = unlocked; a test may
 * put another state under "credentialStatus"), encryption requests, wipes and removed account types.
 */
public class SecurityPolicy extends StandInPolicy
{
	private Map<String, CertificateInfo> certs() { return map("certificates"); }

	private boolean store(String type, byte[] data, String name)
	{
		if (data == null || name == null) return false;
		boolean credential = type != null && (type.toUpperCase().contains("PKCS12") || type.toUpperCase().contains("PFX"));
		Certificate cert = null;
		try {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
		} catch (Exception e) {
			// a credential bundle or an unreadable blob: kept without a parsed certificate
		}
		certs().put((credential ? "USRCERT_" : "CACERT_") + name, new CertificateInfo(cert));
		return true;
	}

	public boolean installCertificate(String type, byte[] data, String name, String password) { return store(type, data, name); }
	public boolean installCertificateWithType(String type, byte[] data) { return store(type, data, "cert" + certs().size()); }
	public boolean installCertificateToKeystore(String type, byte[] data, String name, String password, int keystore)
	{
		map("keystores").put(name, keystore);
		return store(type, data, name);
	}
	public boolean removeCertificate(String name, String prefix) { return certs().remove(prefix + name) != null; }
	public boolean clearInstalledCertificates() { certs().clear(); return true; }
	public List<CertificateInfo> getInstalledCertificates() { return new ArrayList<>(certs().values()); }
	public CertificateInfo getInstalledCertificate(String name) { return certs().get(name); }
	public List<String> getInstalledCertificateNames(String prefix)
	{
		List<String> names = new ArrayList<>();
		for (String n : certs().keySet())
			if (n.startsWith(prefix)) names.add(n.substring(prefix.length()));
		return names;
	}

	public int getCredentialStorageStatus() { return integer("credentialStatus", 1); }
	public boolean setCredentialStoragePassword(String password) { put("credentialPassword", password); return put("credentialStatus", 1); }
	public boolean unlockCredentialStorage(String password)
	{
		String stored = string("credentialPassword");
		return (stored == null || stored.equals(password)) && put("credentialStatus", 1);
	}
	public boolean resetCredentialStorage() { certs().clear(); put("credentialPassword", null); return put("credentialStatus", 1); }

	public boolean setRequireDeviceEncryption(ComponentName admin, boolean require) { return put("requireDeviceEncryption", require); }
	public boolean setRequireStorageCardEncryption(ComponentName admin, boolean require) { return put("requireCardEncryption", require); }
	public boolean setInternalStorageEncryption(boolean encrypt) { return put("internalEncryption", encrypt); }
	public boolean setExternalStorageEncryption(boolean encrypt) { return put("externalEncryption", encrypt); }
	public boolean isInternalStorageEncrypted() { return bool("internalEncryption", false); }
	public boolean wipeDevice(int flags) { return list("wipes").add(flags); }
	public boolean removeAccountsByType(String type) { return list("removedAccountTypes").add(type); }
	/** Whether an admin blocks PIN changes: false unless a test puts true under "pinChangeBlocked". */
	public boolean isPinChangeBlocked() { return bool("pinChangeBlocked", false); }
}
