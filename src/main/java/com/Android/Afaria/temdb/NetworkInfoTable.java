/*
 * Stores network observations (MCC, MNC and a roaming flag) in the NetworkInfo table, each tied to
 * a Subscriber row through its SubscriberId. Add avoids duplicates through Find, which resolves
 * the subscriber first and then scans that subscriber's rows, and it creates the subscriber row
 * before inserting. All reads go through GetCols, which also loads the linked subscriber.
 * GetFirstNetworkInfo opens a cursor held in mCursor, GetNextNetworkInfo advances it, and close
 * releases it. Database errors are caught and printed inside each method, so callers see -1, false
 * or an unchanged object.
 */
package com.Android.Afaria.temdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

class NetworkInfoTable
{
	public static final String TABLE_NAME = "NetworkInfo";
	private static final String COL_NETWORK_INFO_ID = "NetworkInfoId";
	private static final String COL_SUBSCRIBER_ID = "SubscriberId";
	private static final String COL_MCC = "Mcc";
	private static final String COL_MNC = "Mnc";
	private static final String COL_ROAMING = "Roaming";
	
	SQLiteDatabase mDatabase;
	SubscriberTable mSubscriberTable;
	/**
	 * Iteration cursor shared by GetFirstNetworkInfo and GetNextNetworkInfo; it stays open between
	 * calls until close or the next GetFirst call.
	 */
	private Cursor mCursor;

	NetworkInfoTable(SQLiteDatabase database, SubscriberTable subscriberTable)
	{
		mDatabase = database;
		mSubscriberTable = subscriberTable;
	}

	/**
	 * Returns the id of an existing matching row or of a newly inserted one. Returns -1 when no
	 * subscriber can be resolved, when nothing matches and Mcc is null or empty, or when the
	 * insert throws.
	 */
	int Add(NetworkInfo networkInfo)
	{
		int networkInfoId = -1;
		// With a null IMSI, the last row of the Subscriber table is copied into
		// networkInfo.mSubscriber and used instead. If the Subscriber table is empty, the add
		// fails. This call also replaces SubscriberTable's own iteration cursor.
		if (networkInfo.mSubscriber.mImsi == null && !mSubscriberTable.GetLastSubscriber(networkInfo.mSubscriber))
			return -1;
		
		networkInfoId = Find(networkInfo);
		if (networkInfoId < 0 && networkInfo.mMcc != null && networkInfo.mMcc.length() > 0)
		{
			// Finds or inserts the subscriber so that the new row can reference its id.
			int subscriberId = mSubscriberTable.Add(networkInfo.mSubscriber);

			try{
				ContentValues networkInfoValues = new ContentValues();
				networkInfoValues.put(COL_SUBSCRIBER_ID, subscriberId);
				networkInfoValues.put(COL_MCC, networkInfo.mMcc);
				networkInfoValues.put(COL_MNC, networkInfo.mMnc);
				networkInfoValues.put(COL_ROAMING, networkInfo.mRoaming ? 1 : 0);
				// insert returns the new rowid, or -1 on failure. Mcc is passed as the null-column
				// hack, and the long result is narrowed to int.
				networkInfo.mNetworkInfoId = (int) mDatabase.insert(TABLE_NAME, COL_MCC, networkInfoValues);
				networkInfoId = networkInfo.mNetworkInfoId;
			} 
			catch (Exception e)
			{
				System.out.println(e.getMessage());
				e.printStackTrace();
				return -1;
			}
		}
		return networkInfoId;
	}
	/**
	 * Deletes every row whose SubscriberId differs from the argument; for example, 3 keeps only
	 * the rows of subscriber 3.
	 */
	void CleanupNetworkInfo(int SubscriberId)
	{
		try{
			SQLiteStatement statement = mDatabase.compileStatement
			("DELETE FROM '" + TABLE_NAME + "' WHERE " + COL_SUBSCRIBER_ID + "<> " +SubscriberId);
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

	void close()
	{
        if (mCursor != null) 
        {
    		mCursor.close();
    		mCursor = null;
        }
	}
	void DeleteAllNetworkInfo(boolean CheckDependencies)
	{
		try
		{
			String query;
			if (CheckDependencies)
			{
				// Only delete rows not referenced by the Call, Data or Message tables.
				String CallNetworkInfoId = "'Call'.'" + COL_NETWORK_INFO_ID + "'";
				String DataNetworkInfoId = "'Data'.'" + COL_NETWORK_INFO_ID + "'";
				String MessageNetworkInfoId = "'Message'.'" + COL_NETWORK_INFO_ID + "'";
				String NetworkInfoNetworkInfoId = "'" + TABLE_NAME + "'.'" + COL_NETWORK_INFO_ID + "'";
				
				// A scalar subquery that matches no row yields NULL, so each IS NULL test means
				// that the table holds no row referencing this NetworkInfoId.
				query = "DELETE FROM '" + TABLE_NAME 
						+ "' WHERE (SELECT '" + COL_NETWORK_INFO_ID + "' FROM 'Call"
						+ "' WHERE " + CallNetworkInfoId + "="+ NetworkInfoNetworkInfoId + ") IS NULL"
						+ " AND (SELECT '" + COL_NETWORK_INFO_ID + "' FROM 'Data"
						+ "' WHERE " + DataNetworkInfoId + "="+ NetworkInfoNetworkInfoId + ") IS NULL"
						+ " AND (SELECT '" + COL_NETWORK_INFO_ID + "' FROM 'Message"
						+ "' WHERE " + MessageNetworkInfoId + "="+ NetworkInfoNetworkInfoId + ") IS NULL";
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
	 * A match needs the same subscriber, equal Mcc, equal Mnc (TextUtils.equals treats two nulls
	 * as equal) and the same roaming flag. Returns the first matching NetworkInfoId, or -1,
	 * including when the subscriber itself is not stored.
	 */
	private int Find(NetworkInfo networkInfo)
	{
		int networkInfoId = -1;
		
		int subscriberId = mSubscriberTable.Find(networkInfo.mSubscriber);
		try
		{
			if(subscriberId >= 0)
			{
				Cursor cursor = mDatabase.query(TABLE_NAME, null, 
						COL_SUBSCRIBER_ID + "=" + String.valueOf(subscriberId), 
						null, null, null, null);
				
				try
				{
			    if (cursor.moveToFirst())
		    	{
			    	do
			    	{
			    		// The query projects all columns, so the indices follow table order: 0
			    		// NetworkInfoId, 1 SubscriberId, 2 Mcc, 3 Mnc, 4 Roaming, where Roaming is
			    		// stored as 0 or 1.
			    		if(cursor.getString(2).equals(networkInfo.mMcc))
					    	if(TextUtils.equals(cursor.getString(3), networkInfo.mMnc))
						    	if((cursor.getInt(4) != 0) == networkInfo.mRoaming)
						    	{
				    	    		networkInfoId = cursor.getInt(0);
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
		}
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		}
		return networkInfoId;
	}

	/**
	 * If no row has this id, networkInfo is left unchanged.
	 */
	public void Get(final int networkInfoId, NetworkInfo networkInfo)
	{
		try
		{
			Cursor cursor = mDatabase.query(TABLE_NAME, null, 
					COL_NETWORK_INFO_ID + "=" + String.valueOf(networkInfoId), 
					null, null, null, null);
			
			try
			{
		    if (cursor.moveToFirst())
			    GetCols(networkInfo, cursor);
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

	private void GetCols(NetworkInfo networkInfo, Cursor cursor)
	{
		try
		{
			networkInfo.mNetworkInfoId = cursor.getInt(0);
			networkInfo.mSubscriber.mSubscriberId = cursor.getInt(1);
			networkInfo.mMcc = cursor.getString(2);
			networkInfo.mMnc = cursor.getString(3);
			networkInfo.mRoaming = (cursor.getInt(4) != 0);
			
			// Loads the linked subscriber with a separate query, so mSubscriber's IMSI and number
			// are refreshed as well as its id.
			if (networkInfo.mSubscriber.mSubscriberId >= 0)
				mSubscriberTable.Get(networkInfo.mSubscriber.mSubscriberId, networkInfo.mSubscriber);
		}
		catch (Exception e)
		{
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		}
	}

	boolean GetFirstNetworkInfo(NetworkInfo networkInfo)
	{
		try
		{
			boolean success = false;
			
			// Drops any iteration in progress before starting a new one.
			close();
			
			mCursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
		    if (mCursor.moveToFirst()) 
			{
			    GetCols(networkInfo, mCursor);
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
	 * Same as the overload above, but iterates only the rows of one subscriber.
	 */
	boolean GetFirstNetworkInfo(NetworkInfo networkInfo, int subscriberId)
	{
		try
		{
			boolean success = false;
			
			close();
			
			mCursor = mDatabase.query(TABLE_NAME, null, 
					COL_SUBSCRIBER_ID + "=" + String.valueOf(subscriberId), 
					null, null, null, null);
		    if (mCursor.moveToFirst()) 
			{
			    GetCols(networkInfo, mCursor);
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
	 * Needs a prior GetFirstNetworkInfo call to have opened mCursor. Returns false once the cursor
	 * moves past the last row.
	 */
	boolean GetNextNetworkInfo(NetworkInfo networkInfo)
	{
		try
		{
			boolean success = false;
			if (mCursor.moveToNext()) 
			{
			    GetCols(networkInfo, mCursor);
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
