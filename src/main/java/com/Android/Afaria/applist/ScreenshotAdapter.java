/*
 * Feeds an Android Gallery with screenshot bitmaps for one app item, as thumbnails or full screen.
 * The constructor takes the screenshots the ScreenshotLoader already has. In thumbnail mode it
 * passes itself as listener, so later screenshots arrive through onIconLoaded. Each screenshot's
 * source bitmap takes a slot in bitmaps at once, and a StoreIconTask is started for it. When the
 * task reports through onBitmapLoaded, the slot that still holds that source is swapped for the
 * result. recycleBitmaps releases every bitmap and cancels the tasks, and ad_FullScreenGallery
 * calls it from onDestroy.
 */
package com.Android.Afaria.applist;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.Android.Afaria.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScreenshotAdapter extends BaseAdapter implements AppListManager.AppListIconRequest, StoreIconTask.BitmapListener
{
	private final ScreenshotLoader loader = new ScreenshotLoader();
	private AppListItem appItem = null;
	private boolean fullScreen = false;
	/**
	 * Tasks in start order; index i matches taskBitmaps index i and the task id.
	 */
	private List<StoreIconTask> loadTasks = null;
	/**
	 * Index i holds the source bitmap of task i until its result arrives, then null.
	 */
	private List<Bitmap> taskBitmaps = null;
	/**
	 * Sorted app-list indexes of the screenshots delivered so far, used to choose where a new one
	 * is inserted.
	 */
	private List<Integer> loadedIndexes = null;
	private List<Bitmap> bitmaps = null;
	/**
	 * Replaced source bitmaps, held weakly and recycled in recycleBitmaps if still reachable.
	 */
	private List<WeakReference<Bitmap>> recycledBitmaps = null;
	private Context context = null;
	private Gallery gallery = null;
	private int backgroundResId = 0;
	private int maxItemHeight = 0;

	private final int screenWidth;
	private final int screenHeight;
	private final double thumbWidth;
	private final double thumbHeight;
	
	public ScreenshotAdapter(AppListItem appItem, Activity activity)
	{
		this(appItem, activity, false);
	}
	
	public ScreenshotAdapter(AppListItem appItem, Activity activity, boolean fullScreen)
	{
		this.appItem = appItem;
		this.fullScreen = fullScreen;
		this.context = activity;
		
		Display disp = activity.getWindowManager().getDefaultDisplay();
		
		screenWidth = disp.getWidth();
		screenHeight = disp.getHeight();
		
		// Portrait 1080x1920 gives 864 x 960 thumbnails; landscape 1920x1080 gives 960 x 864.
		thumbWidth = (screenHeight > screenWidth) ? (screenWidth * 0.8) : (screenWidth / 2.0);
		thumbHeight = (screenHeight > screenWidth) ? (screenHeight / 2.0) : (screenHeight * 0.8);
		
		loader.setContext(context);
		
		double targetWidth = fullScreen ? screenWidth : thumbWidth;
		double targetHeight = fullScreen ? screenHeight : thumbHeight;

		if (!fullScreen)
			gallery = (Gallery) activity.findViewById(R.id.ad_gallery1);

		// Full-screen mode passes no listener, so only screenshots that are already loaded are
		// shown.
		List<Drawable> list = loader.loadScreenshots(this.appItem, fullScreen ? null : this, targetWidth, targetHeight);

		if (list != null && list.size() > 0)
		{
			for (Drawable d : list)
			{
				addBitmap(d);
			}

			updateGalleryMargins();
		}

		TypedArray a = context.obtainStyledAttributes(R.styleable.ad_PicGallery);
		backgroundResId = a.getResourceId(R.styleable.ad_PicGallery_android_galleryItemBackground, 0);
		a.recycle();
	}

	public static class ScaledSize
	{
		public double width;
		public double height;
	}
		
	/**
	 * Takes the smaller of the two ratios so the result fits inside both bounds and keeps the
	 * aspect ratio. The +0.5 rounds when the caller truncates. For example, 400x800 into 864x960
	 * gives ratios 2.16 and 1.2, so the result is 480.5 x 960.5.
	 */
	public static ScaledSize computeScaledSize(final int originalWidth, final int originalHeight, final double targetWidth, final double targetHeight)
	{
		double scalePercentage = targetWidth / originalWidth;
		double scalePercentageY = targetHeight / originalHeight;
		
		scalePercentage = scalePercentage > scalePercentageY ? scalePercentageY : scalePercentage;
		
		ScaledSize ret = new ScaledSize();
		ret.width = originalWidth * scalePercentage + 0.5;
		ret.height = originalHeight * scalePercentage + 0.5;
		
		return ret;
	}

	private void addBitmap(Drawable d)
	{
		if (d != null)
		{
			if (bitmaps == null)
				bitmaps = new ArrayList<Bitmap>();
			// The task remembers this bitmap, so onBitmapLoaded can find and replace its slot.
			int position = bitmaps.size();
			Bitmap b = startThumbnailTask(d, position);
			bitmaps.add(b);
		}
	}

	private void insertBitmap(Drawable d, int index)
	{
		if (d != null)
		{
			if (bitmaps != null)
			{
				// Clamps the index so add() does not throw for a position past the end. If bitmaps
				// is still null, the drawable is dropped.
				if (index > bitmaps.size())
					index = bitmaps.size();
				Bitmap b = startThumbnailTask(d, index);
				bitmaps.add(index, b);
				updateGalleryMargins();
			}
		}
	}

	/**
	 * The task id is the task's index in taskBitmaps, not the slot in bitmaps, because inserts
	 * shift the slots. The task targets the larger thumbnail side, rounded (960 in the examples
	 * above). The drawable must be a BitmapDrawable or the cast throws. The source bitmap is
	 * returned so the slot holds it until the result replaces it.
	 */
	private Bitmap startThumbnailTask(Drawable d, int index)
	{
		if (d == null)
			return null;

		int targetThumbSize = (int)(0.5 +
				(thumbWidth > thumbHeight ? thumbWidth : thumbHeight));
		if (loadTasks == null)
		{
			loadTasks = new ArrayList<StoreIconTask>();
			taskBitmaps = new ArrayList<Bitmap>();
		}
		Bitmap source = ((BitmapDrawable) d).getBitmap();
		StoreIconTask task = new StoreIconTask(Integer.toString(taskBitmaps.size()), d,
				targetThumbSize, this);
		taskBitmaps.add(source);
		loadTasks.add(task);
		task.execute();


		return source;
	}

	public int getMaxBitmapWidth()
	{
		int maxWidth = 0;
		if (bitmaps != null && bitmaps.size() > 0)
		{
			for (Bitmap b : bitmaps)
			{
				if (b.getWidth() > maxWidth)
					maxWidth = b.getWidth();
			}
		}
		return maxWidth;
	}

	public void onIconLoaded(int appListIndex, Drawable icon)
	{
		if (loadedIndexes == null)
			loadedIndexes = new ArrayList<Integer>();

		loadedIndexes.add(appListIndex);
		Collections.sort(loadedIndexes);
		// For example, with {0, 3} loaded and 2 arriving, the sorted list is {0, 2, 3}, so
		// position 1 places screenshot 2 between 0 and 3.
		int position = loadedIndexes.lastIndexOf(appListIndex);

		if (bitmaps == null)
			bitmaps = new ArrayList<Bitmap>(appItem.mScreenshotDetails.size());

		insertBitmap(icon, position);

		notifyDataSetChanged();
	}

	public void onItemLoaded(int appListIndex, AppListItem newItem)
	{

	}

	public void onIconFailed(int appListIndex, Exception ex)
	{

	}

	@Override
	public void onBitmapLoaded(String id, Bitmap b)
	{
		// The id must parse to a known task whose bitmap is still in bitmaps. Otherwise the
		// result is dropped.
		if (id != null && b != null && bitmaps != null)
		{
			int position = -1;
			try
			{
				position = Integer.parseInt(id);
			}
			catch (NumberFormatException nfe)
			{
				System.gc();
				return;
			}
			
			if (taskBitmaps != null && position >= 0 && position < taskBitmaps.size())
				position = bitmaps.indexOf(taskBitmaps.set(position, null));
			else
				position = -1;

			if (position < 0 || position >= bitmaps.size())
			{
				System.gc();
				return;
			}
			Bitmap oldBitmap = bitmaps.set(position, b);
			notifyDataSetChanged();
			// The replaced bitmap is not recycled here. It is only tracked so recycleBitmaps can
			// release it later.
			if (oldBitmap != b)
			{
				if (recycledBitmaps == null)
					recycledBitmaps = new ArrayList<WeakReference<Bitmap>>();
				
				recycledBitmaps.add(new WeakReference<Bitmap>(oldBitmap));
				
				System.gc();
			}			
			return;
		}
		
		System.gc();
	}

	public void updateGalleryMargins()
	{
		// Acts only in landscape, with at least one item and a gallery, which means thumbnail
		// mode. The left margin becomes dimen left_margin minus (screenWidth - widest bitmap). For
		// example, 1920 wide, widest 960 and a 16 px margin give -944. Any exception is ignored.
		if (screenWidth > screenHeight && getCount() >= 1 && gallery != null)
		{
			// in landscape, shift the gallery so items can fill the horizontal space
			try
			{
				int bitmapWidth = getMaxBitmapWidth();
				if (bitmapWidth > 0)
				{
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
					params.setMargins(
						(int)gallery.getResources().getDimension(R.dimen.left_margin) - (screenWidth - bitmapWidth)
						, params.topMargin
						, params.rightMargin
						, params.bottomMargin);
				}
			} catch (Exception e) { /* ignore */ } 
		}
	}

	/**
	 * Releases the current bitmaps, then the replaced ones, then cancels the pending tasks.
	 * Afterwards getCount returns 0 and results that still arrive are dropped, since bitmaps is
	 * null.
	 */
	public void recycleBitmaps()
	{
		if (bitmaps != null)
		{
			for (Bitmap b : bitmaps)
			{
				if (b != null && !b.isRecycled())
					b.recycle();
			}
			bitmaps = null;
			System.gc();
		}
		
		if (recycledBitmaps != null)
		{
			for (WeakReference<Bitmap> wb : recycledBitmaps)
			{
				if (wb == null)
					continue;
				Bitmap b = wb.get();
				if (b != null && !b.isRecycled())
					b.recycle();
			}
			
			recycledBitmaps = null;
			System.gc();
		}

		if (loadTasks != null)
		{
			for (StoreIconTask t : loadTasks)
			{
				if (t != null)
					t.cancel(true);
			}
			loadTasks = null;
			taskBitmaps = null;
			System.gc();
		}
	}

	public int getCount()
	{
		if (bitmaps == null)
			return 0;
		return bitmaps.size();
	}

	public Object getItem(int position)
	{
		return position;
	}

	/**
	 * Negative ids tell the cases apart: -3 means no list, -2 a negative position, and -1 a
	 * position past the end.
	 */
	public long getItemId(int position)
	{
		if (bitmaps == null)
			return -3;
		else if (position < 0)
			return -2;
		else if (position >= getCount())
			return -1;
		return position;
	}

	/**
	 * Returns null for an out-of-range position or an empty slot. In thumbnail mode each view
	 * takes its bitmap's size, and the parent's minimum height only grows to the tallest bitmap
	 * seen so far.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int count = getCount();
		Object obj = null;
		if (bitmaps != null && position >= 0 && position < count)
			obj = bitmaps.get(position);
		if (obj == null)
		{
			return null;
		}
		
		// A recycled view is reused only if it is an ImageView. The inflated layout is cast to
		// ImageView, so its root must be one.
		View result = (convertView instanceof ImageView) ? convertView : null;
		if (result == null)
			result = LayoutInflater.from(context).inflate(R.layout.ad_gallery_thn, null);
		
		ImageView thumb = (ImageView) result;
		Bitmap bitmap = (Bitmap) obj;
		thumb.setImageBitmap(bitmap);

		if (fullScreen)
		{
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumb.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			thumb.setBackgroundColor(0xFF000000);
		}
		else
		{
			int imageHeight = bitmap.getHeight();
			thumb.setLayoutParams(new Gallery.LayoutParams(bitmap.getWidth(), imageHeight));
			if (imageHeight > maxItemHeight)
			{
				parent.setMinimumHeight(imageHeight);
				parent.requestLayout();
				maxItemHeight = imageHeight;
			}

			thumb.setBackgroundResource(backgroundResId);
		}
		
		return result;
	}
}
