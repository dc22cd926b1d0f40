/*
 * Wraps a certificate entry written as alias::Base64 certificate and decodes the certificate from
 * it on each request; the client-saved certificate is that same decoded one, and the entry never
 * counts as installed.
 */
package unnamed;

import android.util.Base64;

import com.Android.Afaria.certificates.AfariaCertificate;
import com.Android.Afaria.tools.DebugLogger;

public class CerCertificateData extends CertificateData {

  protected CerCertificateData(String value) {
    super(value);
  }

  @Override
  public String getAlias() {
    return value.split("::")[0];
  }

  @Override
  public AfariaCertificate getTrustedCert() {
    AfariaCertificate certBase = null;

    try {
      // A missing second field or bad Base64 throws here, is logged, and null is returned.
      byte[] bytes = Base64.decode(value.split("::")[1], Base64.DEFAULT);

      certBase = new AfariaCertificate(bytes);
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
