package com.Android.Afaria;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.SessionLog;

/**
 * Opens instead of the connect screen while the seed data's makekitGUID is set: the first session
 * runs for that kit (its GUID as the logical transmitter); once it succeeds the GUID is set to
 * the null GUID, which the menu takes as "activated".
 */
public class MakekitActivationUIActivity extends AfariaBaseActivity
{
	static final String NULL_GUID = "{00000000-0000-0000-0000-000000000000}";

	private TextView statusView;
	private Button activateButton;
	private static MakekitActivationUIActivity current;
	private static boolean sessionRunning;

	private final Handler sessionHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			sessionRunning = false;
			MakekitActivationUIActivity ui = current != null ? current : MakekitActivationUIActivity.this;
			ui.activateButton.setEnabled(true);
			if (msg.what == 1)
			{
				ClientProperties.setString("makekitGUID", NULL_GUID);
				ui.finish();
			}
			else
			{
				ui.statusView.setText(String.format(getString(R.string.last_status_fail), SessionLog.formatTimestamp(MakekitActivationUIActivity.this)));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		statusView = new TextView(this);
		statusView.setText(ClientProperties.getString("makekitGUID", ""));
		layout.addView(statusView);
		current = this;
		activateButton = new Button(this);
		activateButton.setText(R.string.ID_CAP_CONNECT);
		activateButton.setEnabled(!sessionRunning || AfariaSessionThread.activeCount == 0);
		activateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String guid = ClientProperties.getString("makekitGUID", "");
				if (guid.length() == 0 || NULL_GUID.equals(guid))
				{
					finish();
					return;
				}
				activateButton.setEnabled(false);
				sessionRunning = true;
				new AfariaSessionThread(MakekitActivationUIActivity.this, AfariaSessionThread.Reason.ManualConnection,
						sessionHandler, 0, guid).start();
			}
		});
		layout.addView(activateButton);
		setContentView(layout);
	}

	@Override
	protected void onDestroy()
	{
		if (current == this)
			current = null;
		super.onDestroy();
	}
}
