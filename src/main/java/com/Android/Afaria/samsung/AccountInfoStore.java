package com.Android.Afaria.samsung;

import com.Android.Afaria.knoxstandard.ApnRecordStore;
import com.Android.Afaria.knoxstandard.SamsungInfoFiles;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

/**
 * The encrypted record files of the Exchange and e-mail accounts created in the Knox container,
 * at the paths the caller gives. Exchange records use the device-wide record format.
 */
public class AccountInfoStore {

	public static ArrayList<ExchangeAccountInfo> loadExchangeAccounts(String path) {
		ArrayList<ExchangeAccountInfo> accounts = new ArrayList<ExchangeAccountInfo>();
		for (ApnRecordStore r : SamsungInfoFiles.loadEasInfo(path)) {
			accounts.add(new ExchangeAccountInfo(r));
		}
		return accounts;
	}

	/** No records left means no file. */
	public static void saveExchangeAccounts(ArrayList<ExchangeAccountInfo> accounts, String path) {
		if (accounts.isEmpty()) {
			deleteExchangeAccounts(path);
		}
		else {
			SamsungInfoFiles.saveEasInfo(new ArrayList<ApnRecordStore>(accounts), path);
		}
	}

	public static void deleteExchangeAccounts(String path) {
		SamsungInfoFiles.deleteFile(path);
	}

	/**
	 * A malformed line ends reading: the records read before it are returned.
	 */
	public static ArrayList<EmailAccountInfo> loadEmailAccounts(String path) {
		ArrayList<EmailAccountInfo> accounts = new ArrayList<EmailAccountInfo>();
		try {
			String data = AesStore.getInstance().readEncryptedFile(path);
			if (data != null && data.length() > 0) {
				for (String line : data.split(System.getProperty("line.separator"))) {
					EmailAccountInfo account = EmailAccountInfo.fromDataString(line);
					if (account != null) {
						accounts.add(account);
					}
				}
			}
		}
		catch (Exception e) {
			DebugLogger.logError("Knox", "Reading email account records failed: " + e.getMessage());
		}
		return accounts;
	}

	/** No records left means no file. */
	public static void saveEmailAccounts(ArrayList<EmailAccountInfo> accounts, String path) {
		if (accounts.isEmpty()) {
			deleteEmailAccounts(path);
			return;
		}
		StringBuilder data = new StringBuilder();
		for (EmailAccountInfo account : accounts) {
			data.append(account.toDataString()).append(System.getProperty("line.separator"));
		}
		AesStore.getInstance().writeEncryptedFile(path, data.toString());
	}

	public static void deleteEmailAccounts(String path) {
		SamsungInfoFiles.deleteEmailInfo(path);
	}
}
