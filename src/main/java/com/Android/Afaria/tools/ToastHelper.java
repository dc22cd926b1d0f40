/*
 * Shows a toast from any thread. The text and duration travel as a Message to a Handler bound to
 * the main looper, and the handler builds the Toast with AfariaMain's application context.
 */
package com.Android.Afaria.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.Android.Afaria.AfariaMain;

public class ToastHelper {
    private static Thread  thread  = null;

    /**
     * Toasts are shown on the main thread, whichever thread first loads this class.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {

                                       @Override
                                       public void handleMessage(Message msg) {
                                           // showToast packs the text into obj and the duration
                                           // into arg1.
                                           String text = (String) msg.obj;
                                           int duration = msg.arg1;
                                           Context context = AfariaMain.getAppContext();
                                           // If the application context isn't available yet, the
                                           // message is dropped and no toast appears.
                                           if (context != null) {
                                               Toast.makeText(context, text, duration).show();
                                           }
                                       }
                                   };

    public static void showToast(final String text, final int duration) {
        // Each call starts a new short-lived thread only to post the message. The static field
        // keeps just the most recent thread.
        thread = new Thread(new Runnable() {
            String textValue = text;
            int    durationValue = duration;

            @Override
            public void run() {
                Message m = new Message();
                m.obj = textValue;
                m.arg1 = durationValue;
                handler.sendMessage(m);
            }
        });
        thread.start();
    }
}
