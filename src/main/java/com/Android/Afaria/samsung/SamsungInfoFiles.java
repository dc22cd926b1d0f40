package com.Android.Afaria.samsung;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * Static helpers to save and load data about the configured accounts.
 */
public class SamsungInfoFiles
{	
	/**
	 * Load pre-configured EAS info from the EAS info file
	 * @return
	 */
	public static ArrayList<ExchangeAccount> loadEasInfo()
	{
		return loadEasInfo(SessionController.getFilesDir() + File.separator + "SamsungEASInfo.dat");
	}
	
	/**
	 * Load pre-configured EAS info from specified EAS info file
	 * @param pFilename
	 * @return
	 */
	public static ArrayList<ExchangeAccount> loadEasInfo(String pFilename)
	{
		ArrayList<ExchangeAccount> list = new ArrayList<ExchangeAccount>();
		try
		{
			// The file holds one account per line with comma-separated fields, read through
			// AesStore. The field layout must match ExchangeAccount.toCsv.
			String data = AesStore.getInstance().readEncryptedFile(pFilename);
			if (data != null)
			{
				// An empty file splits into one empty line, which throws at arr[1], so the result
				// is an empty list.
				String[] dataArr = data.split(System.getProperty("line.separator"));
				if (dataArr != null)
				{
					for (String line : dataArr)
					{
						// Each line needs at least seven fields, and the second must parse as a
						// long. A field containing a comma shifts the rest. A short or non-numeric
						// line throws, and the catch returns only the accounts parsed before it.
						String[] arr = line.split(",");
						ExchangeAccount exc = new ExchangeAccount(arr[0], Long.parseLong(arr[1]),
								arr[2], arr[3], arr[4], arr[5], arr[6]);
						DebugLogger.logInfo("Samsung", "EAS Info read.");
						list.add(exc);
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLogger.logError("Samsung", "SamsungAccountTools IOException: "+ e.getMessage());
		}			
		return list;
	}
	
	/**
	 * Save configured EAS data to the EAS info file
	 * @param pInfo
	 */
	public static void saveEasInfo(ArrayList<ExchangeAccount> pInfo)
	{
		saveEasInfo(pInfo, SessionController.getFilesDir() + File.separator + "SamsungEASInfo.dat");
	}
	
	/**
	 * Save data about the configured EAS accounts to the specified file.
	 */
	public static void saveEasInfo(ArrayList<ExchangeAccount> pInfo, String pFilename)
	{
		String data = "";
		try
		{
			// Each account ends with the line separator that the loader splits on. An empty list
			// writes an empty file.
			for (int j = 0; j < pInfo.size(); j++)
				data += pInfo.get(j).toCsv() + System.getProperty("line.separator");
			AesStore.getInstance().writeEncryptedFile(pFilename, data);
			DebugLogger.logInfo("Samsung", "Write EAS Info Complete");
		}
		catch (Exception e)
		{
			DebugLogger.logError("Samsung", "Failed while writing to the EAS Info file.  Exception: " + e.getMessage());
		}		
	}
	
	/**
	 * Delete the EAS info file
	 */
    public static void deleteEasInfo()
    {
    	deleteFile(SessionController.getFilesDir() + File.separator + "SamsungEASInfo.dat");
    }
    
    /**
     * Delete a file with the specified name
     * @param pFilename
     */
    public static void deleteFile(String pFilename)
    {
    	File f = new File(pFilename);
    	// A missing file is left alone, and the result of delete is not checked.
    	if (f.exists() == true)
    		f.delete();
    }
    
    /**
     * Save the list of email infos to the Email info file
     * @param pList
     */
    public static void saveEmailInfo(ArrayList<SamsungLicenseInfo> pList)
    {
    	saveEmailInfo(pList, SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat");
    }
    
    /**
     * Save data about the configured email accounts to the specified file.
     */
    public static void saveEmailInfo(ArrayList<SamsungLicenseInfo> pList, String pFilename)
    {
    	String data = "";
		try
		{
			// Each account ends with the line separator that loadEmailInfo splits on. An empty
			// list writes an empty file.
			for (int j = 0; j < pList.size(); j++)
				data += pList.get(j).toCsv() + System.getProperty("line.separator");
			AesStore.getInstance().writeEncryptedFile(pFilename, data);
			DebugLogger.logInfo("Samsung", "Write Email Info Complete");
		}
		catch (Exception e)
		{
			DebugLogger.logError("Samsung", "Failed while writing to the Email Info file. Exception: " + e.getMessage());
		}   	
    }
    
    /**
     * Check to see if the EAS info file exists
     * @return returns true if file exists; false otherwise
     */
    public static boolean hasEasInfo()
    {
    	return fileExists(SessionController.getFilesDir() + File.separator + "SamsungEASInfo.dat");
    }
    
    /**
     * Check to see if a file with the specified name exists
     * @param pFilename
     * @return true if file exists; false otherwise
     */
    public static boolean fileExists(String pFilename)
    {
    	File f = new File(pFilename);
    	return f.exists();
    }
    
    /**
     * Load configured email info for Samsung SDK
     * @return
     */
    public static ArrayList<SamsungLicenseInfo> loadEmailInfo()
    {
    	return loadEmailInfo(SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat");
    }
    
    public static ArrayList<SamsungLicenseInfo> loadEmailInfo(String pFilename)
    {
    	ArrayList<SamsungLicenseInfo> list = new ArrayList<SamsungLicenseInfo>();
		try
		{
			String data = AesStore.getInstance().readEncryptedFile(pFilename);
			if (data != null)
			{
				String[] dataArr = data.split(System.getProperty("line.separator"));
				if (dataArr != null)
				{
					for (String line : dataArr)
					{
						// Each line needs 29 fields in SamsungLicenseInfo.toCsv order. Fields 1,
						// 5, 10 and 22 must parse as numbers or the rest of the file is dropped.
						// Boolean fields turn any text but "true" into false. The last constructor
						// argument is always true.
						String[] arr = line.split(",");
						SamsungLicenseInfo sli = new SamsungLicenseInfo(arr[0], Long.parseLong(arr[1]),
								arr[2], arr[3], arr[4], Integer.parseInt(arr[5]), arr[6],
								arr[7], arr[8], arr[9], Integer.parseInt(arr[10]),
								arr[11], arr[12], Boolean.parseBoolean(arr[13]), Boolean.parseBoolean(arr[14]),
								Boolean.parseBoolean(arr[15]), Boolean.parseBoolean(arr[16]), Boolean.parseBoolean(arr[17]),
								Boolean.parseBoolean(arr[18]), arr[19], Boolean.parseBoolean(arr[20]), arr[21],
								Integer.parseInt(arr[22]), arr[23], arr[24], Boolean.parseBoolean(arr[25]),
								arr[26], arr[27], arr[28], true);
						DebugLogger.logInfo("Samsung", "Email Info read.");
						list.add(sli);
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLogger.logError("Samsung", "SamsungAccountTools IOException: "+ e.getMessage());
		}			
		return list;
    }
    
    /**
     * Delete the Email info file
     */
    public static void deleteEmailInfo()
    {
    	deleteFile2(SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat");
    }

    /**
     * Delete a file with the specified name
     * @param pFilename
     */
    public static void deleteFile2(String pFilename)
    {
    	File f = new File(pFilename);
    	if (f.exists() == true)
    		f.delete();
    }
    
    public static boolean hasEmailInfo()
    {
    	return fileExists2(SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat");
    }
    
    /**
     * Check to see if a file with the specified name exists
     * @param pFilename
     * @return true if file exists; false otherwise
     */
    public static boolean fileExists2(String pFilename)
    {
    	File f = new File(pFilename);
    	return f.exists();
    }
    
    /**
     * Return the path to Email info file
     * @return
     */
    public static String getEmailInfoPath()
    {
    	// This is the same path the load, save, delete and exists helpers for email info build.
    	return SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat";
    }
}
