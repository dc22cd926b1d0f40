package com.Android.Afaria.core.request;

import android.content.Context;
import android.util.Xml;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.CallRecord;
import unnamed.CellInfo;
import unnamed.EventStore;
import unnamed.EventStoreFactory;
import unnamed.MessageRecord;
import unnamed.NetworkEvent;
import unnamed.NetworkInfo2;
import unnamed.Subscriber;
import unnamed.Timestamp;

/**
 * Writes the connection log for the server's "Tem:G" command ("Tem:GE01" for the extended log):
 * the records of ConnLog.db not yet sent, grouped by subscriber and network, into the file
 * "ConnLog.xml" of the client's data folder, where the session's file requests reach it. The
 * client has no other word on the log's form, so the plainest was chosen: one XML element per
 * table row, named after the table, with the table's column names as attributes; the extended log
 * adds each record's cell id and position.
 *
 * A record written to the log is marked exported, and exported records are then deleted. A data
 * or call record still in progress is written but not marked, so that the next log carries its
 * final counts.
 */
public class TemReporter {

    static final String LOG_FILE = "ConnLog.xml";

    public TemReporter() {
    }

    public boolean uploadLog(boolean extended) {
        Context context = AfariaMain.getAppContext();
        AesStore.setContext(context);
        File file = new File(SessionController.getDataDir(), LOG_FILE);
        EventStore store = EventStoreFactory.create(context);
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            XmlSerializer out = Xml.newSerializer();
            out.setOutput(stream, "UTF-8");
            out.startDocument("UTF-8", null);
            out.startTag(null, "ConnectionLog");
            out.attribute(null, "Created", new Timestamp().toString());
            out.attribute(null, "TemTimestamp", String.valueOf(TemSettings.getTimestamp(context)));
            int count = writeLog(store, out, extended);
            out.endTag(null, "ConnectionLog");
            out.endDocument();
            stream.close();
            stream = null;

            store.deleteData(true);
            store.deleteMessages(true);
            store.deleteCalls(true);
            DebugLogger.logDebug("TEM", "TemReporter: " + count + " records in " + file.getPath());
            return true;
        } catch (Exception e) {
            DebugLogger.logError("TEM", "TemReporter.uploadLog: " + file.getPath(), e);
            return false;
        } finally {
            store.close();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    DebugLogger.logError("TEM", "TemReporter.uploadLog: close " + e.getMessage());
                }
            }
        }
    }

    /**
     * Walks the records not yet exported, writing them to out and marking them exported, and
     * returns how many there are. With out null it only counts them.
     */
    static int writeLog(EventStore store, XmlSerializer out, boolean extended) throws IOException {
        int count = 0;
        Subscriber subscriber = new Subscriber();
        boolean moreSubscribers = store.readFirstSubscriber(subscriber);
        while (moreSubscribers) {
            count += writeSubscriber(store, out, subscriber, extended);
            subscriber = new Subscriber();
            moreSubscribers = store.readNextSubscriber(subscriber);
        }
        // Networks saved without a subscriber (no IMSI) carry subscriber id -1, and records saved
        // while neither was known carry network info id -1.
        count += writeSubscriber(store, out, new Subscriber(), extended);
        count += writeRecords(store, out, -1, extended);
        return count;
    }

    private static int writeSubscriber(EventStore store, XmlSerializer out, Subscriber subscriber, boolean extended)
            throws IOException {
        int count = 0;
        if (out != null) {
            out.startTag(null, "Subscriber");
            attribute(out, "SubscriberId", subscriber.subscriberId);
            attribute(out, "Imsi", subscriber.imsi);
            attribute(out, "OwnTelNumber", subscriber.ownTelNumber);
        }
        NetworkInfo2 networkInfo = new NetworkInfo2();
        boolean moreNetworks = store.findNetworkInfoBySubscriber(networkInfo, subscriber.subscriberId);
        while (moreNetworks) {
            if (out != null) {
                out.startTag(null, "NetworkInfo");
                attribute(out, "NetworkInfoId", networkInfo.networkInfoId);
                attribute(out, "Mcc", networkInfo.mcc);
                attribute(out, "Mnc", networkInfo.mnc);
                attribute(out, "Roaming", networkInfo.roaming);
            }
            count += writeRecords(store, out, networkInfo.networkInfoId, extended);
            if (out != null) {
                out.endTag(null, "NetworkInfo");
            }
            networkInfo = new NetworkInfo2();
            moreNetworks = store.readNextNetworkInfo(networkInfo);
        }
        if (out != null) {
            out.endTag(null, "Subscriber");
        }
        return count;
    }

    private static int writeRecords(EventStore store, XmlSerializer out, int networkInfoId, boolean extended)
            throws IOException {
        int count = 0;

        NetworkEvent data = new NetworkEvent();
        boolean more = store.findDataByNetworkInfoId(data, networkInfoId);
        while (more) {
            if (isNew(data.exportedTime)) {
                count++;
                if (out != null) {
                    out.startTag(null, "Data");
                    attribute(out, "EventId", data.eventId);
                    attribute(out, "ConnectionName", data.connectionName);
                    attribute(out, "AccessPointName", data.accessPointName);
                    attribute(out, "BearerType", data.bearerType);
                    attribute(out, "StartTime", data.startTime.toString());
                    attribute(out, "Duration", data.duration);
                    attribute(out, "Sent", data.sent);
                    attribute(out, "Received", data.received);
                    attribute(out, "Completed", data.completed);
                    location(out, data.cellInfo, extended);
                    out.endTag(null, "Data");
                    if (data.completed) {
                        data.exportedTime = new Timestamp();
                        store.markDataExported(data);
                    }
                }
            }
            data = new NetworkEvent();
            more = store.readNextData(data);
        }

        CallRecord call = new CallRecord();
        more = store.findCallByNetworkInfoId(call, networkInfoId);
        while (more) {
            if (isNew(call.exportedTime)) {
                count++;
                if (out != null) {
                    out.startTag(null, "Call");
                    attribute(out, "EventId", call.eventId);
                    attribute(out, "RemoteParty", call.remoteParty);
                    attribute(out, "StartDateTime", call.startTime.toString());
                    attribute(out, "Direction", call.direction);
                    attribute(out, "Duration", call.duration);
                    attribute(out, "Completed", call.completed);
                    location(out, call.cellLocation, extended);
                    out.endTag(null, "Call");
                    if (call.completed) {
                        call.exportedTime = new Timestamp();
                        store.markCallExported(call);
                    }
                }
            }
            call = new CallRecord();
            more = store.readNextCall(call);
        }

        // MessageTable reads the Message columns RemoteParty, DateTime, Direction and Type into
        // content, time, status and size.
        MessageRecord message = new MessageRecord();
        more = store.findMessageByNetworkInfoId(message, networkInfoId);
        while (more) {
            if (isNew(message.exportedTime)) {
                count++;
                if (out != null) {
                    out.startTag(null, "Message");
                    attribute(out, "EventId", message.messageId);
                    attribute(out, "RemoteParty", message.content);
                    attribute(out, "DateTime", message.time.toString());
                    attribute(out, "Direction", message.status);
                    attribute(out, "Type", message.size);
                    location(out, message.cellInfo, extended);
                    out.endTag(null, "Message");
                    message.exportedTime = new Timestamp();
                    store.markMessageExported(message);
                }
            }
            message = new MessageRecord();
            more = store.readNextMessage(message);
        }
        return count;
    }

    /** An empty export time means the record was never sent. */
    private static boolean isNew(Timestamp exportedTime) {
        return exportedTime.toString().length() == 0;
    }

    private static void location(XmlSerializer out, CellInfo cellInfo, boolean extended) throws IOException {
        if (extended) {
            attribute(out, "CellId", cellInfo.cellId);
            attribute(out, "Latitude", cellInfo.latitude);
            attribute(out, "Longitude", cellInfo.longitude);
        }
    }

    private static void attribute(XmlSerializer out, String name, Object value) throws IOException {
        out.attribute(null, name, value == null ? "" : String.valueOf(value));
    }
}
