package com.Android.Afaria;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the client's screens: a screen may be the first code of its process to run (from a
 * notification or the recent tasks), so it makes sure the subsystems run before it reads any of
 * them.
 */
public class AfariaBaseActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AfariaMain.initSubsystems(this);
		super.onCreate(savedInstanceState);
	}
}
