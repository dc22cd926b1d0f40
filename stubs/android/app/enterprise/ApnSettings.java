package android.app.enterprise;

/**
 * Stand-in for Samsung's ApnSettings record (Samsung SDK, not served by any registry). Read and
 * written by field name.
 */
public class ApnSettings
{
	public long id;
	public String name;
	public String apn;
	public String mcc;
	public String mnc;
	public String user;
	public String server;
	public String password;
	public String proxy;
	public int port;
	public String mmsProxy;
	public String mmsPort;
	public String mmsc;
	public String type;
	public int authType;

	public ApnSettings() {}

	ApnSettings copy()
	{
		ApnSettings c = new ApnSettings();
		c.id = id; c.name = name; c.apn = apn; c.mcc = mcc; c.mnc = mnc; c.user = user;
		c.server = server; c.password = password; c.proxy = proxy; c.port = port;
		c.mmsProxy = mmsProxy; c.mmsPort = mmsPort; c.mmsc = mmsc; c.type = type; c.authType = authType;
		return c;
	}
}
