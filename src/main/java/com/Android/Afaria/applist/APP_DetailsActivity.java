/*
 * Shows one app-list entry, picked by the "appListIndex" extra from AppListManager, and drives its
 * install/update/cancel, remove and open buttons. onCreate looks up the item, fills the labels,
 * icon, description panel and screenshot gallery, wires the buttons and registers for
 * AppListManager events; onDestroy unregisters. Events refresh the shared state (appItem,
 * statusMessage, lastDownloadState) through updateButtons and updateProgress. A download-complete
 * event starts an install through a Knox container, Samsung MMEP, Knox Standard or ApkInstaller.
 * The view fields are set only in onCreate, and only when the item exists, so the refresh methods
 * must run after that.
 */
package com.Android.Afaria.applist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.MenuHandler;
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
import com.Android.Afaria.samsung.knox.PackageInstallCallback;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ToastHelper;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.OverflowToolbar;

/**
 * Activity that handles app details management
 *
 */
public class APP_DetailsActivity extends AfariaBaseActivity
    implements View.OnClickListener,
               AdapterView.OnItemClickListener,
               AppListManager.AppListEventListener,
               AppListManager.AppListIconCallback,
               AppDescriptionLoader.DescriptionCallback
{
    /**
     * Created with the activity; onCreate gives it a context before calling loadDescription, and
     * text it delivers later arrives through onDescriptionLoaded.
     */
    private final AppDescriptionLoader descriptionLoader = new AppDescriptionLoader();

    private MenuHandler menuHandler;
    private Activity activity;
    private OverflowToolbar toolbar;
    /**
     * Default of 32 is replaced in setupToolbar by the toolbar's pixel height; the toolbar views
     * built right after read it as their maximum height. Being static, the value is shared by
     * every instance of this screen.
     */
    private static int toolbarHeight = 32;

    private ScreenshotAdapter screenshotAdapter = null;
    private Gallery gallery = null;

    /**
     * Index into AppListManager taken from the "appListIndex" extra, passed on again by
     * restartActivity and by the full-screen gallery intent.
     */
    private int appListIndex = 0;
    /**
     * Stays null when the index matches no entry; onCreate then stops before finding any views,
     * and event and resume handlers skip their work.
     */
    private AppListItem appItem = null;
    private ProgressBar progressBar = null;
    private ProgressBar knoxProgressBar = null;
    private TextView percentText = null;
    private TextView downloadHeader = null;
    private TextView statusText = null;
    private Button installButton = null;
    private Button removeButton = null;
    private Button openButton = null;

    /**
     * Starts at -1 so the first state read in updateProgress always counts as a change and
     * configures the bar.
     */
    private int lastDownloadState = -1;
    /**
     * When non-null and no download exists, updateProgress shows this text under an empty bar; set
     * on low space or failure events, cleared by button clicks.
     */
    private String statusMessage = null;
    /**
     * Restored from the saved state in onCreate and applied once description text is set, so a
     * rotated screen keeps the panel open.
     */
    private boolean adminPanelExpanded = false;
    /**
     * Set by the authentication-failure event; onResume then finishes the screen.
     */
    private boolean authFailed = false;

    // Intent that shows the item at recordIndex: this screen for an enterprise app, the store
    // page for a store app; null when there is no such item.
    public static Intent createIntent (Context context, int recordIndex)
    {
        AppListItem item = AppListManager.getItemAt (recordIndex);
        if (item == null)
            return null;
        if (item.mAppStore)
            return new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + item.mPackageName));
        return new Intent (context, APP_DetailsActivity.class).putExtra ("appListIndex", recordIndex);
    }

    /**
     * Must run before the icon and title views are built, because they size themselves from
     * toolbarHeight, which is computed here.
     */
    private void setupToolbar ()
    {
        LinearLayout toolbarContainer = (LinearLayout) findViewById (R.id.app_details_menu);
        toolbar = new OverflowToolbar (this);
        // Height is the pixel size of 32 from the toolbar plus its padding on both sides; e.g. 64
        // pixels and 8 padding give 80.
        toolbarHeight = toolbar.toPixels (32) + (toolbar.padding * 2);

        toolbar.addLeftView (createBackButton ());
        toolbar.addLeftView (createTitleView ());
        toolbar.addRightView (createSearchIcon ());

        // Index 0 places the toolbar first in its container, above the layout's own children.
        toolbarContainer.addView (toolbar, 0);
    }

    //Init activity members that we might be interested in

    private void loadAppItem (Intent intent)
    {
      // A missing extra yields 0, so the first list entry is shown in that case.
      appListIndex = intent.getIntExtra ("appListIndex", 0);
      appItem = AppListManager.getItemAt (appListIndex);

      // Leaving the screen does not stop the caller; onCreate and onNewIntent check appItem again
      // and return.
      if (appItem == null)
        onBackPressed ();
    }

    /**
     * Fits the given drawable into ad_imageView1 within 22% of the screen width and 1/7.33 of its
     * height, keeping its aspect ratio; a null view, drawable or bitmap leaves the view unchanged.
     */
    private void scaleScreenshot (Drawable image)
    {
        ImageView ivPic = (ImageView) findViewById (R.id.ad_imageView1);

        if (ivPic == null || image == null)
            return;

        // The drawable must be a BitmapDrawable; any other type fails this cast with
        // ClassCastException.
        BitmapDrawable d = (BitmapDrawable) image;
        Bitmap b = d.getBitmap ();

        if (b == null)
            return;

        // resize the bitmap to fit into 22% of the screen width and 1/7.33 of the screen height
        Display display = getWindowManager ().getDefaultDisplay ();
        double displayWidth  = (double) display.getWidth ();
        double displayHeight = (double) display.getHeight ();

        int iSrcW = b.getWidth ();
        int iSrcH = b.getHeight ();

        double ratioW = displayWidth * 0.22 / iSrcW;
        double ratioH = (displayHeight / 7.33) / iSrcH;

        // Taking the smaller factor keeps both limits; e.g. a 1080x1920 screen and a 96x96 bitmap
        // give ratioW 237.6/96 = 2.475 and ratioH 261.94/96 ≈ 2.729, so 2.475 is used.
        double ratio  = (ratioW > ratioH) ? ratioH : ratioW;

        // Adding 0.5 before truncating rounds to the nearest pixel; in the example above 96 *
        // 2.475 = 237.6 becomes 238 for both sides.
        int iW = (int) ((iSrcW * ratio) + 0.5);
        int iH = (int) ((iSrcH * ratio) + 0.5);

        // Filtering is off, so the scaled pixels are picked without smoothing.
        b = Bitmap.createScaledBitmap (b, iW, iH, false);
        ivPic.setImageBitmap (b);
    }

    //Creating Menu Items

    private View createSearchIcon ()
    {
        // Search icon capped at the toolbar height; tapping it opens SearchListUI on top of this
        // screen.
        ImageView imageView = new ImageView (this);

        imageView.setImageResource (R.drawable.search_grey_32);
        imageView.setAdjustViewBounds (true);
        imageView.setScaleType (ImageView.ScaleType.FIT_CENTER);
        imageView.setMaxHeight (toolbarHeight);
        imageView.setClickable (true);
        imageView.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
              Intent myIntent = new Intent (APP_DetailsActivity.this, SearchListUI.class);
              startActivity (myIntent);
            }
        });

        return imageView;
    }

    private View createTitleView ()
    {
      // Fixed light blue title text at 18 density-independent pixels.
      TextView textView = new TextView (this);
      textView.setText (getString (R.string.app_info));
      textView.setTextColor (Color.rgb (183, 206, 228));
      textView.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 18);

      return textView;
    }

    /**
     * Back arrow and logo side by side in one clickable layout as tall as the toolbar; a tap
     * anywhere on it finishes the screen.
     */
    private View createBackButton ()
    {
        ImageView imageViewMS = new ImageView (this);
        ImageView imageViewBack = new ImageView (this);
        imageViewBack.setImageResource (R.drawable.back);
        imageViewMS.setImageResource (R.drawable.ms_logo_button);

        LinearLayout backButtonLayout = new LinearLayout (this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,
            toolbarHeight);

        imageViewBack.setAdjustViewBounds (true);
        imageViewBack.setScaleType (ImageView.ScaleType.FIT_CENTER);
        imageViewBack.setMaxHeight (toolbarHeight);

        imageViewMS.setAdjustViewBounds (true);
        imageViewMS.setScaleType (ImageView.ScaleType.FIT_CENTER);
        imageViewMS.setMaxHeight (toolbarHeight);

        backButtonLayout.setLayoutParams (param);
        backButtonLayout.addView (imageViewBack);
        backButtonLayout.addView (imageViewMS);
        backButtonLayout.setClickable (true);
        backButtonLayout.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
              // The activity field is assigned in onCreate before setupToolbar builds this view,
              // so it is set when the click arrives.
              activity.finish ();
            }
        });

        return backButtonLayout;
    }

    /**
     * Maps item state to buttons: a running download shows only Cancel; an installed app shows
     * Open, Remove unless hidden, and Update when one exists; otherwise only Install shows. It
     * returns early until onCreate has found the three buttons.
     */
    private void updateButtons ()
    {
        if (installButton == null || removeButton == null || openButton == null)
            return;

        if (appItem.mDownload != null)
        {
            // First, some basic sanity checking.  If our expected file size doesn't match the size
            // reported in the download job, assume there is corruption and cancel the job.
            if (appItem.mDownload.getPackageSize () != appItem.mPackageSize)
            {
                DebugLogger.logWarning ("Apps",
                  "Expected package size doesn't match current size." +
                  "  Expected size: " + appItem.mPackageSize + "  Current Size: " +
                  appItem.mDownload.getPackageSize ());

                // Dropping the reference makes the branch below treat the item as not downloading,
                // so Install or Update shows again.
                appItem.mDownload.cancel ();
                appItem.mDownload = null;
            }
        }

        // Made visible first; the installed-without-update branch is the only one that hides it
        // again.
        installButton.setVisibility (View.VISIBLE);

        // decide what buttons should be enabled and shown based on whether you
        // are currently downloading
        if (appItem.mDownload != null)
        {
            removeButton.setVisibility (View.GONE);
            openButton.setVisibility (View.GONE);

            // onClick decides its action by comparing this label text, so each label set here
            // selects the matching action there.
            installButton.setText (R.string.ad_cancel_cmd);
            installButton.setEnabled (true);
        }
        else
        {
            if (appItem.mInstalled)
            {
                installButton.setEnabled (true);

                // hide the remove button for apps with attribute bit 1 set when Samsung support is present
                boolean hideRemove = isAesAvailable ()
                  ? (appItem.mAttributes & 1) != 0
                  : ClientProperties.getBoolean ("SamsungElmActivated", false) && (appItem.mAttributes & 1) != 0;

                // With AES the attribute bit alone decides, otherwise the "SamsungElmActivated"
                // property must also be true; e.g. attributes 5 (binary 101) can hide Remove,
                // attributes 4 never do.
                if (hideRemove)
                    removeButton.setVisibility (View.GONE);
                else
                    removeButton.setVisibility (View.VISIBLE);

                openButton.setVisibility (View.VISIBLE);

                // An installed app with no update has nothing to install, so the install button
                // disappears.
                if (appItem.mHasUpdate)
                    installButton.setText (R.string.update_app);
                else
                    installButton.setVisibility (View.GONE);
            }
            else
            {
                // Not installed and not downloading: only Install is offered.
                removeButton.setVisibility (View.GONE);
                openButton.setVisibility (View.GONE);
                installButton.setText (R.string.ad_install_cmd);
            }
        }
    }

    /**
     * Checks the "SamsungAESSupported" property first; otherwise, if MMEP is installed, it
     * connects a session just long enough to ask SamsungPolicyHelper. It is called from
     * updateButtons, so the connection runs on that caller's thread.
     */
    private boolean isAesAvailable ()
    {
        if (ClientProperties.getBoolean ("SamsungAESSupported", false))
            return true;
        else if (MmepManager.isMmepInstalled (AfariaMain.getAppContext ()))
        {
            MmepSession mmepSession = new MmepSession (AfariaMain.getAppContext ());
            try
            {
                mmepSession.connect ();

                return new SamsungPolicyHelper().isAesSupported();
            }
            finally
            {
                // The finally block disconnects the session after the answer is computed, and also
                // when connect or the query throws.
                mmepSession.disconnect ();
            }
        }

        return false;
    }

    /**
     * Shows the progress group while a download exists or a status message is pending, and hides
     * it otherwise. With a download, the bar is reconfigured only when the state differs from
     * lastDownloadState; only state 2 gives byte progress, and other states show an indeterminate
     * bar without a percentage.
     */
    private void updateProgress ()
    {
        AppDownloader downloadItem = appItem.mDownload;
        boolean indeterminate = true;

        // Hidden on every call; only the message-only case below shows it again.
        statusText.setVisibility (View.GONE);

        if (downloadItem != null || statusMessage != null)
        {
            // Bar, header and percent text are shown together the first time any progress appears.
            if (progressBar.getVisibility () != View.VISIBLE)
            {
                progressBar.setVisibility (View.VISIBLE);
                downloadHeader.setVisibility (View.VISIBLE);
                percentText.setVisibility (View.VISIBLE);
            }

            if (downloadItem == null)
            {
                progressBar.setIndeterminate (false);
                // Max 1 with progress 0 draws an empty, non-moving bar under the status text.
                progressBar.setMax (1);
                progressBar.setProgress (0);
                percentText.setVisibility (View.GONE);
                statusText.setText (statusMessage);
                statusText.setVisibility (View.VISIBLE);
            }
            else
            {
                int downloadState = downloadItem.getState ();

                if (downloadState != lastDownloadState)
                {
                    // Remembered so later calls in the same state take the cheaper branch below;
                    // updateButtons runs here because a state change can change which buttons
                    // apply.
                    lastDownloadState = downloadState;
                    int percentVisibility = View.VISIBLE;

                    // state 2 reports byte progress
                    if (downloadState == 2)
                    {
                        // Max is the expected package size, so progress is in bytes; e.g. a
                        // 2,000,000-byte package with 500,000 bytes done shows a quarter-full bar.
                        progressBar.setMax (appItem.mPackageSize);
                        progressBar.setProgress (downloadItem.getBytesDownloaded ());
                        indeterminate = false;
                    }
                    else
                        percentVisibility = View.GONE;

                    updateButtons ();
                    percentText.setVisibility (percentVisibility);
                    progressBar.setIndeterminate (indeterminate);
                }
                else if (downloadState == 2)
                {
                    // Same state as before: only the byte count moves.
                    progressBar.setProgress (downloadItem.getBytesDownloaded ());
                }

                // The percent text comes from the downloader on every call, even while it is
                // hidden.
                percentText.setText (downloadItem.getPercentText ());
            }
        }
        else if (progressBar.getVisibility () == View.VISIBLE)
        {
            // Nothing pending: the whole progress group is hidden.
            progressBar.setVisibility (View.GONE);
            downloadHeader.setVisibility (View.GONE);
            percentText.setVisibility (View.GONE);
        }

        if (appItem != null)
        {
            // Once a Knox app is installed, the container-install spinner shown in onEvent and its
            // labels are hidden.
            if (appItem.isKnox() && appItem.mInstalled)
            {
               knoxProgressBar.setVisibility (View.GONE);
               downloadHeader.setVisibility (View.GONE);
               percentText.setVisibility (View.GONE);
            }
        }

    }

    /**
     * Checks free space in the app's files directory before starting DownloadService. The package
     * must need fewer blocks than half of the available blocks; otherwise a "not enough space"
     * status is shown instead.
     */
    @SuppressWarnings("deprecation")
    private void beginDownload ()
    {
        StatFs stat = new StatFs (getFilesDir ().getAbsolutePath ());
        int blockSize = stat.getBlockSize ();
        int availableBlocks = stat.getAvailableBlocks ();

        // Integer ceiling division; e.g. 10,000 bytes with 4,096-byte blocks needs (10,000 +
        // 4,095) / 4,096 = 3 blocks.
        int requiredBlocks = (appItem.mPackageSize + blockSize - 1) / blockSize;

        // With 3 required blocks, 8 available blocks pass (8/2 = 4), but 7 fail because 7/2 = 3
        // and 3 >= 3.
        if (requiredBlocks >= availableBlocks/2)
        {
            // Not enough room: the package must fit into half of the available blocks.
            DebugLogger.logDebug ("Apps",
                "APP_DetailsActivity: Insufficient free space for the app.  requiredBlocks(" +
                    requiredBlocks + ")  availableBlocks(" + availableBlocks + ")");
            statusMessage = getString (R.string.not_enough_space);
            updateButtons ();
            updateProgress ();
        }
        else
        {
            // enough storage space exists. proceed with the download
            DebugLogger.logDebug ("Apps",
                "APP_DetailsActivity: Starting DownloadService for " + appItem.mPackageName + ".");
            // Bar stays indeterminate until download states arrive. Install is disabled so it
            // cannot start a second time; updateButtons re-enables it as Cancel once the item has
            // a download.
            progressBar.setMax (0);
            progressBar.setProgress (0);
            progressBar.setIndeterminate (true);

            installButton.setEnabled (false);
            DownloadService.startDownload (this, appItem);
        }
    }

    /**
     * Knox apps start inside the container through KnoxConfig, and any exception is only logged.
     * Other apps use the package manager's launch intent, and nothing happens when the package has
     * none.
     */
    private void launchApp ()
    {
        if (appItem.isKnox ())
        {
            try
            {
                if (KnoxPolicyBase.isKnoxAvailable ())
                {
                    KnoxConfig config = new KnoxConfig (this);
                    config.startApp (appItem.mPackageName);
                }
                else
                    DebugLogger.logError ("Knox", "Attempting to start a containerized app on a non-supported system.");
            }
            catch (Exception ex)
            {
                DebugLogger.logDebug ("Knox", "Start Knox container app " + appItem.mPackageName + " returned " + ex.getMessage ());
            }
        }
        else
        {
            Intent intent = getPackageManager ().getLaunchIntentForPackage (appItem.mPackageName);

            if (intent != null)
                startActivity (intent);
        }
    }

    /**
     * Knox apps are removed through KnoxConfig with a PackageInstallCallback for this item while
     * an indeterminate bar shows. Other apps get the system uninstall screen for a "package:" URI,
     * and this screen is then left.
     */
    private void uninstallApp ()
    {
        if (appItem.isKnox ())
        {
            if (KnoxPolicyBase.isKnoxAvailable ())
            {
                KnoxConfig config =
                    new KnoxConfig (new PackageInstallCallback (this, appItem.mApplicationId), this);
                progressBar.setVisibility (View.VISIBLE);
                progressBar.setIndeterminate (true);
                config.uninstallApp (appItem.mPackageName);
            }
            else
            {
                DebugLogger.logError ("Knox", "Attempting to uninstall a Knox containerized app on a non-supported platform.");
                // The screen is rebuilt so it shows the unchanged item state again.
                restartActivity ();
            }
        }
        else
        {
            Uri packageURI = Uri.parse ("package:" + appItem.mPackageName);
            Intent uninstallIntent = new Intent (Intent.ACTION_DELETE, packageURI);
            this.startActivity (uninstallIntent);
            onBackPressed();
        }
    }

    /**
     * Finishes and restarts this screen with its current intent and no animation on either side,
     * so the screen is rebuilt from the item's latest state. The index is put back explicitly.
     */
    private void restartActivity ()
    {
        Intent myIntent = getIntent ();
        myIntent.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
        myIntent.putExtra ("appListIndex", appListIndex);
        finish ();
        overridePendingTransition (0, 0);
        startActivity (myIntent);
        overridePendingTransition (0, 0);
    }

    /**
     * Uses the default locale's number format with at most two fraction digits; e.g. 1.23456
     * becomes "1.23" in an English locale.
     */
    String formatNumber (double number)
    {
        NumberFormat formatter = NumberFormat.getInstance ();
        formatter.setMaximumFractionDigits (2);

        return formatter.format (number);
    }

    /**
     * Parses "yyyy-MM-dd" text and reformats it in the user's short date format; text that does
     * not parse is returned unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    String formatDate (String indate)
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        String outputDate;

        try
        {
            Date date = inputFormat.parse(indate);
            java.text.DateFormat format = DateFormat.getDateFormat(this);
            outputDate = format.format(date);
        }
        catch (ParseException e)
        {
            outputDate = indate;
        }

        return outputDate;
    }

    //AppListIconCallback->

    @Override
    public void onIconLoaded (int excId, Drawable d)
    {
        // Also called directly from onCreate with id 0 when the icon is already available.
        scaleScreenshot (d);
    }

    /**
     * The icon path needs only onIconLoaded; item and failure callbacks leave the view as it is.
     */
    @Override
    public void onItemLoaded (int excId, AppListItem item)
    {
        // do nothing
    }

    @Override
    public void onIconFailed (int id, Exception e)
    {
        // do nothing
    }

    // DescriptionCallback->

    @Override
    public void onDescriptionLoaded (int excId, String description)
    {
        // Description text can arrive after onCreate has hidden the panel, so it is made visible
        // and given the collapsed height for text before the summary is set.
        ad_ExpandablePanel exp =(ad_ExpandablePanel)findViewById (R.id.ad_ep_adminDcr);
        exp.setVisibility (View.VISIBLE);
        exp.setCollapsedHeight ((int) getResources ().getDimension (R.dimen.exp_panel_collapsed_height_a));
        exp.setSummaryText (description);

        // The saved expanded state is applied once, then cleared so later loads do not expand the
        // panel again.
        if (adminPanelExpanded)
        {
            exp.requestExpandOnLayout ();
            adminPanelExpanded = false;
        }
    }

    @Override
    public void onDescriptionItemReady (int excId, AppListItem item)
    {
       // do nothing
    }

    @Override
    public void onDescriptionFailed (int excId, Exception e)
    {
        // do nothing
    }

    //EventHandlers->

    // AppListEventListener->

    @Override
    public void onEvent (int evt, String data, final AppListItem item)
    {
        // Code 7 closes the screen for any item, even before the item check below.
        if (evt == 7)
        {
            onBackPressed ();
            return;
        }

        // A screen left without an item (unknown index) only waits to close.
        if (appItem == null)
            return;

        // Events for other apps only matter when they request a download
        if ((data != null && data.equals (appItem.mPackageName)) || item == appItem)
        {
            // Code 10 means the download finished; the file is installed by whichever route the
            // device supports.
            if (evt == 10)
            {
                DebugLogger.logDebug ("Apps", "APP_DetailsActivity: Download complete.");
                try
                {
                    // Both the download and its file must exist; otherwise the event is only
                    // logged.
                    if ((appItem.mDownload != null) && (appItem.mDownload.getDownloadedFile () != null))
                    {
                        DebugLogger.logDebug ("Apps", "APP_DetailsActivity: File exists.");
                        // Final so the MMEP install thread below can use it.
                        final String path = appItem.mDownload.getDownloadedFile ().getCanonicalPath ();

                        if (appItem.isKnox())
                        {
                            DebugLogger.logDebug ("Apps", "APP_DetailsActivity: This is a knox app.");
                            if (KnoxPolicyBase.isKnoxAvailable ())
                            {
                                DebugLogger.logDebug ("Apps", "APP_DetailsActivity: Knox is supported.");
                                // Container installs need a package prefixed "sec_container_1." or
                                // Knox 2 or later; otherwise code 1007 is reported, the code this
                                // class handles by restarting, along with an error toast ending in
                                // 1007.
                                if( (appItem.mPackageName.startsWith("sec_container_1."))
                                     || KnoxPolicyBase.isKnox2OrLater() )
                                {
                                    KnoxConfig config = new KnoxConfig (new PackageInstallCallback (this, appItem.mApplicationId), this);
                                    // Swaps the download bar for the Knox install spinner while
                                    // the container installs.
                                    knoxProgressBar.setVisibility (View.VISIBLE);
                                    knoxProgressBar.setIndeterminate (true);
                                    progressBar.setVisibility (View.GONE);
                                    downloadHeader.setVisibility (View.INVISIBLE);
                                    percentText.setVisibility (View.INVISIBLE);

                                    config.installApp (path, appItem.isRequired());
                                }
                                else
                                {
                                  AppListManager.notifyListeners (1007, appItem.mPackageName, AppListManager.findItemById (appItem.mApplicationId));
                                  ToastHelper.showToast (getString(R.string.knox_app_setup_error) + " " + (appItem.mPackageName == null ? "" : appItem.mPackageName) + " " + 1007, Toast.LENGTH_LONG);
                                }
                            }
                            else
                            {
                                DebugLogger.logError ("Knox", "Attempting to install a Knox containerized app on an unsupported platform");
                                restartActivity ();
                            }
                        }
                        else
                        {
                            DebugLogger.logDebug ("Apps", "APP_DetailsActivity: Not a Knox device.");
                            // Samsung devices with the Samsung API use MMEP when it is installed,
                            // and Knox Standard otherwise.
                            if (Build.MANUFACTURER.toLowerCase ().contains ("samsung")
                                && SessionController.isSamsungApiAvailable ())
                            {
                                DebugLogger.logDebug ("Apps", "APP_DetailsActivity: This is a Samsung Device.");
                                if (MmepManager.isMmepInstalled (AfariaMain.getAppContext ()))
                                {
                                    DebugLogger.logDebug ("Apps", "APP_DetailsActivity: MMEP is running");
                                    // Captured for the ApkInstaller fallback, which runs inside
                                    // the thread.
                                    final APP_DetailsActivity context = this;
                                    // Connecting and installing run off the UI thread; the success
                                    // toast is posted back through runOnUiThread, and failures are
                                    // only logged.
                                    new Thread (new Runnable ()
                                    {
                                      @Override
                                      public void run ()
                                      {
                                          MmepSession mmepSession = new MmepSession (AfariaMain.getAppContext ());
                                          try
                                          {
                                          mmepSession.connect ();

                                          SamsungPolicyHelper policyHelper = new SamsungPolicyHelper ();
                                          if (policyHelper.isAesSupported ())
                                          {
                                              if (policyHelper.getAdminWrapper ().installApp (path, false))
                                              {
                                                  DebugLogger.logDebug ("Apps", "APP_DetailsActivity: Application installed successfull via MMEP");
                                                  runOnUiThread (new Runnable ()
                                                  {
                                                      @Override
                                                      public void run ()
                                                      {
                                                          ToastHelper.showToast (item.mPackageName + " installed", Toast.LENGTH_LONG);
                                                      }
                                                  });
                                              }
                                              else
                                                  DebugLogger.logDebug ("Apps", "APP_DetailsActivity: Application did not install successfully with MMEP");
                                          }
                                          else
                                          {
                                              DebugLogger.logDebug ("Apps", "APP_DetailsActivity: We're MMEP enabled, but the SamsungDevicePolicyManager isn't supported");
                                              // MMEP without AES support falls back to the regular
                                              // APK installer.
                                              ApkInstaller.startDownload ((Context) context, path);
                                          }

                                          }
                                          catch (Exception e)
                                          {
                                              DebugLogger.logError ("Apps", "APP_DetailsActivity: MMEP install failed. Exception: " + e.toString (), e);
                                          }
                                          finally
                                          {
                                              mmepSession.disconnect ();
                                          }
                                      }
                                    }).start();
                                }
                                else
                                {
                                  DebugLogger.logDebug ("Apps", "APP_DetailsActivity: Samsung Knox Standard should be used.");
                                  KnoxPolicyManager policyManager = new KnoxPolicyManager ();
                                  // Knox Standard installs only when its policy manager is
                                  // available and the "SamsungElmActivated" property is true;
                                  // otherwise a toast asks for the license.
                                  if (policyManager.isAvailable () &&  ClientProperties.getBoolean ("SamsungElmActivated", false) )
                                  {
                                    DebugLogger.logDebug ("Apps", "APP_DetailsActivity: Samsung Knox Standard will be used.");
                                    if (!policyManager.getApplicationPolicy ().installApp (path, false))
                                    {
                                      DebugLogger.logDebug ("Apps", "APP_DetailsActivity: " + item.mPackageName + " did not install successfully.");
                                    }
                                    else
                                    {
                                      DebugLogger.logDebug ("Apps", "APP_DetailsActivity: " + item.mPackageName + " installed successfully.");
                                      ToastHelper.showToast (item.mPackageName + " installed", Toast.LENGTH_LONG);
                                    }

                                   }
                                   else
                                   {
                                    DebugLogger.logDebug ("Apps", "APP_DetailsActivity: Activate Samsung ELM License to install application.");
                                    ToastHelper.showToast ("Activate Samsung ELM License to install application", Toast.LENGTH_LONG);
                                  }
                                }
                            }
                            else
                            {
                                DebugLogger.logDebug ("Apps", "APP_DetailsActivity: Device Admin style install");
                                // Neither Knox nor Samsung: the regular APK installer handles the
                                // file.
                                ApkInstaller.startDownload (this, path);
                            }
                            // Every non-container route leaves the screen once the install is
                            // started; the MMEP thread keeps running on its own.
                            onBackPressed ();
                        }
                    }
                    else
                        DebugLogger.logDebug ("Apps", "In APP_DetailsActivity, but we don't have a download reference?");
                }
                catch (Exception e)
                {
                    DebugLogger.logError ("Apps", "Error with downloaded apk. Exception: " + e.toString (), e);
                    // Any exception in the install path is logged and shown as a generic "failed"
                    // toast.
                    ToastHelper.showToast (getString (R.string.failed), Toast.LENGTH_LONG);
                }
            }
            else if (evt == 8 ||
                     evt == 9 ||
                     evt == 12 ||
                     evt == 11 ||
                     evt == 13)
            {
                // Codes 11 and 13 are failures: a failed status appears under the bar and
                // AppListManager.lastRequestTime is reset to 0. All five codes refresh the buttons
                // and progress.
                if (evt == 11 || evt == 13)
                {
                    statusMessage = getString (R.string.failed);
                    AppListManager.lastRequestTime = 0L;
                }
                updateButtons ();
                updateProgress ();

                if (evt == 13)
                {
                    // Code 13 also marks the authentication failure and applies an authentication
                    // policy; onResume then finishes the screen.
                    authFailed = true;
                    PolicyManager.applyPolicy (this, new PolicyBundle (AuthenticationUI.AuthFailureCause.PackageRequest.getID (), PolicyType.Authentication));
                }
            }
            else if (evt == 2 || evt == 4)
            {
                // Codes 2 and 4 only refresh the buttons and progress.
                updateButtons ();
                updateProgress ();
            }
            else if (evt == 1007 || evt == 1009)
            {
                // Codes 1007 and 1009 rebuild the screen from the item's current state.
                restartActivity ();
            }
        }
        else
        {
            // Code 14 for another package starts a download of this screen's own item.
            if (evt == 14)
                DownloadService.startDownload (this, appItem);
        }
    }

    // AppListEventListener<-

    //View.OnClickListener->

    @Override
    public void onClick (View v)
    {
        // The install button's action follows its label from updateButtons: Cancel stops the
        // download, Update needs an installed app with an update, and Install starts a fresh
        // download. Any other label does nothing.
        if (v == installButton)
        {
            if (appItem.mDownload != null && installButton.getText ().equals (getString (R.string.ad_cancel_cmd)))
            {
                // Cancelling only resets the bar and the message; the buttons refresh when the
                // resulting download events arrive.
                progressBar.setProgress (0);
                statusMessage = null;
                DebugLogger.logDebug ("Apps", "APP_DetailsActivity: onClick caused a cancel.");
                appItem.mDownload.cancel ();
            }
            else if (appItem.mInstalled && installButton.getText ().equals (getString (R.string.update_app))
                && appItem.mHasUpdate)
            {
                statusMessage = null;
                beginDownload ();
            }
            else if (installButton.getText ().equals (getString (R.string.ad_install_cmd)))
            {
                statusMessage = null;
                DebugLogger.logDebug ("Apps", "APP_DetailsActivity: onClick caused an app download for " + appItem.mApplicationId + ".");
                beginDownload ();
            }
        }
        else if (v == removeButton)
        {
            // Remove and Open act only on installed apps, so a stale button left from an earlier
            // state does nothing.
            if (appItem.mInstalled)
                uninstallApp ();
        }
        else if (v == openButton)
        {
            if (appItem.mInstalled)
            {
                statusMessage = null;
                launchApp ();
            }
        }
    }

    //View.OnClickListener<-

    //Activity->

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Order matters: setupToolbar needs the content view, and loadAppItem must run before
        // anything reads appItem. When no item is found, it returns before finding views, so the
        // buttons stay null and the listener is never added.
        super.onCreate (savedInstanceState);

        setContentView (R.layout.ad_main);
        menuHandler = new MenuHandler (this);
        activity = this;

        ScreenshotCleaner.cleanupScreenshots (this);
        setupToolbar ();
        PackageRequestQueue.init (this);
        loadAppItem (getIntent ());

        if (appItem == null)
            return;

        descriptionLoader.setContext (this);

        TextView tv = (TextView) findViewById (R.id.ad_textView1);
        if (tv != null)
        {
            // An empty or null display name keeps the layout's own text.
            if (appItem.mDispName != null && appItem.mDispName.length () != 0)
                tv.setText (appItem.mDispName );
        }

        installButton = (Button) findViewById (R.id.ad_buttonInstall);
        removeButton = (Button) findViewById (R.id.ad_buttonRemove);
        openButton = (Button) findViewById (R.id.ad_buttonOpen);
        downloadHeader = (TextView) findViewById (R.id.ad_tvDownloadHdr);
        percentText = (TextView) findViewById (R.id.ad_pct_done);
        progressBar = (ProgressBar) findViewById (R.id.ad_download_progress);
        knoxProgressBar = (ProgressBar) findViewById (R.id.ad_knox_install_progress);
        statusText = (TextView) findViewById (R.id.ad_download_status);

        // Needs the buttons found just above; before that, it returns without changing anything.
        updateButtons ();

        Drawable dr = AppListManager.loadIcon (appItem, getResources (), this);

        // Without a loaded icon, the layout's default drawable is rescaled instead.
        if (dr != null)
            onIconLoaded (0, dr);
        else
        {
            ImageView iw = (ImageView) findViewById (R.id.ad_imageView1);
            scaleScreenshot (iw.getDrawable ());
        }

        tv = (TextView) findViewById (R.id.ad_textViewVersion);
        if (tv != null)
        {
            if (appItem.mRemoteVersion != null && appItem.mRemoteVersion.length () != 0)
                tv.setText (getString(R.string.ad_version_txt) + " " + appItem.mRemoteVersion );
            else
                tv.setText (getString(R.string.ad_version_txt) + " " + getString(R.string.ad_unavailable) );
        }

        tv=(TextView)findViewById(R.id.ad_textViewDate);
        if (tv != null)
        {
            if (appItem.mSiteUpdated != null && appItem.mSiteUpdated.length () != 0)
                tv.setText (getString(R.string.ad_last_modified) + " " + formatDate( appItem.mSiteUpdated ) );
            else
                tv.setText (getString(R.string.ad_last_modified) + " " + getString(R.string.ad_none));
        }

        tv = (TextView) findViewById (R.id.ad_textViewSize);
        if (tv != null)
        {
            String newText = getString (R.string.ad_size_txt) + " " + getString (R.string.ad_none);

            // Sizes above 1,048,576 bytes show in MB, above 1024 in KB, and otherwise as raw
            // bytes, with no space before the unit string; e.g. 1,572,864 gives "1.5", 2,048 gives
            // "2", and exactly 1,024 stays "1024".
            if (appItem.mPackageSize > 0)
            {
                // 2^10 * 1024 = 1,048,576 bytes, one megabyte.
                if (appItem.mPackageSize > (int) ((Math.pow (2, 10) * 1024)))
                {
                    double fmB = (double) appItem.mPackageSize / ((Math.pow (2, 10) * 1024));
                    newText = getString (R.string.ad_size_txt) + " " + formatNumber (fmB) +
                        " " + getString (R.string.ad_Mb_size);
                }
                else if (appItem.mPackageSize > 1024)
                {
                    double fKb = (double) appItem.mPackageSize / (1024);
                    newText = getString (R.string.ad_size_txt) + " " + formatNumber (fKb) +
                        " " + getString (R.string.ad_Kb_size);
                }
                else
                {
                    newText = getString (R.string.ad_size_txt) + " " +
                        Integer.toString (appItem.mPackageSize) + getString (R.string.ad_Byte_size);
                }
            }

            tv.setText (newText);
        }

        // Swaps the arrow icon and the more/less label on the panel's handle as it opens and
        // closes.
        final com.Android.Afaria.applist.ExpandListener expListener =
            new com.Android.Afaria.applist.ExpandListener ()
        {
            @Override
            public void onExpand (View handle, View content)
            {
                ImageButton ib = (ImageButton) ((LinearLayout) handle).findViewById (R.id.ad_bt_expand);
                ib.setImageResource (android.R.drawable.arrow_up_float);

                TextView textExpand = (TextView) ((LinearLayout) handle).findViewById (R.id.ad_text_expand);
                textExpand.setText(getString (R.string.less_text));
            }

            @Override
            public void onCollapse (View handle, View content)
            {
                ImageButton ib = (ImageButton) ((LinearLayout) handle).findViewById (R.id.ad_bt_expand);
                ib.setImageResource (android.R.drawable.arrow_down_float);

                TextView textExpand = (TextView) ((LinearLayout) handle).findViewById (R.id.ad_text_expand);
                textExpand.setText(getString (R.string.more_text));
            }
        };

        ad_ExpandablePanel exp=(ad_ExpandablePanel)findViewById(R.id.ad_ep_adminDcr);
        exp.setOnExpandListener (expListener);
        exp.setHeaderText (null);

        // Restored before any description is set, so the expand request below can use it.
        if (savedInstanceState != null)
            adminPanelExpanded = savedInstanceState.getBoolean ("adminPanelExpanded", false);

        // When no text comes back, the item's own description is used, or the panel is hidden;
        // onDescriptionLoaded makes it visible again if text arrives later.
        String option = descriptionLoader.loadDescription (appItem, this);

        if (option == null || option.length () == 0)
        {
            // Fall back to the item's own description; otherwise hide the panel
            if (appItem.mDesc != null && appItem.mDesc.length () != 0)
            {
                exp.setSummaryText (appItem.mDesc);

                // Here the flag is not cleared, so a later onDescriptionLoaded requests expansion
                // again.
                if (adminPanelExpanded)
                    exp.requestExpandOnLayout ();
            }
            else
            {
                // INVISIBLE keeps the panel's space in the layout, at the smaller collapsed height
                // used for no text.
                exp.setCollapsedHeight ((int) getResources ().getDimension (R.dimen.exp_panel_collapsed_height_no_text));
                exp.setVisibility (View.INVISIBLE);
            }
        }
        else
        {
            exp.setSummaryText (option);

            if (adminPanelExpanded)
            {
                exp.requestExpandOnLayout ();
                adminPanelExpanded = false;
            }
        }

        // Screenshot gallery for the item; tapping an image opens onItemClick's full-screen view.
        screenshotAdapter = new ScreenshotAdapter (appItem, this);

        gallery = (Gallery) findViewById (R.id.ad_gallery1);
        gallery.setAdapter (screenshotAdapter);

        gallery.setOnItemClickListener (this);

        installButton.setOnClickListener (this);
        removeButton.setOnClickListener (this);
        openButton.setOnClickListener (this);

        // Registered last, once every view the event handlers use has been found.
        AppListManager.addListener ((AppListManager.AppListEventListener) this);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        super.onCreateOptionsMenu (menu);
        menuHandler.createOptionsMenu (menu);

        return true;
    }

    @Override
    protected void onDestroy ()
    {
        // Removal runs even when onCreate returned early and never registered.
        AppListManager.removeListener ((AppListManager.AppListEventListener) this);
        // Without an item (unknown index) no adapter was made.
        if (screenshotAdapter != null)
            screenshotAdapter.recycleBitmaps ();

        super.onDestroy ();
    }

    // OnItemClickListener->

    @Override
    public void onItemClick (AdapterView<?> parent, View v, int position, long id)
    {
        // The full-screen gallery gets the same list index and the tapped image's id as its
        // starting image.
        Intent displayImagesIntent = new Intent (this, ad_FullScreenGallery.class);
        displayImagesIntent.putExtra ("appListIndex", appListIndex);
        displayImagesIntent.putExtra ("currentImage", (int) id);
        startActivity (displayImagesIntent);
    }

    // OnItemClickListener<-

    @Override
    protected void onNewIntent (Intent intent)
    {
        super.onNewIntent (intent);
        // Stored so restartActivity later reuses the new intent. Only the buttons and progress are
        // refreshed here; the labels, icon and description keep what onCreate set.
        setIntent(intent);
        loadAppItem (intent);
        if (appItem == null)
            return;
        updateButtons ();
        updateProgress ();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        return menuHandler.onOptionsItemSelected (item);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        super.onPrepareOptionsMenu (menu);

        return menuHandler.prepareMenu (menu);
    }

    @Override
    protected void onResume ()
    {
        // Download state may have changed while the screen was hidden, so it is read again each
        // time the screen returns.
        if (appItem != null)
        {
            updateButtons ();
            updateProgress ();
        }

        // After an authentication failure (code 13), returning to this screen closes it.
        if (authFailed)
            finish ();

        super.onResume ();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        ad_ExpandablePanel exp = (ad_ExpandablePanel) findViewById (R.id.ad_ep_adminDcr);
        // The state is saved only while the panel is visible; a hidden panel writes no key, so it
        // restores as collapsed.
        if (exp != null && exp.getVisibility () == View.VISIBLE)
            outState.putBoolean ("adminPanelExpanded", exp.isExpanded ());

        super.onSaveInstanceState (outState);
    }

    //Activity<-

}
