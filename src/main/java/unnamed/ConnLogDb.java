/*
 * Shares one SQLite file, ConnLog.db at schema version 2, through a reference-counted singleton.
 * Each getInstance call counts one user and must be matched by one release, and the helper is
 * closed when the count returns to zero. The inner open helper creates the Data, NetworkInfo,
 * Subscriber, Message and Call tables and their indexes when the file is first made, and it runs
 * no migration on upgrade. Each CREATE statement runs in its own try block, so a statement that
 * fails is logged and the ones after it still run.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.Android.Afaria.tools.DebugLogger;

class ConnLogDb {

	/**
	 * The single instance. It is never cleared, so getInstance calls made after the count reaches
	 * zero reuse the same helper.
	 */
	private static ConnLogDb instance =null ;
	/**
	 * Number of getInstance calls not yet matched by a release.
	 */
	private static int refCount = 0;
	private ConnLogOpenHelper dbHelper = null;
	
	private ConnLogDb(Context context) {
		dbHelper = new ConnLogOpenHelper(context);
	}
	
	/**
	 * Only the context passed on the first call is used to build the helper; later contexts are
	 * ignored.
	 */
	synchronized static public ConnLogDb getInstance(Context context) {
		if (instance == null) {
			instance = new ConnLogDb(context);	
		}
		refCount++;
    	return instance;
	}
	
	/**
	 * Closes the helper only when this release brings the count to exactly zero, so each
	 * getInstance needs exactly one matching release.
	 */
	synchronized void release() {
		refCount--;
		if (refCount == 0) {
			try {
				dbHelper.close();
			} catch(Exception e) {
				DebugLogger.logError("TEMDB", "Error clsoing ConnLogDb: "+ e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * SQLiteOpenHelper opens the file here on first use and runs onCreate inside this call if the
	 * file does not exist yet.
	 */
	public SQLiteDatabase getDatabase() {
		return dbHelper.getWritableDatabase();
	}
	
	
	private class ConnLogOpenHelper extends SQLiteOpenHelper {
		
		public ConnLogOpenHelper(Context context) {
			// A file stored with a lower version than 2 triggers onUpgrade, which changes nothing
			// here.
			super(context, "ConnLog.db", null, 2);
		}

		/**
		 * Subscriber rows are keyed by an autoincrement id, with a second index on Imsi for
		 * lookups by IMSI.
		 */
		private void createSubscriberTable(SQLiteDatabase db) {
			try {
				SQLiteStatement query = db.compileStatement("CREATE TABLE 'Subscriber' ( 'SubscriberId' INTEGER PRIMARY KEY AUTOINCREMENT, 'Imsi' TEXT, 'OwnTelNumber' TEXT )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE UNIQUE INDEX 'SubscriberTableIdIndex' ON 'Subscriber' ( 'SubscriberId' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE INDEX 'SubscriberTableImsiIndex' ON 'Subscriber' ( 'Imsi' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
		}
		
		/**
		 * NetworkInfo rows point to a subscriber through SubscriberId. The composite index on
		 * SubscriberId and NetworkInfoId serves lookups of network info by subscriber.
		 */
		private void createNetworkInfoTable(SQLiteDatabase db) {
			try {
				SQLiteStatement query = db.compileStatement("CREATE TABLE 'NetworkInfo' ( 'NetworkInfoId' INTEGER PRIMARY KEY AUTOINCREMENT, 'SubscriberId' INTEGER, 'Mcc' TEXT, 'Mnc' TEXT, 'Roaming' TEXT )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE UNIQUE INDEX 'NetworkInfoTableIdIndex' ON 'NetworkInfo' ( 'NetworkInfoId' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE INDEX 'NetworkInfoTableSubscriberIndex' ON 'NetworkInfo' ( 'SubscriberId', 'NetworkInfoId' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
		}
		
		/**
		 * Data rows link to NetworkInfo by id, and the composite index on NetworkInfoId and
		 * EventId serves lookups per network.
		 */
		private void createDataTable(SQLiteDatabase db) {
			try {
				SQLiteStatement query = db.compileStatement(
					"CREATE TABLE 'Data' ( 'EventId' INTEGER PRIMARY KEY AUTOINCREMENT, 'NetworkInfoId' INTEGER, 'ConnectionName' TEXT, 'AccessPointName' TEXT, 'BearerType' INTEGER, 'StartTime' TEXT, 'Duration' TEXT, 'Sent' TEXT, 'Received' TEXT, 'CellId' TEXT, 'Latitude' TEXT, 'Longitude' TEXT, 'Completed' INTEGER, 'ExportedTime' TEXT )"
				);
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE UNIQUE INDEX 'DataTableIndex' ON 'Data' ( 'EventId' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE INDEX 'DataTableNetworkIndex' ON 'Data' ( 'NetworkInfoId', 'EventId' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
		}
		
		private void createMessageTable(SQLiteDatabase db) {
			try {
				SQLiteStatement query = db.compileStatement(
					"CREATE TABLE 'Message' ( 'EventId' INTEGER PRIMARY KEY AUTOINCREMENT, 'NetworkInfoId' INTEGER, 'RemoteParty' TEXT, 'DateTime' TEXT, 'Direction' TEXT, 'Type' INTEGER, 'CellId' TEXT, 'Latitude' TEXT, 'Longitude' TEXT, 'ExportedTime' TEXT )"
				);
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE UNIQUE INDEX 'MessageTableIndex' ON 'Message' ( 'EventId' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE INDEX 'MessageTableNetworkIndex' ON 'Message' ( 'NetworkInfoId', 'EventId' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
		}
		
		/**
		 * Direction, Duration, CellId, Latitude and Longitude are TEXT because CallDao reads them
		 * as encrypted strings and decrypts them into numbers.
		 */
		private void createCallTable(SQLiteDatabase db) {
			try {
				SQLiteStatement query = db.compileStatement(
					"CREATE TABLE 'Call' ( 'EventId' INTEGER PRIMARY KEY AUTOINCREMENT, 'NetworkInfoId' INTEGER, 'RemoteParty' TEXT, 'StartDateTime' TEXT, 'Direction' TEXT, 'Duration' TEXT, 'CellId' TEXT, 'Latitude' TEXT, 'Longitude' TEXT, 'Completed' INTEGER, 'ExportedTime' TEXT )"
				);
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE UNIQUE INDEX 'CallTableIndex' ON 'Call' ( 'EventId' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
			try {
				SQLiteStatement query = db.compileStatement("CREATE INDEX 'CallTableNetworkIndex' ON 'Call' ( 'NetworkInfoId', 'EventId' )");
				query.execute();
				query.close();
				query = null;
			} catch (Exception e) {
				DebugLogger.logError("TEMDB", "Exception: ", e);
			}
		}
		
		/**
		 * With updateMode true the Subscriber table is skipped. onCreate always passes false, so a
		 * new file gets all five tables.
		 */
		private void createTables(SQLiteDatabase db, boolean updateMode) {
			createDataTable(db);
			createNetworkInfoTable(db);
			if(!updateMode) {
				createSubscriberTable(db);
			}
			createMessageTable(db);
			createCallTable(db);
		}
		
		@Override
	    public void onCreate(SQLiteDatabase db) {
	        createTables(db, false);
	    }
	 
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Existing files keep their schema. The helper still records version 2 in the file
			// after this method returns.
			DebugLogger.logDebug("TEMDB", "No upgrade for ConnLogDb at this time.");
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
		}
	}

	
	
}
