package android.app.enterprise;

import java.security.cert.Certificate;

/**
 * Stand-in for Samsung's CertificateInfo record (Samsung SDK, not served by any registry).
 */
public class CertificateInfo
{
	private final Certificate certificate;

	public CertificateInfo(Certificate certificate)
	{
		this.certificate = certificate;
	}

	public Certificate getCertificate()
	{
		return certificate;
	}
}
