package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

import java.util.Map;

/**
 * Stand-in for Samsung's ApnSettingsPolicy (Samsung SDK, not served by any registry): keeps the
 * APNs it is given under the ids it hands out; the first one created is the preferred APN.
 */
public class ApnSettingsPolicy extends StandInPolicy
{
	private Map<Long, ApnSettings> apns() { return map("apns"); }

	public synchronized long createApnSettings(ApnSettings settings)
	{
		long id = integer("nextId", 1);
		put("nextId", (int) id + 1);
		ApnSettings copy = settings.copy();
		copy.id = id;
		apns().put(id, copy);
		if (value("preferred") == null) put("preferred", id);
		return id;
	}

	public boolean updateApnSettings(ApnSettings settings)
	{
		if (!apns().containsKey(settings.id)) return false;
		apns().put(settings.id, settings.copy());
		return true;
	}

	public boolean deleteApn(long id)
	{
		if (Long.valueOf(id).equals(value("preferred"))) put("preferred", null);
		return apns().remove(id) != null;
	}

	public ApnSettings getApnSettings(long id)
	{
		ApnSettings s = apns().get(id);
		return s == null ? null : s.copy();
	}

	public ApnSettings getPreferredApnSettings()
	{
		Object id = value("preferred");
		return id == null ? null : getApnSettings((Long) id);
	}
}
