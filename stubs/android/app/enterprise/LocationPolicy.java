package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Samsung's LocationPolicy (Samsung SDK, not served by any registry): the device's
 * location providers (gps, network, passive) and the state each was set to.
 */
public class LocationPolicy extends StandInPolicy
{
	public List<String> getAllLocationProviders() { return new ArrayList<>(Arrays.asList("gps", "network", "passive")); }
	public boolean setLocationProviderState(String provider, boolean enable) { return getAllLocationProviders().contains(provider) && put(provider, enable); }
	public boolean getLocationProviderState(String provider) { return bool(provider, true); }
}
