package com.Android.Afaria;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows a private file of the client (the session log) read-only, under a line about the last
 * package server request.
 */
public class FileViewer extends AfariaBaseActivity
{
	public static final String EXTRA_FILENAME = "com.Android.Afaria.VIEWER_FILENAME";
	public static final String EXTRA_PACKAGE_SERVER_INFO = "com.Android.Afaria.VIEWER_PACKAGE_SERVER_INFO";

	private TextView infoView;
	private TextView fileView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		infoView = new TextView(this);
		layout.addView(infoView);
		fileView = new TextView(this);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(fileView);
		layout.addView(scroll);
		setContentView(layout);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Intent intent = getIntent();
		String info = intent.getStringExtra(EXTRA_PACKAGE_SERVER_INFO);
		infoView.setText(info != null ? info : "");
		fileView.setText(readFile(intent.getStringExtra(EXTRA_FILENAME)));
	}

	private String readFile(String name)
	{
		StringBuilder text = new StringBuilder();
		if (name == null)
			return "";
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(name)));
			try
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					text.append(line).append('\n');
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			DebugLogger.logError("MobSec", "FileViewer: " + name + ": " + e.getMessage());
		}
		return text.toString();
	}
}
