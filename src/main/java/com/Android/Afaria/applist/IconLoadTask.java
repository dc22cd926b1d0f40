/*
 * Loads the icon of an app-store item in the background and hands it to the caller on the UI
 * thread. doInBackground passes its arguments to loadIcon, which expects the icon URL first and a
 * size word second, returns null for non-store items, tries a previously saved icon file when the
 * item has a remote icon, and otherwise downloads the image. onPostExecute stores any result in
 * the shared cache entry, reports it through the callback, and sets the entry's level to 1 even
 * when loading failed.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class IconLoadTask extends AsyncTask<String, Integer, Drawable>
{
	public interface IconCallback
	{
		void onIconReady(String appId, Drawable drawable);
	}

	private final IconCallback listener;
	private final Context context;
	private final AppListItem item;
	private final AppIconLoader.IconCacheEntry holder;

	public IconLoadTask(Context context,
						AppListItem item,
						AppIconLoader.IconCacheEntry holder,
						IconCallback listener)
	{
		this.listener = listener;
		this.context = context;
		this.item = item;
		this.holder = holder;
	}

	private static String applyIconSize(String url, boolean large)
	{
		// Example: with large false, "...=w300" becomes "...=w65".
		return url.replace("=w300", large
			? "=w124"
			: "=w65");
	}

	private Drawable decodeFile(String name) throws IOException
	{
		InputStream in = context.openFileInput(name);
		try {
			// createFromStream yields null for undecodable data; the finally closes the stream on
			// every path.
			return Drawable.createFromStream(in, "src");
		} finally {
			in.close();
		}
	}

	protected Drawable loadIcon(String ... strings)
	{
		if (!item.mAppStore)
			return null;
		boolean large = strings[1].equals("large");
		if (context != null && AppIconLoader.hasRemoteIcon(item)) {
			try {
				Drawable drawable = decodeFile(AppIconLoader.iconFileName(item, large));
				if (drawable != null)
					return drawable;
				// A saved file that no longer decodes is deleted before downloading again.
				context.deleteFile(AppIconLoader.iconFileName(item, large));
			} catch (Exception exception) {
				// fall through
			}
		}

		// A protocol-relative URL such as "//host/icon" gets "http:" prepended.
		String iconUrl = (strings[0].startsWith("//") ? "http:" : "") + strings[0];

		try {
			if (iconUrl.indexOf("=w300") != -1)
				iconUrl = applyIconSize(iconUrl, large);

			URL url = new URL(iconUrl);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);

			InputStream stream = (InputStream) connection.getContent();

			if (AppIconLoader.hasRemoteIcon(item)) {
				AppIconLoader.saveStream(context, AppIconLoader.iconFileName(item, large), stream);
				return decodeFile(AppIconLoader.iconFileName(item, large));
			}

			// The temp file lives in the files directory so its bare name works with saveStream
			// and openFileInput.
			File tmp = File.createTempFile("AfTmp_", ".tmp", context.getFilesDir());
			String tmpName = tmp.getName();
			AppIconLoader.saveStream(context, tmpName, stream);
			Drawable drawable = decodeFile(tmpName);
			tmp.delete();
			return drawable;
		} catch (Exception exception) {
			DebugLogger.logError("Apps", "DownloadPlayIconTask Exception: " + exception.getMessage());
		}

		return null;
	}

	protected void onProgressStep(Integer... values)
	{
	}

	protected void onIconLoaded(Drawable drawable)
	{
		if (drawable != null) {
			holder.drawable = drawable;
			listener.onIconReady(item.mApplicationId, drawable);
		}
		holder.level = 1;
	}

	@Override
	protected Drawable doInBackground(String[] strings)
	{
		return loadIcon(strings);
	}

	@Override
	protected void onProgressUpdate(Integer [] values)
	{
		onProgressStep(values);
	}

	@Override
	protected void onPostExecute(Drawable drawable)
	{
		onIconLoaded(drawable);
	}
}
