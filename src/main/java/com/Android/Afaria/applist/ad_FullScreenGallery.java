/*
 * An activity that shows an app item's screenshots full screen in a Gallery, starting at a chosen
 * image. It reads "appListIndex" and "currentImage" from the intent extras, builds a full-screen
 * ScreenshotAdapter and releases its bitmaps in onDestroy.
 */
package com.Android.Afaria.applist;

import android.os.Bundle;
import android.widget.Gallery;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.R;

public class ad_FullScreenGallery extends AfariaBaseActivity
{
	private ScreenshotAdapter adapter = null;
	private Gallery gallery = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.ad_app_fullscreen_gallery );

		Bundle extras = getIntent().getExtras();
		int appPosition = extras.getInt("appListIndex", 0);
		AppListItem item = AppListManager.getItemAt(appPosition);
		// With no item the adapter stays null, so onDestroy skips the recycle.
		if (item == null)
		{
			onBackPressed();
			return;
		}
		// Defaults to 0 when the extra is missing.
		int currentImage = extras.getInt("currentImage");
		
		adapter = new ScreenshotAdapter( item, this, true );

		gallery = (Gallery) findViewById(R.id.ad_gallery2);
		gallery.setAdapter(adapter);
		gallery.setSelection(currentImage);

	}
	
	protected void onDestroy()
	{
		if (adapter != null)
			adapter.recycleBitmaps();
		super.onDestroy();
	}
}
