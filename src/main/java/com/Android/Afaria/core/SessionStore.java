/*
 * Keeps an in-memory list of session entries and saves it to one file with Java object
 * serialization. The constructor loads at once: it reads a count and then that many entries,
 * dropping expired ones. If the file is missing or any read fails, the file is truncated to zero
 * bytes. add replaces any entry with the same toString name and type, so add, find and remove all
 * key on that pair, and save rewrites the whole file from the list.
 */
package com.Android.Afaria.core;

import com.Android.Afaria.core.storage.SessStoreBase;
import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Entries are unique, defined as having a non-equal name+type value.
 * 
 */
public class SessionStore {

	private final Vector<SessStoreBase> entries;
	private final String filePath;

	public SessionStore(String filePath) throws IOException {
		this.filePath = filePath;
		entries = new Vector<SessStoreBase>();

		load();
	}

	private void load() throws IOException {
		boolean bail = false;
		try {
			entries.removeAllElements();

			File f = new File(filePath);
			if (!f.exists() || !f.isFile())
				bail = true;

			if (!bail) {
				FileInputStream fis = new FileInputStream(filePath);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);

					int numStored = ois.readInt();
					for (int i = 0; i < numStored; i++) {
						SessStoreBase sto = (SessStoreBase) ois.readObject();
						// Expired entries are dropped at load time, so the next save leaves them
						// out of the file.
						if (!sto.isExpired()) {
							entries.addElement(sto);
						}
					}
				} finally {
					try {
						fis.close();
					} catch (IOException ignored) {
					}
				}
			}
		} catch (Exception e) {
			// defer to creation of the path below
			bail = true;
		}

		// initialize the session file if not present or corrupt
		if (bail) {
			FileOutputStream fs = new FileOutputStream(filePath);
			fs.close();
		}
	}

	public boolean save() throws Exception {
		int numEntries = entries.size();
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// An empty list produces a zero-byte file, which load handles as empty: opening the
			// object stream on it fails, and the file is recreated.
			if (numEntries > 0) {
				fos = new FileOutputStream(filePath);
				oos = new ObjectOutputStream(fos);
				oos.writeInt(numEntries);
				for (int i = 0; i < numEntries; i++) {
					Object obj = entries.elementAt(i);
					if (obj == null) {
						throw new Exception("Attempt to write null SessStoreType!");
					}
					oos.writeObject(obj);
				}
				oos.writeObject(entries);
				oos.flush();
				fos.flush();
			} else {
				FileOutputStream fs = new FileOutputStream(filePath);
				fs.close();
			}
		} finally {
			if (oos != null)
				oos.close();
			if (fos != null)
				fos.close();
		}

		return true;
	}

	boolean add(SessStoreBase entry) {
		SessStoreBase existing = find(entry.toString(), entry.type());
		if (existing != null) {
			// Adding the same instance again changes nothing; a different instance with the same
			// name and type replaces the old one and goes to the end of the list.
			if (existing == entry) {
				return true;
			} else {
				removeObject(existing);
			}
		}

		entries.addElement(entry);
		return true;
	}

	boolean remove(String name, int type) {
		SessStoreBase entry = find(name, type);
		return entry != null ? removeObject(entry) : false;
	}

	SessStoreBase find(String name, int type) {
		for (int i = 0, size = entries.size(); i < size; i++) {
			SessStoreBase entry = entries.elementAt(i);
			if (entry.isEqual(name) && entry.type() == type) {
				return entry;
			}
		}
		return null;
	}

	void dump() {
		int numEntries = entries.size();
		DebugLogger.logDebug("Session", "\n\tDumping object store (#entries - "
				+ numEntries + ")");

		for (int i = 0; i < numEntries; i++) {
			SessStoreBase entry = entries.elementAt(i);
			DebugLogger.logDebug("Session", "\n");
			entry.dump();
		}
	}

	boolean removeObject(SessStoreBase obj) {
		return entries.removeElement(obj);
	}
}
