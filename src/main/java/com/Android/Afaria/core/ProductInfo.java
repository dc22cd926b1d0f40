package com.Android.Afaria.core;

/**
 * This class holds descriptive info for the product. This information should be read-only during execution and used in, for example, "Help/About" dialogs. That is, don't write to these data members and don't
 * allow modification of them in the release version.
 */

final public class ProductInfo
{

  public static int    versionMajor       = 6;
  public static int    versionMinor       = 60;
  public static int    versionRevision    = 6;
  public static int    reservedIntD       = 0;
  public static int    reservedIntE       = 0;

  public static String productName        = "Afaria";
  public static String codeName           = "Wildcat";
  public static String vendorName         = "Example Corp.";
  public static String shortName          = "Afaria";
  public static String copyrightYear      = "2021";
  public static String copyrightNotice    = "Copyright \u00A9 " + copyrightYear + " " + vendorName + "\nAll Rights Reserved.";
  public static String copyrightNoticeAlt = "Copyright \u00A9 " + copyrightYear + " " + vendorName + "\nAll Rights Reserved.";

  /**
   * The derived strings are computed once at class load, so changing versionMajor later leaves
   * them stale. This one yields "Afaria 6.60 ".
   */
  public static String displayVersion     = productName + " " + versionMajor + '.' + versionMinor + " ";
  public static String servicePack        = "SP32 1812";
  public static String buildNumber        = "31570";
  /**
   * With the values above this yields "6.60.31570.0"; versionRevision is not used.
   */
  public static String versionNumber      = versionMajor + "." + versionMinor + "." + buildNumber + "." + reservedIntD;
  /**
   * This yields "6.60.31570.0 SP32 1812 ", with a trailing space.
   */
  public static String fullVersionString  = versionNumber + " " + servicePack + " " + "";
}
