/*
 * Creates the client's RSA key pair on a background thread and stores both halves encrypted in
 * ClientProperties; later runs find the stored keys and skip generation. startKeyGeneration
 * executes the task, doInBackground calls generateKeys on the worker thread, and onPostExecute
 * logs the outcome on the main thread.
 */
package com.Android.Afaria.security;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

public class KeyPairGenerateTask extends AsyncTask<Context, Void, Boolean> {
    public static void startKeyGeneration(Context context) {
        new KeyPairGenerateTask().execute(context);
    }

    @Override
    protected Boolean doInBackground(Context... contexts) {
        return generateKeys(contexts);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        logResult(aBoolean);
    }

    /**
     * Uses only the first context. Returns true when both keys were already stored, and false when
     * it had to generate them or hit an exception, so false alone does not mean failure. A new
     * 2048-bit pair is stored as unwrapped Base64 of the public and private keys' encoded forms.
     */
    protected Boolean generateKeys(Context... contexts) {
        if (contexts.length > 0) {
            Context context = contexts[0];
            try {
                ClientProperties.init(context);

                String publicKey = ClientProperties.getDecryptedString("PublicKey", null);
                String privateKey = ClientProperties.getDecryptedString("PrivateKey", null);
                boolean result = publicKey != null && privateKey != null;

                if (!result) {
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                    kpg.initialize(2048);
                    KeyPair kp = kpg.genKeyPair();
                    publicKey = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP);
                    privateKey = Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP);
                    ClientProperties.setEncryptedString("PublicKey", publicKey);
                    ClientProperties.setEncryptedString("PrivateKey", privateKey);
                }

                return result;
            } catch (Exception e) {
                DebugLogger.logError("Security", "GenerateKeyTask.doInBackground():", e);
            }
        }

        return false;
    }

    /**
     * Logs the Boolean passed in, which is the value returned by generateKeys.
     */
    protected void logResult(Boolean result) {
        DebugLogger.logDebug("Security", "RSA Key Generation complete: " + result.toString());
    }
}
