package com.Android.Afaria.security;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The Exchange accounts MotorolaController has pushed through the Motorola EDM: for each account
 * uuid its e-mail address and the id (hash of server, user, password and SSL) it was configured
 * with. Kept in MotoEAS.dat, one "uuid,email,id" line per account.
 */
public class MotorolaEAS {
	private static final String TAG = "Motorola";
	private static final String MOTO_EAS_FILENAME = "MotoEAS.dat";

	/** Entries of {uuid, email, id}. */
	public static ArrayList<String[]> EASConfigData = new ArrayList<String[]>();
	private static boolean loaded = false;

	public static boolean isEASConfigDataLoaded() {
		return loaded;
	}

	public static void setEASConfigDataLoaded(boolean value) {
		loaded = value;
	}

	private static File getFile() {
		return new File(SessionController.getFilesDir() + File.separator + MOTO_EAS_FILENAME);
	}

	public static ArrayList<String[]> loadEASConfigData() {
		ArrayList<String[]> data = new ArrayList<String[]>();
		File file = getFile();
		if (!file.exists()) {
			return data;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] content = new byte[(int) file.length()];
			int read = 0;
			while (read < content.length) {
				int n = in.read(content, read, content.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			in.close();
			for (String line : new String(content, 0, read, "UTF-8").split("\n")) {
				String[] entry = line.split(",");
				if (entry.length == 3) {
					data.add(entry);
				}
			}
		} catch (IOException e) {
			DebugLogger.logError(TAG, "IOException: " + e.getMessage());
		}
		return data;
	}

	private static void saveEASConfigData() {
		StringBuilder content = new StringBuilder();
		for (String[] entry : EASConfigData) {
			content.append(entry[0]).append(',').append(entry[1]).append(',').append(entry[2]).append('\n');
		}
		try {
			FileOutputStream out = new FileOutputStream(getFile());
			try {
				out.write(content.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			DebugLogger.logError(TAG, "IOException: " + e.getMessage());
		}
	}

	private static String[] find(String uuid) {
		for (String[] entry : EASConfigData) {
			if (entry[0].equals(uuid)) {
				return entry;
			}
		}
		return null;
	}

	public static boolean isEASPresent(String uuid) {
		return find(uuid) != null;
	}

	public static String getEmail(String uuid) {
		String[] entry = find(uuid);
		return entry == null ? null : entry[1];
	}

	public static boolean isEASChanged(String uuid, String email, String id) {
		String[] entry = find(uuid);
		return entry == null || !entry[1].equals(email) || !entry[2].equals(id);
	}

	public static void addEASConfigData(String uuid, String email, String id) {
		EASConfigData.add(new String[] {uuid, email, id});
		saveEASConfigData();
	}

	public static void updateEASConfigData(String uuid, String email, String id) {
		String[] entry = find(uuid);
		if (entry == null) {
			addEASConfigData(uuid, email, id);
			return;
		}
		entry[1] = email;
		entry[2] = id;
		saveEASConfigData();
	}

	public static void removeEASConfigData(String uuid) {
		String[] entry = find(uuid);
		if (entry != null) {
			EASConfigData.remove(entry);
			saveEASConfigData();
		}
	}
}
