/*
 * Carries a numeric error code and a sub-code alongside the message, so callers can branch on the
 * kind of failure. General codes lie below 1000 and sub-codes start at 1000; the two-argument
 * constructor leaves the sub-code at SE_NONE.
 */
package com.Android.Afaria.exception;

public class AfariaException extends Exception {

  private static final long serialVersionUID = -1261972544210264765L;

  public static final int E_NO_DATA_AVAILABLE = 1;
  public static final int E_COULD_NOT_CONTACT_SERVER = 2;

  public static final int E_GENERAL_FAILURE = 100;
  public static final int E_UNKNOWN = 101;
  public static final int E_AUTHENTICATION_FAILED = 110;
  public static final int E_USER_NOT_FOUND = 111;
  public static final int E_HTTP_RESPONSE_TOO_LARGE = 112;
  public static final int E_KEY_VALIDATION_FAILURE = 113;

  public static final int SE_NONE = 1000;
  public static final int SE_AUTH_CERTIFICATE_FAILURE = 1110;
  public static final int SE_AUTH_CREDENTIAL_FAILURE = 1111;
  public static final int SE_AUTH_NTML_FAILURE = 1112;

  protected int m_iErrorCode = E_UNKNOWN;
  protected int m_iSubErrorCode = SE_NONE;

  public AfariaException(String message, int errorCode) {

    super(message);
    setErrorCode(errorCode);
  }

  public AfariaException(String message, int errorCode, int subErrorCode) {

    super(message);

    setErrorCode(errorCode);
    setSubErrorCode(subErrorCode);
  }

  public int getErrorCode() {
    return m_iErrorCode;
  }

  public int getSubErrorCode() {
    return m_iSubErrorCode;
  }

  /**
   * Protected, so only this class, its subclasses and its package can change the codes after
   * construction.
   */
  protected void setErrorCode(int iErrorCode) {
    m_iErrorCode = iErrorCode;
  }

  protected void setSubErrorCode(int iSubErrorCode) {
    m_iSubErrorCode = iSubErrorCode;
  }
}
