/*
 * Routes session status messages to the debug log and to a broadcast intent carrying the message,
 * a numeric type and an extra value; some kinds are also written as a line to a private
 * session.log file. init stores the context and opens the file. Before that, appendToFile writes
 * nothing, while broadcastStatus falls back to the application context from AfariaMain. All state
 * sits in two static fields shared by every caller. close flushes and drops the writer, so a later
 * init opens the file again.
 */
package com.Android.Afaria.tools;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.StatusUI;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

public final class SessionLog {

    private static OutputStreamWriter logWriter = null;
    private static Context appContext = null;

    public static void close() {

        if (null != logWriter) {
            try {
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                e.getMessage();
            }

            // Cleared even when flush or close fails, so the next init always opens a new writer.
            logWriter = null;
        }
    }

    /**
     * Broadcasts the session progress as a percentage.
     * 
     * @param percent
     */
    public static void logPercent(int percent) {
        String msg = String.format("%d%%", percent);
        DebugLogger.logDebug("Session", msg);
        // Type 9, with the percentage also sent as the extra so receivers get it as a number.
        broadcastStatus(msg, 9, percent);
    }

    public static void logStatus(String statusMsg) {
        // Refreshes the status screen first, then logs as type 10 and appends the message to the
        // file.
        StatusUI.refresh(appContext);
        SessionLog.logInfo(statusMsg);
    }

    /**
     * This method is used to pass through a custom message and a status type.
     * 
     * @param statusMsg
     *        - a custom message
     * @param statusType
     *        - status code sent as the broadcast's extra value
     */
    public static void logStatusCode(String statusMsg, int statusType) {
        DebugLogger.logError("Session", statusMsg);
        // Type 4, with the caller's statusType carried in the extra.
        broadcastStatus(statusMsg, 4, statusType);
        appendToFile(statusMsg);
    }

    public static void logResult(String strStatusMsg, boolean bCancelled, int resultCode) {
        // The incoming message is first logged and appended as type 11. A second, timestamped
        // result message follows.
        SessionLog.logConnecting(strStatusMsg);

        String msg;
        String ts = formatTimestamp(appContext);
        int type;

        // A cancellation selects the canceled message whatever resultCode is, yet setLastResult
        // below still records the original resultCode.
        if (bCancelled)
            type = 6;
        else
            type = resultCode;

        StatusUI.setLastResult(appContext, resultCode);

        switch (type) {
        case 1:
            // logSuccess doesn't write to the file, so the success text is appended here
            // explicitly.
            msg = String.format(StringResolver.getString(R.string.IDS_SESS_SUCCESSFUL), ts);
            SessionLog.logSuccess(msg);
            appendToFile(msg);
            break;

        case 2:
        // Result code 2 and a cancellation share the canceled text followed by a space and the
        // timestamp.
        case 6:
            msg = StringResolver.getString(R.string.IDS_SESS_CANCELED) + " " + ts;

            msg = String.format(msg);
            SessionLog.logFailed(msg);
            break;

        default:
            // Every other result code formats the timestamp into the failure resource string.
            msg = StringResolver.getString(R.string.last_status_fail);
            msg = String.format(msg, ts);
            SessionLog.logFailed(msg);
            break;
        }
    }

    public static boolean init(Context context) {

        try {
            // Set before opening, because openLogFile reads appContext. The writer is opened only
            // while none exists.
            appContext = context;
            // open the session log file.
            if (null == logWriter) {
                logWriter = openLogFile();
            }

            return false;
        } catch (Exception e) {
            DebugLogger.logError("Session", "Exception: " + e.getMessage());
            return false;
        }
    }

    private static OutputStreamWriter openLogFile() {
        OutputStreamWriter result = null;

        try {
            // MODE_PRIVATE overwrites an existing file, so each fresh open starts an empty log. A
            // FileNotFoundException leaves the writer null, which makes appendToFile do nothing.
            FileOutputStream fout = appContext.openFileOutput("session.log", Context.MODE_PRIVATE);
            result = new OutputStreamWriter(fout);

        } catch (FileNotFoundException e) {
            e.getMessage();
            result = null;
        }

        return result;
    }

    public static String formatTimestamp(Context appContext) {
        Date currentDate = new Date();

        // Date and time in the device's locale formats, separated by one space. The parameter
        // shadows the static field.
        return DateFormat.getDateFormat(appContext).format(currentDate) + " "
                + DateFormat.getTimeFormat(appContext).format(currentDate);
    }

    public static void logWarning(String statusMsg) {
    	DebugLogger.logDebug("Session",statusMsg);
        broadcastStatus(statusMsg, 2, 0);
        appendToFile(statusMsg);
    }

    public static void logNotice(String statusMsg) {
        DebugLogger.logDebug("Session", statusMsg);
        broadcastStatus(statusMsg, 5, 0);
        appendToFile(statusMsg);
    }

    public static void logSuccess(String statusMsg) {
        DebugLogger.logDebug("Session", statusMsg);
        broadcastStatus(statusMsg, 1, 0);
    }

    public static void logError(String statusMsg) {
        DebugLogger.logDebug("Session", statusMsg);
        broadcastStatus(statusMsg, 3, 0);
        appendToFile(statusMsg);
    }

    public static void logFailed(String statusMsg) {
        DebugLogger.logDebug("Session", statusMsg);
        broadcastStatus(statusMsg, 6, 0);
        appendToFile(statusMsg);
    }

    public static void logProgressMessage(String strMessage) {        
    	DebugLogger.logDebug("Session", strMessage);
        broadcastStatus(strMessage, 7, 0);
    }

    public static void logDetail(String statusMsg) {
        DebugLogger.logDebug("Session", statusMsg);
        broadcastStatus(statusMsg, 8, 0);
    }

    private static void logInfo(String statusMsg) {
        DebugLogger.logDebug("Session", statusMsg);
        broadcastStatus(statusMsg, 10, 0);
        appendToFile(statusMsg);
    }

    private static void logConnecting(String statusMsg) {
        DebugLogger.logDebug("Session", statusMsg);
        broadcastStatus(statusMsg, 11, 0);
        appendToFile(statusMsg);
    }

    // Append the message to the session log file.
    private static void appendToFile(String statusMsg) {

        // Skipped when the file isn't open or the message is null or empty.
        if (null != logWriter && null != statusMsg && statusMsg.length() > 0) {
            DebugLogger.logInfo("Session", "message: " + statusMsg);
            // Each entry is written as "- " plus the message and a newline. Nothing is flushed
            // here, so the text is flushed to the file only when close runs.
            String sDash = "- " + statusMsg + "\n";
            try {
                logWriter.append(sDash);
            } catch (IOException e) {
                e.getMessage();
            }
        }
    }
    
    /**
     * Type codes used by the callers above: 1 success, 2 warning, 3 error, 4 status code, 5
     * notice, 6 failed, 7 progress, 8 detail, 9 percent, 10 info, 11 connecting.
     */
    public static void broadcastStatus(String message, int type, int extra) {

        // Falls back to the application context so broadcasts work before init. If neither context
        // exists, nothing is sent.
        if (null == appContext)
            appContext = AfariaMain.getAppContext();
        if (null != appContext) {
            // Receivers match this action string and read the "message", "type" and "extra"
            // extras.
            Intent intent = new Intent("com.Android.Afaria.STATUS_MESSAGE_BROADCAST");
            intent.putExtra("message", message);
            intent.putExtra("type", type);
            intent.putExtra("extra", extra);

            appContext.sendBroadcast(intent);
        }
    }
}
