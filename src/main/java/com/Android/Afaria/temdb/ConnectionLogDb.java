package com.Android.Afaria.temdb;

/** 
 * Access methods for the Connection Event Log database.
 * 
*/
public interface ConnectionLogDb 
{
    /**
     * Add a new call event
     * @param event  The call event.
     */
     void AddCallEvent(CallEvent event);


     /**
      * Add a new data event
      * @param event The data event.
      */
      void AddDataEvent(DataEvent event);



     /**
      * Add a message event to the database
      * @param event The message event.
      */
      void AddMessageEvent(MessageEvent event);

     /**
      * Cleanup subcriber table of any subscriber in addition to the current one.
      * @param currentSubscriberId The id of the current subscriber id.
      */
      void CleanupSubscribers(int currentSubscriberId);


     /**
      * Close the database.
      */
      void close();

     /**
      * Delete all calls from the database
      * @param onlyExported Only delete exported events.
      */
      void DeleteAllCallEvents(boolean onlyExported);

     /**
      * Deletes all data events from the database.
      * @param onlyCompletedAndExported Only delete completed and exported events.
      */
      void DeleteAllDataEvents(boolean onlyCompletedAndExported);

     /**
      * Delete all messages from the database
      * @param onlyExported Only delete exported events.
      */
      void DeleteAllMessageEvents(boolean onlyExported);

     /**
      * Cleanup all old network info records (but keeping those that are needed by retained call/data/message log entries).
      * @param extended If true then a more extensive cleanup is performed over and above the normal requirements to maintain integrity.
      */
      void DeleteAllNetworkInfo(boolean extended);

     /**
      * Deletes all subscribers, and any associated information, apart from the most current one from the database.
      * <param name="extended">If true perform a more extensive cleanup, a less intensive cleanup is normally required to maintain integrity.</param>
      */
      void DeleteAllSubscribers(boolean extended);

     /**
      * Retrieves the first call event in the database.
      * @param event On return contains the first call event in the database..
      * @return True if there is a call event to retrieve, false if the database is empty.
      */
      boolean GetFirstCallEvent(CallEvent event);

     /**
      * Retrieves the first call event in the database for a particular network info id.
      * @param event          On return contains the first call event in the database.
      * @param networkInfoId  The required network info id
      * @return True if there is a call event to retrieve, false if the database is empty.
      */
     boolean GetFirstCallEvent(CallEvent event, int networkInfoId);

     /**
      * Retrieves the first active data event.
      * @param event On return contains the first active data event in the database.
      * @return True if there is an active data event to retrieve, false if the database contains no active data events.
      */
     boolean GetFirstActiveDataEvent(DataEvent event);

     /**
      * Retrieves the first data event in the database.
      * @param event On return contains the first data event in the database.
      * @return True if there is a data event to retrieve, false if the database is empty.
      */
     boolean GetFirstDataEvent(DataEvent event);

     /**
      * Retrieves the first data event in the database for a particular network info id.
      * @param event           On return contains the first data event in the database.
      * @param networkInfoId   The required network info id
      * @return True if there is a data event to retrieve, false if the database is empty.
      */


     boolean GetFirstDataEvent(DataEvent event, int networkInfoId);

     /**
      * Retrieves the first message event in the database.
      * @param event On return the first message event in the database.
      * @return True if there is a message event to retrieve, false if the database is empty.
      */
     boolean GetFirstMessageEvent(MessageEvent event);

     /**
      * Retrieves the first message event in the database for a particular network info id.
      * @param event    On return contains the first message event in the database.
      * @param networkInfoId   The required network info id
      * @return True if there is a message event to retrieve, false if the database is empty.
      */
     boolean GetFirstMessageEvent(MessageEvent event, int networkInfoId);

     /**
      * Gets the first record from the NetworkInfo table if there is one.
      * @param info    On Return contains the retrieved network information record.
      * @return True if there is a network information record to retrieve, false if not.
      */
     boolean GetFirstNetworkInfo(NetworkInfo info);

     /**
      * Gets the first record from the NetworkInfo table with the specified subscriberId if there is one.
      * @param info            On Return contains the retrieved network information record.
      * @param subscriberId    The id of the subscriber.
      * @return True if there is a network information record to retrieve, false if not.
      */
     boolean GetFirstNetworkInfo(NetworkInfo info, int subscriberId);

     /**
      * Retrieves the first subscriber in the database.
      * @param subscriber On return contains the first subscriber in the database
      * @return True if there is a subscriber to retrieve, false if the database is empty.
      */
     boolean GetFirstSubscriber(Subscriber subscriber);

     /**
      * Retrieves the next call event in the database.
      * @param event On return contains the next call event in the database.
      * @return True if there is a call event to retrieve, false if the database is empty.
      */
     boolean GetNextCallEvent(CallEvent event);

    /**
     * Retrieves the next data event in the database.
     * @param event On return contains the next data event in the database.
     * @return True if there is a data event to retrieve, false if the database is empty.
     */
     boolean GetNextDataEvent(DataEvent event);

     /**
      * Retrieves the next message event in the database.
      * @param event On return the next message event in the database.
      * @return True if there is a message event to retrieve, false if the database is empty.
      */
     boolean GetNextMessageEvent(MessageEvent event);


     /**
      * Gets next record from the current NetworkInfo table if there is one.
      * @param info        On Return contains the retrieved network information record.
      * @return True if there is a network information record to retrieve, false if not.
      */
     boolean GetNextNetworkInfo(NetworkInfo info);

     /**
      * Retrieves the next subscriber in the database.
      * @param subscriber On return contains the next subscriber in the database.
      * @return True if there is a subscriber to retrieve, false if there are no more.
      */
     boolean GetNextSubscriber(Subscriber subscriber);

     /**
      * Update a call event.
      * @param event  The call event.
      */
     void UpdateCallEvent(CallEvent event);

     /**
      * Update the exported time of a call event.
      * @param event  The call event.
      */
     void UpdateCallEventExportedTime(CallEvent event);

     /**
      * Update all events to completed (TRUE).
      */
     void UpdateCallEventsToCompleted();

     /**
      * Update an active data event in the database.
      * @param event The data event to update.
      */
     void UpdateDataEvent(DataEvent event);

     /**
      * Update the exported time of a data event.
      * @param event  The data event.
      */
     void UpdateDataEventExportedTime(DataEvent event);

     /**
      * Updates all data events to completed.
      */
     void UpdateDataEventsToCompleted();

     /**
      * Update the details of a message in the database.
      * @param event The message event to update.
      */
     void UpdateMessageEvent(MessageEvent event);

     /**
      * Update the exported time of a message event.
      * @param event  The message event.
      */
     void UpdateMessageEventExportedTime(MessageEvent event);
}
