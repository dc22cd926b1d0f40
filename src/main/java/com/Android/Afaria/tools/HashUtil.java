package com.Android.Afaria.tools;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static hashing helpers.
 */
public class HashUtil {
    static public String sha256Base64FromString(String stringToHash){
        // Uses the platform default charset, so the hash depends on that encoding.
        return sha256Base64(stringToHash.getBytes());
    }
    /**
     * Hash the given value using the SHA256 algorithm.
     * 
     * @param dataToHash
     *        bytes to hash.
     * @return String base64 encoding of the hashed data, or null on failure.
     */
    static public String sha256Base64(byte[] dataToHash) {
        
        String hashString = null;

        try {
            // Any failure makes the method return null rather than throw.
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA256");
            digest.update(dataToHash);

            byte[] bytes = digest.digest();
            
            //encodes raw bytes
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // NO_WRAP keeps the output on one line: a 32-byte digest becomes 44 characters ending
            // in one '='.
            Base64OutputStream wrapperStream = new Base64OutputStream(outputStream, Base64.NO_WRAP);
            wrapperStream.write(bytes);
            // Closing writes the last partial group and its padding. Reading the buffer before
            // this would lose the tail.
            wrapperStream.close();
            hashString = outputStream.toString();
            
        } catch (IOException e) {
            DebugLogger.logError("Security", "HashUtil.sha256(byte[])-IOException: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            DebugLogger.logError("Security", "HashUtil.sha256(byte[])-NoSuchAlgorithm: " + e.getMessage());
        }

        return hashString;
    }

}
