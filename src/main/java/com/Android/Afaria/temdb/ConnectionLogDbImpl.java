package com.Android.Afaria.temdb;

import android.content.Context;
	
/**
 * Implements ConnectionLogDb by delegating each call to a per-table helper. All the helpers work
 * on the one database from ConnLogDb.
 */
class ConnectionLogDbImpl implements ConnectionLogDb 
{
	ConnectionLogDbImpl(Context context)
	{
		// Construction order matters. Each table receives the table it references, so
		// subscriberTable comes before networkInfoTable, and networkInfoTable before the call,
		// data and message tables.
		connLogDb = ConnLogDb.getConnLogDb(context);
		subscriberTable = new SubscriberTable(connLogDb.GetDatabase());
		networkInfoTable = new NetworkInfoTable(connLogDb.GetDatabase(), subscriberTable);
		callTable = new CallTable(connLogDb.GetDatabase(), networkInfoTable);
		dataTable = new DataTable(connLogDb.GetDatabase(), networkInfoTable);
		messageTable = new MessageTable(connLogDb.GetDatabase(), networkInfoTable);
	}


	/**
	 * Add a new call event
	 * @param event  The call event.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void AddCallEvent(CallEvent event)
		{
        // The boolean from CallTable is dropped. A failed add shows only as event.mEventId staying
        // -1.
        callTable.AddCallEvent(event);
		}


    /**
     * Add a new data event
     * @param event The data event.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public void AddDataEvent(DataEvent event)
    	{
        // Any result from the data table is dropped, because the interface returns void.
        dataTable.AddDataEvent(event);
    	}



    /**
     * Add a message event to the database
     * @param event The message event.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public void AddMessageEvent(MessageEvent event)
    	{
        messageTable.AddMessageEvent(event);
    	}

	/**
	 * Cleanup subcriber table of any subscriber in addition to the current one.
	 * @param currentSubscriberId The id of the current subscriber id.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void CleanupSubscribers(int currentSubscriberId)
		{
	    // Network info is cleaned before subscribers. Network info rows are keyed by subscriber id
	    // (see GetFirstNetworkInfo), so keep this order.
	    networkInfoTable.CleanupNetworkInfo(currentSubscriberId);
	    subscriberTable.CleanupSubscribers(currentSubscriberId);
		}

	/**
	 * Close the database.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void close()
		{
		// Resources close in reverse order of creation: dependent tables first, the database last.
		// Each field is nulled, so a second close() does nothing. Any other method called after
		// close() throws NullPointerException.
		if (messageTable != null)
			{
			messageTable.close();
			messageTable = null;
			}
		if (dataTable != null)
			{
			dataTable.close();
			dataTable = null;
			}
		if (callTable != null)
			{
			callTable.close();
			callTable = null;
			}
		if (networkInfoTable != null)
			{
			networkInfoTable.close();
			networkInfoTable = null;
			}
		if (subscriberTable != null)
			{
			subscriberTable.close();
			subscriberTable = null;
			}
		if (connLogDb != null)
			{
			connLogDb.close();
			connLogDb = null;
			}
		}

	/**
	 * Delete all calls from the database
	 * @param onlyExported Only delete exported events.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void DeleteAllCallEvents(boolean onlyExported)
		{
        // Call-table errors are caught and printed inside CallTable and never reach the caller.
        this.callTable.DeleteAllCallEvents(onlyExported);
		}

    /**
     * Deletes all data events from the database.
     * @param onlyCompletedAndExported Only delete completed and exported events.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public void DeleteAllDataEvents(boolean onlyCompletedAndExported)
    	{
        dataTable.DeleteAllDataEvents(onlyCompletedAndExported);
    	}

    /**
     * Delete all messages from the database
     * @param onlyExported Only delete exported events.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public void DeleteAllMessageEvents(boolean onlyExported)
    	{
        messageTable.DeleteAllMessageEvents(onlyExported);
    	}


	/**
	 * Cleanup all old network info records (but keeping those that are needed by retained call/data/message log entries).
	 * @param extended If true then a more extensive cleanup is performed over and above the normal requirements to maintain integrity.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void DeleteAllNetworkInfo(boolean extended)
		{
		this.networkInfoTable.DeleteAllNetworkInfo(extended);
		}


	/**
	 * Deletes all subscribers, and any associated information, apart from the most current one from the database.
	 * <param name="extended">If true perform a more extensive cleanup, a less intensive cleanup is normally required to maintain integrity.</param>
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void DeleteAllSubscribers(boolean extended)
		{
        this.subscriberTable.DeleteAllSubscribers(extended);
		}


	/**
	 * Retrieves the first call event in the database.
	 * @param event On return contains the first call event in the database..
	 * @return True if there is a call event to retrieve, false if the database is empty.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public boolean GetFirstCallEvent(CallEvent event)
		{
        // This releases any call iteration in progress and starts a new one.
        boolean result = callTable.GetFirstCallEvent(event);
        return result;
		}

	/**
	 * Retrieves the first call event in the database for a particular network info id.
	 * @param event          On return contains the first call event in the database.
	 * @param networkInfoId  The required network info id
	 * @return True if there is a call event to retrieve, false if the database is empty.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public boolean GetFirstCallEvent(CallEvent event, int networkInfoId)
		{
		// Only calls whose NetworkInfoId equals networkInfoId are returned. Like the unfiltered
		// version, this restarts the shared call cursor.
		boolean result = callTable.GetFirstCallEvent(event, networkInfoId);
        return result;
		}

	 /**
	  * Retrieves the first active data event.
	  * @param event On return contains the first active data event in the database.
	  * @return True if there is an active data event to retrieve, false if the database contains no active data events.
      * @see com.Android.Afaria.temdb.ConnectionLogDb
	  */
	 public boolean GetFirstActiveDataEvent(DataEvent event)
		 {
		 // Data, message, network info and subscriber iterations each keep their own cursor.
		 // Starting one does not disturb the others.
		 boolean result = dataTable.GetFirstActiveDataEvent(event);
		 return result;
		 }

    /**
     * Retrieves the first data event in the database.
     * @param event On return contains the first data event in the database.
     * @return True if there is a data event to retrieve, false if the database is empty.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public boolean GetFirstDataEvent(DataEvent event)
    	{
    	boolean result = dataTable.GetFirstDataEvent(event);
        return result;
    	}

	 /**
	  * Retrieves the first data event in the database for a particular network info id.
	  * @param event           On return contains the first data event in the database.
	  * @param networkInfoId   The required network info id
	  * @return True if there is a data event to retrieve, false if the database is empty.
      * @see com.Android.Afaria.temdb.ConnectionLogDb
	  */
	 public boolean GetFirstDataEvent(DataEvent event, int networkInfoId)
		 {
		 boolean result = dataTable.GetFirstDataEvent(event, networkInfoId);
		 return result;
		 }


    /**
     * Retrieves the first message event in the database.
     * @param event On return the first message event in the database.
     * @return True if there is a message event to retrieve, false if the database is empty.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public boolean GetFirstMessageEvent(MessageEvent event)
    	{
    	boolean result = messageTable.GetFirstMessageEvent(event);
        return result;
    	}

	 /**
	  * Retrieves the first message event in the database for a particular network info id.
	  * @param event    On return contains the first message event in the database.
	  * @param networkInfoId   The required network info id
	  * @return True if there is a message event to retrieve, false if the database is empty.
      * @see com.Android.Afaria.temdb.ConnectionLogDb
	  */
	 public boolean GetFirstMessageEvent(MessageEvent event, int networkInfoId)
		 {
		 boolean result = messageTable.GetFirstMessageEvent(event, networkInfoId);
		 return result;
		 }

	/**
	 * Gets the first record from the NetworkInfo table if there is one.
	 * @param info    On Return contains the retrieved network information record.
	 * @return True if there is a network information record to retrieve, false if not.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	 public boolean GetFirstNetworkInfo(NetworkInfo info)
		 {
		 boolean result = networkInfoTable.GetFirstNetworkInfo(info);
		 return result;
		 }

	 /**
	  * Gets the first record from the NetworkInfo table with the specified subscriberId if there is one.
	  * @param info            On Return contains the retrieved network information record.
	  * @param subscriberId    The id of the subscriber.
	  * @return True if there is a network information record to retrieve, false if not.
      * @see com.Android.Afaria.temdb.ConnectionLogDb
	  */
	 public boolean GetFirstNetworkInfo(NetworkInfo info, int subscriberId)
		 {
		 boolean result = networkInfoTable.GetFirstNetworkInfo(info, subscriberId);
		 return result;
		 }
		

	
    /**
     * Retrieves the first subscriber in the database.
     * @param subscriber On return contains the first subscriber in the database
     * @return True if there is a subscriber to retrieve, false if the database is empty.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public boolean GetFirstSubscriber(Subscriber subscriber)
    	{
    	boolean result = subscriberTable.GetFirstSubscriber(subscriber);
        return result;
    	}


	/**
	 * Retrieves the next call event in the database.
	 * @param event On return contains the next call event in the database.
	 * @return True if there is a call event to retrieve, false if the database is empty.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public boolean GetNextCallEvent(CallEvent event)
		{
		// Valid only after GetFirstCallEvent. It continues whichever of the two call queries ran
		// last.
		boolean result = callTable.GetNextCallEvent(event);
        return result;
		}


    /**
     * Retrieves the next data event in the database.
     * @param event On return contains the next data event in the database.
     * @return True if there is a data event to retrieve, false if the database is empty.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public boolean GetNextDataEvent(DataEvent event)
    	{
        boolean result = dataTable.GetNextDataEvent(event);
        return result;
    	}


    /**
     * Retrieves the next message event in the database.
     * @param event On return the next message event in the database.
     * @return True if there is a message event to retrieve, false if the database is empty.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public boolean GetNextMessageEvent(MessageEvent event)
    	{
        boolean result = messageTable.GetNextMessageEvent(event);
        return result;
    	}


	/**
	 * Gets next record from the current NetworkInfo table if there is one.
	 * @param info        On Return contains the retrieved network information record.
	 * @return True if there is a network information record to retrieve, false if not.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public boolean GetNextNetworkInfo(NetworkInfo info)
		{
		boolean result = networkInfoTable.GetNextNetworkInfo(info);
		return result;
		}

	   
       /**
        * Retrieves the next subscriber in the database.
        * @param subscriber On return contains the next subscriber in the database.
        * @return True if there is a subscriber to retrieve, false if there are no more.
        * @see com.Android.Afaria.temdb.ConnectionLogDb
        */
       public boolean GetNextSubscriber(Subscriber subscriber)
        	{
           // Continues the subscriber iteration started by GetFirstSubscriber.
           boolean result = subscriberTable.GetNextSubscriber(subscriber);
           return result;
        	}

	/**
	 * Update a call event.
	 * @param event  The call event.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void UpdateCallEvent(CallEvent event)
		{
        // The exported time is not written here, so call UpdateCallEventExportedTime separately.
        callTable.UpdateCallEvent(event);
		}


    /**
     * Update the exported time of a call event.
     * @param event  The call event.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public void UpdateCallEventExportedTime(CallEvent event)
    	{
        // Only the ExportedTime column of the row matching event.mEventId is written.
        callTable.UpdateCallEventExportedTime(event);
    	}

	/**
	 * Update all events to completed (TRUE).
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void UpdateCallEventsToCompleted()
		{
        // Affects every call row that is not yet completed, not just a single event.
        callTable.UpdateCallEventsToCompleted();
		}


    /**
     * Update an active data event in the database.
     * @param event The data event to update.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public void UpdateDataEvent(DataEvent event)
    	{
    	dataTable.UpdateDataEvent(event);
    	}
      

	/**
	 * Update the exported time of a data event.
	 * @param netEvent  The data event.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void UpdateDataEventExportedTime(DataEvent netEvent)
		{
		dataTable.UpdateDataEventExportedTime(netEvent);
		}

    /**
     * Updates all data events to completed.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public void UpdateDataEventsToCompleted()
    	{
        dataTable.UpdateDataEventsToCompleted();
    	}


    /**
     * Update the details of a message in the database.
     * @param event The message event to update.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
     */
    public void UpdateMessageEvent(MessageEvent event)
    	{
        messageTable.UpdateMessageEvent(event);
    	}

	/**
	 * Update the exported time of a message event.
	 * @param event  The message event.
     * @see com.Android.Afaria.temdb.ConnectionLogDb
	 */
	public void UpdateMessageEventExportedTime(MessageEvent event)
		{
	    messageTable.UpdateMessageEventExportedTime(event);
		}


	 /**
	  * All six fields are set to null by close().
	  */
	 private NetworkInfoTable      networkInfoTable;
	 private SubscriberTable       subscriberTable;
	 private CallTable             callTable;
	 private DataTable             dataTable;
	 private MessageTable          messageTable;
	 private ConnLogDb             connLogDb;

	}
