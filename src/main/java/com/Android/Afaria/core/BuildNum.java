/*
 * Holds the product name, version and build identifiers as public static fields that any code can
 * read without an instance.
 */
package com.Android.Afaria.core;

public final class BuildNum {
  public static int CMS_GENERATION = 6;  
  public static int CMS_VERSION_NUMBER = 60;
  public static int CMS_MAJOR_VERSION = 6;
  public static int CMS_MINOR_VERSION = 0;
  public static int CMS_RELEASE_NUMBER = 0;
  public static String CMS_PRODUCT_NAME = "Afaria";
  public static String CMS_INTERNAL_NAME = "Wildcat";
  public static String CMS_COMPANY_NAME_INC = "Example Company Ltd.";
  public static String CMS_PRODUCT_TRADEMARKS = "Afaria";
  public static String CMS_PRODUCT_COPYRIGHT = "Copyright \u00a9 2012 Example Company Ltd.";
  public static String CMS_PRODUCT_COPYRIGHT_ABOUTBOX = CMS_PRODUCT_COPYRIGHT + "\nAll Rights Reserved";
  public static String CMS_PRODUCT_COMMENTS = "Afaria 6.60";
  public static String CMS_RELEASE_DATE = "March 2012";
  public static String CMS_BUILD_NUMBER = "6083";
  /**
   * Written out by hand, so nothing keeps it in step with the build number or the numeric version
   * fields.
   */
  public static String CMS_PRODUCT_VERSION = "6.60.6083.0";
  public static String CMS_PRODUCT_VERSION_AND_BUILD_TYPE = CMS_PRODUCT_VERSION;

}
