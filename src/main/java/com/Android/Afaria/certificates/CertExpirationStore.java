package com.Android.Afaria.certificates;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.tools.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class provides persistence for SCEP certificate expiration dates.
 * 	It maintains its own expiration database and provides functions for outside API's to check whether they should re-enroll
 * 	a certificate.
 * The caller must call getInstance() method to access an instance of this object.
 * Each database operation releases its reference when done; the database helper is closed once the reference count drops to zero.
 * Most methods are synchronized to prevent multiple and parallel write accesses.
 */
public class CertExpirationStore {
	
	private DbHelper helper = null;
	
	private static CertExpirationStore instance = null;
	private static int refCount = 0;
	private static Object lock = new Object();
	private static final Locale locale = Locale.US;

	private static HashMap<String, Integer> renewalWindows; 
	
	private CertExpirationStore (Context ctx)
	{
		helper = new DbHelper(ctx);
	}

	/** Returns renewal window for the CA with the passed-in ID, in number of days. */
	public static synchronized int getRenewalWindowDays(String caId)
	{
		if (renewalWindows == null)
		{
			renewalWindows = parseRenewalWindows(EnrollmentAPI.getRenewalWindowsString());
		}
		
		final int DEFAULT_RENEWAL_WINDOW = 28;
		
		int renewalWindow = DEFAULT_RENEWAL_WINDOW;

		if (renewalWindows == null)
		{
			// No renewal windows available.
			return (renewalWindow);
		}
		
		Integer pushedWindow = renewalWindows.get(caId.toLowerCase(locale)); 
	
		if (pushedWindow != null)
		{
			renewalWindow = pushedWindow.intValue();
		}
		else
		{
			// This CA ID gets a renewal window of zero days.
			if (caId.equals("{DE13A3C5-719F-4DA5-A160-E7ECA9BB8A94}"))
			{
				renewalWindow = 0;
			}
		}
		
		return (renewalWindow);
	}
	
	/**
	 * Call getInstance() to acquire the object 
	 */
	public static synchronized CertExpirationStore getInstance (Context ctx)
	{
		synchronized (lock) {
			
		    if (instance == null) {
		    	instance = new CertExpirationStore(ctx);
		    }
		    
		    ++refCount;
		    return instance;
		}
	}

	public static synchronized void clearRenewalWindows()
	{
		// The renewal windows are parsed again on next use.
		renewalWindows = null;
	}

	/**
	 * Decrements the reference count and closes the database helper when it reaches zero.
	 */
	private synchronized void release ()
	{
		synchronized (lock) {
			
			--refCount;
			
			if (refCount == 0)
			{
				try {
					helper.close();
				} catch (Exception e) {
					// Do nothing.
				}
			}
		}
	}

	private SQLiteDatabase getDatabase()
	{   	
    	return helper.getWritableDatabase();
	}

	
	private static HashMap<String, Integer> parseRenewalWindows(String httpLine)
	{
		if (httpLine == null)
		{
			return (null);
		}
		
		HashMap<String, Integer> renewalWindows = new HashMap<String, Integer>(); 
		
		String[] lines = httpLine.split("\n");
	
		for (String line : lines)
		{			
        	String[] pair = line.split(":"); 
        	
       		if (pair.length > 1)
       		{
       			String key = pair[0].trim();
       			try
       			{
       				int value = Integer.parseInt(pair[1]);
       				renewalWindows.put(key.toLowerCase(locale), value);
       				
       				DebugLogger.logDebug("Certificate", "EnrollmentAPI.parseRenewalWindowsString() got pair: (" + key + "," + value + ")");
       			}
       			catch (Exception e)
       			{
       				DebugLogger.logError("Certificate", "EnrollmentAPI.parseRenewalWindowsString() failed to parse line: " + line);
       			}
       		}	       		
       		else
       		{
				DebugLogger.logError("Certificate", "EnrollmentAPI.parseRenewalWindowsString() failed to parse line: " + line);
       		}
        }

		return (renewalWindows);  
	}

	
	public synchronized void saveCertExpirationInfo(String scepId, Date expirationDate, String configString)
	{
		DebugLogger.logInfo("Certificate", "saveCertExpirationInfoToDatabase: Start");
		
        SQLiteDatabase db = getDatabase();
        
    	// Convert date to date string
        String expirationDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).format(expirationDate);
                        	
    	DebugLogger.logInfo("Certificate", "saveCertExpirationInfoToDatabase: scepId=" + scepId + " expirationDate=" + expirationDateString);
        
        try
        {
			ContentValues values = new ContentValues();
			values.put("IDString", scepId);
			values.put("ExpirationDt", expirationDateString);
			values.put("ConfigString", configString);
			
			boolean existingRowUpdated = false;
			boolean newRowInserted = (-1 != db.insert("CertExpiration", null, values));

			if (!newRowInserted)
			{
				// There is an existing entry. Update it.
				values = new ContentValues();
				values.put("ExpirationDt", expirationDateString);
				values.put("ConfigString", configString);
				
				existingRowUpdated = (db.update("CertExpiration", values, "IDString = ?", new String[] { scepId }) > 0);
				if (existingRowUpdated)
				{
			    	DebugLogger.logInfo("Certificate", "saveCertExpirationInfoToDatabase: existingRowUpdated=" + existingRowUpdated);
				}
			}
			else
			{
		    	DebugLogger.logInfo("Certificate", "saveCertExpirationInfoToDatabase: newRowInserted=" + newRowInserted);
			}			
        }
        finally
        {
        	release();
        }
        
    	DebugLogger.logInfo("Certificate", "saveCertExpirationInfoToDatabase: Done"); 
	}
	
 	/** Checks whether certificate renewal is due, based on the set renewal window size for the given CA.
 	 * @param certInfo The string containing certificate parameters. This method parses the following certificate parameters:
 	 * 		Certificate Authority GUID (name of parameter: 'G')
 	 * 		Policy ID (name of parameter: 'I').
 	 */
 	public synchronized boolean isCertExpiring2(String certInfo)
 	{
 		boolean certWasRenewed = false;
 		
 		if (certInfo.contains("(SCEP)"))
 		{
	 		
	 		HashMap<String, String> params = CertificatesAPI.parseParameters(certInfo.replace("(SCEP)", "")); 
	 		
	 		// Get policy ID
	 		String scepId = params.get("I");
	 		
	 		// Get Certification Authority GUID
	 		String certificationAuthorityGUID = params.get("G");
	 		
		    int renewalWindowInDays = getRenewalWindowDays(certificationAuthorityGUID.toLowerCase(locale));
	    	DebugLogger.logDebug("Certificate", "isCertExpiring: policyId=" + scepId + " caId=" + certificationAuthorityGUID + " renewalWindowInDays=" + renewalWindowInDays);
		    
		    if (renewalWindowInDays != 0)
		    {
		    	certWasRenewed = isExpiringWithin(scepId, renewalWindowInDays);
		    }
		    else
		    {
		    	release();
		    }
 		}
 		else
 		{
 			release();
 		}
    	
    	DebugLogger.logDebug("Certificate", "isCertExpiring: certExpiringSoon=" + certWasRenewed); 
 		 		
 		return certWasRenewed;		 	
 	}

 	
 	/** Returns true if the certificate associated with scepId has an expiration date earlier than 'daysFromToday' days from now. */
 	private boolean isExpiringWithin(String scepId, int daysFromToday)
 	{
		Cursor cursor = null;
		String expirationDate = "Not Found";
		boolean expiringSoon = false;
		Calendar calendar = Calendar.getInstance();
		String targetDate = null;
		
		try 
		{
			SQLiteDatabase db = getDatabase();
			
			// Move the target date forward by the renewal window.
			calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);		
			
		 	SimpleDateFormat targetDateInString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
			targetDate = targetDateInString.format(calendar.getTime());

		    cursor = db.query("CertExpiration", new String[] {"ExpirationDt"}, "IDString = ? ", new String[] { scepId }, null, null, null); 
			
			if (cursor.moveToFirst()) 
			{
				expirationDate = cursor.getString(0);
				expiringSoon = (expirationDate.compareTo(targetDate) < 0);
			}
		
	    	DebugLogger.logDebug("Certificate", "isCertExpiring() returning " + expiringSoon + " for : " + scepId + "," + daysFromToday + " (Target:" + targetDate + ") (Expiration Date:" + expirationDate + ")");		

		} 
		catch (Exception e) 
		{
			expiringSoon = false;
			DebugLogger.logError("Certificate", "Exception in isCertExpiring() : " , e);	
		}
		finally 
		{
			if (null != cursor)
			{
				cursor.close();
			}
		
			release();
		}
	  
		return (expiringSoon);	
 	}
 	
 	/** Returns true if no configuration is stored for this SCEP certificate, or the stored one differs from the given one. */
 	public boolean hasCertConfigChanged2(String certInfo)
 	{
		Cursor cursor = null;
		boolean configChanged = true;
		
		try 
		{
			if (certInfo.contains("(SCEP)"))
			{
				certInfo = certInfo.replace("(SCEP)", "");
			}
			
	 		HashMap<String, String> params = CertificatesAPI.parseParameters(certInfo);
	 		
	 		String scepId = params.get("I");							

	 		SQLiteDatabase db = getDatabase();
			
		    cursor = db.query("CertExpiration", new String[] {"ConfigString"}, "IDString = ? ", new String[] { scepId }, null, null, null); 
			
			if (cursor.moveToFirst()) 
			{
				configChanged = (cursor.getString(0).compareTo(certInfo) != 0);
			}
		
	    	DebugLogger.logDebug("Certificate", "hasCertConfigChanged() returning " + configChanged + " for : " + certInfo );

		} 
		catch (Exception e) 
		{
			configChanged = false;
			DebugLogger.logError("Certificate", "Exception in hasCertConfigChanged() : " , e);	
		}
		finally 
		{
			if (null != cursor)
			{
				cursor.close();
			}
		
			release();
		}
		
	  	return configChanged;
 	}


 	/** Instance of the abstract SQLiteOpenHelper. */
	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, "CertExpiration.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
            SQLiteStatement stmtCreateSchema = null;  
            
            try 
            {  
                stmtCreateSchema = db.compileStatement("CREATE TABLE 'CertExpiration'" +  
                        " ( "  +  
                        "'ID' INTEGER PRIMARY KEY AUTOINCREMENT, " +                
                        "'IDString' TEXT UNIQUE, " +       
                        "'ExpirationDt' TEXT, " +
                        "'ConfigString' TEXT  "  +
                        ")");  
           
                stmtCreateSchema.execute();  
            } 
            catch(Exception e) 
            { 
            	DebugLogger.logError("Certificate", "Exception in CreateSchema() : " , e);    
            } 
            finally 
            { 
                if (null != stmtCreateSchema)  
                {  
                    stmtCreateSchema.close();  
                }  
            }             
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
