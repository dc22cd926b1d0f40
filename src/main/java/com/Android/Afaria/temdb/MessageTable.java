/*
 * Saves message events to the "Message" SQLite table and reads them back into MessageEvent
 * objects. On each write the event's network info goes to the shared NetworkInfoTable, and only
 * the returned id is stored in the row. Reading uses one cursor: a GetFirst method opens mCursor,
 * GetNextMessageEvent advances it, and close releases it. A row counts as exported once its
 * ExportedTime is non-empty, and the exported-only delete selects rows by that test.
 */
package com.Android.Afaria.temdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class MessageTable {
	
	public static final String TABLE_NAME = "Message";
	private static final String COL_EVENT_ID = "EventId";
	private static final String COL_NETWORK_INFO_ID = "NetworkInfoId";
	private static final String COL_REMOTE_PARTY = "RemoteParty";
	private static final String COL_DATE_TIME = "DateTime";
	private static final String COL_DIRECTION = "Direction";
	private static final String COL_TYPE = "Type";
	private static final String COL_CELL_ID = "CellId";
	private static final String COL_LATITUDE = "Latitude";
	private static final String COL_LONGITUDE = "Longitude";
	private static final String COL_EXPORTED_TIME = "ExportedTime";
	private SQLiteDatabase mDatabase;
	private NetworkInfoTable mNetworkInfoTable;
	private Cursor mCursor;

	MessageTable(SQLiteDatabase db, NetworkInfoTable aNetworkInfoTable)
	{
		mDatabase = db;
		mNetworkInfoTable = aNetworkInfoTable;
	}
	
	void close()
	{
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}		
	}

	/**
	 * Returns false when the insert fails or throws; otherwise the new row id is written to
	 * aMessageEvent.mEventId. NetworkInfoTable.Add runs before the try, so an exception it throws
	 * reaches the caller.
	 */
	boolean AddMessageEvent(MessageEvent aMessageEvent)
	{
		boolean result = true;
		
		// Add network info
		int networkInfoId = mNetworkInfoTable.Add(aMessageEvent.mNetworkInfo); 

		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(COL_NETWORK_INFO_ID, networkInfoId);
			initialValues.put(COL_REMOTE_PARTY, aMessageEvent.mRemoteParty);
			// An epoch-zero IsoDate is written as "", so an unset date comes back as epoch zero
			// through GetCols.
			initialValues.put(COL_DATE_TIME, aMessageEvent.mDateTime.toString());
			initialValues.put(COL_DIRECTION, aMessageEvent.mDirection);
			initialValues.put(COL_TYPE, aMessageEvent.mType);
			initialValues.put(COL_CELL_ID, aMessageEvent.mLocationInfo.mCellId);
			initialValues.put(COL_LATITUDE, aMessageEvent.mLocationInfo.mLatitude);
			initialValues.put(COL_LONGITUDE, aMessageEvent.mLocationInfo.mLongitude);
			initialValues.put(COL_EXPORTED_TIME, aMessageEvent.mExportedTime.toString());
	
			// insert returns -1 on failure. RemoteParty is the column SQLite fills with NULL when
			// the values are empty, which never happens here.
			long insertResult = mDatabase.insert(TABLE_NAME, COL_REMOTE_PARTY, initialValues);
			if (insertResult < 0)
				result = false;
			else
				aMessageEvent.mEventId = (int)insertResult;
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}

	void DeleteAllMessageEvents(boolean aExportedOnly)
	{
		try
		{
			 SQLiteStatement sql = null;
			// There is no completion test here. Exported-only deletes every row with a non-empty
			// export time, for example one set by UpdateMessageEventExportedTime, while a row
			// still holding "" stays.
			if (aExportedOnly)
				sql = mDatabase.compileStatement("DELETE FROM '" + MessageTable.TABLE_NAME + "' WHERE " + MessageTable.COL_EXPORTED_TIME + " != ''");
			else
				sql = mDatabase.compileStatement("DELETE FROM '" + MessageTable.TABLE_NAME + "'");
		
			// finally closes the statement even when execute throws; the outer catch only logs.
			try
			{
				sql.execute();
			}
			finally
			{
				sql.close();
			}
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}				
	}

	/**
	 * Fills the event by column index, so queries must select all columns in table order, from
	 * EventId at 0 to ExportedTime at 9. Exceptions are logged and swallowed, which can leave the
	 * event partly filled.
	 */
	private void GetCols(MessageEvent aMessageEvent, Cursor cursor)
	{
		try
		{
			// Get cols by position in the table
			aMessageEvent.mEventId = cursor.getInt(0);
			aMessageEvent.mNetworkInfo.mNetworkInfoId = cursor.getInt(1);
			aMessageEvent.mRemoteParty = cursor.getString(2);
			aMessageEvent.mDateTime.fromString(cursor.getString(3));
			aMessageEvent.mDirection = cursor.getInt(4);
			aMessageEvent.mType = cursor.getInt(5);
			aMessageEvent.mLocationInfo.mCellId = cursor.getInt(6);
			aMessageEvent.mLocationInfo.mLatitude = cursor.getDouble(7);
			aMessageEvent.mLocationInfo.mLongitude = cursor.getDouble(8);
			aMessageEvent.mExportedTime.fromString(cursor.getString(9));
			
			// A negative stored id skips the lookup and leaves the other network fields as they
			// were.
			if (aMessageEvent.mNetworkInfo.mNetworkInfoId >= 0)
				mNetworkInfoTable.Get(aMessageEvent.mNetworkInfo.mNetworkInfoId, aMessageEvent.mNetworkInfo);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();			
		}			
	}
	
	boolean GetFirstMessageEvent(MessageEvent aMessageEvent)
	{
		boolean result = true;
		
		try
		{
			// Releases the previous walk's cursor before mCursor is replaced.
			close();

			mCursor= mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
			
			if (mCursor.moveToFirst())
			{
				// Get cols
				GetCols(aMessageEvent, mCursor);
			}
			else
				result = false;
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			result = false;		
		}
		
		return result;
	}

	boolean GetFirstMessageEvent(MessageEvent aMessageEvent, int aNetworkInfoId)
	{
		boolean result = true;
		
		try
		{
			close();

			// Restricts the walk to events stored with this network info id, which is inserted
			// into the where clause as a plain integer.
			mCursor= mDatabase.query(TABLE_NAME, null, COL_NETWORK_INFO_ID + "=" + String.valueOf(aNetworkInfoId), null, null, null, null);
			
			if (mCursor.moveToFirst())
			{
				// Get cols
				GetCols(aMessageEvent, mCursor);
			}
			else
				result = false;
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			result = false;		
		}
		
		return result;
	}
	
	/**
	 * Before any GetFirst call, or after close, mCursor is null; the exception is caught and false
	 * is returned.
	 */
	boolean GetNextMessageEvent(MessageEvent aMessageEvent)
	{
		boolean result = true;
		
		try
		{
			if (mCursor.moveToNext())
			{
				// Get cols
				GetCols(aMessageEvent, mCursor);
			}
			else
				result = false;
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			result = false;		
		}
		
		return result;		
	}
	
	/**
	 * Rewrites all columns except ExportedTime in the row matching mEventId. Nothing is reported
	 * when no row matches, for example when an event that was never added still has its
	 * constructor value of -1.
	 */
	void UpdateMessageEvent(MessageEvent aMessageEvent)
	{
		// Update network info
		int networkInfoId = mNetworkInfoTable.Add(aMessageEvent.mNetworkInfo); 

		try
		{
			ContentValues args = new ContentValues();
			args.put(COL_NETWORK_INFO_ID, networkInfoId);
			args.put(COL_REMOTE_PARTY, aMessageEvent.mRemoteParty);
			args.put(COL_DATE_TIME, aMessageEvent.mDateTime.toString());
			args.put(COL_DIRECTION, aMessageEvent.mDirection);
			args.put(COL_TYPE, aMessageEvent.mType);
			args.put(COL_CELL_ID, aMessageEvent.mLocationInfo.mCellId);
			args.put(COL_LATITUDE, aMessageEvent.mLocationInfo.mLatitude);
			args.put(COL_LONGITUDE, aMessageEvent.mLocationInfo.mLongitude);
			
			mDatabase.update(TABLE_NAME, args, COL_EVENT_ID + "=" + String.valueOf(aMessageEvent.mEventId), null);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}			
	}
	
	/**
	 * Writes only ExportedTime. A non-empty time makes the row one that
	 * DeleteAllMessageEvents(true) removes.
	 */
	void UpdateMessageEventExportedTime(MessageEvent aMessageEvent)
	{
		try
		{
			ContentValues args = new ContentValues();
			args.put(COL_EXPORTED_TIME, aMessageEvent.mExportedTime.toString());
			mDatabase.update(TABLE_NAME, args, COL_EVENT_ID + "=" + String.valueOf(aMessageEvent.mEventId), null);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}			
	}
}
