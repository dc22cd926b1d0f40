package com.Android.Afaria;

import android.app.Application;

/**
 * Starts the subsystems before any receiver, service or screen of the process runs, since some
 * of them read the application context in static initialisers.
 */
public class AfariaApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		AfariaMain.initSubsystems(this);
	}
}
