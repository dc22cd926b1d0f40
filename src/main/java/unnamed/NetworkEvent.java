/*
 * Mutable record that EventTable loads fill and that its insert and update write. eventId stays -1
 * until insertEvent or a load sets it, and exportedTime starts empty.
 */
package unnamed;

/**
 * To store data (=network) operation data
 */
public class NetworkEvent {

    public int eventId = -1;
    public String connectionName = "";
    public String accessPointName = "";
    public int bearerType = 0;
    public Timestamp startTime = new Timestamp();
    public long duration = 0;
    public long sent = 0;
    public long received = 0;
    public NetworkInfo2 networkInfo = new NetworkInfo2();
    public CellInfo cellInfo = new CellInfo();
    public boolean completed = false;
    public Timestamp exportedTime = Timestamp.empty();
}
