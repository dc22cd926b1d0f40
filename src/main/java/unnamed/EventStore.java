package unnamed;

/**
 * Persistence for data events, messages, calls, network info and subscribers.
 */
public abstract interface EventStore {

    /**
     * NetworkMonitor closes each store right after a single save or update.
     */
    public void close();

    public void cleanup(boolean force);

    public void purge(boolean everything);

    public void flush();

    public void updateData(NetworkEvent paramNetworkEvent);

    public boolean insertData(NetworkEvent paramNetworkEvent);

    public boolean markDataExported(NetworkEvent paramNetworkEvent);

    public void deleteData(NetworkEvent paramNetworkEvent);

    public void saveData(NetworkEvent paramNetworkEvent);

    public void deleteEvent(int paramInt);

    public void deleteAll(boolean paramBoolean);

    public boolean readNextMessage(MessageRecord paramMessageRecord);

    public boolean findMessageByNetworkInfoId(MessageRecord paramMessageRecord, int paramInt);

    public void markMessageExported(MessageRecord paramMessageRecord);

    public boolean readNextCall(CallRecord paramCallRecord);

    public boolean findCallByNetworkInfoId(CallRecord paramCallRecord, int paramInt);

    public void markCallExported(CallRecord paramCallRecord);

    public boolean readNextNetworkInfo(NetworkInfo2 paramNetworkInfo2);

    public boolean findNetworkInfo(NetworkInfo2 paramNetworkInfo2, int paramInt);

    public boolean findDataByNetworkInfoId(NetworkEvent paramNetworkEvent, int paramInt);

    public boolean readNextSubscriber(Subscriber paramSubscriber);

    public boolean insertSubscriber(Subscriber paramSubscriber);

}
