/*
 * Network identity: mcc, mnc, a roaming flag and the owning Subscriber.
 */
package unnamed;

public class NetworkInfo2 {
    public int networkInfoId = -1;
    public String mcc = "";
    public String mnc = "";
    public boolean roaming = false;
    public Subscriber subscriber = new Subscriber();
}
