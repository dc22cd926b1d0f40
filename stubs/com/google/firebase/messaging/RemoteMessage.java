/*
 * Stand-in for Firebase's RemoteMessage (Firebase is not served by a registry): a push message,
 * its sender ("from") and its data, read from the extras of the message intent.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = (bundle != null) ? bundle : new Bundle();
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /** Every string extra but the sender is a data entry. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!"from".equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
