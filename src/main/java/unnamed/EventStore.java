/*
 * Declares the storage operations for connection, message, call, network info and subscriber
 * events. They fall into saving or updating, find and readFirst calls paired with readNext,
 * marking records as exported, and deletion. Each read method takes the record to fill and returns
 * a boolean. NetworkMonitor closes the store after each use.
 */
package unnamed;

public abstract interface EventStore {

    public void close();

    public void deleteMessages(boolean force);

    public void deleteData(boolean everything);

    public void flush();

    public void updateData(NetworkEvent event);

    public boolean readFirstUncompletedData(NetworkEvent event);

    public boolean readNextData(NetworkEvent event);

    public void markDataExported(NetworkEvent event);

    public void saveData(NetworkEvent event);

    public void deleteAllButSubscriber(int subscriberIdToKeep);

    public void deleteCalls(boolean onlyExported);

    public boolean readNextMessage(MessageRecord message);

    public boolean findMessageByNetworkInfoId(MessageRecord message, int networkInfoId);

    public void markMessageExported(MessageRecord message);

    public boolean readNextCall(CallRecord call);

    public boolean findCallByNetworkInfoId(CallRecord call, int networkInfoId);

    public void markCallExported(CallRecord call);

    public boolean readNextNetworkInfo(NetworkInfo2 networkInfo);

    public boolean findNetworkInfoBySubscriber(NetworkInfo2 networkInfo, int subscriberId);

    public boolean findDataByNetworkInfoId(NetworkEvent event, int networkInfoId);

    public boolean readFirstSubscriber(Subscriber subscriber);

    public boolean readNextSubscriber(Subscriber subscriber);

}
