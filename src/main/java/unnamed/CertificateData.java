package unnamed;

import com.Android.Afaria.certificates.AfariaCertificate;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Wraps one raw certificate string. Equality and hash depend only on that string.
 */
public abstract class CertificateData
{
  protected final String value;

  protected CertificateData(String value)
  {
    this.value = value;
  }

  /**
   * Get the data pertaining to the specified certificate.
   * @param sapValue - The data containing the parameters used to construct the Certificate Data class.
   * @return CertificateData - The class representing the specified certificate data.
   */
  public static CertificateData parseCertificateData(String sapValue)
  {
    // Returns null for null or empty input, for data matching no format, and for data matching
    // more than one format.
    CertificateData certificateData = null;

    try
    {
      if ((sapValue == null) || "".equals(sapValue))
      {
        // - there is no certificate data to parse.
        DebugLogger.logWarning("Certificate", "getSapCertData: No data to map.");
      }
      else if (isCertificateData(sapValue))
      {
        // isCertificateData has already ensured exactly one format matches, so the order of these
        // checks does not change the result.
        if (isCerFormat(sapValue))
        {
          certificateData = new CerCertificateData(sapValue);
          DebugLogger.logDebug("Certificate", "getSapCertData: Detected [.cer/.crt] alias=" + certificateData.getAlias());
        }
        else if (isPkcs12Format(sapValue))
        {
          certificateData = new Pkcs12CertificateData(sapValue);
          DebugLogger.logDebug("Certificate", "getSapCertData: Detected [.p12/.pfx] alias=" + certificateData.getAlias());
        }
        else if (isScepFormat(sapValue))
        {
          certificateData = new ScepCertificateData(sapValue);
          DebugLogger.logDebug("Certificate", "getSapCertData: Detected [scep] alias=" + certificateData.getAlias());
        }
      }
      else
      {
        DebugLogger.logError("Certificate", "getSapCertData: Unable to determine certificate data type.");
      }
    }
    catch (Exception er)
    {
      DebugLogger.logError("Certificate", "getSapCertData: ", er);
    }

    return certificateData;
  }

  /**
   * Determine if the specified data is identified as a certificate string.
   * @param data - The generic argument to evaluate.
   * @return boolean - Flag indicating if the specified string matches exactly one of the known certificate formats.
   */
  private static boolean isCertificateData(String data)
  {
    // Overlapping formats are rejected: "a::b::c(SCEP)" has both the PKCS#12 and the SCEP shape,
    // counts 2 and is refused.
    int formatCount = 0;
    if (isCerFormat(data))
    {
      formatCount++;
    }
    if (isScepFormat(data))
    {
      formatCount++;
    }
    if (isPkcs12Format(data))
    {
      formatCount++;
    }

    return formatCount == 1;
  }

  /**
   * Determine if the specified data is a [alias]::[cert] formatted string, optionally followed by ::".
   * @param data - The data to validate.
   * @return boolean - Indicates if the specified string conforms to the [alias]::[cert] format.
   */
  private static boolean isCerFormat(String data)
  {
    boolean isCerFormat = false;

    try
    {
      // String.split drops trailing empty strings, so "a::b::" gives two items and counts as this
      // format.
      String[] items = data.split("::");

      if (items.length == 2)
      {
        isCerFormat = true;
      }
      else if ((items.length == 3) && items[2].equals("\""))
      {
        isCerFormat = true;
      }
    }
    catch (Exception er)
    {
      DebugLogger.logWarning("Certificate", "Exception: " + er.getMessage());
    }

    return isCerFormat;
  }

  /**
   * PKCS12 formatting: Trusted certificate will be stored as [alias]::[binary cert string]::[password]
   * @param data - The certificate data string to analyze.
   * @return - The indicator as to whether the string represents PKCS12 certificate data.
   */
  private static boolean isPkcs12Format(String data)
  {

    boolean isPkcsFormat = false;

    try
    {
      String[] aryElements = data.split("::");

      // A lone quote as the third field belongs to the .cer format, which keeps the two formats
      // exclusive.
      if (aryElements.length == 3)
      {
        isPkcsFormat = !aryElements[2].equals("\"");
      }
    }
    catch (Exception er)
    {
      DebugLogger.logWarning("Certificate", "Exception: " + er.getMessage());
    }

    return isPkcsFormat;
  }

  /**
   * This check verifies whether the specified string is identified as SCEP content.
   * @param data - The data to check.
   * @return boolean - The indicator of whether the data represents certificate data corresponding to an SCEP enrollment.
   */
  private static boolean isScepFormat(String data)
  {
    boolean isScepFormat = false;

    try
    {
      // The match is case-sensitive. A null argument throws inside the try and yields false.
      isScepFormat = data.contains("(SCEP)");
    }
    catch (Exception er)
    {
      DebugLogger.logWarning("Certificate", "Exception: " + er.getMessage());
    }

    return isScepFormat;
  }

  public abstract String getAlias();
  public abstract AfariaCertificate getTrustedCert();
  public abstract AfariaCertificate getTrustedCertSavedOnClient();
  public abstract boolean isInstalledOnDevice();

  @Override
  public boolean equals(Object obj)
  {
    boolean equals = false;

    if ((obj != null) && (obj instanceof CertificateData))
    {
      CertificateData other = (CertificateData)obj;
      // Two instances are equal whenever their raw strings match, whatever their subclass.
      equals = value.equals(other.value);
    }

    return equals;
  }

  public String getValue()
  {
    return value;
  }

  @Override
  public int hashCode()
  {
    return value.hashCode();
  }
}
