/*
 * Implements EventStore over one SQLite database from ConnLogDb, passing each call to a per-table
 * helper. The helpers share the database and are built in dependency order. NetworkInfoTable
 * resolves subscribers, and the event, message and CallDao helpers resolve network info. Each
 * table keeps one iteration cursor: a find or readFirst call opens it, and the matching readNext
 * call advances it.
 */
package unnamed;

import android.content.Context;

class NetworkUsageStore implements EventStore {
    private ConnLogDb dbHelper;
    private SubscriberTable subscriberTable;
    private NetworkInfoTable networkInfoTable;
    private CallDao sessionTable;
    private EventTable eventTable;
    private MessageTable messageTable;

    /**
     * SubscriberTable must exist before NetworkInfoTable, and NetworkInfoTable before the three
     * helpers that take it.
     */
    NetworkUsageStore(Context context) {
        dbHelper = ConnLogDb.getInstance(context);
        subscriberTable = new SubscriberTable(dbHelper.getDatabase());
        networkInfoTable = new NetworkInfoTable(dbHelper.getDatabase(), subscriberTable);
        sessionTable = new CallDao(dbHelper.getDatabase(), networkInfoTable);
        eventTable = new EventTable(dbHelper.getDatabase(), networkInfoTable);
        messageTable = new MessageTable(dbHelper.getDatabase(), networkInfoTable);
    }

    @Override
    public void close() {
        if(messageTable != null) {
            messageTable.close();
            messageTable = null;
        }
        if(eventTable != null) {
            eventTable.close();
            eventTable = null;
        }
        if(sessionTable != null) {
            sessionTable.closeCursor();
            sessionTable = null;
        }
        if(networkInfoTable != null) {
            networkInfoTable.close();
            networkInfoTable = null;
        }
        if(subscriberTable != null) {
            subscriberTable.close();
            subscriberTable = null;
        }
        if(dbHelper != null) {
            dbHelper.release();
            dbHelper = null;
        }
    }

    @Override
    public void deleteAllButSubscriber(int subscriberIdToKeep) {
        networkInfoTable.deleteExcept(subscriberIdToKeep);
        subscriberTable.deleteExcept(subscriberIdToKeep);
    }

    @Override
    public void saveData(NetworkEvent data) {
        eventTable.insertEvent(data);
    }

    @Override
    public void deleteCalls(boolean onlyExported) {
        sessionTable.deleteCalls(onlyExported);
    }

    @Override
    public boolean readNextCall(CallRecord data) {
        return sessionTable.readNext(data);
    }

    @Override
    public boolean findCallByNetworkInfoId(CallRecord data, int networkInfoId) {
        return sessionTable.findByNetworkInfoId(data, networkInfoId);
    }

    @Override
    public boolean findDataByNetworkInfoId(NetworkEvent data, int networkInfoId) {
        return eventTable.loadEvent(data, networkInfoId);
    }

    @Override
    public boolean readNextMessage(MessageRecord data) {
        return messageTable.loadNext(data);
    }

    @Override
    public boolean findMessageByNetworkInfoId(MessageRecord data, int networkInfoId) {
        return messageTable.loadByNetworkInfo(data, networkInfoId);
    }

    @Override
    public boolean readNextNetworkInfo(NetworkInfo2 data) {
        return networkInfoTable.loadNext(data);
    }

    @Override
    public boolean findNetworkInfoBySubscriber(NetworkInfo2 data, int subscriberId) {
        return networkInfoTable.loadBySubscriber(data, subscriberId);
    }

    /**
     * Reopens the subscriber cursor at its first row on every call; readNextSubscriber advances that
     * same cursor.
     */
    @Override
    public boolean readFirstSubscriber(Subscriber data) {
        return subscriberTable.loadFirst(data);
    }

    @Override
    public void flush() {
        eventTable.markAllCompleted();
    }

    @Override
    public void markCallExported(CallRecord data) {
        sessionTable.markExported(data);
    }

    /**
     * Opens the event cursor on the first row with Completed = 0; readNextData then advances
     * the same cursor.
     */
    @Override
    public boolean readFirstUncompletedData(NetworkEvent data) {
        return eventTable.loadFirstUncompleted(data);
    }

    @Override
    public void markMessageExported(MessageRecord data) {
        messageTable.markExported(data);
    }

    @Override
    public void deleteData(boolean onlyExported) {
        eventTable.deleteEvents(onlyExported);
    }

    @Override
    public boolean readNextSubscriber(Subscriber data) {
        return subscriberTable.loadNext(data);
    }

    @Override
    public void deleteMessages(boolean onlyExported) {
        messageTable.deleteMessages(onlyExported);
    }

    @Override
    public boolean readNextData(NetworkEvent data) {
        return eventTable.loadNext(data);
    }

    @Override
    public void updateData(NetworkEvent data) {
        eventTable.updateEvent(data);
    }

    @Override
    public void markDataExported(NetworkEvent data) {
        eventTable.markExported(data);
    }
}
