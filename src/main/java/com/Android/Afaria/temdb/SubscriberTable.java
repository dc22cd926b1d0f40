/*
 * Keeps SIM subscribers (an IMSI and an own phone number) in the Subscriber table, whose
 * SubscriberId is referenced by NetworkInfo rows. Add inserts only when Find reports no row with
 * the same IMSI and a matching number, so repeated adds return the same id. GetFirstSubscriber,
 * GetLastSubscriber and GetNextSubscriber share one cursor in mCursor. Each of the first two
 * closes it and opens a fresh full-table query, and GetNext advances it. Errors are caught and
 * printed inside each method, leaving -1, false or an unchanged object.
 */
package com.Android.Afaria.temdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class SubscriberTable
{
	public static final String TABLE_NAME = "Subscriber";
	private static final String COL_SUBSCRIBER_ID = "SubscriberId";
	private static final String COL_IMSI = "Imsi";
	private static final String COL_OWN_TEL_NUMBER = "OwnTelNumber";
	
	SQLiteDatabase mDatabase;
	/**
	 * Shared iteration cursor, replaced by GetFirstSubscriber or GetLastSubscriber and released by
	 * close.
	 */
	private Cursor mCursor;
	
	SubscriberTable(SQLiteDatabase database)
	{
		mDatabase = database;
	}
	
	/**
	 * Returns the existing id, the new rowid, or -1 when nothing matches and the IMSI is null or
	 * empty, or when the insert throws.
	 */
	int Add(Subscriber subscriber)
	{
		int subscriberId = Find(subscriber);
		if (subscriberId < 0 && subscriber.mImsi != null && subscriber.mImsi.length() > 0)
		{
			try{
				ContentValues subscriberValues = new ContentValues();
				subscriberValues.put(COL_IMSI, subscriber.mImsi);
				subscriberValues.put(COL_OWN_TEL_NUMBER, subscriber.mOwnTelNumber);
				subscriber.mSubscriberId = (int)mDatabase.insert(TABLE_NAME, COL_IMSI, subscriberValues);
				subscriberId = subscriber.mSubscriberId;
			}catch(Exception e){
			    System.out.println(e.getMessage());
			    e.printStackTrace();
				subscriberId = -1;
			}
		}
		return subscriberId;
	}

	void close()
	{
        if (mCursor != null) 
        {
    		mCursor.close();
    		mCursor = null;
        }
	}
	/**
	 * Deletes every subscriber except the one with the given id.
	 */
	void CleanupSubscribers(int SubscriberId)
	{
		try {
			SQLiteStatement statement = mDatabase.compileStatement
			("DELETE FROM '"+TABLE_NAME+"' WHERE "+COL_SUBSCRIBER_ID+"<> " +SubscriberId);
			try
			{
				statement.execute();
			}
			finally
			{
				statement.close();
			}
		} 
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		}
	}
	void DeleteAllSubscribers(boolean CheckDependencies)
	{
		try
		{
			String query;
			if (CheckDependencies)
			{
				// Only delete subscribers not referenced by the NetworkInfo table.
				String SubscriberSubscriberId = "'" + TABLE_NAME + "'.'" + COL_SUBSCRIBER_ID + "'";
				String NetworkInfoSubscriberId = "'" + NetworkInfoTable.TABLE_NAME + "'.'" + COL_SUBSCRIBER_ID + "'";
				
				// A subscriber row is deleted only when the correlated subquery on NetworkInfo
				// finds no referencing row and so yields NULL.
				query = "DELETE FROM '" + TABLE_NAME 
						+ "' WHERE (SELECT '" + COL_SUBSCRIBER_ID + "' FROM '" + NetworkInfoTable.TABLE_NAME 
						+ "' WHERE " + NetworkInfoSubscriberId + "="+ SubscriberSubscriberId + ") IS NULL";
			}
			else
				query = "DELETE FROM '" + TABLE_NAME + "'";
			
			SQLiteStatement statement = mDatabase.compileStatement(query);
			try
			{
				statement.execute();
			}
			finally
			{
				statement.close();
			}
		}
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		}
	}

	/**
	 * The IMSI is matched in SQL through a bound parameter, and the number is compared in Java. A
	 * row matches if its number equals the caller's, or if the stored number is null or empty
	 * while the caller's is null. For example, stored "" with caller null matches, but stored null
	 * with caller "" does not.
	 */
	int Find(Subscriber subscriber)
	{
		int subscriberId = -1;
		
		try{
			Cursor cursor = mDatabase.query
				(TABLE_NAME,
	    		 null,
	    		 COL_IMSI+"= ?",
	    		 new String[] { String.valueOf(subscriber.mImsi) },
	    		 null,null,null);

			try
			{
		    if (cursor.moveToFirst())
		    {
			    do
			    {
		    		// The query projects all columns in table order (0 SubscriberId, 1 Imsi, 2
		    		// OwnTelNumber), so index 2 is the number.
		    		String OwnTelNumber = cursor.getString(2);

			    	if (((OwnTelNumber != null && OwnTelNumber.equals(subscriber.mOwnTelNumber))) ||
		    	      ((OwnTelNumber == null || OwnTelNumber.equals("")) && subscriber.mOwnTelNumber == null))
		    	    {
		    	    		subscriberId = cursor.getInt(0);
		    	    		break;
		    	    }
			    }
			    while(cursor.moveToNext());
			}
			}
			finally
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		}
		return subscriberId;
	}

	/**
	 * If no row has this id, subscriber is left unchanged.
	 */
	public void Get(final int subscriberId, Subscriber subscriber)
	{
		try
		{
			Cursor cursor = mDatabase.query(TABLE_NAME, null, 
					COL_SUBSCRIBER_ID + "=" + String.valueOf(subscriberId), 
					null, null, null, null);
			
			try
			{
		    if (cursor.moveToFirst())
			    GetCols(subscriber, cursor);
			}
			finally
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		}
	}

	private void GetCols(Subscriber subscriber, Cursor cursor)
	{
		try
		{
			subscriber.mSubscriberId = cursor.getInt(0);
			subscriber.mImsi = cursor.getString(1);
			subscriber.mOwnTelNumber = cursor.getString(2);
		}
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		}
	}

	boolean GetFirstSubscriber(Subscriber subscriber)
	{
		try
		{
			boolean success = false;
			
			close();
			
			mCursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
		    if (mCursor.moveToFirst()) 
			{
			    GetCols(subscriber, mCursor);
			    success = true;
			}
		    return success;
		}
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		    return false;
		}
	}

	/**
	 * Needs GetFirstSubscriber or GetLastSubscriber to have opened mCursor. After
	 * GetLastSubscriber there is no next row, so it returns false.
	 */
	boolean GetNextSubscriber(Subscriber subscriber)
	{
		try
		{
			boolean success = false;
			if (mCursor.moveToNext()) 
			{
			    GetCols(subscriber, mCursor);
			    success = true;
			}
		    return success;
		}
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		    return false;
		}
	}
	/**
	 * Loads the final row in query order. NetworkInfoTable.Add uses it when a subscriber has a
	 * null IMSI. Because the shared cursor is closed first, any GetFirst/GetNext walk in progress
	 * ends.
	 */
	boolean GetLastSubscriber(Subscriber subscriber)
	{
		try
		{
			boolean success = false;
			
			close();
			
			mCursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
		    if (mCursor.moveToLast()) 
			{
			    GetCols(subscriber, mCursor);
			    success = true;
			}
		    return success;
		}
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		    return false;
		}
	}
}
