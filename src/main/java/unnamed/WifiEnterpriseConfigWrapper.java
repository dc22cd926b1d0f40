/*
 * Builds an android.net.wifi.WifiEnterpriseConfig through reflection and fills it by calling its
 * setters by name. Each setter looks the method up on the live instance, invokes it, and logs
 * whether it worked; exceptions inside each try are logged, not thrown. Certificate setters first
 * turn stored strings into objects: the CA path decodes an alias::Base64 string into an
 * X509Certificate, and the client path goes through CertificateData to a PKCS#12 key and
 * certificate.
 */
package unnamed;

import android.util.Base64;

import com.Android.Afaria.certificates.CertificateKeyStore;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.wifi.WifiProfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;

public class WifiEnterpriseConfigWrapper {
  /**
   * Holds the reflected instance; stays null if lookup or instantiation fails, after which every
   * setter that reaches its reflective call hits a NullPointerException inside its try and logs a
   * failure.
   */
  public Object      wifiConfig      = null;

  protected ArrayList<X509Certificate> caCertificates = null;
  protected RSAPrivateKey    clientKey          = null;  

  Class     wifiConfigClass = null;

  public WifiEnterpriseConfigWrapper() {
    try {
      wifiConfigClass = Class.forName("android.net.wifi.WifiEnterpriseConfig");
      // newInstance needs a public no-argument constructor; any failure is logged and leaves
      // wifiConfig null.
      wifiConfig = wifiConfigClass.newInstance();
    }
    catch (Exception e) {
      DebugLogger.logError("Wifi", "AWifiEnterpriseConfig<init>: " + e.getMessage());
    }
  }

  private boolean setClientKeyAndCertificate(PrivateKey privateKey, X509Certificate certificate) {
    boolean result  = false;
    Class[] methodArgs   = {PrivateKey.class, X509Certificate.class};
    Object[] invokeArgs  = {privateKey, certificate};

    try {
      // getMethod matches the exact declared parameter types PrivateKey and X509Certificate; the
      // result is true only when the invocation returns without throwing.
      Method setClientKeyEntry = wifiConfig.getClass().getMethod("setClientKeyEntry", methodArgs);
      setClientKeyEntry.invoke(wifiConfig, invokeArgs);
      result = true;
    }
    catch (Exception e) {
      DebugLogger.logError("Wifi", "setClientKeyCertificate: " + e.getMessage());
    }

    return result;
  }

  /**
   * Expects the same alias::Base64 layout as certificate entries; the split and decode run outside
   * the try, so a missing second field or bad Base64 throws to the caller, where setCaCertificate
   * catches it.
   */
  private X509Certificate parseCaCertificate(String data) {
    X509Certificate xCert    = null;
    byte[] retArray = null;

    //- divide the string
    String[] aSplit = data.split("::");

    //- get cert
    retArray = Base64.decode(aSplit[1].getBytes(), Base64.DEFAULT);

    ByteArrayInputStream bais = null;
    BufferedInputStream bis = null;

    try {
      bais = new ByteArrayInputStream(retArray);
      bis = new BufferedInputStream(bais);

      CertificateFactory cf = CertificateFactory.getInstance("X.509");

      //- decode certificates
      while (bis.available() > 0) {
        // Certificates are read until the stream is drained and only the last is kept, so a bundle
        // of two returns the second; a parse error logs and returns the last good one, or null.
        xCert = (X509Certificate)cf.generateCertificate(bis);
      }
    } catch (Exception e) {
      DebugLogger.logError("Wifi", "getX509Cert: " + e.getMessage());
    } finally {
      // Close failures, including a null stream when setup failed, are ignored.
      try{
        bis.close();
        bais.close();
      } catch(Exception e) {}
    }

    return xCert;
  }


  public void setEapMethod(int value) {

    String  methodName = "setEapMethod";
    // int.class matches the primitive parameter; invoke unboxes the Integer held in invokedArgs.
    Class[] parmTypes  = new Class[] {int.class};
    boolean eapMethodSet  = true;
    Object[] invokedArgs  = new Object[]{value};
    Method  method = null;

    try {
      method = wifiConfig.getClass().getMethod(methodName, parmTypes);
      method.invoke(wifiConfig, invokedArgs);
    }
    catch (Exception e) {
      DebugLogger.logError("Wifi", methodName + ": " + e.getMessage());
      eapMethodSet  = false;
    }
    DebugLogger.logDebug("Wifi", "WifiEnterpriseConfig: eapMethodSet=" + eapMethodSet);

  }

  public void setClientCertificate(WifiProfile wifiProfile) {
    String  methodName = "setClientCert";
    boolean clientCertSet = false;

    try {
      // A null clientCert fails the second test, since "".equals(null) is false, so both null and
      // empty skip the whole step with clientCertSet false.
      if ((!"".equals(wifiProfile.clientCert)) && (wifiProfile.clientCert != null)) {

        CertificateData certificateData = CertificateData.parseCertificateData(wifiProfile.clientCert);

        if(wifiProfile.clientCertDataChanged() || wifiProfile.clientCertExpiringSoon()) {
          // Remove the existing key store entry before the new cert is used
          DebugLogger.logInfo("Wifi", "WifiEnterpriseConfig." + methodName + ": " + "Prepare key store for new cert by removing existing alias.");
          // Deleting the alias first keeps getTrustedCert from returning the cached key store
          // copy; for SCEP data it then retrieves a fresh certificate and saves it again.
          CertificateKeyStore.deleteCertFromKeyStore(certificateData.getAlias());
        }
          
        // A null parse result, or a certificate that is not a PkcsCertificate, throws here, lands
        // in the catch and leaves clientCertSet false.
        PkcsCertificate trustedCert = (PkcsCertificate)certificateData.getTrustedCert();
        clientCertSet = setClientKeyAndCertificate(trustedCert.getPrivateKey(), (X509Certificate)trustedCert.getCertificate());
      }
    }
    catch (Exception e) {
      DebugLogger.logError("Wifi", "WifiEnterpriseConfig." + methodName + ": " + e.getMessage());
    }

    DebugLogger.logDebug("Wifi", "WifiEnterpriseConfig: clientCertSet=" + clientCertSet);
  }

  public void setIdentity(String value) {

    String  methodName = "setIdentity";
    boolean identitySet  = true;
    Class[] parmTypes  = new Class[] {String.class};
    Object[] invokedArgs  = new Object[]{value};
    Method  method = null;

    // value must be non-null, since this test sits outside the try; empty skips the call and logs
    // identitySet=false.
    if (!value.equals("")) {
      try {
        method = wifiConfig.getClass().getMethod(methodName, parmTypes);
        method.invoke(wifiConfig, invokedArgs);        
      }
      catch (Exception e) {
        DebugLogger.logError("Wifi", "setIdentity: " + e.getMessage());
        identitySet  = false;
      }
    } else
      identitySet = false;
    DebugLogger.logDebug("Wifi", "WifiEnterpriseConfig: identitySet=" + identitySet);

  }

  public void setPhase2Method(int value) {

    String  methodName = "setPhase2Method";
    boolean phase2MethodSet  = true;
    Class[] parmTypes  = new Class[] {int.class};
    Object[] invokedArgs  = new Object[]{value};
    Method  method = null;

    try {
      method = wifiConfig.getClass().getMethod(methodName, parmTypes);
      method.invoke(wifiConfig, invokedArgs); 
    }
    catch (Exception e) {
      DebugLogger.logError("Wifi", "setPhase2Method: " + e.getMessage());
      phase2MethodSet  = false;
    }
    DebugLogger.logDebug("Wifi", "WifiEnterpriseConfig: phase2MethodSet=" + phase2MethodSet);

  }

  public void setPassword(String value) {

    String  methodName = "setPassword";
    boolean passwordSet  = true;
    Class[] parmTypes  = new Class[] {String.class};
    Object[] invokedArgs  = new Object[]{value};
    Method  method = null;

    try {
      // Only empty is skipped here; a null value passes this test and is handed to the setter.
      if (!"".equals(value)) {
        method = wifiConfig.getClass().getMethod(methodName, parmTypes);
        method.invoke(wifiConfig, invokedArgs);         
      } else
        passwordSet = false;
    }
    catch (Exception e) {
      DebugLogger.logError("Wifi", "setPassword: " + e.getMessage());
      passwordSet  = false;
    }
    DebugLogger.logDebug("Wifi", "WifiEnterpriseConfig: passwordSet=" + passwordSet);
  }
  
  public void setCaCertificate(String value) {
    
    String  methodName = "setCaCert";
    X509Certificate myCert = null;
    boolean caCertSet  = false;
    
    // value must be non-null; caCertSet turns true only when a certificate was decoded and the
    // reflected setCaCertificate call returned.
    if (!value.equals("")) {
      try {
        myCert = parseCaCertificate(value);

        if (myCert != null) {
          Class[]  parmTypes    = new Class[] {X509Certificate.class};
          Method   method = wifiConfig.getClass().getMethod("setCaCertificate", parmTypes);
          Object[] invokedArgs = new Object[] { myCert };
          
          method.invoke(wifiConfig, invokedArgs);
          caCertSet = true;
        }
      }
      catch (Exception e) {
        DebugLogger.logError("Wifi", "WifiEnterpriseConfig." + methodName + ": " + e.getMessage());
      }
    }
  
    DebugLogger.logDebug("Wifi", "WifiEnterpriseConfig: caCertSet=" + caCertSet);
  }
}
