/*
 * Callbacks a TEM host service supplies: mode, handler, and enable and disable hooks.
 */
package com.Android.Afaria.tem;

import android.os.Handler;

public interface MonitorHost {

	public int getMode();

	public Handler getHandler();

	public void onEnable();

	public void onDisable();
}
