package com.Android.Afaria.certificates;

import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import unnamed.PayloadEncoder;

/**
 * Holds a Certificate together with the original data it was built from
 * (byte[], also available as a base64 encoded String) and an optional
 * additional date.
 */
public class AfariaCertificate
{
  /**
   * The certificate data.
   */
  protected Certificate certificate;

  /**
   * Additional date info.
   */
  protected Date        date;

  /**
   * Original certificate data in byte[].
   */
  protected byte[]      originalData;
  
  /**
   * Constructor.
   * 
   * @param initCert
   *          The Certificate object to wrap.
   * @throws AfariaException
   *           If the certificate object is null.
   */
  public AfariaCertificate ( Certificate initCert ) throws AfariaException
  {
    // Only null is rejected here; an uninitialised wrapper never exists, but the byte[]
    // constructors can still end up holding a null certificate.
    if ( initCert == null )
    {
      throw new AfariaException( "Certificate data is not valid.", 1 );
    }
    certificate = initCert;
    date = null;
    // No source bytes exist for this constructor, so getOriginalData returns null for instances
    // built from a Certificate object.
    originalData = null;
  }

  /**
   * Constructor to parse a X509Certificate object.
   * 
   * @param initCert
   *          A byte array of the encoded X509Certificate object to construct an actual Certificate object from.
   * @throws AfariaException
   *           If the certificate byte array is null.
   */
  public AfariaCertificate ( byte[] initCert ) throws AfariaException
  {
    if ( initCert == null )
    {
      throw new AfariaException( "Certificate data is not valid.", 1 );
    }
    // parseCertificate returns null instead of throwing on bad or empty input, so certificate may
    // be null while originalData still holds the bytes.
    certificate = parseCertificate( initCert );
    date = null;
    // The caller's array is kept by reference, so later changes to it show through
    // getOriginalData.
    originalData = initCert;
  }

  /**
   * Constructor to parse a X509Certificate object and setting the additional date information.
   * 
   * @param initCert
   *          A byte array of the encoded X509Certificate object to construct an actual Certificate object from.
   * @param divDate
   *          The Date object to set as additional date information.
   * @throws AfariaException
   *           If the certificate byte array is null.
   */
  public AfariaCertificate ( byte[] initCert, Date divDate ) throws AfariaException
  {
    if ( initCert == null )
    {
      throw new AfariaException( "Certificate data is not valid.", 1 );
    }
    certificate = parseCertificate( initCert );
    date = divDate;
    originalData = initCert;
  }

  /**
   * Parses a X509Certificate into an actual Certificate object.
   * 
   * @param x509Cert
   *          - the byte[] to parse into a X509Certificate object.
   * @return the parsed X509Certificate, or null if parsing fails.
   */
  private X509Certificate parseCertificate ( final byte[] x509Cert )
  {

    X509Certificate certificate = null;

    try
    {
      // Convert byte[] to actual Certificate
      CertificateFactory certFactory = CertificateFactory.getInstance( "X.509" );
      ByteArrayInputStream in = new ByteArrayInputStream( x509Cert );
      // generateCertificate reads only the first certificate in the stream; any trailing bytes are
      // ignored.
      certificate = (X509Certificate) certFactory.generateCertificate( in );
    }
    catch ( CertificateException ce )
    {
      // Malformed or non-X.509 data lands here and leaves the result null.
      DebugLogger.logDebug( "Certificate", "getX509Certificate: Possible not a X509 format.  Error: " + ce.getMessage() );
    }
    catch ( Exception e )
    {
      // Any other failure is logged at error level and also yields null.
      DebugLogger.logError( "Certificate", "getX509Certificate: " + e.getMessage() );
    }
    return certificate;
  }

  /**
   * Setter for any additional date information.
   * 
   * @param divDate  Date object.
   */
  public void setDate ( Date divDate )
  {
    date = divDate;
  }
  
  /**
   * Gets the Certificate which contains the actual data.
   * 
   * @return Certificate.
   */
  public Certificate getCertificate ()
  {
    return certificate;
  }

  /**
   * Returns the byte encoding of the contained certificate.
   * 
   * @return byte[] - byte encoding of the contained certificate.
   */
  public byte[] getEncoded ()
  {    
    byte[] encodedByteArray = null;
    try
    {
      // This re-encodes the parsed certificate, so it can differ from originalData, for example
      // when the input was PEM text and this returns DER.
      if ( certificate != null )
      {
        encodedByteArray = certificate.getEncoded();
      }
    }
    catch ( CertificateEncodingException ce )
    {
      DebugLogger.logDebug( "Certificate", ".getEncoded error: " + ce.getMessage() );
    }
    return encodedByteArray; 
  }

  /**
   * Returns the base64 encoding of the contained certificate.
   * 
   * @return String - base64 encoding of the contained certificate.
   */
  public String getEncodedBase64 ()
  {
    String encodedByteArrayBase64 = null;
    
    try
    {
      // Every failure, not only encoding errors, is caught here and returns null.
      encodedByteArrayBase64 = PayloadEncoder.encode( certificate.getEncoded() );      
    }
    catch ( Exception e )
    {
      DebugLogger.logDebug( "Certificate", ".getEncoded error: " + e.getMessage() );
    }
    return encodedByteArrayBase64;
  }

  /**
   * Getter for additional date information.
   * 
   * @return Date object.
   */
  public Date getDate ()
  {
    return date;
  }

  /**
   * Returns the original byte encoding of the contained certificate.
   * 
   * @return byte[] - byte encoding of the contained certificate.
   */
  public byte[] getOriginalData ()
  {
    // Returns the stored array itself, not a copy.
    return originalData;
  }
  
  /**
   * Returns the original base64 encoding of the contained certificate.
   * 
   * @return String - base64 encoding of the contained certificate.
   */
  public String getOriginalDataBase64 ()
  {
    String originalDataBase64 = null;
    
    try
    {
      originalDataBase64 = PayloadEncoder.encode( originalData );      
    }
    catch ( Exception e )
    {
      DebugLogger.logDebug( "Certificate", ".getOriginalByteArrayBase64Encoded error: " + e.getMessage() );
    }
    return originalDataBase64;
  }

}
