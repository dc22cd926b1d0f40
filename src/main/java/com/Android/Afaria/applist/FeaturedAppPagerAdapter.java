/*
 * Lays out the featured app list as ViewPager pages, each page one table row of app tiles. The
 * constructor measures the screen in dp, picks large, medium or small tiles and how many fit per
 * page, and enlarges the pager and margins to match. Items stay empty until refresh runs
 * reloadAppList. instantiateItem then inflates tiles, tags each with a TileTag and records it in
 * tileViews by item index. The icon and item callbacks find tiles in tileViews through those tags
 * and destroyItem drops a page's tiles again.
 */
package com.Android.Afaria.applist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.Android.Afaria.R;

import java.util.ArrayList;
import java.util.List;

public class FeaturedAppPagerAdapter extends PagerAdapter implements
		AppListManager.AppListIconCallback, StoreIconTask.BitmapListener, IconLoadTask.IconCallback
{
    /**
     * Tiles in display order; the item at index i is drawn on page i / tilesPerPage.
     */
    private final ArrayList<AppListItem> items = new ArrayList<AppListItem>();
    /**
     * Tiles of the pages currently instantiated, keyed by index into items; the icon callbacks
     * scan only these.
     */
    private final SparseArray<View> tileViews = new SparseArray<View>();
    /**
     * How many more getItemPosition calls answer POSITION_NONE; only refresh raises it.
     */
    private int pendingRefreshes = 0;

	private int tilesPerPage = 0;

	// Tile layout
	private ETileSize tileSize = ETileSize.eLarge;
    /**
     * These defaults are overwritten in every constructor branch, and the final values are pixels.
     */
    private int tileSideMargin = 5;
    private int tileTopMargin = 10;
    
    private int tileWidth = 105;
    private int iconSize = 50;
    private int rowSpacing = 2;
	private int pageGap = 5;
    
    
    // Types
    public static class TileTag
    {
    	/**
    	 * Matches a tile to the onBitmapLoaded, onIconReady and onItemLoaded callbacks.
    	 */
    	public String applicationId;
    	/**
    	 * Index of the item in the full list from AppListManager.getAppList, as counted in
    	 * reloadAppList.
    	 */
    	public int recordIndex;
    	/**
    	 * True once onBitmapLoaded has placed a bitmap here, so only bitmaps set by that method
    	 * get recycled when replaced.
    	 */
    	public boolean imageLoaded;
    	
    	/**
    	 * List position recorded by onItemLoaded and matched by onIconLoaded; set to -1 once an
    	 * icon is handed on, so later calls with that position skip the tile.
    	 */
    	public int position;
    }
    
    /**
     * Chooses the tile layout inflated in instantiateItem; the constructor picks the largest size
     * that fits.
     */
    private enum ETileSize
    {
    	eSmall,
    	eMedium,
    	eLarge
    }
    
    // Public Methods
    public FeaturedAppPagerAdapter(Activity activity, ViewPager pager, 
    		RelativeLayout tileContainer, TextView featuredHeader)
    {
    	// Pixels per dp; turns screen pixels into dp here and dp margins back into pixels below.
    	double density = activity.getResources().getDisplayMetrics().density;
    	
    	Display display = activity.getWindowManager().getDefaultDisplay();
    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	display.getMetrics(displayMetrics);
    	
    	double dpHeight = displayMetrics.heightPixels / density;
    	double dpWidth = displayMetrics.widthPixels / density;
    	
    	// Shorter side in dp, so the first fit test gives the same tile size in either
    	// orientation. Example: 800x1280 px at density 2 is 400x640 dp, so minSize is 400.
    	double minSize = (dpHeight > dpWidth) ? dpWidth : dpHeight;

    	// Side margin and row spacing in dp for the chosen tile size
    	double sideMarginDp;
    	double rowSpacingDp;
    			
    	this.tileSize = ETileSize.eLarge;
    	// Check how many large tiles will fit
    	this.tilesPerPage = (int) ((minSize - 18) / 335);
    	
    	// Large tiles need at least two across the shorter side.
    	if (this.tilesPerPage >= 2)
    	{
    		// Make sure width permits using large tiles
        	this.tilesPerPage = (int) ((dpWidth - 18) / 335); 
    		
    		ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
    		// Doubling here and the 1.5 scaling below need a fixed pixel height, as the negative
    		// MATCH_PARENT and WRAP_CONTENT constants do not scale.
    		layoutParams.height *= 2;
        	pager.setLayoutParams(layoutParams);

        	rowSpacingDp = 4.0;
        	// Text width in pixels: each tile's dp share less 120 dp, times density, less 0.5,
        	// then truncated, so it rounds down.
        	this.tileWidth = (int) (((((dpWidth - 18) / this.tilesPerPage) - 120.0) * density) - 0.5);
        	// Icon side rounded to the nearest pixel.
        	this.iconSize  = (int) ((75 * density) + 0.5);
        	sideMarginDp = 5.0;
    	}
    	else
    	{
    		// Check how many medium tiles will fit
    		this.tileSize = ETileSize.eMedium;
        	// For minSize 400: (400 - 13.5) / 252 = 1, so medium is rejected too.
        	this.tilesPerPage = (int) ((minSize - 13.5) / 252);
	    	if (this.tilesPerPage >= 2)
	    	{
	    		// Make sure width permits using medium tiles
	    		this.tilesPerPage = (int) ((dpWidth - 13.5) / 252);
	    		
	    		ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
	    		layoutParams.height = (int) ((layoutParams.height * 1.5) + 0.5);
	        	pager.setLayoutParams(layoutParams);
	        	
	    		rowSpacingDp = 3.0;
        		this.tileWidth = (int) (((((dpWidth - 13.5) / this.tilesPerPage) - 90.0) * density) - 0.5);
				this.iconSize  = (int) ((75 * density) + 0.5);
	    		sideMarginDp = 3.75;
	    	}
	    	else	
	    	{
	    		// This is the very small case ... place small tiles
	    		this.tileSize = ETileSize.eSmall;
	    		// For a 400 dp width: (400 - 9) / 168 = 2 tiles.
	    		this.tilesPerPage = (int) ((dpWidth - 9) / 168);
	    		
	    		// Use at least two small tiles when the width exceeds 252dp
	    		if ((this.tilesPerPage < 2) && (dpWidth > 252))
	    			this.tilesPerPage = 2;
	    		
        		// Two tiles on 400 dp at density 2: ((391 / 2) - 60) * 2 - 0.5 = 270.5, truncated
        		// to 270 px.
        		this.tileWidth = (int) (((((dpWidth - 9) / this.tilesPerPage) - 60.0) * density) - 0.5);
				this.iconSize  = (int) ((50 * density) + 0.5);
	    		sideMarginDp = 2.5;
	    		rowSpacingDp = 2.0;
	    	}	
    	}
    	
    	this.tileSideMargin = (int) (sideMarginDp * density + 0.5);
    	// Top margin is twice the side margin: 2.5 dp at density 2 gives a side of 5 px and a top
    	// of 10 px.
    	this.tileTopMargin = (int) (sideMarginDp * 2.0 * density + 0.5);
		this.pageGap = 2 * this.tileSideMargin;
    	this.rowSpacing = (int) (rowSpacingDp * density + 0.5);
    	
    	ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
    	// instantiateItem puts tileTopMargin above and below each tile, so the pager grows by
    	// both.
    	layoutParams.height += this.tileTopMargin * 2;
    	pager.setLayoutParams(layoutParams);
    	
    	// The header gets the same left padding as the container while its other paddings are
    	// kept.
    	tileContainer.setPadding(this.tileSideMargin, 0, this.tileSideMargin, 0);
    	featuredHeader.setPadding(
    			this.tileSideMargin, 
    			featuredHeader.getPaddingTop(), 
    			featuredHeader.getPaddingRight(), 
    			featuredHeader.getPaddingBottom());
    }
    
	
    // Overrides
    @Override
	public int getCount()
	{
		if (this.items.size() == 0)
			return 0;
		
		// Ceiling division: 5 items at 2 per page give 2 full pages plus 1, so 3.
		return ((this.items.size() % this.tilesPerPage) > 0) ? ((this.items.size() / this.tilesPerPage) + 1) : (this.items.size() / this.tilesPerPage);
	}

    @Override
    public int getItemPosition(Object object) 
    {
    	// PagerAdapter's default answer is POSITION_UNCHANGED, so pages are kept unless a refresh
    	// is pending.
    	int position = super.getItemPosition(object);

        // Each pending refresh is used up by one call, making ViewPager destroy and rebuild that
        // page.
        if (this.pendingRefreshes > 0) 
        {
            this.pendingRefreshes--;
            position = POSITION_NONE;
        }

        return position;
    }

    @Override
	public Object instantiateItem(View pager, int position)
	{
		//
		// Create a table for the page
		//
		LayoutInflater layoutInflater = (LayoutInflater) pager.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableLayout tableLayout = (TableLayout) layoutInflater.inflate(R.layout.app_tile_host, null);

		// Create a TableRow
		TableRow tableRow = new TableRow(pager.getContext());

		// Now iterate through items we have
		int startIndex = position * this.tilesPerPage;
		// Whether the page holds a full set; with 5 items at 2 per page, page 2 needs 6 and is not
		// full.
		boolean fillsRow = (((position + 1) * this.tilesPerPage) <= this.items.size());
		for (int i = 0; (i < this.tilesPerPage) && (startIndex < this.items.size()); i++, startIndex++)
		{
			AppListItem item = this.items.get(startIndex);

			View appTileView = null;
			switch (this.tileSize)
			{
				case eSmall:
					appTileView = layoutInflater.inflate(R.layout.app_tile_var, null);
					break;
					
				case eMedium:
					appTileView = layoutInflater.inflate(R.layout.app_medium_tile_var, null);
					break;
					
				case eLarge:
					appTileView = layoutInflater.inflate(R.layout.app_large_tile_var, null);
					break;					
			}
			
	        // Set the width of the text view
	        LinearLayout textContainer = (LinearLayout) appTileView.findViewById(R.id.app_tile_text_container);
	        LinearLayout.LayoutParams paramsup = (LinearLayout.LayoutParams)textContainer.getLayoutParams();
	        paramsup.width = this.tileWidth;
	        textContainer.setLayoutParams(paramsup);
	        
	        // Save view for later icon retrieval
	        this.tileViews.put(startIndex, appTileView);
	        
			// The tag sits on the tile root under the image id key, and every lookup in this class
			// reads it back the same way.
			TileTag tag = createTag(appTileView, R.id.app_tile_image);
			tag.applicationId = item.mApplicationId;
			tag.recordIndex = item.mAppRecords.get(0);
			// Starts false so the first bitmap from onBitmapLoaded does not recycle whatever the
			// tile showed before.
			tag.imageLoaded = false;
			// The tag and tileViews entry are set before this call so the icon callbacks can find
			// the tile; the adapter serves as all three callback types.
			ViewHelper.bindIcon(appTileView, R.id.app_tile_image, item, this, this, this, this.iconSize);
			ViewHelper.bindAppName(appTileView, R.id.app_tile_app_name, item);
			ViewHelper.bindCategories(appTileView, R.id.app_tile_categories, item);
			ViewHelper.bindType(appTileView, R.id.app_tile_type, item);
			// Installing tiles show the progress bar, a half-transparent icon and the installing
			// label in place of categories, the same state refreshInstallState sets.
			if(item.mInstalling){
				ProgressBar pbr = (ProgressBar) appTileView.findViewById(R.id.app_tile_progressbar);
				TextView categories = (TextView) appTileView.findViewById(R.id.app_tile_categories);
				TextView installingView = (TextView) appTileView.findViewById(R.id.app_tile_installing);
				ImageView iv = (ImageView) appTileView.findViewById(R.id.app_tile_image);
				pbr.setVisibility(View.VISIBLE);
				iv.setAlpha(0.5f);
				categories.setVisibility(View.GONE);
				installingView.setVisibility(View.VISIBLE);
			}
			//
			// Put the tile view in a spot in the row.  Tiles of a full row
			// share the row width equally.
			//
			TableRow.LayoutParams params;
			// Full rows use width 0 with weight 1 so tiles share the row equally; a short last row
			// keeps tiles at their own width.
			if (fillsRow)
				params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT,
						// The weight
						1.0f);
			else
				params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = this.tileTopMargin;
			params.topMargin = this.tileTopMargin;
			params.leftMargin = this.tileSideMargin;
			params.rightMargin = this.tileSideMargin;
			
			tableRow.addView(appTileView, params);
		}

		// Add the table to ourself
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
				// Make the width the whole page.
				TableLayout.LayoutParams.MATCH_PARENT,
				// Make the height only what was needed by all tiles.
				TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(tableRow, tableParams);

		// Finally, add the new page to the pager
		((ViewPager) pager).addView(tableLayout, 0);

		// The table is the page key, which isViewFromObject compares by identity.
		return tableLayout;
	}
	
	/**
	 * Finds the tile whose tag position equals the given position, as set by onItemLoaded, and
	 * hands the icon to StoreIconTask for scaling; only the first match is used.
	 */
	@Override
    public void onIconLoaded(int position, Drawable icon)
    {
        if (this.tileViews == null)
        {
        	System.gc();
	        return;
        }
        
        for (int i = 0; i < this.tileViews.size(); i++) 
        {
		    int key = this.tileViews.keyAt(i);
		    View view = this.tileViews.get(key);
		    if (applyIconToTile(position, icon, view, R.id.app_tile_image))
		       	break;	// Save you a tree and get out of the loop if item found
        }
    }

    /**
     * Records the list position on the first tile with this item's app id, so a later onIconLoaded
     * for that position reaches it; this call must come first.
     */
    @Override
	public void onItemLoaded(int position, AppListItem item)
	{
		if (this.tileViews == null) 
		{
			System.gc();
			return;
		}

		for (int i = 0; i < this.tileViews.size(); i++) 
    	{
		    int key = this.tileViews.keyAt(i);
		    View view = this.tileViews.get(key);
		    if (updateTagPosition(view, R.id.app_tile_image, position, item))
		       	break;
    	}
	}

	/**
	 * Failures are ignored and the tile keeps its current image.
	 */
	@Override
    public void onIconFailed(int position, Exception e)
    {
		// Do nothing for now
    }
    
    public void refresh(Context context)
    {
        // Every getItemPosition call made while notifyDataSetChanged runs forces a rebuild.
        this.pendingRefreshes = Integer.MAX_VALUE;
        // Items are reloaded before notifying so getCount and instantiateItem see the new list.
        reloadAppList();

    	//
        // This will force a refresh
        //
        notifyDataSetChanged();
        // Reset so later getItemPosition calls keep pages again.
        this.pendingRefreshes = 0;
    }

	/**
	 * Removes the page and its tiles' tileViews entries: page 1 at 3 per page clears keys 3, 4 and
	 * 5; keys with no entry stay as they are.
	 */
	@Override
	public void destroyItem(View pager, int position, Object page)
	{
		((ViewPager) pager).removeView((View) page);
		for (int i = 0; i < this.tilesPerPage; i++)
			this.tileViews.remove(this.tilesPerPage * position + i);
	}

	/**
	 * Puts a finished bitmap on the first tile with this app id; a null bitmap is ignored.
	 */
	@Override
	public void onBitmapLoaded(String applicationId, Bitmap bitmap)
	{
		if ((this.tileViews == null) || (bitmap == null))
		{
			System.gc();
			return;
		}

		for (int i = 0; i < this.tileViews.size(); i++) 
    	{
		    int key = this.tileViews.keyAt(i);
		    View view = this.tileViews.get(key);
		    TileTag tag = (TileTag) view.getTag(R.id.app_tile_image);
		    if ((tag != null) && (tag.applicationId.equals(applicationId)))
		    {
		    	ImageView imageView = (ImageView) view.findViewById(R.id.app_tile_image);
		    	
		    	// Recycle the previous image
		    	Drawable oldDrawable = imageView.getDrawable();
		    	// The view is cleared before the old bitmap is recycled so it never draws a
		    	// recycled bitmap.
		    	imageView.setImageDrawable(null);
		    	if ((oldDrawable instanceof BitmapDrawable) && (tag.imageLoaded))
			    	((BitmapDrawable)oldDrawable).getBitmap().recycle();
		    	
		    	imageView.setImageBitmap(bitmap);

		    	tag.imageLoaded = true;
		    	// Clears the position so onIconLoaded no longer matches this tile.
		    	tag.position = -1;
		    	
		    	System.gc();
			    	
		       	break;	// Save you a tree and get out of the loop if item found
		    }
    	}
    }
	
	/**
	 * Like onIconLoaded, but matches the tile by app id instead of position.
	 */
	@Override
	public void onIconReady(String applicationId, Drawable icon)
	{
        if (this.tileViews == null)
        {
        	System.gc();
	        return;
        }
        
        for (int i = 0; i < this.tileViews.size(); i++) 
        {
		    int key = this.tileViews.keyAt(i);
		    View view = this.tileViews.get(key);
		    TileTag tag = (TileTag) view.getTag(R.id.app_tile_image);
			if((tag != null) && tag.applicationId.equals(applicationId))
			{
				// Need to process icon into larger icon
				new StoreIconTask(applicationId, icon, this.iconSize, this).execute();
				
				tag.position = -1;
				break;
			}
        }		
	}

	@Override
	public boolean isViewFromObject(View pager, Object page)
	{
	    return pager == (View) page;
	}

	/**
	 * Nothing is saved, so pages are rebuilt from items after a restore.
	 */
	@Override
	public Parcelable saveState()
	{
		// We have no state to save
	    return null;
	}
	
	
	// Public methods
	public int getRecordIndex(View appTileView)
	{
		// Reads the tag createTag stored; a view without one gives -1.
		TileTag tag = (TileTag) appTileView.getTag(R.id.app_tile_image);
		if (tag != null)
			return tag.recordIndex;
		
		return -1;
	}
	
	/**
	 * Pixels, rounded from the dp row spacing chosen for the tile size.
	 */
	public int getRowSpacing()
	{
		return this.rowSpacing;
	}
	
	public int getPageGap()
	{
		return this.pageGap;
	}
	
	// Private methods	
	private void reloadAppList()
    {
        // Cleared first, so a null list leaves no pages.
        this.items.clear();

        List<AppListItem> list = AppListManager.getAppList();
        if (list == null)
            return;
        
        // Counts every entry, skipped ones included, so each kept item records its index in the
        // full list.
        int index = 0;
        for (AppListItem item : list)
        {
        	// Keeps items not of type 1 whose attributes have bit 0x40 set; 0x41 passes, 0x01 does
        	// not.
        	if ((item.mItemType != 1) && ((item.mAttributes & 0x40) == 0x40))
        	{
        		// Replaces the item's records with one entry, its list index, later read as
        		// TileTag.recordIndex.
        		item.mAppRecords = new ArrayList<Integer>();
	            item.mAppRecords.add(index);

	            this.items.add(item);
        	}
        	
            index++;
        }
        
        // If there are no featured, show everything
        if (this.items.size() == 0)
        {
        	// The fallback pass restarts the count and keeps every item not of type 1.
        	index = 0;
            for (AppListItem item : list)
            {
            	if (item.mItemType != 1)
            	{
	        		item.mAppRecords = new ArrayList<Integer>();
		            item.mAppRecords.add(index);
		
		            this.items.add(item);	
            	}
            	
                index++;
            }        	
        }
    }

	// Tag methods
	private TileTag createTag(View view, int resourceId) 
	{
		TileTag tag = new TileTag();
		view.setTag(resourceId, tag);

		return tag;
	}

	
	// Icon load/save methods
	private boolean applyIconToTile(int position, Drawable icon, View view, int resourceId) 
	{
		boolean success = false;

		TileTag tag = (TileTag) view.getTag(resourceId);
		if ((tag != null) && (position == tag.position)) 
		{
			// Need to process icon into larger icon
			new StoreIconTask(tag.applicationId, icon, this.iconSize, this).execute();

			tag.position = -1;
			success = true;
		}

		return success;
	}

	/**
	 * Gives the tile showing this item's app id the item's list position and reports a match, so
	 * the caller stops at the first.
	 */
	private boolean updateTagPosition(View tileView, final int resourceId, int position, AppListItem item) 
	{
		boolean success = false;

		TileTag tag = (TileTag) tileView.getTag(resourceId);
		if ((tag != null) && (tag.applicationId.equals(item.mApplicationId))) 
		{
			tag.position = position;
			success = true;
		}

		return success;
	}

	/**
	 * Method:  refreshInstallState()
	 * 
	 * Purpose:  Refreshes the progress bar/gray out of the pager tiles without refreshing the entire view pager.
	 */
	public void refreshInstallState() {
		TileTag tag;
		View view;
		List<AppListItem> list;
		ProgressBar pbr;

		if (this.tileViews == null)
			return;

		for (int i = 0; i < this.tileViews.size(); i++) {
			int key = this.tileViews.keyAt(i);
			view = this.tileViews.get(key);
			
			tag = (TileTag) view.getTag(R.id.app_tile_image);
			if (tag != null) {
				// Fetched for each tagged tile; a null list ends the whole pass.
				list = AppListManager.getAppList();
				if (list == null)
					return;
				for (AppListItem item : list) {
					// Matches are applied with no break, so the last matching entry decides the
					// tile's state.
					if((item != null) && (item.mApplicationId.equals(tag.applicationId)))
					{
						pbr = (ProgressBar) view.findViewById(R.id.app_tile_progressbar);
						ImageView iv = (ImageView) view.findViewById(R.id.app_tile_image);
						TextView tw = (TextView) view.findViewById(R.id.app_tile_categories);
						TextView installingView = (TextView) view.findViewById(R.id.app_tile_installing);
						if(item.mInstalling){
							pbr.setVisibility(View.VISIBLE);
							iv.setAlpha(0.5f);
							tw.setVisibility(View.GONE);
							installingView.setVisibility(View.VISIBLE);
						}else{
							pbr.setVisibility(View.GONE);
							iv.setAlpha(1.0f);
							tw.setVisibility(View.VISIBLE);
							installingView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}}
