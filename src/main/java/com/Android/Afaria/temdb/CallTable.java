package com.Android.Afaria.temdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Wraps the "Call" table. A single cursor serves GetFirst/GetNext, so each instance can run only
 * one iteration at a time.
 */
class CallTable 
	{
    public static final String TABLE_NAME = "Call";
   
    private static final String COL_EVENT_ID = "EventId";
    private static final String COL_NETWORK_INFO_ID = "NetworkInfoId";
    private static final String COL_REMOTE_PARTY = "RemoteParty";
    private static final String COL_START_DATE_TIME = "StartDateTime";
    private static final String COL_DIRECTION = "Direction";
    private static final String COL_DURATION = "Duration";
    private static final String COL_CELL_ID = "CellId";
    private static final String COL_LATITUDE = "Latitude";
    private static final String COL_LONGITUDE = "Longitude";
    private static final String COL_COMPLETED = "Completed";
    private static final String COL_EXPORTED_TIME = "ExportedTime";
   
    /**
     * networkInfoTable stores and looks up the NetworkInfo that each call row refers to by id.
     */
    CallTable(SQLiteDatabase db, com.Android.Afaria.temdb.NetworkInfoTable networkInfoTable)
        {
        mDatabase = db;
        mNetworkInfoTable = networkInfoTable;
        }

	/**
	 * Can be called repeatedly, because a null cursor is skipped. It ends any GetFirst/GetNext
	 * iteration in progress.
	 */
	void close()
		{
		if (mCursor != null)
			{
			mCursor.close();
			mCursor = null;
			}
		}
	 
   /**
    * Add a new call event
    * @param event  The call event.
    * @return True if it was added, false if not.
    */
    boolean AddCallEvent(CallEvent event)
    	{
        // The network info is added first so the call row can refer to its id. This runs outside
        // the try, so an exception from Add reaches the caller.
        int networkInfoId = mNetworkInfoTable.Add(event.mNetworkInfo);

        boolean result;
        try
        	{
            ContentValues fields = new ContentValues();
            fields.put(COL_NETWORK_INFO_ID, networkInfoId);
            fields.put(COL_REMOTE_PARTY, event.mRemoteParty);
            fields.put(COL_START_DATE_TIME, event.mStartTime.toString());
            fields.put(COL_DIRECTION, event.mDirection);
            fields.put(COL_DURATION, event.mDuration);
            fields.put(COL_CELL_ID, event.mLocationInfo.mCellId);
            fields.put(COL_LATITUDE, event.mLocationInfo.mLatitude);
            fields.put(COL_LONGITUDE, event.mLocationInfo.mLongitude);
            fields.put(COL_COMPLETED, event.mCompleted ? 1 : 0);
            fields.put(COL_EXPORTED_TIME, event.mExportedTime.toString());
            // insert returns -1 on failure. RemoteParty is passed as the null-column hack.
            long id = mDatabase.insert(TABLE_NAME, COL_REMOTE_PARTY, fields);
            if (id < 0)
                result = false;
            else
            	{
                result = true;
                // The row id is narrowed to int, so an id above Integer.MAX_VALUE would wrap.
                event.mEventId = (int)id;
                }
        	} 
        catch (Exception e) 
        	{
        	System.out.println(e.getMessage());
        	e.printStackTrace();
            result = false;
   			}
        return result;
    	}
    
    

   /**
    * Delete all calls from the database
    * @param onlyExported Only delete exported events.
    */
    void DeleteAllCallEvents(boolean onlyExported)
    	{
    	try 
    		{
    		SQLiteStatement stmt;
	        // A row counts as exported when its ExportedTime column is not the empty string.
	        if (onlyExported)
	            stmt = mDatabase.compileStatement("DELETE FROM \'" + TABLE_NAME + "\' WHERE " + COL_EXPORTED_TIME + " != ''");
	        else
	            stmt = mDatabase.compileStatement("DELETE FROM \'" + TABLE_NAME + "\'");
	        try
	            {
	            stmt.execute();
	            }
	        finally
	            {
	            stmt.close();
	            }
	        } 
	    catch (Exception e) 
	    	{
	    	System.out.println(e.getMessage());
	    	e.printStackTrace();
			}
    	}
    	
   /**
    * Retrieves the first call event in the database.
    * @param event On return contains the first call event in the database..
    * @return True if there is a call event to retrieve, false if the database is empty.
    */
    boolean GetFirstCallEvent(CallEvent event)
        {
        boolean result;
        try
        	{
            // Any earlier cursor is released first, so calling this restarts the iteration.
            close();
            // No ORDER BY is given, so "first" is whatever order SQLite returns.
            mCursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
            if (mCursor.moveToFirst())
            	{
                GetCols(event, mCursor);
                result = true;
            	} 
            else
            	{
                result = false;
            	}
        	} 
        catch (Exception e) 
        	{
        	System.out.println(e.getMessage());
        	e.printStackTrace();
            result = false;
   			}
        return result;
	}


   /**
    * Retrieves the first call event in the database for a particular network info id.
    * @param event          On return contains the first call event in the database.
    * @param networkInfoId  The required network info id
    * @return True if there is a call event to retrieve, false if the database is empty.
    */
    boolean GetFirstCallEvent(CallEvent event, int networkInfoId)
        {
        boolean result;
        try
        	{
            close();
            // The id is an int, so concatenating it into the filter needs no quoting.
            mCursor = mDatabase.query(TABLE_NAME, null, "NetworkInfoId=" + String.valueOf(networkInfoId), null, null, null, null);
            if (mCursor.moveToFirst())
            	{
                GetCols(event, mCursor);
                result = true;
            	} 
            else
            	{
                result = false;
            	}
        	} 
        catch (Exception e) 
        	{
        	System.out.println(e.getMessage());
        	e.printStackTrace();
            result = false;
   			}
        return result;
        }


   /**
    * Retrieves the next call event in the database.
    * @param event On return contains the next call event in the database.
    * @return True if there is a call event to retrieve, false if the database is empty.
    */
    boolean GetNextCallEvent(CallEvent event)
        {
        boolean result;
        try
        	{
            // GetFirstCallEvent must run first. With no cursor, the NullPointerException is caught
            // and false is returned.
            if (mCursor.moveToNext())
            	{
                GetCols(event, mCursor);
                result = true;
            	} 
            else
                result = false;
            } 
        catch (Exception e) 
        	{
        	System.out.println(e.getMessage());
        	e.printStackTrace();
            result = false;
   			}
        return result;
        }
   

  
   /**
    * Update a call event.
    * @param event  The call event.
    */
    void UpdateCallEvent(CallEvent event)
    	{
        // The network info is added again here, so the row may get a different NetworkInfoId than
        // before.
        int networkInfoId = mNetworkInfoTable.Add(event.mNetworkInfo);
        try 
        	{
        	ContentValues fields = new ContentValues();
            fields.put(COL_NETWORK_INFO_ID, networkInfoId);
            fields.put(COL_REMOTE_PARTY, event.mRemoteParty);
            fields.put(COL_START_DATE_TIME, event.mStartTime.toString());
            fields.put(COL_DIRECTION, event.mDirection);
            fields.put(COL_DURATION, event.mDuration);
            fields.put(COL_CELL_ID, event.mLocationInfo.mCellId);
            fields.put(COL_LATITUDE, event.mLocationInfo.mLatitude);
            fields.put(COL_LONGITUDE, event.mLocationInfo.mLongitude);
            fields.put(COL_COMPLETED, event.mCompleted ? 1 : 0);
            // ExportedTime is left unchanged here, so use UpdateCallEventExportedTime for that.
            // The match is on mEventId, so an unsaved event (id -1) updates no row.
            mDatabase.update(TABLE_NAME, fields, COL_EVENT_ID + "=" + String.valueOf(event.mEventId), null);
	    	} 
	    catch (Exception e) 
	    	{
	    	System.out.println(e.getMessage());
	    	e.printStackTrace();
			}
        }
    

   /**
    * Update the exported time of a call event.
    * @param event  The call event.
    */
    void UpdateCallEventExportedTime(CallEvent event)
    	{
        try 
	    	{
        	ContentValues fields = new ContentValues();
            fields.put(COL_EXPORTED_TIME, event.mExportedTime.toString());
            mDatabase.update(TABLE_NAME, fields, COL_EVENT_ID + "=" + String.valueOf(event.mEventId), null);
	    	} 
	    catch (Exception e) 
	    	{
	    	System.out.println(e.getMessage());
	    	e.printStackTrace();
			}
        }

   /**
    * Update all events to completed (TRUE).
    */
    void UpdateCallEventsToCompleted()
    	{
    	try 
    		{
    		ContentValues fields = new ContentValues();
            int result = 1;
            fields.put(COL_COMPLETED, result);
            // Marks every still-active row as completed. Rows already completed are not touched.
            mDatabase.update(TABLE_NAME, fields, COL_COMPLETED + "= 0", null);
	    	} 
	    catch (Exception e) 
	    	{
	    	System.out.println(e.getMessage());
	    	e.printStackTrace();
			}
    	}


    /**
     * Columns are read by position from a query of all columns. The positions rely on the table's
     * declared order matching the COL_ constants: EventId 0 through ExportedTime 10.
     */
    private void GetCols(CallEvent event, Cursor cursor)
        {
    	try 
	    	{
	        event.mEventId = cursor.getInt(0);
	        event.mNetworkInfo.mNetworkInfoId = cursor.getInt(1);
	        event.mRemoteParty = cursor.getString(2);
	        event.mStartTime.fromString(cursor.getString(3));
	        event.mDirection = cursor.getInt(4);
	        // Duration is read with getInt even though mDuration is a long, so values beyond the
	        // int range would not come back intact.
	        event.mDuration = cursor.getInt(5);
	        event.mLocationInfo.mCellId = cursor.getInt(6);
	        event.mLocationInfo.mLatitude = cursor.getDouble(7);
	        event.mLocationInfo.mLongitude = cursor.getDouble(8);
	        event.mCompleted = (cursor.getInt(9) != 0);
	        event.mExportedTime.fromString(cursor.getString(10));

	        // A negative network info id means there is no linked record, so the lookup is
	        // skipped.
	        if (event.mNetworkInfo.mNetworkInfoId >= 0)
	        	{
	            mNetworkInfoTable.Get(event.mNetworkInfo.mNetworkInfoId, event.mNetworkInfo);
	        	}
	        } 
	    catch (Exception e) 
	    	{
	    	// Fields read before the failure stay set, so the event may be only partly filled.
	    	System.out.println(e.getMessage());
	    	e.printStackTrace();
			}
        }

    private SQLiteDatabase      mDatabase;
    private NetworkInfoTable    mNetworkInfoTable;
    private Cursor              mCursor;
};
