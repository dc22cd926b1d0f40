/*
 * Keeps two encrypted lists on local storage under SessionController.getFilesDir(): EAS records in
 * SamsungEASInfo.dat and email profiles in SamsungEmailInfo.dat. Saving writes one record per line
 * with each record's own serializer and hands the whole text to AesStore for encryption. Loading
 * decrypts, splits on the platform line separator and then on commas, and rebuilds each record
 * from fixed field positions. The overloads without a path resolve to those default files, and
 * failures are logged rather than thrown.
 */
package com.Android.Afaria.knoxstandard;

import java.io.File;
import java.util.ArrayList;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

public class SamsungInfoFiles
{
	// --- EAS --------------------------------------------
	public static ArrayList<ApnRecordStore> loadEasInfo()
	{
		return loadEasInfo(SessionController.getFilesDir() + File.separator + "SamsungEASInfo.dat");
	}

	public static ArrayList<ApnRecordStore> loadEasInfo(String easInfoFile)
	{
		ArrayList<ApnRecordStore> returnApnList = new ArrayList<ApnRecordStore>();
		// Any parse or index failure leaves the loop and is caught below, so the returned list
		// holds the records parsed before the bad line and none after it.
		try
		{
			String encryptedData = AesStore.getInstance().readEncryptedFile(easInfoFile);
			// A null result from the store yields an empty list.
			if (encryptedData != null)
			{
				String[] dataArr = encryptedData.split(System.getProperty("line.separator"));
				if (dataArr != null)
				{
					for (int i = 0; i < dataArr.length; i++)
					{
						// Every comma splits, so a value that contains a comma shifts all later
						// positions. split also drops trailing empty strings, so a line with fewer
						// than 7 parts left throws ArrayIndexOutOfBoundsException. Example: an
						// empty decrypted string gives one empty line whose parts array has length
						// 1, so index 1 fails and the list comes back empty.
						String[] profileFields = dataArr[i].split(",");
						ApnRecordStore profile = new ApnRecordStore(
								profileFields[0],
								Long.parseLong(profileFields[1]),
								profileFields[2],
								profileFields[3],
								profileFields[4],
								profileFields[5],
								profileFields[6]
						);
						DebugLogger.logInfo("Samsung", "EAS Info read.");
						returnApnList.add(profile);
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLogger.logError("Samsung", "SamsungAccountTools IOException: " + e.getMessage());
		}
		return returnApnList;
	}

	public static void saveEasInfo(ArrayList<ApnRecordStore> apnList)
	{
		saveEasInfo(apnList, SessionController.getFilesDir() + File.separator + "SamsungEASInfo.dat");
	}

	public static void saveEasInfo(ArrayList<ApnRecordStore> apnList, String easInfoFile)
	{
		String line = "";

		try
		{
			for (int i = 0; i < apnList.size(); i++)
			{
				// Each record is followed by the line separator, so the text ends with one. An
				// empty list writes an empty string, which loads back as an empty list.
				line += apnList.get(i).toDataString() + System.getProperty("line.separator");
			}
			// A null list throws at size() before this write, which leaves the earlier file as it
			// was.
			AesStore.getInstance().writeEncryptedFile(easInfoFile, line);
			DebugLogger.logInfo("Samsung", "Write EAS Info Complete");
		}
		catch (Exception e)
		{
			DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
		}
	}

	public static boolean hasEasInfo()
	{
		return fileExists(SessionController.getFilesDir() + File.separator + "SamsungEASInfo.dat");
	}

	public static boolean fileExists(String sFile)
	{
		File file = new File(sFile);
		return file.exists();
	}

	public static void deleteEasInfo()
	{
		deleteFile(SessionController.getFilesDir() + File.separator + "SamsungEASInfo.dat");
	}

	public static void deleteFile(String sFile)
	{
		File file = new File(sFile);
		// The boolean returned by delete is ignored, so a file that cannot be removed is neither
		// reported nor logged.
		if (file.exists())
		{
			file.delete();
		}
	}


	// --- Email (mailboxes) --------------------------------------------
	public static ArrayList<ProfileSettings> loadEmailInfo()
	{
		return loadEmailInfo(SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat");
	}

	public static ArrayList<ProfileSettings> loadEmailInfo(String easInfoFile)
	{
		ArrayList<ProfileSettings> returnProfileList = new ArrayList<ProfileSettings>();
		try
		{
			String encryptedData = AesStore.getInstance().readEncryptedFile(easInfoFile);
			if (encryptedData != null)
			{
				String[] dataArr = encryptedData.split(System.getProperty("line.separator"));
				if (dataArr != null)
				{
					for (int i = 0; i < dataArr.length; i++)
					{
						// Needs at least 29 parts (indices 0 to 28). Index 1 is parsed as a long;
						// indices 5, 10 and 22 as ints; and indices 13 to 18, 20 and 25 with
						// Boolean.parseBoolean, which never throws but maps anything other than
						// "true" to false. The final constructor argument is always true and is
						// not read from the file.
						String[] profileFields = dataArr[i].split(",");
						ProfileSettings profile = new ProfileSettings(
								profileFields[0],
								Long.parseLong(profileFields[1]),
								profileFields[2],
								profileFields[3],
								profileFields[4],
								Integer.parseInt(profileFields[5]),
								profileFields[6],
								profileFields[7],
								profileFields[8],
								profileFields[9],
								Integer.parseInt(profileFields[10]),
								profileFields[11],
								profileFields[12],
								Boolean.parseBoolean(profileFields[13]),
								Boolean.parseBoolean(profileFields[14]),
								Boolean.parseBoolean(profileFields[15]),
								Boolean.parseBoolean(profileFields[16]),
								Boolean.parseBoolean(profileFields[17]),
								Boolean.parseBoolean(profileFields[18]),
								profileFields[19],
								Boolean.parseBoolean(profileFields[20]),
								profileFields[21],
								Integer.parseInt(profileFields[22]),
								profileFields[23],
								profileFields[24],
								Boolean.parseBoolean(profileFields[25]),
								profileFields[26],
								profileFields[27],
								profileFields[28],
								true
						);
						DebugLogger.logInfo("Samsung", "Email Info read.");
						returnProfileList.add(profile);
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLogger.logError("Samsung", "SamsungAccountTools IOException: " + e.getMessage());
		}
		return returnProfileList;
	}

	/**
	 * Returns the same default path that the no-argument email overloads use.
	 */
	public static String getEmailInfoPath()
	{
		return SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat";
	}

	public static void saveEmailInfo(ArrayList<ProfileSettings> profileList)
	{
		saveEmailInfo(profileList, SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat");
	}

	public static void saveEmailInfo(ArrayList<ProfileSettings> profileList, String easInfoFile)
	{
		String line = "";

		try
		{
			for (int i = 0; i < profileList.size(); i++)
			{
				line += profileList.get(i).toSerializedString() + System.getProperty("line.separator");
			}
			AesStore.getInstance().writeEncryptedFile(easInfoFile, line);
			DebugLogger.logInfo("Samsung", "Write Email Info Complete");
		}
		catch (Exception e)
		{
			DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
		}
	}

	public static boolean hasEmailInfo()
	{
		return hasEmailInfo(SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat");
	}

	/**
	 * Performs the same existence check as fileExists, for a caller-supplied email file path.
	 */
	public static boolean hasEmailInfo(String sFile)
	{
		File file = new File(sFile);
		return file.exists();
	}

	public static void deleteEmailInfo()
	{
		deleteEmailInfo(SessionController.getFilesDir() + File.separator + "SamsungEmailInfo.dat");
	}

	public static void deleteEmailInfo(String sFile)
	{
		File file = new File(sFile);
		if (file.exists())
		{
			file.delete();
		}
	}
}
