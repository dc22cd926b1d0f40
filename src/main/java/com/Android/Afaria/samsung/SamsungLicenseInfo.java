/*
 * Holds one license record, filled entirely by the constructor, with only the timestamp changeable
 * afterwards. Three values pass through the AesStore singleton: the constructor encrypts them
 * unless told they already are, isChanged and getDecryptedKey decrypt them before use, and toCsv
 * writes them as stored. isChanged reports whether any compared value differs from a new set of
 * values, and toCsv writes the record as one comma-joined line.
 */
package com.Android.Afaria.samsung;

import com.Android.Afaria.security.AfariaAes.AesStore;

/**
 * Value object for one license record. The three sensitive fields are always held in encrypted
 * form, and toCsv() writes them that way.
 */
public class SamsungLicenseInfo {
	/**
	 * Fields are joined by this with no quoting or escaping, and null fields print as the text
	 * null.
	 */
	private final String SEPARATOR = ",";
	
	private String name = null;
	private long timestamp = -1;
	private String key = null;
	private String serial = null;
	private String deviceId = null;
	private String accountName = null;
	private String packageName = null;
	private String activationCode = null; 
	private int version = -1;
	private String encryptedKey = null;
	private String host = null;
	private int status = -1;
	private String encryptedSecret = null;
	
	private boolean flagOne = false;
	private boolean flagTwo = false;
	private boolean flagThree = false;
	private boolean flagFour = false;
	private boolean flagFive = false;
	private boolean flagSix = false;
	private String valueOne = null;
	private boolean flagSeven = false;
	private String statusText = null;
	private int versionCode = -1;
	private String activationCodeText = null;
	private String secretText = null;
	private boolean enabled = false;
	private String extraOne = null;
	private String extraTwo = null;
	private String encryptedKeyText = null;
	
	/**
	 * Apart from the final flag, parameters come in the same order as the columns toCsv writes,
	 * and the three AES columns there are already encrypted, matching alreadyEncrypted true.
	 */
	public SamsungLicenseInfo(String name, long timestamp, String key, String serial, String deviceId, int version, String accountName, String encryptedKey,
			String host, String packageName, int status, String activationCode, String encryptedSecret, boolean flagOne, boolean flagTwo, boolean flagThree,
			boolean flagFour, boolean flagFive, boolean flagSix, String valueOne, boolean flagSeven, String statusText, int versionCode, String activationCodeText,
			String secretText, boolean enabled, String extraOne, String extraTwo, String encryptedKeyText, boolean alreadyEncrypted) {
		this.name = name;
		this.timestamp = timestamp;
		this.key = key;
		this.serial = serial;
		this.deviceId = deviceId;
		this.version = version;
		this.accountName = accountName;
		this.host = host;
		this.packageName = packageName;
		this.status = status;
		this.activationCode = activationCode;
		
		this.flagOne = flagOne;
		this.flagTwo = flagTwo;
		this.flagThree = flagThree;
		this.flagFour = flagFour;
		this.flagFive = flagFive;
		this.flagSix = flagSix;
		this.valueOne = valueOne;
		this.flagSeven = flagSeven;
		this.statusText = statusText;
		this.versionCode = versionCode;
		this.activationCodeText = activationCodeText;
		this.secretText = secretText;
		this.enabled = enabled;
		this.extraOne = extraOne;
		this.extraTwo = extraTwo;
		
		// Sensitive values are stored encrypted unless the caller passes them that way already
		if (alreadyEncrypted) {
			this.encryptedKey = encryptedKey;
			this.encryptedSecret = encryptedSecret;
			this.encryptedKeyText = encryptedKeyText;
		}
		else {
			this.encryptedKey = AesStore.getInstance().encryptString(encryptedKey);
			this.encryptedSecret = AesStore.getInstance().encryptString(encryptedSecret);
			this.encryptedKeyText = AesStore.getInstance().encryptString(encryptedKeyText);
		}
	}
	
	public String getName() {
		return this.name;
	}

	/**
	 * The only setter; every other field is fixed once the constructor returns.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public boolean isChanged(String key, String serial, String deviceId, int version, String accountName, String encryptedKey, String host, String packageName,
			int status, String activationCode, String encryptedSecret, boolean flagOne, boolean flagTwo, boolean flagThree, boolean flagFour, boolean flagFive,
			boolean flagSix, String valueOne, boolean flagSeven, String statusText, int versionCode, String activationCodeText, String secretText,
			boolean enabled, String extraOne, String extraTwo, int keyNumber) {
		// The || chain stops at the first differing value and returns true. String checks call
		// equals on the stored field, so stored strings must be non-null, while a null argument
		// just counts as a change. The three AES fields are decrypted and compared with plain-text
		// arguments, the last one against keyNumber as text, so keyNumber 7 matches a stored value
		// that decrypts to "7". name and timestamp are not compared.
		return ((this.key.equals(key) == false) ||
				(this.serial.equals(serial) == false) ||
				(this.deviceId.equals(deviceId) == false) ||
				(this.version != version) ||
				(this.accountName.equals(accountName) == false) ||
				(AesStore.getInstance().decrypt(this.encryptedKey).equals(encryptedKey) == false) ||
				(this.host.equals(host) == false) ||
				(this.packageName.equals(packageName) == false) ||
				(this.status != status) ||
				(this.activationCode.equals(activationCode) == false) ||
				(AesStore.getInstance().decrypt(this.encryptedSecret).equals(encryptedSecret) == false) ||
				(this.flagOne != flagOne) ||
				(this.flagTwo != flagTwo) ||
				(this.flagThree != flagThree) ||
				(this.flagFour != flagFour) ||
				(this.flagFive != flagFive) ||
				(this.flagSix != flagSix) ||
				(this.valueOne.equals(valueOne) == false) ||
				(this.flagSeven != flagSeven) ||
				(this.statusText.equals(statusText) == false) ||
				(this.versionCode != versionCode) ||
				(this.activationCodeText.equals(activationCodeText) == false) ||
				(this.secretText.equals(secretText) == false) ||
				(this.enabled != enabled) ||
				(this.extraOne.equals(extraOne) == false) ||
				(this.extraTwo.equals(extraTwo) == false) ||
				(AesStore.getInstance().decrypt(this.encryptedKeyText).equals(Integer.toString(keyNumber)) == false));
	}
	
	public long getTimestamp() {
		return this.timestamp;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public String getSerial() {
		return this.serial;
	}
	
	public String getDeviceId() {
		return this.deviceId;
	}
	
	public String getAccountName() {
		return this.accountName;
	}
	
	public String getActivationCode() {
		// Returns activationCodeText; the activationCode field is what getHost returns.
		return this.activationCodeText;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public String getHost() {
		// Reads the activationCode field; host itself is read only by isChanged and toCsv.
		return this.activationCode;
	}
	
	public String getEncryptedSecret() {
		// Returns secretText as stored, with no decryption; the AES-held encryptedSecret is read
		// only by isChanged and toCsv.
		return this.secretText;
	}

	public String getDecryptedKey() {
		// Decrypts encryptedKeyText, the value isChanged compares with keyNumber.
		return AesStore.getInstance().decrypt(this.encryptedKeyText);
	}
	
	public String getStatus() {
		// Returns statusText; the int status field is read only by isChanged and toCsv.
		return this.statusText;
	}
	
	public int getVersion() {
		// Returns versionCode rather than the version field.
		return this.versionCode;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public String getExtraOne() {
		return this.extraOne;
	}
	
	public String getExtraTwo() {
		return this.extraTwo;
	}

	/**
	 * Writes 29 values, name first and encryptedKeyText last; booleans appear as true or false,
	 * and the three AES fields stay encrypted.
	 */
	public String toCsv() {
		return (this.name + SEPARATOR + this.timestamp + SEPARATOR + this.key + SEPARATOR + this.serial + SEPARATOR + this.deviceId + SEPARATOR + this.version + 
				SEPARATOR + this.accountName + SEPARATOR + this.encryptedKey + SEPARATOR + this.host + SEPARATOR + this.packageName + SEPARATOR +
				this.status + SEPARATOR + this.activationCode + SEPARATOR + this.encryptedSecret + SEPARATOR + this.flagOne + SEPARATOR + this.flagTwo + SEPARATOR +
				this.flagThree + SEPARATOR + this.flagFour + SEPARATOR + this.flagFive + SEPARATOR + this.flagSix + SEPARATOR + this.valueOne + SEPARATOR +
				this.flagSeven + SEPARATOR + this.statusText + SEPARATOR + this.versionCode + SEPARATOR + this.activationCodeText + SEPARATOR + this.secretText +
				SEPARATOR + this.enabled + SEPARATOR + this.extraOne + SEPARATOR + this.extraTwo + SEPARATOR + this.encryptedKeyText);
	}
}
