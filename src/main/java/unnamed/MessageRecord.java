/*
 * Mutable message record; messageId starts at -1, and exportedTime starts empty, which Timestamp
 * prints as an empty string.
 */
package unnamed;

public class MessageRecord {

    public int messageId = -1;
    public int type = 0;
    public String content = "";
    public Timestamp time = new Timestamp();
    public int status = 0;
    public int size = 0;
    public NetworkInfo2 networkInfo = new NetworkInfo2();
    public CellInfo cellInfo = new CellInfo();
    public Timestamp exportedTime = Timestamp.empty();
}
