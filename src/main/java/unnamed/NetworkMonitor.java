/*
 * Tracks the bytes one network interface moves during a connection and records them as an event in
 * the event store. startEvent saves a new event, and startSession takes a baseline of the
 * interface counters. Each stopSession reads the counters again, adds the growth to running deltas
 * in TrafficStore and passes them to updateEvent. updateEvent writes to the store only when one
 * direction has grown by more than 10240 bytes since the last write, or when the session ends.
 * Subclasses supply the connection details and say whether the interface is up. The counters
 * persist in shared preferences, so beginEvent can reload them for an event passed in.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.Android.Afaria.tem.LocationMonitor;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tem.NetworkInfoHelper;

public abstract class NetworkMonitor
{
  private final Context context;
  /**
   * The event being recorded. beginEvent replaces it and startEvent refills it; once it is marked
   * completed it is never written again.
   */
  private NetworkEvent event;
  /**
   * Incoming and outgoing delta values at the last write to the store, used to measure growth
   * against the 10240-byte threshold; startSession resets both.
   */
  private long lastIncomingTotal;
  private long lastOutgoingTotal;
  private final LocationMonitor locationMonitor;
  protected String interfaceName;
  /**
   * Holds the baselines, deltas and start time for this interface, saved under a preferences file
   * named after the interface.
   */
  private final TrafficStore trafficStore;

  public NetworkMonitor(Context context, String interfaceName, LocationMonitor locationMonitor)
  {
    this.context = context;
    this.event = new NetworkEvent();
    this.locationMonitor = locationMonitor;
    this.interfaceName = interfaceName;

    // CallDao decrypts through AesStore.getInstance, so the context is set here before any event
    // store work.
    AesStore.setContext(this.context);

    this.trafficStore = new TrafficStore(context, this.interfaceName);
  }

  private void fillLocation(NetworkEvent networkEvent)
  {
    networkEvent.cellInfo.latitude = this.locationMonitor.getLatitude();
    networkEvent.cellInfo.longitude = this.locationMonitor.getLongitude();
  }

  /**
   * Writes the accumulated deltas to the stored event when either direction grew by more than
   * 10240 bytes since the last write, or when completed is true. For example, last total
   * 20000 and delta 31000 is 11000 of growth, which is written.
   */
  private void updateEvent(boolean completed)
  {
	  //SM-J320M devices may report very large deltas right after a new connection;
	  //deltas above 10MB within the first 5 seconds are discarded.
	  DebugLogger.logDebug("TEM", "Update Event with device type " + Build.MODEL + ". Completed? " + completed);
	  // Zeroing both deltas drops all traffic counted so far, so the threshold check below sees no
	  // growth unless completed is true.
	  if(Build.MODEL.equalsIgnoreCase("SM-J320M") && trafficStore.getDuration() < 5 && (trafficStore.getDeltaIncoming() > 10000000 || trafficStore.getDeltaOutgoing() > 10000000)) {
		  DebugLogger.logInfo("TEM", "Detected J3 device with invalid initial rxTransmitted data.  Compenstating...");
		  DebugLogger.logDebug("TEM", "Incoming Delta: " + trafficStore.getDeltaIncoming() + " | Outgoing Delta: " + trafficStore.getDeltaOutgoing() + " | " + trafficStore.getDuration() );
		  trafficStore.setDeltaIncoming(0);
		  trafficStore.setDeltaOutgoing(0);
	  }
	  
	  //If current delta minus last total is still above 10K threshold or event is completed,
	  //then we need to record data, otherwise its still going to be saved internally.
    if (((trafficStore.getDeltaIncoming() - this.lastIncomingTotal > 10240L) || 
    	(trafficStore.getDeltaOutgoing() - this.lastOutgoingTotal > 10240L) || (completed)) && 
    	!this.event.completed)
    {
      // This block runs at most once after completion: once event.completed is true, later calls,
      // including repeated stopSession(true), write nothing.
      this.event.received = trafficStore.getDeltaIncoming();
      this.event.sent = trafficStore.getDeltaOutgoing();
      this.event.duration = trafficStore.getDuration();
      this.event.completed = completed;
      // A fresh store is opened for this one write and closed right after.
      EventStore eventStore = EventStoreFactory.create(this.context);
      eventStore.updateData(this.event);
      eventStore.close();
      // The written values become the new reference point. With 20000 incoming written, the next
      // write needs an incoming delta above 30240 or the same kind of growth outgoing.
      lastIncomingTotal = trafficStore.getDeltaIncoming();
      lastOutgoingTotal = trafficStore.getDeltaOutgoing();
      DebugLogger.logDebug("TEM", "Data: [Duration]" + this.event.duration +
    		                      ",[IN DELTA]" + trafficStore.getDeltaIncoming() + 
    		                      ",[OUT DELTA]" + trafficStore.getDeltaOutgoing() + 
    		                      ",[Name]" + this.event.connectionName +
    		                      ",[APN:]" + this.event.accessPointName +
    		                      ",[BEARER]"+ this.event.bearerType +
    		                      ",[COMPLETED]"+ this.event.completed +
    		                      ",[ID]"+ this.event.eventId);   
    }
  }

  public abstract String getApn();

  public abstract int getBearerType();

  public abstract String getConnectionName();

  public abstract NetworkInfo2 createNetworkInfo();

  public abstract boolean isAvailable();

  /**
   * Builds a new event from the subclass's network details, the default subscriber, the cell id
   * and the location. It starts with eventId -1 and zero counters, is saved, and starts the
   * traffic clock. Later updateData calls go through this same event object.
   */
  public synchronized void startEvent()
  {
    event.networkInfo = createNetworkInfo();
    this.event.networkInfo.subscriber = NetworkInfoHelper.getDefaultSubscriber();
    this.event.cellInfo.cellId = NetworkInfoHelper.getCellId();
    fillLocation(event);
    this.event.accessPointName = getApn();
    this.event.connectionName = getConnectionName();
    this.event.eventId = -1;
    this.event.completed = false;
    this.event.duration = 0L;
    this.event.bearerType = getBearerType();
    this.event.received = 0L;
    this.event.sent = 0L;


    // The same millisecond value goes into the event and the TrafficStore, so the event's start
    // time and the duration from updateDuration share one origin.
    long startTime = System.currentTimeMillis();
    this.event.startTime.setMillis(startTime);
    this.trafficStore.setStartTime(startTime);

    EventStore eventStore = EventStoreFactory.create(this.context);
    eventStore.saveData(this.event);
    eventStore.close();
    trafficStore.setStartTime(startTime);
    DebugLogger.logDebug("TEM", "addEvent: " + this.event.connectionName);
  }

  /**
   * Adopts the given event and reloads the persisted counters, but only when the interface is up.
   * Otherwise it returns false and keeps the current event.
   */
  public boolean beginEvent(NetworkEvent networkEvent){
	boolean res = false;
	if(this.isAvailable()){
		res = true;
		this.event=networkEvent; 
		this.trafficStore.loadState();
	}
	return res;
  }

  /**
   * Builds a new Timestamp from the stored start time, which is 0 until setStartTime or loadState
   * assigns it.
   */
  public Timestamp getStartTimestamp()
  {
    long startTime = this.trafficStore.getStartTime();
    Timestamp timestamp = new Timestamp();
    timestamp.setMillis(startTime);
    return timestamp;
  }

  public String getInterfaceName()
  {
    return interfaceName;
  }

  /**
   * Zero baselines make the first stopSession count the full counter reading as traffic from this
   * session.
   */
  public void initCounters()
  {
    this.trafficStore.setTotalIncoming(0L);
    this.trafficStore.setTotalOutgoing(0L);
    DebugLogger.logDebug("TEM", getConnectionName() + " init start incoming: " + "0" + " start outgoing: " + "0");
  }

  /**
   * Takes the current interface counters as the baseline so only later traffic counts; an
   * interface that is down gives baselines of 0.
   */
  public void readCounters()
  {
    long startIncoming = 0L;
    long startOutgoing = 0L;
    if (isAvailable())
    {
      startIncoming = TrafficCounter.getRxBytes(this);
      startOutgoing = TrafficCounter.getTxBytes(this);
    }
    DebugLogger.logDebug("TEM", getConnectionName() + " read start incoming: " + startIncoming + " start outgoing: " + startOutgoing);
    this.trafficStore.setTotalIncoming(startIncoming);
    this.trafficStore.setTotalOutgoing(startOutgoing);
  }

  /**
   * Clears the deltas and the write reference points so a new session starts from zero. The
   * baseline is zero when initial is true and the live counters otherwise.
   */
  public synchronized void startSession(boolean initial)
  {
    if (initial) {
      initCounters();
    } else {
      readCounters();
    }
    this.trafficStore.setDeltaIncoming(0L);
    this.trafficStore.setDeltaOutgoing(0L);
    this.lastIncomingTotal = 0L;
    this.lastOutgoingTotal = 0L;
  }

  /**
   * Meant to be called repeatedly during a connection: each call adds the traffic since the last
   * call to the deltas and moves the baseline forward. resetEvent true marks the final call, which
   * forces a write and completes the event.
   */
  public synchronized void stopSession(boolean resetEvent)
  {
    if (isAvailable())
    {
      long endIncoming = TrafficCounter.getRxBytes(this);
      long endOutgoing = TrafficCounter.getTxBytes(this);
        if(resetEvent) {
            DebugLogger.logDebug("TEM", getConnectionName() + " end incoming: " + endIncoming + " end outgoing " + endOutgoing);
        }
      long totalIncoming = trafficStore.getTotalIncoming();
      long totalOutgoing = trafficStore.getTotalOutgoing();

      // A reading below the baseline means the counter restarted, so the whole reading counts as
      // new traffic. With a baseline of 5000, a reading of 1200 adds 1200, while a reading of 8000
      // adds 3000.
      long deltaIncoming = endIncoming < totalIncoming ? endIncoming : endIncoming - totalIncoming;
      long deltaOutgoing = endOutgoing < totalOutgoing ? endOutgoing : endOutgoing - totalOutgoing;
      this.trafficStore.addDeltaIncoming(deltaIncoming);
      this.trafficStore.addDeltaOutgoing(deltaOutgoing);
      this.trafficStore.setTotalIncoming(endIncoming);
      this.trafficStore.setTotalOutgoing(endOutgoing);
      this.trafficStore.updateDuration();
      updateEvent(resetEvent);
    } else {
        this.trafficStore.updateDuration();
        updateEvent(resetEvent);
    }
  }
}
