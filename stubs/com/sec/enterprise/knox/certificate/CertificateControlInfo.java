package com.sec.enterprise.knox.certificate;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stand-in for Samsung's CertificateControlInfo record (Knox SDK, not served by any registry): one
 * admin's certificate list.
 */
public class CertificateControlInfo
{
	public String adminPackageName;
	public List<X509Certificate> entries;
}
