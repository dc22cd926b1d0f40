package unnamed;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.certificates.CertExpirationStore;

import java.io.Serializable;

/**
 * One Wi-Fi network as the server configures it (the AfW Wi-Fi policy keeps these records, see
 * WifiPolicyConfigurator); com.Android.Afaria.wifi.WifiProfile is made from it. The client
 * certificate is the certificate configuration text the certificate store knows.
 */
public class WifiProfileData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String ssid = "";
	public boolean hiddenSsid = false;
	public String securityType = "";
	public String eapMethod = "";
	public String phase2Method = "";
	public String identity = "";
	/** The network password or certificate passphrase, encrypted by AesStore. */
	public String encryptedPassword = null;
	public String password = null;
	public String caCertificate = "";
	public String eapDomain = "";
	public String clientCert = "";
	private String guid = null;

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public void setClientCert(String clientCert)
	{
		this.clientCert = (clientCert != null) ? clientCert : "";
	}

	public boolean isClientCertDataChanged()
	{
		return clientCert.length() > 0
				&& CertExpirationStore.getInstance(AfariaMain.getAppContext()).hasCertConfigChanged2(clientCert);
	}

	public boolean isClientCertExpiringSoon()
	{
		return clientCert.length() > 0
				&& CertExpirationStore.getInstance(AfariaMain.getAppContext()).isCertExpiring2(clientCert);
	}
}
