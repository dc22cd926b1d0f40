/*
 * Builds a new NetworkUsageStore on every call; NetworkMonitor closes each one after a single
 * write.
 */
package unnamed;

import android.content.Context;

public class EventStoreFactory
{
    public static EventStore create(Context context)
    {
        return new NetworkUsageStore(context);
    }
}
