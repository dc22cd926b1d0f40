package com.Android.Afaria.applist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a downloaded package file to the system installer.
 */
public class ApkInstaller
{
	public static final String AUTHORITY = "com.Android.Afaria.applist.apk";

	// Mode of the downloaded package file; on N and later other apps read it through ApkProvider,
	// before N the installer reads the file directly.
	public static int getFileMode()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE;
	}

	// Start the system installer for the package file at apkPath.
	public static void startDownload(Context context, String apkPath)
	{
		File file = new File(apkPath);
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build()
				: Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		DebugLogger.logDebug("Apps", "ApkInstaller: installing " + uri);
		context.startActivity(intent);
	}

	/**
	 * Serves the downloaded package files of the files directory, read only, to the installer.
	 */
	public static class ApkProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			String name = uri.getLastPathSegment();
			if (name == null || !name.startsWith("AfTmp_") || !name.endsWith(".apk")) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(getContext().getFilesDir(), name);
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri)
		{
			return "application/vnd.android.package-archive";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
