/*
 * Holds one call event as a mutable record; CallDao overwrites its fields in place from a Call
 * table row rather than creating new records.
 */
package unnamed;

public class CallRecord {

    public int eventId = -1;
    public String remoteParty = "";
    public Timestamp startTime = new Timestamp();
    public int direction = 0;
    public long duration = 0;
    public NetworkInfo2 networkInfo = new NetworkInfo2();
    public CellInfo cellLocation = new CellInfo();
    public boolean completed = false;
    public Timestamp exportedTime = Timestamp.empty();

}
