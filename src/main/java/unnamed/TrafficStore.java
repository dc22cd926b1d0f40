/*
 * Keeps the traffic state of one monitored interface in memory and mirrors each change to a shared
 * preferences file named by prefsName. Setters write to the file only when the value changes, and
 * the add methods always write. Duration is computed and kept only in memory. loadState refills
 * the other fields from the file, with 0 for any key never saved.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class TrafficStore
{
  private final Context context;
  private long deltaIncoming;
  private long deltaOutgoing;
  private long duration;
  private final String prefsName;
  private long startTime;
  private long totalIncoming;
  private long totalOutgoing;

  public TrafficStore(Context context, String prefsName)
  {
    this.context = context;
    this.prefsName = prefsName;
  }

  private long loadLong(String key)
  {
    // Mode 0 is private mode; a key that was never saved reads as 0.
    return this.context.getSharedPreferences(this.prefsName, 0).getLong(key, 0L);
  }

  private void saveLong(String key, long value)
  {
    SharedPreferences.Editor editor = this.context.getSharedPreferences(this.prefsName, 0).edit();
    editor.putLong(key, value);
    // commit writes synchronously, so each change reaches storage before the setter returns.
    editor.commit();
  }

  public long getTotalIncoming()
  {
    return this.totalIncoming;
  }

  public void setTotalIncoming(long value)
  {
    // An equal value skips the preferences write entirely; the same rule holds for the other three
    // setters.
    if (value != this.totalIncoming)
    {
      saveLong("total_incoming", value);
      this.totalIncoming = value;
    }
  }

  public long getTotalOutgoing()
  {
    return this.totalOutgoing;
  }

  public void setTotalOutgoing(long value)
  {
    if (value != this.totalOutgoing)
    {
      saveLong("total_outgoing", value);
      this.totalOutgoing = value;
    }
  }

  public long getDeltaIncoming()
  {
    return this.deltaIncoming;
  }

  public void setDeltaIncoming(long value)
  {
    if (value != this.deltaIncoming)
    {
      saveLong("delta_incoming", value);
      this.deltaIncoming = value;
    }
  }

  public long getDeltaOutgoing()
  {
    return this.deltaOutgoing;
  }

  public void setDeltaOutgoing(long value)
  {
    if (value != this.deltaOutgoing)
    {
      saveLong("delta_outgoing", value);
      this.deltaOutgoing = value;
    }
  }

  public long getDuration()
  {
    return this.duration;
  }

  public void addDeltaIncoming(long amount)
  {
    this.deltaIncoming += amount;
    saveLong("delta_incoming", this.deltaIncoming);
  }

  public void updateDuration()
  {
    // Whole seconds since startTime, truncated, so a start 7500 ms ago gives 7. With startTime
    // still 0, the result is seconds since the epoch.
    this.duration = ((System.currentTimeMillis() - this.startTime) / 1000L);
  }

  public void addDeltaOutgoing(long amount)
  {
    this.deltaOutgoing += amount;
    saveLong("delta_outgoing", this.deltaOutgoing);
  }

  public long getStartTime()
  {
    return this.startTime;
  }

  public void setStartTime(long startTime)
  {
    this.startTime = startTime;
    saveLong("start_time", this.startTime);
  }

  /**
   * duration is not restored; it keeps its last in-memory value until updateDuration runs.
   */
  public void loadState()
  {
    this.totalIncoming = loadLong("total_incoming");
    this.totalOutgoing = loadLong("total_outgoing");
    this.deltaIncoming = loadLong("delta_incoming");
    this.deltaOutgoing = loadLong("delta_outgoing");
    this.startTime = loadLong("start_time");
  }
}
