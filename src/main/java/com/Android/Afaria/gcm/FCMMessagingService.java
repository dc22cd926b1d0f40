/*
 * Turns an incoming Firebase data message into a command intent and queues it on
 * AfariaMessageService, decoding a Base64-style command payload first when one is marked.
 */
package com.Android.Afaria.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.Android.Afaria.AfariaMessageService;
import com.Android.Afaria.tools.DebugLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import unnamed.PayloadEncoder;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        String command, decodedCommand;

        DebugLogger.logInfo(Tag, "GCM message type MESSAGE received.  Processing...");
        command = remoteMessage.getData().get("message");
        // Messages without a "message" data entry are dropped.
        if (command == null) {
            return;
        }
        Context context = getApplication().getApplicationContext();
        // A command of the form "prefix$CMDB64:payload" is rewritten as "prefix$CMD:" plus the
        // decoded payload. With no separator, more than one, or nothing after it, split yields
        // other than two parts and the text passes through unchanged.
        String[] parts = command.split("\\$CMDB64:");
        if (parts.length == 2) {
            try {
                decodedCommand = new String(PayloadEncoder.decode(parts[1]));
                command = parts[0] + "$CMD:" + decodedCommand;
            } catch (Exception e) {
                DebugLogger.logError(TAG, "Exception: ", e);
            }
        }
        DebugLogger.logInfo(TAG, "Message received: " + command);
        Intent msgIntent = new Intent(context, AfariaMessageService.class);
        msgIntent.putExtra("TYPE", "CMD");
        msgIntent.putExtra("AFARIAMSG", command);
        AfariaMessageService.enqueueMessage(context, msgIntent);
    }

    private static final String TAG = "FCMMessagingService";
    private static final String Tag = "GCM";
}
