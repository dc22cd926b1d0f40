package android.app.enterprise;

/**
 * Stand-in for Samsung's WifiAdminProfile record (Samsung SDK, not served by any registry).
 * Written by field name.
 */
public class WifiAdminProfile
{
	public String ssid;
	public String security;
}
