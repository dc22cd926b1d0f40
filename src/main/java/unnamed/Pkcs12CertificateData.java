/*
 * Wraps a PKCS#12 entry written as alias::Base64 data::password and opens it as a PkcsCertificate
 * with that password each time it is asked for.
 */
package unnamed;

import android.util.Base64;

import com.Android.Afaria.certificates.AfariaCertificate;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.tools.DebugLogger;

public class Pkcs12CertificateData extends CertificateData {
  protected Pkcs12CertificateData(String value) {
    super(value);
  }

  @Override
  public String getAlias() {
    return value.split("::")[0];
  }

  @Override
  public AfariaCertificate getTrustedCert() {
    PkcsCertificate certBase = null;

    try {
      String[] data = value.split("::");
      byte[] bytes = Base64.decode(data[1], Base64.DEFAULT);
      // For "wifi::<data>::secret" the alias is "wifi" and the password "secret"; a missing field,
      // bad Base64 or a rejected password is logged and null is returned.
      String password = data[2];

      certBase = new PkcsCertificate(bytes, password);
    } catch (Exception er) {

      DebugLogger.logError("Certificate", "getTrustedCert: Exception: ", er);
    }

    return certBase;
  }

  @Override
  public AfariaCertificate getTrustedCertSavedOnClient() {
    return getTrustedCert();
  }

  @Override
  public boolean isInstalledOnDevice() {
    return false;
  }
}
