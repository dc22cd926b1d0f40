/*
 * Describes a certificate obtained by SCEP enrollment from a string of the form
 * prefix,parameters(SCEP). The constructor parses the parameter part into issuer, name and related
 * fields. The alias built from issuer and name keys a local key store, which getTrustedCert uses
 * as a cache before asking the certificates API and getTrustedCertSavedOnClient reads alone.
 * Installation is judged through the expiration store under the parameter part plus the marker.
 */
package unnamed;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.certificates.AfariaCertificate;
import com.Android.Afaria.certificates.CertExpirationStore;
import com.Android.Afaria.certificates.CertificateKeyStore;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.tools.DebugLogger;

import java.util.HashMap;

public class ScepCertificateData extends CertificateData {
  public final String keyIssuer = "I";
  public final String keyName = "N";
  public final String keyType = "T";
  public final String keyValidity = "V";
  public final String keyGuid = "G";
  public final String keyUsage = "U";
  public final String keyPassword = "P";

  public final String scepMarker = "(SCEP)";

  private  String issuer = "";
  private  String name = "";
  private  String type = "";
  private  String validity = "";
  private  String guid = "";
  private  String usage = "";
  private  String password = null;


  protected ScepCertificateData(String value) {
    super(value);

    // Keys absent from the parsed map make the matching field null, replacing its empty default.
    HashMap<String,String> dataMap  = CertificatesAPI.parseParameters(getCertName());

    this.issuer   = dataMap.get(keyIssuer);
    this.name     = dataMap.get(keyName);
    this.type     = dataMap.get(keyType);
    this.validity = dataMap.get(keyValidity);
    this.guid     = dataMap.get(keyGuid);
    this.usage    = dataMap.get(keyUsage);
    this.password = dataMap.get(keyPassword);
  }

  
  @Override
  public String getAlias() {
    // A null issuer or name appears as the text "null" in the alias.
    return getIssuer() + "," + name;
  }

  @Override
  public AfariaCertificate getTrustedCert() {
    AfariaCertificate trustedCert = null;

    try {
      String alias = getAlias();
      trustedCert = CertificateKeyStore.loadCertFromKeyStore(alias);
      // On a cache miss the certificate is fetched in the keychain context and stored under the
      // alias, so later calls and getTrustedCertSavedOnClient find it.
      if (trustedCert == null) {
        trustedCert = CertificatesAPI.retrieveCertificate( getCertName(), EnrollmentAPI.CertContext.Keychain);
        CertificateKeyStore.saveCertToKeyStore(alias, trustedCert);
      }
    } catch (Exception e) {
      DebugLogger.logError("Certificate", "getTrustedCert: Exception: ", e);
    }

    return trustedCert;
  }

  @Override
  public AfariaCertificate getTrustedCertSavedOnClient() {
    AfariaCertificate cert = null;

    try {
      cert = CertificateKeyStore.loadCertFromKeyStore(getAlias());
    } catch (Exception e) {

      DebugLogger.logError("Certificate", "getTrustedCertSavedOnClient: Exception: ", e);
    }

    return cert;
  }

  @Override
  public boolean isInstalledOnDevice() {
    Context context = AfariaMain.getAppContext();
    CertExpirationStore certExpirationStore = CertExpirationStore.getInstance(context);
    return certExpirationStore.isCertExpiring2(getCertName() + scepMarker);
  }

  public String getCertName() {
    // Keeps everything after the first comma minus every marker: "abc,def(SCEP)" gives "def"; with
    // no comma indexOf is -1 and the whole value is kept.
    int index = value.indexOf(",");
    return value.substring(index + 1).replace(scepMarker, "");
  }

  public String getIssuer() {
    return issuer;
  }
}
