package com.Android.Afaria;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the client's screens: makes sure the subsystems run, and keeps the count of resumed
 * screens behind {@link AfariaMain#isAppForeground()}.
 */
public class AfariaBaseActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AfariaMain.initSubsystems(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AfariaMain.activityResumed();
	}

	@Override
	protected void onPause()
	{
		AfariaMain.activityPaused();
		super.onPause();
	}
}
