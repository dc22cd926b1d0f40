package com.Android.Afaria;

import android.os.Bundle;

/**
 * Base of screens that must not lose their work when the device turns. When the screen is made
 * again for a new orientation, the saved state carries the orientation it had under
 * "previousOrientation" (-1 or absent otherwise), so the screen can start over from its saved
 * state; {@link #lockOrientation(int)} keeps a screen in a given orientation.
 */
public class OrientationLockedActivity extends AfariaBaseActivity
{
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (isChangingConfigurations())
			outState.putInt("previousOrientation", getResources().getConfiguration().orientation);
	}

	/**
	 * Keeps the screen in the given orientation (a Configuration.ORIENTATION_* value).
	 */
	protected void lockOrientation(int configOrientation)
	{
		if (configOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else if (configOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
}
