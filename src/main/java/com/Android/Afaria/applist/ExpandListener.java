package com.Android.Afaria.applist;

import android.view.View;

/**
 * Told when an ad_ExpandablePanel opens or closes.
 */
public interface ExpandListener
{
	public abstract void onExpand(View handle, View content);
	public abstract void onCollapse(View handle, View content);
}
