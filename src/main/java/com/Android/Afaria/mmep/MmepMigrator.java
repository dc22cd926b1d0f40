/*
 * Moves the app's data files, four named preference sets and one admin flag out to external
 * storage and back again. On export, the files directory is copied into an MMEPUPGRADE folder,
 * each preference set's map is written with Java serialization to a file named after the set, and
 * the admin state goes to ExportedPolicies. On import, each of these is read back into place and
 * the external copy is deleted; the upgrade folder is deleted only when no file copy failed.
 * copyDirectory and importUpgradeFiles share the copyFailed flag. Each preference set imported
 * successfully also enqueues an upgrade job.
 */
package com.Android.Afaria.mmep;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.upgrade.UpgradeService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MmepMigrator {
	/**
	 * Matched case-insensitively against the bare file name only, so a file with one of these
	 * names is skipped at any depth of the copied tree.
	 */
	private static String[] excludedFiles = {"mmep.ini", "Afaria-release.apk",
		};
	/**
	 * Allow list checked by resolveClass during import. Number is needed because deserializing an
	 * Integer, Float or Long also resolves its superclass descriptor.
	 */
	private static final List<String> preferenceClasses = Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.Number",
			"java.lang.Boolean", "java.lang.Float", "java.lang.Integer",
			"java.lang.Long", "java.lang.String");
	/**
	 * Set by copyDirectory when any single file copy throws and never cleared there;
	 * importUpgradeFiles resets it before a copy so only that run's failures count.
	 */
	private boolean copyFailed = false;
	/**
	 * Children are deleted before their parent because a directory must be empty before
	 * File.delete can remove it.
	 */
	private void deleteRecursively(File fileToDelete) {
		if(fileToDelete.isDirectory()) {
			File[] files = fileToDelete.listFiles();
			for(File f : files) {
				deleteRecursively(f);
			}
		}
		fileToDelete.delete();
	}
	
	public void exportUpgradeFiles() {
		copyDirectory(SessionController.getFilesDir(), OSFile.sdcardDirectoryPath() + File.separator + "MMEPUPGRADE");
	}
	
	/**
	 * Each set is exported independently, so one failure is logged and does not stop the remaining
	 * sets.
	 */
	public void exportSettings(Context context) {
		//Export the clientproperties
		if (exportPreferences(context, "ClientProperties") == false) {
			DebugLogger.logInfo("MMEP", "Failed to write client props.");
		}
		if (exportPreferences(context, "AppListRequest") == false) {
			DebugLogger.logInfo("MMEP", "Failed to write applist.");
		}
		if (exportPreferences(context, "AfariaTem") == false) {
			DebugLogger.logInfo("MMEP", "Failed to write temSettings.");
		}
		if (exportPreferences(context, "AppSeedDataPreferences") == false) {
			DebugLogger.logInfo("MMEP", "Failed to write appseeddata.");
		}
	}
	
	/**
	 * Copies only the direct files of directoryToCopy, minus excluded names, then recurses into
	 * each subdirectory, rebuilding the same relative layout under the destination. A missing
	 * source is a silent no-op.
	 */
	public void copyDirectory(String directoryToCopy, String parentDirectoryToCopyTo) {
		//Exit immediatly if the file doesn't exist
		if(new File(directoryToCopy).exists() == false)
			return;
		//objDirs is the destination of our copy
		File objDirs = new File(parentDirectoryToCopyTo);
		//Create the new directory
		objDirs.mkdirs();
		//objFiles will contain all the files in the directory specified
		List<String> objFiles = Arrays.asList(OSFile.findFilesInCurrentDir(directoryToCopy, "*", false));
		//excludedList will contain all the files we don't want copied over
		List<String> excludedList = Arrays.asList(excludedFiles);
		//Loop through each element in the directory
		for (String el : objFiles) {
			//if the element is not a directory
			if(new File(el).isDirectory() == false) {
				// Stays true unless some excluded name matches; the loop keeps scanning after a
				// match, but the outcome is the same.
				boolean copy = true;
				//Check the excluded list here
				for (String ex : excludedList) {
					if(OSFile.parseFname(el).equalsIgnoreCase(ex))
						copy = false;
				}
				
				if(copy) {
					//Copy the file over
					try {
						// A failed copy is recorded in copyFailed and the loop goes on with the
						// next entry, so one bad file does not abort the whole copy.
						OSFile.copyFile(el, parentDirectoryToCopyTo + File.separator + OSFile.parseFname(el), false);
					} catch (Exception e) {
						copyFailed = true;
						DebugLogger.logError("MMEP", "", e);
					}
				}
			}
			//If it is a directory
			else {
				//Copy to attach directory
				final String dirName = OSFile.parseFname(el);
				// Source and destination child paths are built from the same dirName, so a tree
				// like a/b/c.txt lands at dest/a/b/c.txt.
				copyDirectory(directoryToCopy + File.separator + dirName, parentDirectoryToCopyTo + File.separator + dirName);
			}

			DebugLogger.logInfo("MMEP", el);
		}
	}
	
	/**
	 * Returns true only once the whole map has been written. The old file is removed first, so a
	 * failed export does not leave the previous run's data behind for import.
	 */
	public boolean exportPreferences(Context context, String prefName) {

		String extstorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		File savedFile = new File(extstorage + File.separator + prefName);

		if (savedFile.exists()) {
			savedFile.delete();
		}
		
		boolean toReturn = false;

		ObjectOutputStream os = null;

		try {
			os = new ObjectOutputStream(new FileOutputStream(savedFile));

			final SharedPreferences prefs = context
					.getSharedPreferences(prefName, Context.MODE_PRIVATE);

			// The whole getAll map goes out as one object, and importPreferences reads back
			// exactly one Map.
			os.writeObject(prefs.getAll());
			
			toReturn = true;
			
		} catch (Exception e) {
			DebugLogger.logError("MMEP", "exportPreferences: ", e);
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (Exception e) {
					DebugLogger.logError("MMEP", "exportPreferences: ", e);
				}
			}
		}
		
		return toReturn;
	}

	public void importUpgradeFiles() {
		//Upgrade file information
		String copyFrom = OSFile.sdcardDirectoryPath() + File.separator + "MMEPUPGRADE";
		File objFile = new File(copyFrom);
		//Only copy things if the upgrade file exists
		if(objFile.exists()) {
			copyFailed = false;
			copyDirectory(copyFrom, SessionController.getFilesDir());
			if(!copyFailed)
				deleteRecursively(objFile);
		}
	}
	
	/**
	 * A failed import is logged only when MMEP is installed. After ClientProperties is imported
	 * and initialised, three keys are set on top of the restored values.
	 */
	public void importSettings(Context context) {
		boolean mmepInstalled = MmepManager.isMmepInstalled(AfariaMain.getAppContext());
		if (importPreferences(context, "ClientProperties") == false) {
			if(mmepInstalled)
				DebugLogger.logInfo("MMEP", "Failed to import client props.");
		} else {
			ClientProperties.init(context);
			ClientProperties.setString(
					"platform_listing_rev", Integer.toString(0));
			//Always prompt them to connect after an install
			ClientProperties.setString("connectAfterInstall", "1");
			//Always prompt them during user prompts during an install
			ClientProperties.setString("userPrompts", "1");
		}
		if(importPreferences(context, "AppListRequest") == false) {
			if(mmepInstalled)
				DebugLogger.logInfo("MMEP", "Failed to import applist.");
		}
		if(importPreferences(context, "AfariaTem") == false) {
			if(mmepInstalled)
				DebugLogger.logInfo("MMEP", "Failed to import temsettings.");
		}
		if(importPreferences(context, "AppSeedDataPreferences") == false) {
			if(mmepInstalled)
				DebugLogger.logInfo("MMEP", "Failed to import appseeddata.");
		}
	}
	
	/**
	 * A missing file returns false before anything is opened, so no upgrade job is enqueued for
	 * that set.
	 */
	public boolean importPreferences(Context context, String prefName) {

		String extstorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		File savedFile = new File(extstorage + File.separator + prefName);

		if (savedFile.exists() == false) {
			return false;
		}
		
		boolean toReturn = false;

		ObjectInputStream is = null;
		
		try {
			is = new ObjectInputStream(new FileInputStream(savedFile)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!preferenceClasses.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in preferences file");
					}
					return super.resolveClass(desc);
				}
			};

			final SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
					.edit();

			// The clear is only staged; if readObject or the loop throws, commit is never reached
			// and the existing preferences stay as they were.
			editor.clear();
			
			Map<String, ?> map = (Map<String, ?>) is.readObject();

			// loop through all the preferences and apply them.
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				Object value = entry.getValue();
				String key = entry.getKey();

				// Only these five value types are written; an entry of any other type gets no
				// branch and is left out.
				if (value instanceof Boolean) {
					editor.putBoolean(key, ((Boolean) value).booleanValue());
				} else if (value instanceof Float) {
					editor.putFloat(key, ((Float) value).floatValue());
				} else if (value instanceof Integer) {
					editor.putInt(key, ((Integer) value).intValue());
				} else if (value instanceof Long) {
					editor.putLong(key, ((Long) value).longValue());
				} else if (value instanceof String) {
					editor.putString(key, ((String) value));
				}
			}

			// commit writes synchronously, so the values are stored before toReturn is set and the
			// upgrade job is queued.
			editor.commit();
			
			toReturn = true;
		} catch (Exception e) {
			DebugLogger.logError("MMEP", "importPreferences: ", e);
		} finally {
			try {
				if (is != null)
					is.close();
				// The file is deleted whether or not the import succeeded, so each exported file
				// can be imported at most once.
				savedFile.delete();

			} catch (Exception e) {
				DebugLogger.logError("MMEP", "importPreferences: ", e);
			}
		}
		
		// The job is enqueued once per successful set, so one importSettings call can enqueue it
		// up to four times.
		if (toReturn) {
			try {
				Intent upgradeServiceIntent = new Intent(context, UpgradeService.class);
				upgradeServiceIntent
						.setAction("com.android.afaria.run_upgrade");
				UpgradeService.enqueueUpgrade(context, upgradeServiceIntent);
			} catch (Exception e) {
				DebugLogger.logError("MMEP", "importPreferences: ", e);
			}

		}
		
		return toReturn;
	}

	/**
	 * Exports a single boolean, the result of isAdminActive, which importPolicies2 later passes to
	 * setFeatureEnabled.
	 */
	public boolean exportPolicies(Context context) {

		DebugLogger.logInfo("MMEP", "exportPolicies: Starting export");
		String extstorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		File savedFile = new File(extstorage + File.separator + "ExportedPolicies");

		if (savedFile.exists()) {
			savedFile.delete();
		}

		boolean toReturn = false;

		ObjectOutputStream os = null;

		try {
			os = new ObjectOutputStream(new FileOutputStream(savedFile));

			SamsungPolicyHelper samsungPolicyHelper = new SamsungPolicyHelper();
			boolean adminRemovable = samsungPolicyHelper.isAdminActive();
			
			DebugLogger.logInfo("MMEP", "exportPolicies:  Writing adminRemovable: " + adminRemovable);
			
			// Written as a raw primitive, not an object; importPolicies2 must read it back with
			// readBoolean in the same position.
			os.writeBoolean(adminRemovable);

			toReturn = true;

		} catch (Exception e) {
			DebugLogger.logError("MMEP", "exportPolicies: ", e);
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (Exception e) {
					DebugLogger.logError("MMEP", "exportPolicies: ", e);
				}
			}
		}

		DebugLogger.logInfo("MMEP", "exportPolicies: Export complete");
		return toReturn;
	}
	
	/**
	 * Mirrors exportPolicies: it reads one boolean, applies it through SamsungPolicyHelper and
	 * then deletes the file. It returns false if the file is missing or any step throws.
	 */
	public boolean importPolicies2(Context context) {
		DebugLogger.logInfo("MMEP", "importPolicies: Looking for import file");
		String extstorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		File savedFile = new File(extstorage + File.separator + "ExportedPolicies");

		if (savedFile.exists() == false) {
			return false;
		}

		DebugLogger.logInfo("MMEP", "importPolicies: Starting import");
		boolean toReturn = false;

		ObjectInputStream is = null;

		try {
			is = new ObjectInputStream(new FileInputStream(savedFile));
			
			boolean adminRemovable = is.readBoolean();
			
			DebugLogger.logInfo("MMEP", "importPolicies:  Reading adminRemovable: " + adminRemovable);
			
			MmepSession session = null;
			// The MMEP session is bound only when MMEP is installed, and only around the policy
			// call.
			if (MmepManager.isMmepInstalled(context)) {
				DebugLogger.logInfo("MMEP", "importPolicies() binding");
				session = new MmepSession(context);
				session.bind();
			}
			
			DebugLogger.logInfo("MMEP", "importPolicies:  Setting policies");
			SamsungPolicyHelper samsungPolicyHelper = new SamsungPolicyHelper();
			
			// The inner finally unbinds the session even if setFeatureEnabled throws; that
			// exception then reaches the outer catch, so toReturn stays false.
			try {
				samsungPolicyHelper.setFeatureEnabled(adminRemovable);
			} finally {
				if(session != null) {
					session.unbind();
				}
			}
			
			toReturn = true;
		} catch (Exception e) {
			DebugLogger.logError("MMEP", "importPolicies: ", e);
		} finally {
			try {
				if (is != null)
					is.close();
				// As with preferences, the policy file is removed even after a failed import.
				savedFile.delete();
			} catch (Exception e) {
				DebugLogger.logError("MMEP", "importPolicies: ", e);
			}
		}
		DebugLogger.logInfo("MMEP", "importPolicies: Import complete");
		return toReturn;
	}
}
