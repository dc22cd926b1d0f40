/*
 * Saves data-connection events to the "Data" SQLite table and reads them back into DataEvent
 * objects. On each write the event's network info goes to the shared NetworkInfoTable.Add first,
 * and only the returned id is stored in the row; on each read that record is loaded back by id.
 * Reading uses one cursor: a GetFirst method opens mCursor, GetNextDataEvent advances it, and
 * close releases it. The Completed and ExportedTime columns decide which rows the active query,
 * the bulk update and the exported-only delete select.
 */
package com.Android.Afaria.temdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class DataTable {

	public static final String TABLE_NAME = "Data";
	private static final String COL_EVENT_ID = "EventId";
	private static final String COL_NETWORK_INFO_ID = "NetworkInfoId";
	private static final String COL_CONNECTION_NAME = "ConnectionName";
	private static final String COL_ACCESS_POINT_NAME = "AccessPointName";
	private static final String COL_BEARER_TYPE = "BearerType";
	private static final String COL_START_TIME = "StartTime";
	private static final String COL_DURATION = "Duration";
	private static final String COL_SENT = "Sent";
	private static final String COL_RECEIVED = "Received";
	private static final String COL_CELL_ID = "CellId";
	private static final String COL_LATITUDE = "Latitude";
	private static final String COL_LONGITUDE = "Longitude";
	private static final String COL_COMPLETED = "Completed";
	private static final String COL_EXPORTED_TIME = "ExportedTime";
	private SQLiteDatabase mDatabase;
	private NetworkInfoTable mNetworkInfoTable;
	/**
	 * Shared by every GetFirst method and GetNextDataEvent, so only one walk through the table
	 * runs at a time. It stays open until close or the next GetFirst call.
	 */
	private Cursor mCursor;
	
	DataTable(SQLiteDatabase db, NetworkInfoTable aNetworkInfoTable)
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
	 * Returns false when the insert fails or throws. On success the new row id is cast to int and
	 * written to aDataEvent.mEventId, which the update methods use to find the row.
	 */
	boolean AddDataEvent(DataEvent aDataEvent)
	{
		// NetworkInfoTable.Add runs outside the try, so an exception it throws reaches the caller
		// instead of becoming a false result.
		boolean result = true;

		// Add network info
		int networkInfoId = mNetworkInfoTable.Add(aDataEvent.mNetworkInfo); 

		try
		{			
			ContentValues initialValues = new ContentValues();
			initialValues.put(COL_NETWORK_INFO_ID, networkInfoId);
			initialValues.put(COL_CONNECTION_NAME, aDataEvent.mConnectionName);
			initialValues.put(COL_ACCESS_POINT_NAME, aDataEvent.mAccessPointName);
			initialValues.put(COL_BEARER_TYPE, aDataEvent.mBearerType);
			// IsoDate.toString gives "" for an epoch-zero date, so an unset time is stored as an
			// empty string and GetCols reads it back as epoch zero.
			initialValues.put(COL_START_TIME, aDataEvent.mStartTime.toString());
			initialValues.put(COL_DURATION, aDataEvent.mDuration);
			initialValues.put(COL_SENT, aDataEvent.mBytesSent);
			initialValues.put(COL_RECEIVED, aDataEvent.mBytesReceived);
			initialValues.put(COL_CELL_ID, aDataEvent.mLocationInfo.mCellId);
			initialValues.put(COL_LATITUDE, aDataEvent.mLocationInfo.mLatitude);
			initialValues.put(COL_LONGITUDE, aDataEvent.mLocationInfo.mLongitude);
			initialValues.put(COL_COMPLETED, aDataEvent.mCompleted?1:0);
			initialValues.put(COL_EXPORTED_TIME, aDataEvent.mExportedTime.toString());
	
			// insert reports failure by returning -1 rather than throwing.
			long insertResult = mDatabase.insert(TABLE_NAME, COL_CONNECTION_NAME, initialValues);
			if (insertResult < 0)
				result = false;
			else
				aDataEvent.mEventId = (int)insertResult;
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	void DeleteAllDataEvents(boolean aExportedOnly)
	{
		try
		{
			 SQLiteStatement sql = null;
			// A row is deleted here only when it has a non-empty export time and is completed. A
			// row with ExportedTime "" and Completed 1 stays, and so does an exported row with
			// Completed 0.
			if (aExportedOnly)
				sql = mDatabase.compileStatement("DELETE FROM '" + DataTable.TABLE_NAME + "' WHERE " + DataTable.COL_EXPORTED_TIME + " != '' AND " + DataTable.COL_COMPLETED + " != 0");
			else
				sql = mDatabase.compileStatement("DELETE FROM '" + DataTable.TABLE_NAME + "'");
		
			// finally closes the statement even when execute throws; the outer catch only logs, so
			// the caller gets no sign of failure.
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
	 * Fills the event by column index, so every query must select all columns in table order, from
	 * EventId at 0 to ExportedTime at 13. Exceptions are logged and swallowed, which can leave the
	 * event partly filled while the caller still returns true.
	 */
	private void GetCols(DataEvent aDataEvent, Cursor cursor)
	{
		try
		{
			// Get cols by position in the table
			aDataEvent.mEventId = cursor.getInt(0);
			aDataEvent.mNetworkInfo.mNetworkInfoId = cursor.getInt(1);
			aDataEvent.mConnectionName = cursor.getString(2);
			aDataEvent.mAccessPointName = cursor.getString(3);
			aDataEvent.mBearerType = cursor.getInt(4);
			aDataEvent.mStartTime.fromString(cursor.getString(5));
			aDataEvent.mDuration = cursor.getLong(6);
			aDataEvent.mBytesSent = cursor.getLong(7);
			aDataEvent.mBytesReceived = cursor.getLong(8);
			aDataEvent.mLocationInfo.mCellId = cursor.getInt(9);
			aDataEvent.mLocationInfo.mLatitude = cursor.getDouble(10);
			aDataEvent.mLocationInfo.mLongitude = cursor.getDouble(11);
			// Writers store 1 or 0; any non-zero value reads back as true.
			aDataEvent.mCompleted = cursor.getInt(12) != 0;
			aDataEvent.mExportedTime.fromString(cursor.getString(13));
			
			// Only a non-negative id is looked up, and the stored values overwrite the fields of
			// aDataEvent.mNetworkInfo.
			if (aDataEvent.mNetworkInfo.mNetworkInfoId >= 0)
				mNetworkInfoTable.Get(aDataEvent.mNetworkInfo.mNetworkInfoId, aDataEvent.mNetworkInfo);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();			
		}		
	}
	
	/**
	 * Walks the rows with Completed 0. Returns false when there are none or the query throws.
	 */
	boolean GetFirstActiveDataEvent(DataEvent aDataEvent)
	{
		boolean result = true;
		
		try
		{
			// Releases any cursor left by an earlier walk before mCursor is replaced.
			close();

			mCursor= mDatabase.query(TABLE_NAME, null, COL_COMPLETED + "= " + "0",null, null, null, null);
			
			if (mCursor.moveToFirst())
			{
				// Get cols
				GetCols(aDataEvent, mCursor);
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
	
	boolean GetFirstDataEvent(DataEvent aDataEvent)
	{
		boolean result = true;
		
		try
		{
			close();

			mCursor= mDatabase.query(TABLE_NAME, null, null,null, null, null, null);
			
			if (mCursor.moveToFirst())
			{
				// Get cols
				GetCols(aDataEvent, mCursor);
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
	
	boolean GetFirstDataEvent(DataEvent aDataEvent, int aNetworkInfoId)
	{
		boolean result = true;
		
		try
		{
			close();

			mCursor= mDatabase.query(TABLE_NAME, null, COL_NETWORK_INFO_ID + "=" + String.valueOf(aNetworkInfoId), null, null, null, null);
			
			if (mCursor.moveToFirst())
			{
				// Get cols
				GetCols(aDataEvent, mCursor);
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
	 * Continues whichever walk the last GetFirst call started. Before any GetFirst call, or after
	 * close, mCursor is null; the exception is caught and false is returned.
	 */
	boolean GetNextDataEvent(DataEvent aDataEvent)
	{
		boolean result = true;
		
		try
		{
			if (mCursor.moveToNext())
			{
				// Get cols
				GetCols(aDataEvent, mCursor);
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
	 * Rewrites every column except ExportedTime in the row whose EventId equals
	 * aDataEvent.mEventId. If no row matches, nothing changes and nothing is reported.
	 */
	void UpdateDataEvent(DataEvent aDataEvent)
	{	
		// Update network info
		int networkInfoId = mNetworkInfoTable.Add(aDataEvent.mNetworkInfo); 

		try
		{			
			ContentValues args = new ContentValues();
			args.put(COL_NETWORK_INFO_ID, networkInfoId);
			args.put(COL_CONNECTION_NAME, aDataEvent.mConnectionName);
			args.put(COL_ACCESS_POINT_NAME, aDataEvent.mAccessPointName);
			args.put(COL_BEARER_TYPE, aDataEvent.mBearerType);
			args.put(COL_START_TIME, aDataEvent.mStartTime.toString());
			args.put(COL_DURATION, aDataEvent.mDuration);
			args.put(COL_SENT, aDataEvent.mBytesSent);
			args.put(COL_RECEIVED, aDataEvent.mBytesReceived);
			args.put(COL_CELL_ID, aDataEvent.mLocationInfo.mCellId);
			args.put(COL_LATITUDE, aDataEvent.mLocationInfo.mLatitude);
			args.put(COL_LONGITUDE, aDataEvent.mLocationInfo.mLongitude);
			args.put(COL_COMPLETED, aDataEvent.mCompleted ? 1 : 0);
	
			mDatabase.update(TABLE_NAME, args, COL_EVENT_ID + "=" + String.valueOf(aDataEvent.mEventId), null);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only ExportedTime and leaves the row's other fields as they are.
	 */
	void UpdateDataEventExportedTime(DataEvent aDataEvent)
	{
		try
		{			
			ContentValues args = new ContentValues();
			args.put(COL_EXPORTED_TIME, aDataEvent.mExportedTime.toString());
			mDatabase.update(TABLE_NAME, args, COL_EVENT_ID + "=" + String.valueOf(aDataEvent.mEventId), null);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks all active rows as completed in a single statement. Afterwards GetFirstActiveDataEvent
	 * returns false until some row is again written with Completed 0.
	 */
	void UpdateDataEventsToCompleted()
	{
		try
		{			
			ContentValues args = new ContentValues();
			args.put(COL_COMPLETED, 1);
			mDatabase.update(TABLE_NAME, args, COL_COMPLETED + "= " + "0", null);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
}
