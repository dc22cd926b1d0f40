/*
 * Shows the details of one enterprise app list item and runs its download, install, open, update
 * and uninstall actions from two buttons. onCreate binds the views, registers with AppListRegistry
 * and loads the item named by the intent. Events from the registry, button clicks and onResume or
 * onNewIntent all end in the same pair of calls: refreshButtons chooses the button labels and
 * whether the right button shows, and updateDownloadState draws the progress area from the item's
 * current download or a stored status message. A download-completed event hands the downloaded
 * file to one of several installers, chosen by manufacturer and by what is installed, and then
 * leaves the screen.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.knoxstandard.KnoxPolicyManager;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.samsung.knox.KnoxConfig;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ToastHelper;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

public class EnterpriseAppInfoUI extends AfariaBaseActivity implements View.OnClickListener, AppListRegistry.AppListListener, AppListRegistry.IconCallback {
	TextView titleText;
	View downloadGroup;
	ProgressBar downloadProgress;
	TextView description;
    TextView percentageDone;
	TextView totalDone;
	TextView leftSpacer;
    Button leftButton;
    Button rightButton;
	TextView rightSpacer;
    /**
     * The right button's visibility as last applied, kept so the spacer weights are only rewritten
     * when it changes; onCreate starts it as true.
     */
    boolean rightHidden;
    /**
     * The download state the progress bar was last set up for; onCreate starts it at -1, so any
     * other state seen first triggers the full setup.
     */
    int lastDownloadState;

	AppListItem appItem;
	/**
	 * Text shown in the progress area when there is no download, such as the failure or
	 * not-enough-space strings; a left-button click clears it.
	 */
	String statusMessage;

    /**
     * Derives both buttons from the item: a running download gives a cancel button only, an
     * installed item gives update or open plus possibly uninstall, and anything else gives
     * install. The right button's label is always the uninstall string.
     */
    private void refreshButtons() {
        boolean hideRightButton = true;
        int leftButtonTextId = 0;
        int rightButtonTextId = R.string.uninstall_button;
        AppDownloader download = appItem.mDownload;
        if (download != null) {
            // The left button is not enabled here; updateDownloadState enables it only once the
            // download reaches state 2.
            leftButtonTextId = R.string.cancel_download_button;

        } else {
            leftButton.setEnabled(true);
            if (appItem.mInstalled) {
                leftButtonTextId = appItem.mHasUpdate ? R.string.update_button : R.string.open_button;
                // Example: with mAttributes 2, mAttributes & 1 is 0, so the condition below is
                // false before negation and the uninstall button shows on either path.
                boolean isMmepAvailable = isMmepAvailable();
                // With MMEP, attribute bit 1 alone keeps the uninstall button hidden.
                // Otherwise SamsungElmActivated must be set as well.
                if (!(isMmepAvailable ? ((appItem.mAttributes & 1) != 0) : (
                        ClientProperties.getBoolean("SamsungElmActivated", false) && ((appItem.mAttributes & 1) != 0)))) {
                    hideRightButton = false;
                }
            }
            else {
                leftButtonTextId = R.string.install_button;
            }
        }

        // If the right button needs to turn on or off, redo the spacers.
        if (hideRightButton != rightHidden) {
            rightHidden = hideRightButton;
            // Both spacers get weight 1 when the right button is hidden and weight 0 when it
            // shows; the params must be set back on each view for the new weight to apply.
            float lnWeight = hideRightButton ? 1.0f : 0.0f;
            rightButton.setVisibility(hideRightButton ? View.GONE : View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)leftSpacer.getLayoutParams();
            params.weight = lnWeight;
            leftSpacer.setLayoutParams(params);
            params = (LinearLayout.LayoutParams)rightSpacer.getLayoutParams();
            params.weight = lnWeight;
            rightSpacer.setLayoutParams(params);
        }

        // Now, set the text on the buttons.
        leftButton.setText(leftButtonTextId);
        if (!hideRightButton) {
            rightButton.setText(rightButtonTextId);
        }
    }

    /**
     * Looks up the item by the id stored in the intent extra keyed by the AppListItem class name,
     * then fills the title, icon and description. The views must already be bound, so onCreate
     * finds them first.
     */
    private void loadItem(Intent intent) {
        AppListItem item = AppListRegistry.findItemById(intent.getStringExtra(AppListItem.class.getName()));
        if (item == null) {
            // An invalid item.  Bail.
            onBackPressed();
            return;
        }
        appItem = item;

        titleText.setText(appItem.mName);

        // A non-null icon is shown at once through the same onIconLoaded method the IconCallback
        // uses; passing this lets the registry deliver it that way too.
        Drawable drawable = AppListRegistry.loadIcon(appItem, getResources(), this);
        if (drawable != null) {
            onIconLoaded(0, drawable);
        }

        if (appItem.mDesc != null) {
            description.setText(appItem.mDesc);
            // Turns web addresses in the description into clickable links.
            Linkify.addLinks(description, Linkify.WEB_URLS);
        }
    }

    /**
     * Determine if Samsung MMEP is available for this device.
     */
    private boolean isMmepAvailable (){
        SamsungPolicyHelper samsungPolicyHelper = new SamsungPolicyHelper();
        return samsungPolicyHelper.isAesSupported();
    }

    /**
     * Shows the progress group only when there is a status message or a download, and only touches
     * its visibility when that differs. With no download the bar is set to max 1, progress 0, so
     * it draws empty beside the message.
     */
    private void updateDownloadState() {
        AppDownloader download = appItem.mDownload;

        boolean hasStatus = ((statusMessage != null) || (download != null));
        boolean isVisible = downloadGroup.getVisibility() == View.VISIBLE;
        if (hasStatus != isVisible) {
            downloadGroup.setVisibility(hasStatus ? View.VISIBLE : View.GONE);
        }

        if (hasStatus) {
            if (download == null) {
                // We have a status message, presumably because something failed.
                downloadProgress.setIndeterminate(false);
                downloadProgress.setMax(1);
                downloadProgress.setProgress(0);
                percentageDone.setVisibility(View.GONE);
                totalDone.setText(statusMessage);

            }
            else {
                int state = download.getState();
                // Bar mode, percentage visibility and left-button enabling are only reset when the
                // state changes; within state 2, only the progress value moves on later calls.
                if (state != lastDownloadState) {
                    lastDownloadState = state;
                    // State 2 shows determinate progress against the package size.
                    boolean progress = (state == 2);
                    if (progress) {
                        downloadProgress.setMax(appItem.mPackageSize);
                        downloadProgress.setProgress(download.getDownloadedSize());

                    }
                    percentageDone.setVisibility(progress ? View.VISIBLE : View.GONE);
                    downloadProgress.setIndeterminate(!progress);
                    // Outside state 2 the left button is disabled, so cancel is only possible
                    // while progress is determinate.
                    leftButton.setEnabled(progress);
                }
                else if (state == 2) {
                    downloadProgress.setProgress(download.getDownloadedSize());
                }

                totalDone.setText(download.getTotalDoneText());
                percentageDone.setText(download.getPercentageText());
            }
        }
    }

    private void startDownload() {

        DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: StartDownload was called.");

        // Free space is measured on the filesystem holding the app's files directory, in blocks.
        StatFs stats = new StatFs(getFilesDir().getAbsolutePath());
        int blockSize = stats.getBlockSize();
        int available = stats.getAvailableBlocks();
        // Rounds the package size up to whole blocks: 10000 bytes with 4096-byte blocks gives
        // (10000 + 4095) / 4096 = 3 blocks.
        int required = (appItem.mPackageSize + blockSize - 1)/blockSize;

        // Do not let the user download an app unless there is at least twice the
        // free space it'll require.
        if (required >= (available/2)) {

            DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: StartDownload found " +
                    "insufficient free space.  required(" + required + ")  available(" + available + ").");

            statusMessage = getString(R.string.not_enough_space);
            refreshButtons();
            updateDownloadState();
        }
        else {


            DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: StartDownload for "
                    + appItem.mPackageName + ".");
            // The bar is reset to indeterminate and the left button disabled until
            // updateDownloadState sees the download's state.
            downloadProgress.setMax(0);
            downloadProgress.setProgress(0);
            downloadProgress.setIndeterminate(true);

            leftButton.setEnabled(false);

            DownloadService.startDownload(EnterpriseAppInfoUI.this, appItem);
        }
    }

    private void openApp() {
        // getLaunchIntentForPackage returns null when the package has no launchable activity; then
        // the click does nothing.
        Intent intent = getPackageManager().getLaunchIntentForPackage(appItem.mPackageName);
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void openKnoxApp() {
        if (KnoxPolicyBase.isKnoxAvailable()) {
            KnoxConfig knoxConfig = new KnoxConfig(this);
            knoxConfig.decryptInlineValue(appItem.mPackageName);
        }
    }

    private void uninstallApp() {
        // ACTION_DELETE with a package: URI asks the system to uninstall that package, which shows
        // its own confirmation.
        Uri packageUri = Uri.parse("package:" + appItem.mPackageName);
        startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
        // Back out of the display once the uninstaller is started.
        onBackPressed();
    }

    // IconCallback
	@Override
	public void onIconLoaded(int metaPropertyID, Drawable icon) {
		// The image view is looked up on each call; metaPropertyID is not used.
		ImageView imageView = (ImageView) findViewById(R.id.appinfo_titleimage);
		imageView.setImageDrawable(icon);
	}

	@Override
	public void onItemLoaded(int metaPropertyID, AppListItem item) {
	}

	@Override
    public void onIconFailed(int iconPropertID, Exception x) {
    }

    // AppListListener
	@Override
	public void onEvent(int eventId, String packageName, AppListItem appListItem) {

	    // Event 7 closes this screen.
        if (eventId == 7) {
            onBackPressed();
            return;
        }

	    // Events for other apps only matter for event 14, which starts downloading this item.
        if (!appItem.mPackageName.equals(packageName) && (appListItem != appItem)) {
            if (eventId == 14) {
                DownloadService.startDownload(EnterpriseAppInfoUI.this, appItem);
            }
            return;
        }

        // When the download completes, we need to _NOT_ just update the status UI.
        // Instead, install the package and return to the previous page.
        if (eventId == 10) {
            DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onAppListChanged got DOWNLOADCOMPLETED");
            try {
                // Any exception in this block skips both the install and onBackPressed, so the
                // screen stays open and reports the failure.
                final String path = appItem.mDownload.getFile().getCanonicalPath();

                // The manufacturer name is lowercased before matching, so any letter case matches.
                if ((android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) &&
                        (SessionController.isSamsungApiAvailable())) {
                    DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: Samsung device");

                    // If MMEP is installed, install through it on a background thread.
                    // Otherwise try ELM.
                    if (MmepManager.isMmepInstalled(AfariaMain.getAppContext())) {
                        DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: MMEP is installed");

                        final Context context = this;
                        // The install runs on a new thread, so onBackPressed below runs without
                        // waiting for it; exceptions thrown inside the thread do not reach the
                        // catch of this try block.
                        new Thread (new Runnable() {
                            @Override
                            public void run(){
                                MmepSession mmepSession = new MmepSession(AfariaMain.getAppContext());
                                // The session is opened before the install and closed once the
                                // chosen install path returns.
                                mmepSession.open();

                                // Now install the APK
                                SamsungPolicyHelper samsungPolicyHelper = new SamsungPolicyHelper();
                                if (samsungPolicyHelper.isAesSupported()) {
                                    if (samsungPolicyHelper.getAdminWrapper().installPackage(path, false)) {
                                        DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: MMEP installation " +
                                                "succeeded for " + appListItem.mPackageName);

                                        // The toast is posted to the UI thread because this code
                                        // runs on the background thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.showToast(appListItem.mPackageName + " installed", Toast.LENGTH_LONG);
                                            }
                                        });
                                    }
                                } else {
                                    DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: MMEP isn't supported so we're doing " +
                                            "it the old way for " + appListItem.mPackageName);
                                    ApkInstaller.install(context, path);
                                }
                                mmepSession.close();
                            }
                        }).start();
                    } else {
                        DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: No MMEP, but maybe ELM?");
                        KnoxPolicyManager knoxPolicyManager = new KnoxPolicyManager();

                        if (knoxPolicyManager.isSupported() && (ClientProperties.getBoolean("SamsungElmActivated", false))) {
                            DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: ELM is active.");
                            if (knoxPolicyManager.getAppPolicy().installPackage(path, false)) {
                                DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: ELM install succeeded for " + appListItem.mPackageName);
                                // This branch runs on the UI thread, so the toast is shown
                                // directly.
                                ToastHelper.showToast(appListItem.mPackageName + " installed", Toast.LENGTH_LONG);
                            }
                        } else {
                            DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: ELM is not active");
                            ToastHelper.showToast("Activate Samsung ELM License to install application", Toast.LENGTH_LONG);
                        }
                    }
                }
                else {
                    DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: Installing the old way for " + appListItem.mPackageName);
                    // Every device that fails the manufacturer or API check takes this path.
                    ApkInstaller.install(this, path);
                }

                // Back up to the activity that called us.
                onBackPressed();
            } catch (Exception ex) {
                // Keep the screen open and report the failure.
                DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: install after download failed: " + ex);
                // Sets the failure message, then redraws so the progress area shows it in place of
                // a download.
                statusMessage = getString(R.string.failed);
                refreshButtons();
                updateDownloadState();
                ToastHelper.showToast(statusMessage, Toast.LENGTH_LONG);
            }
        }
        else if ((eventId == 8) || (eventId == 9) ||
                (eventId == 12) || (eventId == 11) ||
                (eventId == 13)) {
            // Events 11 and 13 also store the failed message; the others only redraw from the
            // item's current state.
            if ((eventId == 11) || (eventId == 13))  {
                statusMessage = getString(R.string.failed);
            }
            refreshButtons();
            updateDownloadState();

            // Event 13 also applies an authentication policy.
            if (eventId == 13) {
                // The bundle is built from the PackageRequest failure cause's id and the
                // Authentication policy type before PolicyManager applies it with this activity.
                PolicyBundle policyBundle = new PolicyBundle(AuthenticationUI.AuthFailureCause.PackageRequest.getID(),
                        PolicyType.Authentication);
                PolicyManager.applyPolicy(EnterpriseAppInfoUI.this, policyBundle);
            }
        }
    }

    // View.OnClickListener
    @Override
	public void onClick(View v) {
        DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onClick fired.");
        if (v == leftButton) {
            // Clearing the message here means a later updateDownloadState hides the old failure
            // unless startDownload stores a new one.
            statusMessage = null;

            AppDownloader download = appItem.mDownload;
            if (download != null) {
                // The bar is zeroed before cancel so it no longer shows the old progress.
                downloadProgress.setProgress(0);
                DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onClick triggered a cancel.");
                download.cancel();
            } else {
                if (appItem.mInstalled) {
                    DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onClick on an installed item.");

                    // If there's no update but we're installed, then open the app.
                    if (!appItem.mHasUpdate) {
                        // Knox items are opened through KnoxConfig rather than a launch intent.
                        if (appItem.isKnox()) {
                            DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onClick opened a knox app.");
                            openKnoxApp();
                        } else {
                            DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onClick opened an app.");
                            openApp();
                        }
                        return;
                    }
                    DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onClick triggered an update.");
                }
                else {
                    DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onClick called StartDownload.");
                }
                startDownload();
            }
        }
        else if (v == rightButton) {
            DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onClick (right button) was clicked.");
            // The right button is the uninstaller.
            if (appItem.mInstalled) {
                DebugLogger.logDebug("Apps", "EnterpriseAppInfoUI: onClick caused an uninstall.");
                uninstallApp();
            }
        }
    }

    // AfariaBaseActivity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the listener is added and loadItem runs, since both the events
        // and loadItem write to these views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enterpriseappinfo);
        DownloadManager2.init(this);
        titleText = (TextView) findViewById(R.id.appinfo_titletext);
        downloadGroup = findViewById(R.id.download_group);
        downloadProgress =  (ProgressBar) findViewById(R.id.download_progress);
        description = (TextView) findViewById(R.id.description);
        percentageDone = (TextView) findViewById(R.id.percentage_done);
        totalDone = (TextView) findViewById(R.id.total_done);
        leftSpacer = (TextView) findViewById(R.id.left_spacer);
        leftButton = (Button) findViewById(R.id.left_button);
        rightButton = (Button) findViewById(R.id.right_button);
        rightSpacer = (TextView) findViewById(R.id.right_spacer);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // Starting rightHidden at true means the first refreshButtons only changes the layout if
        // the uninstall button should show.
        rightHidden = true;
        lastDownloadState = -1;
        AppListRegistry.addListener((AppListRegistry.AppListListener) this);
        loadItem(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in onCreate so events no longer reach this finished screen.
        AppListRegistry.removeListener((AppListRegistry.AppListListener) this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent before the item it names is loaded and
        // redrawn.
        setIntent(intent);
        loadItem(intent);
        refreshButtons();
        updateDownloadState();
    }

    @Override
    protected void onResume() {
        // The buttons and progress area are redrawn on each resume, from the item's state at that
        // moment.
        refreshButtons();
        updateDownloadState();
        super.onResume();
    }
}
