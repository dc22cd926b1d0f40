package com.Android.Afaria.remote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

/**
 * Hands the seed data url of a managed app (a type-16 url of the package list) to that app. The
 * app list inserts rows {packagename, seeddataurl}; they are kept in SharedPreferences, and a
 * query answers the calling app with its own row only.
 */
public class SharedPrefsContentProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.Android.Afaria.remote.SharedPrefsContentProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/seeddata");
	public static final String PACKAGE_NAME = "packagename";
	public static final String SEED_DATA_URL = "seeddataurl";
	private static final String PREFS_NAME = "SeedDataUrls";

	private SharedPreferences prefs()
	{
		return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String packageName = values.getAsString(PACKAGE_NAME);
		String url = values.getAsString(SEED_DATA_URL);
		if (packageName == null || url == null) {
			return null;
		}
		prefs().edit().putString(packageName, url).apply();
		return Uri.withAppendedPath(CONTENT_URI, packageName);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(new String[] { PACKAGE_NAME, SEED_DATA_URL });
		String caller = getCallingPackage();
		for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
			// Other apps see only their own url; this app sees all.
			if (caller == null || caller.equals(getContext().getPackageName())
					|| caller.equals(entry.getKey())) {
				cursor.addRow(new Object[] { entry.getKey(), entry.getValue() });
			}
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String packageName = uri.getLastPathSegment();
		if (packageName == null || !prefs().contains(packageName)) {
			return 0;
		}
		prefs().edit().remove(packageName).apply();
		return 1;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return insert(uri, values) == null ? 0 : 1;
	}

	@Override
	public String getType(Uri uri)
	{
		return "vnd.android.cursor.item/vnd." + AUTHORITY;
	}
}
