package com.Android.Afaria.applist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Images of the app list (category images, screenshots) kept as files in the files directory,
 * or read from the assets when fromAssets is set.
 */
public class ImageCache {

	// Store the stream under the given name, replacing an older copy.
	public static void saveImage(Context context, String name, InputStream stream) throws IOException {
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = stream.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	// Bounds of a stored image; throws when it is missing or is no image (not cached yet).
	public static BitmapFactory.Options readImageOptions(Context context, String name, boolean fromAssets)
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = open(context, name, fromAssets);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not an image: " + name);
		}
		return options;
	}

	// The stored image decoded with the given sample size.
	public static Drawable loadDrawable(Context context, String name, int sampleSize, boolean fromAssets)
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize < 1 ? 1 : sampleSize;
		InputStream in = open(context, name, fromAssets);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("Not an image: " + name);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	private static InputStream open(Context context, String name, boolean fromAssets) throws IOException {
		if (name == null) {
			throw new FileNotFoundException("No image name");
		}
		return fromAssets ? context.getAssets().open(name) : context.openFileInput(name);
	}
}
