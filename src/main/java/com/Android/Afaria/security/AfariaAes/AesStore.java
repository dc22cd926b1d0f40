/*
 * Encrypts and decrypts strings, numbers and whole files with AES for a single shared store, using
 * keys derived by PBKDF2 from a random seed kept in the "Data1" shared preference. For each
 * encryption, encrypt takes the current key and its 16-byte salt from getSecretKey, which calls
 * initKey to derive a new pair when none is held, and packs salt, a fresh IV and the ciphertext
 * together. Decryption reads the salt back from the packed payload and re-derives or reuses the
 * matching key through keyCache. A timer task zeroes and drops both the current key and the cache
 * 60 seconds after the latest key derivation, so the next call derives again. keyLock guards
 * keyBytes and iv, and the keyCache monitor guards the cache.
 */
package com.Android.Afaria.security.AfariaAes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.EncryptedPayload;

public class AesStore
{
    /**
     * Created eagerly when the class loads, so the constructor runs before any caller can invoke
     * setContext.
     */
    private static AesStore instance = new AesStore();
    private static Context context = null;
    private static final Object keyLock = new Object();

    private AesCipher cryptoUtil = null;

    /**
     * Current derived AES key and the salt it was derived with; both are set together in initKey
     * and cleared together in clearKeys.
     */
    private byte[]          keyBytes = null;
    private byte[]          iv = null;
    /**
     * Maps salt to derived key bytes. byte[] keys hash by identity, so getKeyFor scans the entries
     * with bytesEqual instead of calling get.
     */
    private HashMap<byte[], byte[]> keyCache = new HashMap<>();

    private ReentrantLock timerLock = null;
    private Timer timer = null;
    private TimerTask clearTask = null;

    /**
     * Does nothing when the path or the text is null or empty. The file holds the packed encrypted
     * string written as UTF-16, which readEncryptedFile expects when it reads the file back.
     */
    public void  writeEncryptedFile(String filePath, String fileText) {
        if ((filePath != null) && (!filePath.isEmpty()))
        {
            if ((fileText != null) && (!fileText.isEmpty()))
            {
                File f = new File(filePath);

                FileOutputStream fos = null;

                try {
                    String encryptedString = encryptString(fileText);

                    fos = new FileOutputStream(f);

                    DataOutputStream dos = new DataOutputStream(fos);
                    BufferedWriter br = new BufferedWriter(new OutputStreamWriter(dos, "UTF-16"));
                    br.write(encryptedString);
                    br.flush();
                } catch (Exception e) {
                    DebugLogger.logError("Security", "Exception: " + e.getMessage());
                }
                finally {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        DebugLogger.logError("Security", "Exception: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Each line read is followed by the platform line separator, including the last one, so for a
     * file holding "abc" the text handed to decrypt is "abc" plus a trailing separator.
     */
    public String  readEncryptedFile(String filePath) {
        String fileData = null;

        if ((filePath != null) && (!filePath.isEmpty()))
        {
            File f = new File(filePath);

            FileInputStream fis = null;

            try
            {
                if(f.exists())
                {
                    fis = new FileInputStream(filePath);

                    DataInputStream dis = new DataInputStream(fis);

                    BufferedReader br = new BufferedReader(new InputStreamReader(dis, "UTF-16"));
                    String line = null;
                    StringBuilder sb = new StringBuilder();

                    while ((line = br.readLine()) != null) {
                        sb.append(line).append(System.getProperty("line.separator"));
                    }

                    fileData = decrypt(sb.toString());
                }
            } catch (Exception e){
                DebugLogger.logError("Security", "AesInternal IOException: "+e.getMessage());
            }
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ex) {
                        DebugLogger.logError("Security", "AesInternal IOException: " + ex.getMessage());
                    }
                }
            }
        }

        // A missing file or a read error yields null; only a missing path yields ""
        if ((filePath == null) || (filePath.isEmpty())) {
            fileData = "";
        }

        return fileData;
    }

    /**
     * Reaches bootstrapStorage only if AfariaMain already had an application context; otherwise
     * context stays null and no seed is written here.
     */
    private AesStore()
    {
        cryptoUtil = new AesCipher();
        timerLock = new ReentrantLock();
        timer = new Timer();

        if (AfariaMain.getAppContext() != null) {
            context = AfariaMain.getAppContext();
        }

        bootstrapStorage();
    }

    /**
     * Logs the lost-key warning on every call once initKey has set KeyChangeWarnFlag.
     */
    public static AesStore getInstance() {
        if (ClientProperties.getBoolean("KeyChangeWarnFlag", false)) {
            DebugLogger.logWarning("Security", "The encryption key for this device was lost due to a catastrophic error!  Some data may have been lost.");
        }

        if (instance == null) {
            instance = new AesStore();
        }

        return instance;
    }

    /**
     * Turns the stored seed string into a 256-bit AES key using 1000 PBKDF2 iterations over the
     * given salt. Returns null if the key factory or derivation throws.
     */
    private SecretKeySpec deriveKey(String rawKey, byte[] salt) {
        SecretKeySpec secretKey = null;

        try {
            // Use the 8-bit variant when the OS was upgraded to API 19 or later after install
            String key = "PBKDF2WithHmacSHA1";
            // The algorithm choice depends on the OS history recorded by isOsUpgrade. Encryption
            // and decryption both derive through this method, so a given install uses the same
            // variant for both.
            if (isOsUpgrade()) {
                key = "PBKDF2WithHmacSHA1And8bit";
            }

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(key);

            final int iterations = 1000;
            final int keyLength = 256;
            PBEKeySpec keySpec = new PBEKeySpec(rawKey.toCharArray(), salt, iterations, keyLength);

            SecretKey tempKey = keyFactory.generateSecret(keySpec);
            secretKey = new SecretKeySpec(tempKey.getEncoded(), "AES");
        }
        catch (Exception e) {
            DebugLogger.logError("Security", "AesInternal.setCurrentKey", e);
        }

        return secretKey;
    }

    /**
     * The current key and cache are dropped only when the application context actually changes
     * while a key is held. Null is ignored, and the first context is simply stored.
     */
    public static void setContext(Context aContext) {
        if (aContext != null) {
            // Keys derived from another application's seed no longer hold.
            if (context != null && context.getApplicationContext() != aContext.getApplicationContext()
                    && instance != null && instance.keyBytes != null) {
                instance.clearKeys();
                instance.clearKeyCache();
            }
            context = aContext;
        }
    }

    private boolean bytesEqual(byte[] arr1, byte[] arr2) {
        if ((arr1 == null) || (arr2 == null)) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }

        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * On a cache miss, reads the seed, derives the key for this salt and caches it. Later payloads
     * carrying an equal salt then skip the 1000-iteration derivation until the timer clears the
     * cache.
     */
    private SecretKey getKeyFor(byte[] salt) {
        SecretKey key = null;

        if (salt != null) {
            synchronized (keyCache) {
                for (Map.Entry<byte[], byte[]> entry : keyCache.entrySet()) {
                    if (bytesEqual(salt, entry.getKey())) {
                        key = new SecretKeySpec(entry.getValue(), "AES");
                        break;
                    }
                }
                if (key == null) {
                    SharedPreferences prefs = context.getSharedPreferences("Data1", 0);
                    String temp = prefs.getString("Data1", "");

                    key = deriveKey(temp.trim(), salt);
                    keyCache.put(salt, key.getEncoded());
                }
            }
        }

        return key;
    }

    /**
     * Writes a seed only when the preference key is absent: 256 random bytes, Base64-encoded. An
     * existing value, even an empty one, is left as it is.
     */
    private void bootstrapStorage() {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("Data1", 0);

            if (!prefs.contains("Data1")) {
                DebugLogger.logInfo("Security", "Bootstrapping our internal encrypted storage.");

                byte[] randBytes = cryptoUtil.randomBytes(256);
                String encSeed = Base64.encodeToString(randBytes, Base64.DEFAULT);

                SharedPreferences.Editor e = prefs.edit();
                e.putString("Data1", encSeed);
                e.commit();
            }
        }
    }

    /**
     * Callers reach this while holding keyLock, as encrypt does. initKey takes the same monitor
     * again, which Java allows for the same thread.
     */
    private SecretKeySpec getSecretKey() {
        if (keyBytes == null) {
            initKey();
        }

        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * A new random salt is drawn on every call, so each derived key differs from the previous one
     * even though the seed is unchanged. Decryption still works because every payload carries its
     * own salt.
     */
    private void initKey() {
        byte[] ivBytes = cryptoUtil.randomBytes(16);
        SharedPreferences prefs = context.getSharedPreferences("Data1", 0);

        String temp = prefs.getString("Data1", "");
        temp = temp.trim();

        // Replacing the seed means payloads encrypted under the old seed derive different keys
        // from now on. The warn flag makes getInstance report this.
        if (temp.isEmpty()) {
            DebugLogger.logError("Security", "We don't have an encryption key on this device yet! Creating one, previously saved data will be lost!");

            bootstrapStorage();
            temp = prefs.getString("Data1", "");
            temp = temp.trim();

            ClientProperties.setBoolean("KeyChangeWarnFlag", true);
        }

        SecretKeySpec key = deriveKey(temp, ivBytes);
        synchronized (keyLock) {
            keyBytes = key.getEncoded();
            iv = ivBytes;
        }

        // Arms the 60-second clear for the key just derived. Clearing is only ever scheduled from
        // here.
        scheduleClear();
    }

    /**
     * If another thread already holds timerLock, this call returns without rescheduling and the
     * pending task stays as it is. Otherwise the previous task is cancelled, so the clear fires 60
     * seconds after the most recent derivation.
     */
    private void scheduleClear() {
        if (!timerLock.isLocked()) {
            timerLock.lock();

            try {
                if (clearTask != null) {
                    clearTask.cancel();
                }

                clearTask = new TimerTask()
                {
                    @Override
                    public void run() {
                        try {
                            // Runs on the Timer thread; any exception it throws is discarded.
                            clearKeys();
                            clearKeyCache();
                        }
                        catch (Exception localException) {}
                    }
                };
                timer.schedule(clearTask, 60000L);
            }
            finally {
                timerLock.unlock();
            }
        }
    }

    /**
     * Zero-fills the arrays before dropping the references, so the old key bytes do not linger in
     * memory.
     */
    private void clearKeys() {
        synchronized (keyLock) {
            if (keyBytes != null) {
                Arrays.fill(keyBytes, (byte) 0);
            }
            keyBytes = null;
            if (iv != null) {
                Arrays.fill(iv, (byte) 0);
            }
            iv = null;
        }
    }

    /**
     * Zero-fills both the salt arrays used as map keys and the stored key bytes, then empties the
     * map.
     */
    private void clearKeyCache() {
        synchronized (keyCache) {
            for (Map.Entry<byte[], byte[]> entry : keyCache.entrySet()) {
                Arrays.fill(entry.getKey(), (byte) 0);
                Arrays.fill(entry.getValue(), (byte) 0);
            }

            keyCache.clear();
        }
    }

    /**
     * Records the SDK level at first call as the install level, so that call always compares
     * equal. Example: recorded 18 and now 21 gives true; recorded 19 and now 21 gives false.
     */
    private boolean isOsUpgrade() {
        int installOsVersion = ClientProperties.getInt("InstallOSVersion", -1);
        int currentOsVersion = Build.VERSION.SDK_INT;

        if (installOsVersion == -1) {
            installOsVersion = currentOsVersion;
            ClientProperties.setInt("InstallOSVersion", installOsVersion);
        }

        // Installed below API 19 and now running API 19 or later
        if ((currentOsVersion >= 19) && (installOsVersion < 19)) {
            return true;
        }
        else {
            return false;
        }
    }

    public String encryptDouble(double objectToEncrypt)
    {
        String stringRepresentation = Double.valueOf(objectToEncrypt).toString();

        return encryptString(stringRepresentation);
    }

    public String encryptInteger(int objectToEncrypt)
    {
        String stringRepresentation = Integer.valueOf(objectToEncrypt).toString();

        return encryptString(stringRepresentation);
    }

    public String encryptLong(long objectToEncrypt)
    {
        String stringRepresentation = Long.valueOf(objectToEncrypt).toString();

        return encryptString(stringRepresentation);
    }

    /**
     * Returns "" when the payload cannot be unpacked or the cipher returns null. Bytes become a
     * String with the platform default charset, which matches encrypt's use of getBytes().
     */
    public String decrypt(String finalValue)
    {
        String decryptedValueA = "";
        EncryptedPayload myData = AesDataFormatPacker.unpack(finalValue);

        if (myData != null)
        {
            SecretKey specs = getKeyFor(myData.getSalt());
            IvParameterSpec specs2 = new IvParameterSpec(myData.getIv());

            byte[] secretData = cryptoUtil.decrypt(specs, specs2, myData.getCipherText());
            if (secretData != null) {
                decryptedValueA = new String(secretData);
            }
        }

        return decryptedValueA;
    }

    public String encrypt(byte[] objectToEncryptBytes)
    {
        // Fresh random IV for each encryption
        IvParameterSpec ivVal = cryptoUtil.generateIv(16);
        SecretKeySpec key;
        byte[] seedBytes;
        // Reading the key and cloning iv under one lock keeps the pair consistent if clearKeys
        // runs on the timer thread at the same moment. The clone keeps the payload's salt intact
        // when clearKeys later zero-fills iv.
        synchronized (keyLock) {
            key = getSecretKey();

            seedBytes = iv.clone();
        }

        byte[] encryptedBytes = cryptoUtil.encrypt(key, ivVal, objectToEncryptBytes);

        // Packs the salt with the payload so decrypt can re-derive this exact key even after the
        // current key has been cleared or replaced.
        EncryptedPayload myData = new EncryptedPayload(seedBytes, ivVal, encryptedBytes);
        String results = AesDataFormatPacker.pack(myData);

        return results;
    }

    /**
     * Reads all bytes currently available and decodes them as UTF-8. If decoding fails, data stays
     * null and writeEncryptedFile writes nothing.
     */
    public void encryptStreamToFile(String fname, ByteArrayInputStream stream) {
        if ((fname != null) && (!fname.isEmpty())) {
            if (stream != null) {
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer, 0, size);

                String data = null;
                try {
                    data = new String(buffer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    DebugLogger.logError("Security", "AesInternal.encryptToFile: UnsupportedEncodingException.", e);
                }

                this.writeEncryptedFile(fname, data);
            }
        }
    }

    public boolean isEncrypted(String what)
    {
        return AesDataFormatPacker.isPacked(what);
    }

    /**
     * Null or empty input returns "" without encrypting, and decrypt also returns "" on failure,
     * so an empty string round-trips as "".
     */
    public String encryptString(String objectToEncrypt) {
        String results = "";

        if ((objectToEncrypt != null) && (!objectToEncrypt.isEmpty()))
        {
            results = encrypt(objectToEncrypt.getBytes());
        }

        return results;
    }

    /**
     * Returns -1 for null, empty, undecryptable or non-integer input, the same result as a stored
     * -1.
     */
    public int decryptInteger(String toDecrypt) {
        int results = -1;

        if ((toDecrypt != null) && (!toDecrypt.isEmpty()))
        {
            String resultStringRepresentation = decrypt(toDecrypt);

            if (!resultStringRepresentation.isEmpty())
            {
                try {
                    results = Integer.parseInt(resultStringRepresentation);
                } catch (Exception e) {
                    DebugLogger.logError("Security", "decryptInteger: ", e);
                }
            }
        }

        return results;
    }

    /**
     * Same fallback rules as decryptInteger, with -1L; the log tag repeats "decryptInteger".
     */
    public long decryptLong(String toDecrypt) {
        long results = -1L;

        if ((toDecrypt != null) && (!toDecrypt.isEmpty()))
        {
            String resultStringRepresentation = decrypt(toDecrypt);

            if (!resultStringRepresentation.isEmpty())
            {
                try {
                    results = Long.parseLong(resultStringRepresentation);
                } catch (Exception e) {
                    DebugLogger.logError("Security", "decryptInteger: ", e);
                }
            }
        }

        return results;
    }

    /**
     * Same fallback rules, returning -1.0 when the text cannot be decrypted or parsed as a double.
     */
    public double decryptDouble(String toDecrypt) {
        double results = -1.0D;

        if ((toDecrypt != null) && (!toDecrypt.isEmpty()))
        {
            String resultStringRepresentation = decrypt(toDecrypt);

            if (!resultStringRepresentation.isEmpty())
            {
                try {
                    results = Double.parseDouble(resultStringRepresentation);
                } catch (Exception e) {
                    DebugLogger.logError("Security", "decryptDouble: ", e);
                }
            }
        }

        return results;
    }
}
