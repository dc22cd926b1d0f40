/*
 * Static helpers that fill an app list cell's views from an AppListItem and make scaled, sharpened
 * icon bitmaps. bindIcon loads the icon through AppListManager, choosing the app-store loader by
 * mAppStore, shows it or a default icon, and may start a StoreIconTask. toScaledBitmap turns any
 * drawable into a bitmap, enlarges it only when the rounded scale factor reaches 2, then sharpens
 * it; a cancelled StoreIconTask makes sharpen return null.
 */
package com.Android.Afaria.applist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Android.Afaria.R;

public class ViewHelper
{
	private static Bitmap scaleBitmap(Bitmap bitmap, int bounds, StoreIconTask task)
	{
		return scaleBitmapTo(bitmap, bounds, task, false);
	}

	private static Bitmap scaleBitmapTo(Bitmap bitmap, int bounds, StoreIconTask task, boolean supersize)
	{
		if (bitmap == null)
			return bitmap;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int side = width > height ? width : height;
		// Example: a 48 px icon with bounds 96 gives scale 2.0, rounding to 2, so it is scaled;
		// with bounds 64 the scale 1.33 rounds to 1 and null is returned unless supersize is set.
		float scale = bounds / (float) side;
		double optimalScale = 0.5 + scale;
		optimalScale = (int) optimalScale;
		if (supersize || (int) optimalScale >=  2) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			Bitmap sharp = sharpen(scaled, task);
			// createBitmap can return the input itself, which must not be recycled; the sharpened
			// copy is a separate bitmap.
			if (scaled != bitmap) {
				scaled.recycle();
			}
			return sharp;
		}
		return null;
	}

	private static final int sharpenKernel[][] = {
		{0, -1, 0},
		{-1, 5, -1},
		{0, -1, 0}
	};

	private static Bitmap sharpen(Bitmap bitmap, StoreIconTask task)
	{
		Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		if (task != null && task.isCancelled()) {
			newBitmap.recycle();
			return null;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// Only interior pixels are computed; the one-pixel border of newBitmap is never written.
		for (int i = 1; i <= width - 2; i++) {
			for (int j = 1; j <= height - 2; j++) {
				int pix[][] = new int[3][3];
				for (int k = 0; k < pix.length; k++) {
					for (int l = 0; l < pix[k].length; l++) {
						// k steps along x and l along y; the kernel is symmetric, so the
						// transposed indexing gives the same sum.
						pix[k][l] = bitmap.getPixel(i - 1 + k, j - 1 + l);
					}
				}
				if (task != null && task.isCancelled()) {
					newBitmap.recycle();
					return null;
				}
				int newAlpha = 0,
					newRed = 0,
					newGreen = 0,
					newBlue = 0;
				// Center weight 5 minus four neighbours sums to 1, so flat areas keep their value;
				// center 100 with neighbours 80 gives 500 - 320 = 180.
				for (int k = 0; k < sharpenKernel.length; k++) {
					for (int l = 0; l < sharpenKernel[k].length; l++) {
						newAlpha += Color.alpha(pix[k][l]) * sharpenKernel[k][l];
						newRed += Color.red(pix[k][l]) * sharpenKernel[k][l];
						newGreen += Color.green(pix[k][l]) * sharpenKernel[k][l];
						newBlue += Color.blue(pix[k][l]) * sharpenKernel[k][l];
					}
				}
				if (task != null && task.isCancelled()) {
					newBitmap.recycle();
					return null;
				}
				// Edges can push sums outside 0..255, so each channel is clamped.
				if (newAlpha < 0) newAlpha = 0;
				else if (newAlpha > 255) newAlpha = 255;
				if (newRed < 0) newRed = 0;
				else if (newRed > 255) newRed = 255;
				if (newGreen < 0) newGreen = 0;
				else if (newGreen > 255) newGreen = 255;
				if (newBlue < 0) newBlue = 0;
				else if (newBlue > 255) newBlue = 255;

				newBitmap.setPixel(i, j, Color.argb(newAlpha, newRed, newGreen, newBlue));
			}
		}
		return newBitmap;
	}

	public static Bitmap toScaledBitmap(Drawable drawable, int bounds, StoreIconTask task)
	{
		Bitmap result;
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable's own bitmap is used directly; other drawables are drawn into a new
			// ARGB_8888 bitmap of their intrinsic size.
			result = ((BitmapDrawable) drawable).getBitmap();
		} else {
			result = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(result);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return scaleBitmap(result, bounds, task);
	}

	public static void bindAppName(View view, int id, AppListItem item)
	{
		((TextView) view.findViewById(id)).setText(item.mDispName);
	}

	public static void bindIcon(View view, int id, AppListItem item,
			AppListManager.AppListIconCallback appListIconCallback,
			IconLoadTask.IconCallback iconLoadCallback,
			StoreIconTask.BitmapListener callback, int iconSize)
	{
		Drawable drawable;

		if (item.mAppStore) {
			drawable = AppListManager.loadIconForAppStore(item,
					view.getResources(), iconLoadCallback);
		} else {
			// A non-store item without an icon URI returns without touching the ImageView.
			if (item.mIconURI == null || item.mIconURI.length() == 0)
				return;
			drawable = AppListManager.loadIcon(item, view.getResources(),
					appListIconCallback);
		}
		boolean defaultIcon;

		// Falls back to the default icon when nothing is loaded yet. No StoreIconTask runs for the
		// default icon or when iconSize is -1.
		if (drawable == null) {
			drawable = view.getResources().getDrawable(R.drawable.default_icon);
			defaultIcon = true;
		} else {
			defaultIcon = false;
		}

		if (drawable != null) {
			((ImageView) view.findViewById(id)).setImageDrawable(drawable);
			// StoreIconTask is given the shown drawable, iconSize and callback.
			if (iconSize != -1 && !defaultIcon)
				new StoreIconTask(item.mApplicationId, drawable, iconSize, callback).execute(new Void[0]);
		}
	}

	public static void bindCategories(View view, int id, AppListItem item)
	{
		((TextView) view.findViewById(id)).setText(item.mCategoryDisplay);
	}

	/**
	 * Label text is the play_store string for app-store items, else the enterprise string.
	 */
	public static void bindType(View view, int id, AppListItem item)
	{
		((TextView) view.findViewById(id))
				.setText(item.mAppStore
						? (view.getContext().getString(R.string.play_store))
						: (view.getContext().getString(R.string.enterprise)));
	}
}
