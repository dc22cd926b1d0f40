package com.Android.Afaria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;

import java.util.ArrayList;

/**
 * The connect screen: starts a session to the server when it opens, shows the status lines and
 * the progress the session log broadcasts, and lets the user cancel the session.
 */
public class StatusUI extends AfariaBaseActivity
{
	public static final String STATUS_BROADCAST = "com.Android.Afaria.STATUS_MESSAGE_BROADCAST";

	private static final ArrayList<String> statusLines = new ArrayList<String>();
	private static String progressLine = "";
	private static int percent = 0;
	private static int lastResult = 0;
	private static boolean showing = false;
	private static StatusUI current = null;

	private TextView linesView;
	private TextView progressView;
	private ProgressBar progressBar;
	private Button cancelButton;
	private boolean exitAfterSession = false;
	private boolean sessionRunning = false;

	/**
	 * Forgets the lines of the last session.
	 */
	public static void resetStatus(Context context)
	{
		synchronized (statusLines)
		{
			statusLines.clear();
			progressLine = "";
			percent = 0;
		}
		refresh(context);
	}

	/**
	 * Shows the stored lines again on the screen, if it is open.
	 */
	public static void refresh(Context context)
	{
		final StatusUI screen = current;
		if (screen != null)
		{
			screen.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					screen.showLines();
				}
			});
		}
	}

	public static void setLastResult(Context context, int resultCode)
	{
		lastResult = resultCode;
	}

	public static boolean isShowing()
	{
		return showing;
	}

	/**
	 * The result of the last session, as the session controller stored it ("" before any).
	 */
	static String getLastStatusText(Context context)
	{
		String status = ClientProperties.getString("LastStatus", "");
		String date = ClientProperties.getString("lastStatusDate", "");
		if ("pass".equals(status))
			return String.format(context.getString(R.string.IDS_SESS_SUCCESSFUL), date);
		if ("fail".equals(status))
			return String.format(context.getString(R.string.last_status_fail), date);
		return "";
	}

	private final BroadcastReceiver statusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String message = intent.getStringExtra("message");
			int type = intent.getIntExtra("type", 0);
			synchronized (statusLines)
			{
				if (type == 9)
					percent = intent.getIntExtra("extra", 0);
				else if (type == 7)
					progressLine = (message != null) ? message : "";
				else if (message != null && message.length() > 0)
					statusLines.add(message);
			}
			showLines();
		}
	};

	private final Handler sessionHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			StatusUI screen = (current != null) ? current : StatusUI.this;
			screen.sessionRunning = false;
			screen.cancelButton.setText(R.string.ID_CAP_CONNECT);
			screen.setResult(lastResult);
			if (screen.exitAfterSession)
				screen.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView lastStatus = new TextView(this);
		lastStatus.setText(getLastStatusText(this));
		layout.addView(lastStatus);
		progressView = new TextView(this);
		layout.addView(progressView);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		layout.addView(progressBar);
		cancelButton = new Button(this);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (sessionRunning)
					SessionController.cancelSession();
				else
					startSession(getIntent());
			}
		});
		layout.addView(cancelButton);
		ScrollView scroll = new ScrollView(this);
		linesView = new TextView(this);
		scroll.addView(linesView);
		layout.addView(scroll);
		setContentView(layout);

		current = this;
		registerReceiver(statusReceiver, new IntentFilter(STATUS_BROADCAST));
		exitAfterSession = getIntent().getBooleanExtra("ExitAfterSession", false);
		cancelButton.setText(R.string.ID_CAP_CONNECT);
		// Made again after a turn of the device: the session is already running.
		if (savedInstanceState == null)
			startSession(getIntent());
		else if (savedInstanceState.getBoolean("sessionRunning") && (AfariaSessionThread.activeCount > 0 || SessionController.isSessionActive()))
		{
			sessionRunning = true;
			cancelButton.setText(R.string.ID_CAP_CANCEL);
		}
		showLines();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("sessionRunning", sessionRunning);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		exitAfterSession = intent.getBooleanExtra("ExitAfterSession", false);
		startSession(intent);
	}

	/**
	 * Starts a manual session on the channel and transmitter the intent names, unless one runs.
	 */
	private void startSession(Intent intent)
	{
		if (sessionRunning || AfariaSessionThread.activeCount > 0 || SessionController.isSessionActive())
			return;
		resetStatus(this);
		int channel = intent.getIntExtra(getString(R.string.statusui_channelid), 0);
		CharSequence transmitter = intent.getCharSequenceExtra(getString(R.string.statusui_transid));
		AfariaSessionThread thread;
		if (transmitter != null)
			thread = new AfariaSessionThread(this, AfariaSessionThread.Reason.ManualConnection, sessionHandler, channel, transmitter.toString());
		else
			thread = new AfariaSessionThread(this, AfariaSessionThread.Reason.ManualConnection, sessionHandler, channel);
		sessionRunning = true;
		cancelButton.setText(R.string.ID_CAP_CANCEL);
		thread.start();
	}

	private void showLines()
	{
		StringBuilder text = new StringBuilder();
		String progress;
		int value;
		synchronized (statusLines)
		{
			for (String line : statusLines)
				text.append(line).append('\n');
			progress = progressLine;
			value = percent;
		}
		linesView.setText(text.toString());
		progressView.setText(progress);
		progressBar.setProgress(value);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		showing = true;
		showLines();
	}

	@Override
	protected void onPause()
	{
		showing = false;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(statusReceiver);
		if (current == this)
			current = null;
		super.onDestroy();
	}
}
