package com.Android.Afaria;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Android.Afaria.applist.AppListManager;
import com.Android.Afaria.applist.PackageBroadcastReceiver;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ProductInfo;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentCodeActivity;
import com.Android.Afaria.gcm.GcmRegistration;
import com.Android.Afaria.remediation.RemediationAlarm;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.NetworkStatus;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The launcher screen, and the holder of the process-wide state: the application context, the
 * count of resumed screens and the one-time start of the subsystems.
 */
public class AfariaMain extends AfariaBaseActivity
{
	public static final String EXTRA_UPDATE_APP_LIST = "com.Android.Afaria.AfariaMain.UpdateAppList";

	private static Context appContext = null;
	private static boolean subsystemsStarted = false;
	private static int resumedCount = 0;

	private MenuHandler menuHandler;
	private TextView statusText;
	private Thread seedReader = null;

	private final BroadcastReceiver updateUIReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			showStatus();
		}
	};


	public static Context getAppContext()
	{
		return appContext;
	}

	/**
	 * True while any of the app's screens is resumed.
	 */
	public static boolean isAppForeground()
	{
		return resumedCount > 0;
	}

	/**
	 * Counts the resumed screens of every kind, the client's own bases or not.
	 */
	private static final Application.ActivityLifecycleCallbacks foregroundCounter = new Application.ActivityLifecycleCallbacks()
	{
		@Override
		public void onActivityResumed(Activity activity)
		{
			synchronized (AfariaMain.class)
			{
				resumedCount++;
			}
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			synchronized (AfariaMain.class)
			{
				if (resumedCount > 0)
					resumedCount--;
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	};

	/**
	 * Sets going, once per application, what the rest of the client expects to be running. Every
	 * entry point calls it first; later calls return at once.
	 */
	public static synchronized void initSubsystems(Context context)
	{
		if (context == null)
			return;
		Context app = context.getApplicationContext();
		if (app == null)
			app = context;
		// SeedData keeps the context of the first entry after the application's own start: the
		// launcher's screen, from which the seed read at its start opens the status screen.
		if (subsystemsStarted)
			SeedData.init(context);
		if (subsystemsStarted && app == appContext)
			return;
		subsystemsStarted = true;
		appContext = app;
		// A new application has no screen resumed yet.
		resumedCount = 0;

		if (appContext instanceof Application)
			((Application) appContext).registerActivityLifecycleCallbacks(foregroundCounter);

		ClientProperties.init(appContext);
		DebugLogger.init(appContext);
		DebugLogger.logInfo("MobSec", "AfariaMain.initSubsystems");
		installErrorScreen();

		SessionController.initialize(appContext);
		CommandProcessor.setContext(appContext);

		String senderId = ClientProperties.getDecryptedString("connectionC2dmAccount", "");
		String appId = ClientProperties.getDecryptedString("fcmAppId", "");
		if (senderId != null && senderId.length() > 0 && appId != null && appId.length() > 0)
		{
			try
			{
				GcmRegistration.initFirebase(appContext, senderId, appId);
			}
			catch (Exception e)
			{
				DebugLogger.logError("MobSec", "initSubsystems: Firebase: ", e);
			}
		}

		// Alarms are lost on reboot and force-stop; each one is set again only when it is missing.
		if (ClientProperties.getBoolean("cronEnabled", false))
			AfariaCronService.startHeartbeatIfNeeded(appContext);
		if (ClientProperties.getBoolean("Remediation_Policy_Processed", false))
			RemediationAlarm.startRepeating();

		// Receivers named in the manifest no longer get connectivity changes.
		appContext.registerReceiver(new NetworkStatus(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Nor, from API 26, package changes, which the app catalogue follows.
		if (android.os.Build.VERSION.SDK_INT >= 26)
		{
			IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
			packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
			packages.addDataScheme("package");
			appContext.registerReceiver(new PackageBroadcastReceiver(), packages);
		}
	}

	/**
	 * An exception that nothing catches opens the error screen with its stack trace.
	 */
	private static void installErrorScreen()
	{
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				try
				{
					StringWriter trace = new StringWriter();
					ex.printStackTrace(new PrintWriter(trace));
					DebugLogger.logError("MobSec", "Uncaught exception in " + thread.getName(), ex);
					Intent intent = new Intent(appContext, AfariaError.class);
					intent.putExtra("Error", trace.toString());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.startActivity(intent);
				}
				catch (Throwable t)
				{
					// the error screen could not be shown; the default handling below still runs
				}
				if (previous != null && thread == appContext.getMainLooper().getThread())
					previous.uncaughtException(thread, ex);
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initSubsystems(this);
		menuHandler = new MenuHandler(this);
		route(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		route(intent);
	}

	/**
	 * Not enrolled: seed files are looked for, then the enrollment screen takes over with the
	 * link data and extras. Enrolled: this screen is the home screen.
	 */
	private void route(final Intent intent)
	{
		if (SeedData.isSeedDataFlagSet())
		{
			showHome(intent);
		}
		else if (intent.getBooleanExtra("falseStart", false))
		{
			startEnrollment(intent);
		}
		else
		{
			// Seed files may ask the enrollment server for a key, so they are read off the main thread,
			// once the screen is in front (onResume), so that the seed's user prompts are shown.
			seedReader = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						SeedData.loadSeedFiles();
					}
					catch (RuntimeException e)
					{
						DebugLogger.logError("SeedData", "AfariaMain: seed files: ", e);
					}
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// a screen destroyed for a rotation leaves the routing to its successor
							if (isFinishing() || isDestroyed())
								return;
							if (SeedData.isSeedDataFlagSet())
								showHome(intent);
							else
								startEnrollment(intent);
						}
					});
				}
			}, "SeedFiles");
		}
	}

	private void startEnrollment(Intent intent)
	{
		Intent enroll = new Intent(this, EnrollmentCodeActivity.class);
		if (intent.getData() != null)
			enroll.setData(intent.getData());
		if (intent.getExtras() != null)
			enroll.putExtras(intent.getExtras());
		startActivity(enroll);
		finish();
	}

	private void showHome(Intent intent)
	{
		if (statusText == null)
		{
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView title = new TextView(this);
			title.setText(getString(R.string.app_name) + " "
					+ String.format(getString(R.string.version_format), ProductInfo.fullVersionString));
			layout.addView(title);
			statusText = new TextView(this);
			layout.addView(statusText);
			setContentView(layout);
		}
		showStatus();
		// The menu's log item reads the app list's last request.
		AppListManager.init(appContext);
		if (intent.getBooleanExtra(EXTRA_UPDATE_APP_LIST, false))
			AppListManager.refresh(true);
	}

	private void showStatus()
	{
		if (statusText != null)
			statusText.setText(StatusUI.getLastStatusText(this));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerReceiver(updateUIReceiver, new IntentFilter("com.Android.Afaria.UpdateUI"));
		showStatus();
		if (seedReader != null)
		{
			seedReader.start();
			seedReader = null;
		}
	}

	@Override
	protected void onPause()
	{
		unregisterReceiver(updateUIReceiver);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menuHandler.createOptionsMenu(menu);
		menuHandler.addMoreMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menuHandler.prepareMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return menuHandler.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		showStatus();
	}
}
