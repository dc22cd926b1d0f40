/*
 * Carries progress updates from any code in the app to a UI Handler. sendProgress packs the
 * process and state strings, plus an optional extra bundle, into a local STATUS_UPDATE broadcast.
 * onReceive forwards that bundle to the handler as Message data.
 */
package com.Android.Afaria.progressbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.Android.Afaria.AfariaMain;

public class ProgressBroadcastReceiver extends BroadcastReceiver{
    private final Handler handler;

    public ProgressBroadcastReceiver (final Handler onReceiveHandler) {
        this.handler = onReceiveHandler;
    }

    /*
    This sends a progress message to the progress bar
     */
    public static void sendProgress(String process, String state){
        // Without an extra, the bundle holds only PROCESS and STATE.
        sendProgress (process, state, null);
    }

    public static void sendProgress(String process, String state, Bundle extra){
        Bundle b = new Bundle();
        b.putString("PROCESS", process);
        b.putString("STATE", state);
        // The EXTRA key is absent when extra is null, so readers must treat it as optional.
        if (extra != null)
            b.putBundle("EXTRA", extra);

        Intent intent = new Intent("com.Android.Afaria.action.STATUS_UPDATE");
        intent.putExtra("PROGRESS_INFO", b);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(AfariaMain.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent){
        // Intents without PROGRESS_INFO are dropped. Otherwise the handler gets the bundle
        // unchanged.
        if (intent.hasExtra("PROGRESS_INFO")){
            Bundle statusInfo = intent.getBundleExtra("PROGRESS_INFO");
            Message message = new Message();
            message.setData(statusInfo);
            handler.sendMessage(message);
        }
    }
}
