package com.Android.Afaria.samsung.knox;

import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.StatusUI;
import com.Android.Afaria.tools.ANotifyDialog;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StatusNotification;
import com.Android.Afaria.tools.StringResolver;

/**
 * Shows Knox notices as a dialog, a log entry or a status notification.
 *
 */
public class KnoxNotifier {
    /**
     * Used to load strings, start the dialog and build the notification.
     */
    Context context = null;

    public KnoxNotifier(Context ctxt) {
        context = ctxt;
    }

    public void notifyRebootRequired() {
        String msgTitle = context.getString(R.string.knox_reboot_required_title);
        String msgTicker = context.getString(R.string.knox_reboot_required_ticker);
        String msgTxt = context.getString(R.string.knox_reboot_required_text);

        showNotification(msgTitle, msgTicker, msgTxt);
    }

    /**
     * When the app is in the foreground, this shows an ANotifyDialog, or
     * logs the message while the status screen is shown.  Otherwise,
     * it is a notification.
     **/
    public void showNotification(String title, String ticker, String message) {
        if (AfariaMain.isAppForeground()) {
            if (!StatusUI.isShowing()) {
                Intent in = new Intent(context, ANotifyDialog.class);
                // Needed because the activity may be started from a context that is not an
                // Activity.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("NotifyTitle", title);
                in.putExtra("NotifyMsg", message);
                context.startActivity(in);
            } else {
                // This logs the message argument of the notice that was requested.
                SessionLog.logError(message);
            }
        } else {
            // Build and post a status notification (id 27272).
            StatusNotification acknowledgeAction = new StatusNotification.NotificationBuilder(context, 27272)
                    .setTitle(title)
                    .setTicker2(ticker)
                    .setText(message)
                    .putExtra("NotifyTitle", title)
                    .putExtra("NotifyMsg", message)
                    .build();
            // Every notice from this class uses the same id, 27272.
            acknowledgeAction.show();
        }
    }

    public void notifyPolicyNotOurs() {
        String msgTitle = context.getString(R.string.policyname_knoxcontainer);
        // The container policy name is inserted into the policy_manager_content format string.
        String msgTicker = String.format(context.getString(R.string.policy_manager_content), context.getString(R.string.policyname_knoxcontainer));
        String msgTxt = context.getString(R.string.IDS_SESS_KNOX_COUNTAINER_NOT_OURS);

        showNotification(msgTitle, msgTicker, msgTxt);
    }

    /**
     * Does nothing.
     */
    public void clearNotice() {
    }
}
