/*
 * Subscriber identity; imsi and ownTelNumber default to empty strings.
 */
package unnamed;

public class Subscriber {
    public int subscriberId = -1;
    public String imsi = "";
    public String ownTelNumber = "";
}
