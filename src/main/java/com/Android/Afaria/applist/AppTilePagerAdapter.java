/*
 * A ViewPager adapter that shows featured categories as pages: each page holds one category cell
 * in portrait or two in landscape, and each cell has a banner image under a gradient overlay, a
 * label and one row of app icon tiles. The constructor derives every size from the display
 * metrics. Images arrive later through callbacks from AppListManager, AppImageLoader and
 * StoreIconTask. Those callbacks find their target views through two SparseArrays of views, one
 * keyed by category index and one by tile key, and through the ViewTag stored on each view.
 * refresh() reloads the items and forces pages to be recreated, destroyItem() and releasePage()
 * cancel work and clear images, and after destroy() the view and task maps are null so any late
 * callback returns early.
 */
package com.Android.Afaria.applist;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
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
import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*---------------------------------------------------------------------------------------------------
 * Page adapter for app viewer	
 *---------------------------------------------------------------------------------------------------
 */
 public class AppTilePagerAdapter extends PagerAdapter
	                           implements AppListManager.AppListIconCallback,	                        				      
				                          AppImageLoader.ImageCallback,
				                          // interface implementations
				                          IconLoadTask.IconCallback, 
		                                  StoreIconTask.BitmapListener {

	/**
	 * Only categories that carry the featured attribute bit, as filtered by setItems; index i here
	 * is the category index used as a key everywhere else.
	 */
	private   ArrayList<AppListItem>  items = new ArrayList<AppListItem>(); 

	/**
	 * Root view of each category cell on an instantiated page, keyed by its index in items;
	 * category callbacks search this to find their target.
	 */
	private   SparseArray<View>             categoryViews = new SparseArray<View>();
	/**
	 * App tile views keyed by categoryIndex * tileColumns + tile position; a category never shows
	 * more than tileColumns tiles, so keys from different categories cannot collide.
	 */
	private   SparseArray<View>             appTileViews = new SparseArray<View>();	
	/**
	 * Image loaders whose category image was queued rather than returned at once, keyed by
	 * category index, so they stay referenced until the image is bound, fails or the page is
	 * released.
	 */
	private   SparseArray<AppImageLoader>   categoryLoaders = new SparseArray<AppImageLoader>();
	/**
	 * Running icon scaling tasks keyed by tile key, so releasePage can cancel them and
	 * onBitmapLoaded can drop them.
	 */
	private   SparseArray<StoreIconTask>    appIconTasks = new SparseArray<StoreIconTask>();	

	/**
	 * Number of upcoming getItemPosition calls that must answer POSITION_NONE; set by refresh.
	 */
	private   int pendingRefreshes = 0;	

	private   int		tileColumns = 4;
	private   int		tileSize = 50;	// Base 50px size
	private   int       tileGap = 2;
	private   int       appTileMargin = 4;
	private   int       imageMargin = 5;
	private   int       textMargin = 5;
	private   int       pageColumns = 1;
	private   float     textSize = 15.0f;
	private   int       categoryGap = 4;
	private   int       categoryWidth = 600;

	private   int       maxImageWidth = 600;
	private   int	    maxImageHeight = 600;
	
	private   Context context = null;

	private   int		sideInset = 0;	   // spacing between the page and the tiles
	private   int		tileInset = 0;     // spacing between the container of the tile and the tile image

	/*---------------------------------------------------------------------------------------------------
	 * 					Constructor sets up layout modes
	 * @param activity the current activity
	 * @param imagePadding padding to be applied to page layouts
	 * @param imageGaps space between tiles
	 *---------------------------------------------------------------------------------------------------
	 */	
	public AppTilePagerAdapter( Activity activity,  int imagePadding, int imageGaps )
	{
		// Example, portrait 1080x1920 px at density 3 with imagePadding 10 and imageGaps 4: the
		// page is 1080 - 20 - 8 = 1052 px wide, categoryWidth is 1060 and maxImageWidth is 351 dp.
		// Only 5.3 cells of 66 dp fit, so there are 3 tile columns. tileSize becomes 266 and
		// tileGap 262 / 6 = 43, which leaves sideInset 2. After the 75% inset below, tileSize ends
		// at 200 with tileInset 33.
		Display display = activity.getWindowManager().getDefaultDisplay();    					

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		context = activity;

		double density = activity.getResources().getDisplayMetrics().density;

	    int   screenWidth = dm.widthPixels;
	    int   screenHeight = dm.heightPixels;
	    double screenWidthDp = (double)screenWidth / density;
	    double screenHeightDp = (double)screenHeight / density;
	    double padTwice = imagePadding * 2.0;
	    double gapsTwice = imageGaps * 2.0;

	    // 1. determine the page columns. 2 page columns only if landscape
	    boolean landscape = screenWidthDp > screenHeightDp;
	   
	    // Category cells on one page are separated by the same padding that surrounds the page.
	    categoryGap   = imagePadding;
	    pageColumns   = landscape ? 2 : 1;	
	    // Width left for category content: the outer page padding on both sides, one padding
	    // between page columns, and twice the gap on each side of every column are all taken off.
	    double screenWidthActual = screenWidth - padTwice - ((pageColumns - 1) * imagePadding) - (pageColumns * gapsTwice);
	    double pageWidth = screenWidthActual / pageColumns;
	    // The cell width adds the per-column gaps back, so the fixed width used for a lone
	    // category on a partial page matches the width of a full-page cell.
	    categoryWidth = (int)(pageWidth + gapsTwice + 0.5);
        // Category images are requested at most one page column wide and one screen tall, measured
        // in dp.
        maxImageWidth = (int)(pageWidth / density + 0.5);
        maxImageHeight = (int)(screenHeightDp + 0.5);
	   	    
	    // Four app tiles per category if more than 9 cells of 66dp fit
	    // across the screen, three otherwise.
	    double tileColumnsD = pageWidth / density / 66.0f;
	    // The cell count is taken across the whole screen, so in landscape two page columns of
	    // more than 4.5 cells each already give 4 tiles.
	    if ( tileColumnsD * pageColumns > 9 ) tileColumns = 4;
	    else tileColumns = 3;
	
	    // Scale of the page width against a row of 66px cells; the base
	    // 50px tile size is scaled by it.
	    double actualCellWidth = pageWidth / (double)(66 * tileColumns);
	    // The base 50 px tile is scaled by the page width against a row of 66 px cells; for a 1052
	    // px page with 3 columns that is 1052 / 198 = 5.31, giving 266 px.
	    tileSize = (int)(((double) tileSize) * actualCellWidth + 0.5);
	    
	    // now we know how much space is left after subtracting the tiles
	    // and we can set the gap in pixels
	    int pageWidthLeft = (screenWidth - (2 * imagePadding) ) / pageColumns;
	    // Padding between page columns is not subtracted here, unlike the page width above.
	    int totalImageSpace = tileColumns * tileSize;
	    double totalTileSpace = (double)(pageWidthLeft - totalImageSpace);

	    // rounding errors are acceptable	    
	    tileGap = tileColumns > 1 ? (int)(totalTileSpace + 0.5) / (tileColumns + 3) : 0;
	    // Whatever the integer division left over is split evenly and added before the first tile.
	    sideInset = (pageWidthLeft - ((tileColumns + 3) * tileGap + totalImageSpace)) / 2;
	    
	    // The bottom margin under each icon scales with the tiles: 4 px times the cell scale, so
	    // 21 px at a scale of 5.31.
	    appTileMargin = (int)((4.0f * actualCellWidth) + 0.5);
	    	    
	    // Text follows the short side of the screen in both orientations: one fifteenth of it, but
	    // never below 15 px (72 px for a 1080 px wide portrait screen).
	    double textRatio = landscape ? (double)dm.heightPixels : (double)screenWidth;	    	    
	    textRatio /= 15.0;
	    textSize = (float) (textRatio < 15.0 ? 15.0 : textRatio);
	    	    
 	    // set the padding for page
	    RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.featured_page);
	    // The page layout gets padding on all sides and the pager only at the bottom.
	    RelativeLayout pager = (RelativeLayout)activity.findViewById(R.id.catPagerLayout);
	    rl.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);	    
	    pager.setPadding(0, 0, 0, imagePadding);
	    
	    // Category images get half the gap as margin, rounded, and labels twice the gap, so with a
	    // gap of 4 that is 2 px and 8 px.
	    imageMargin = (int)((imageGaps / 2.0) + 0.5);
	    textMargin = imageGaps * 2;
	    
	    // The icon is drawn at 75% of the tile; the remaining quarter is split into an inset on
	    // each side, and tileSize is reduced to the icon size itself (266 becomes 266 - 2 * 33 =
	    // 200).
	    tileInset = (tileSize - ((int)((double)tileSize * 0.75))) / 2;
	    tileSize = tileSize - (tileInset * 2);	    	    
	}
	   
	/**
	 * Returns the icon if the manager has it now; a null result makes bindAppIcon show the default
	 * icon, and this adapter is passed so that the icon can arrive later through a callback.
	 */
	private Drawable loadAppIcon( View tabView, AppListItem item  )
	{
		Drawable result = null;
		if ( item.mAppStore )
		{
			// App store entries take a separate icon lookup, whose completion is handled in
			// onIconReady.
			result = AppListManager.loadAppStoreIcon( item, tabView.getResources(), this );
		} else result = AppListManager.loadIcon( item, tabView.getResources(), this );
		
		return result;
	}
	
	/**
	 * Decodes an image bundled in the app's assets under the given path; on an IOException the
	 * failure is logged and the drawable is built with a null bitmap.
	 */
	private Drawable loadAssetDrawable( View view, String uri )
	{
		AssetManager assetManager = view.getResources().getAssets();
		BitmapFactory.Options loadOptions = new BitmapFactory.Options();

		loadOptions.inPurgeable = true;
		loadOptions.inDither = false;
		loadOptions.inInputShareable = true;

		Bitmap initialBM;
		try
		{
			// load the image from the assets.
			InputStream stream = assetManager.open(uri);
			try
			{
				initialBM = BitmapFactory.decodeStream(stream, null, loadOptions);
			}
			finally
			{
				// The stream is closed even when decoding throws.
				stream.close();
			}
		}
		catch(IOException innerE)
		{
			DebugLogger.logError("UserInterface", "Exception: ", innerE);
			initialBM = null;
		}

		return new BitmapDrawable(initialBM);
	}

	// Updates the layout params to visually rationalize the images with the text under them.
	private LinearLayout.LayoutParams buildTileParams( int tileIndex, int totalTiles, int marginPixels, 
			                                   int endMargin, int sideMargin, ViewGroup.LayoutParams parent )
	{
		// Margins are built from the existing params so the other layout values carry over. The
		// first tile takes two gaps plus the side inset on its left, the last tile takes two gaps
		// on its right, and every other tile takes one gap on its left. sideMargin adds the tile
		// inset around icon containers and is 0 for titles.
		ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(parent);					

		// first tile?
		if ( tileIndex == 0 ) 
		{
			// A lone tile counts as the first, so it never receives the trailing double gap.
			margins.setMargins(tileGap * 2 + sideInset  + sideMargin, 0, sideMargin, marginPixels);
		}
		else if ( tileIndex == totalTiles - 1 )
		{
			margins.setMargins(tileGap + sideMargin, 0, tileGap * 2 + sideMargin, marginPixels);
		}
		else margins.setMargins(tileGap + sideMargin, 0, sideMargin, marginPixels);		
		return new LinearLayout.LayoutParams(margins);
	}

	/**
	 * The first drawable is drawn underneath, so the second one, the gradient overlay, sits on top
	 * of the category image.
	 */
	private void setLayeredDrawable(Drawable firstDrawable, Drawable secondDrawable, ImageView view )
	{
		Drawable[] layers = new Drawable[2];
		layers[0] = firstDrawable;
		layers[1] = secondDrawable;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		view.setImageDrawable(layerDrawable);
	}

	private void bindAppIcon( View appNodeView, int imageViewID, int position, int tileIndex )
	{            	
		// Any earlier tag stored under this view id is replaced, so every bind starts from fresh
		// keys.
		ViewTag tag = createTag(appNodeView, imageViewID);
		AppListItem item = AppListManager.getItemAt(position);

	    // An unknown app position leaves the tile without an icon and its tag without an app id,
	    // so no later callback can match it.
	    if ( item == null ) return;
		
	    tag.appId  = item.mApplicationId;	    
	    tag.appPosition = position;
	    tag.iconKey = tileIndex;
	    // pendingKey stays at 0 here, so an icon callback with index 0 can match this tile through
	    // applyAppIcon.
	    tag.iconLoaded = false;
	    
		// loadAppIcon passes this adapter along, so an icon that is not ready yet arrives later
		// through onItemLoaded, onIconLoaded or onIconReady.
		Drawable icon = loadAppIcon( appNodeView, item );
		boolean defaultIcon = false;
		
		if ( icon == null )
		{	                
			icon = appNodeView.getResources().getDrawable( R.drawable.default_icon );
		    defaultIcon = true;
		}
		 
		if ( icon != null )
		{                
		   ImageView appView = (ImageView)appNodeView.findViewById(imageViewID);
                 
		   DebugLogger.logVerbose("Apps", "setAppIcon " + tileIndex );
		   appView.setImageDrawable(icon);
		   // the default icon is not scaled
		   if ( !defaultIcon )
		   {			   
			   // The icon is rescaled to tileSize in a StoreIconTask; onBitmapLoaded finds the
			   // tile again by appId and drops the task by iconKey.
			   StoreIconTask iconTask = new StoreIconTask(tag.appId, icon, tileSize, this );
			   appIconTasks.put(tag.iconKey, iconTask );
               iconTask.execute();
		   }
		}
	}

	/**
	 * Binds the category image from its loader if one is available at once; otherwise the image
	 * arrives later through onImageItemReady and onImageLoaded.
	 */
	private void bindCategoryImage( View catNodeView, int imageViewID, int categoryTextID, AppListItem item, int topSpaceHeight, int bottomSpaceHeight, int tileIndex )
	{		
		try
		{
			String imageURI = AppImageLoader.getCategoryImageName(item);
			if ( imageURI != null )
			{
                // Reads the stored image's options; an IOException here is only logged, and
                // binding continues below.
                BitmapFactory.Options options = ImageCache.readImageOptions(context, imageURI, false );

                double wRatio = (double)options.outHeight / (double)maxImageHeight;
                double hRatio = (double)options.outWidth / (double)maxImageWidth;

                int scaleFactor = (int)((wRatio > hRatio ? hRatio : wRatio) + 0.7);
			}
		}
		catch(IOException innerE)
		{
			DebugLogger.logError("UserInterface", "Exception: ", innerE);
		}

	    // Keyed by category index, so a loader queued earlier for this category is reused.
	    Drawable image = loadCategoryImage( tileIndex, item );	                		                
	    if ( image != null )
	    {
	    	ImageView catImageContainer = (ImageView)catNodeView.findViewById(imageViewID);
		    // Same image margins, gradient overlay and label styling as the asset branch of
		    // instantiateItem and as applyCategoryImage; change all three together.
		    ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(catImageContainer.getLayoutParams());					
			margins.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margins);
			catImageContainer.setLayoutParams(layoutParams);
                             
            Drawable overlay = catNodeView.getResources().getDrawable(R.drawable.category_image_gradient);
            setLayeredDrawable(image, overlay, catImageContainer );

            TextView label = (TextView)catNodeView.findViewById(categoryTextID);
			RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)label.getLayoutParams();
			rllp.setMargins(textMargin, textMargin, 0, 0 );
			label.setLayoutParams(rllp);
		    label.setText( item.mDispName );
		    // The size is in raw pixels because textSize was derived from pixel dimensions in the
		    // constructor.
		    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	    }
	}
	
	// Build the "special" list of featured categories
	private void setItems( List<AppListItem> inItems )
	{		
		// The list is cleared first, so a null input leaves the adapter with no pages.
		items.clear();
		if ( inItems == null ) return;
		
		for ( AppListItem item : inItems )
		{
			// A category is kept only when its attribute mask has the 0x40 bit set.
			if ( item.mItemType == 1 &&   // category
				 ( item.mAttributes & 0x40 ) == 0x40 )  // and featured
				items.add(item);
		}				
	}
	
	/**
	 * Matches the tile that onItemLoaded marked with this callback index and starts scaling the
	 * icon for it; the pendingKey is reset to -1 so the same index cannot match again.
	 */
	private boolean applyAppIcon( int index, Drawable drawable, View parent, int viewId )
	{
		boolean result = false;
		ViewTag tag = (ViewTag)parent.getTag(viewId);
		
		if ( tag != null && index == tag.pendingKey && appIconTasks != null )
		{
			StoreIconTask iconTask = new StoreIconTask(tag.appId, drawable, tileSize, this );
			appIconTasks.put(tag.iconKey, iconTask);
			iconTask.execute();
			tag.pendingKey = -1;												
			result = true;
		}
			
		return result;
	}
	
	/**
	 * Finds the view tagged with this app id and records the callback index as its pendingKey.
	 * When a loader is given, it is kept under the tag's category index so it stays referenced
	 * until the image is applied. Returns false when the id does not match, so the caller keeps
	 * searching.
	 */
	private boolean applyCategoryLoader( View parent, int viewId, int index, String appID, AppImageLoader loader )
	{
		boolean result = false;	
		ViewTag tag = (ViewTag)parent.getTag(viewId);
		
		if ( tag != null && tag.appId != null && tag.appId.equals(appID) && categoryLoaders != null )
		{
			tag.pendingKey = index;
			if ( loader != null ) categoryLoaders.put(tag.tileIndex, loader);
			result = true;
		}
		
		return result;

	}
	
	/**
	 * A new loader is limited to the image bounds computed in the constructor. A null result means
	 * the image was queued, and the loader is then registered through onImageItemReady.
	 */
	private Drawable loadCategoryImage( int index, AppListItem item )
	{
		AppImageLoader loader = categoryLoaders.get(index);

		boolean createNew = loader == null;

		if ( createNew )
		{
		   loader = new AppImageLoader(maxImageWidth, maxImageHeight);
		   loader.setContext(context);
		}
		
		Drawable image = loader.loadImage(item, this, index);

		// a completed copy isn't needed anymore
		if ( image != null && !createNew )
		{		
			// Only a reused loader is dropped here; a newly created one that returned an image was
			// never stored.
			categoryLoaders.remove(index);					
		}
		
		return image;
	}	

	/**
	 * Tags are stored under a view id key, so one view can hold a category tag under the image id
	 * and a tile tag under the app image id.
	 */
	private ViewTag createTag( View view, int viewId )
	{
		ViewTag tag = new ViewTag();
		view.setTag( viewId, tag );
					
		return tag;
	}	
	
	// called once an image is found for a category
    private boolean applyCategoryImage( int index, Drawable drawable, View view, int viewId )
    {
    	boolean result = false;
		ViewTag tag = (ViewTag)view.getTag(viewId);
		
		// Applies only to the category whose pendingKey was set from this index by
		// onImageItemReady; the label text comes from the tag because the item itself is not at
		// hand.
		if ( tag !=null && index == tag.pendingKey && categoryLoaders != null )
		{
			ImageView catImageContainer = (ImageView)view.findViewById(viewId);
		    ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(catImageContainer.getLayoutParams());					
			margins.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margins);
			catImageContainer.setLayoutParams(layoutParams);			
            Drawable overlay = view.getResources().getDrawable(R.drawable.category_image_gradient);
            setLayeredDrawable(drawable, overlay, catImageContainer );
			TextView label = (TextView)view.findViewById(tag.textViewId);
			RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)label.getLayoutParams();
			rllp.setMargins(textMargin, textMargin, 0, 0 );
			label.setLayoutParams(rllp);
		    label.setText( tag.dispName );
		    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		    tag.pendingKey = -1;
		    // Removal is by the tag's category index, which is the key applyCategoryLoader used to
		    // store the loader.
		    categoryLoaders.remove(tag.tileIndex); // once bound it does not need to be ref'd anymore
			result = true;
		}
				
		return result;
    }
    
	@Override
	public int getCount() {
		// Pages are the item count divided by the columns and rounded up, so 5 categories in
		// landscape give 3 pages and 5 in portrait give 5.
		if ( items.size() == 0 ) return 0;										
		return items.size() % pageColumns > 0 ? (items.size() / pageColumns) + 1 : items.size() / pageColumns; 
	}

	// data query
	public int getRecordAppId( int index, int subIndex ) {			
		// subIndex picks from the category's app record list; both indexes are unchecked, so an
		// index out of range throws.
		return items.get(index).mAppRecords.get(subIndex);
	}

	@Override
	public int getItemPosition( Object object ) {
		// After refresh, the next pendingRefreshes calls report POSITION_NONE so that ViewPager
		// destroys and rebuilds those pages; later calls fall back to the superclass answer.
		int result = super.getItemPosition(object);
		if ( pendingRefreshes > 0 )
		{
			--pendingRefreshes;
			result = POSITION_NONE;			
		}
		return result;
	}
	
	@Override
	public Object instantiateItem( View collection, int position) {                	               	         

		LayoutInflater inflater = (LayoutInflater) collection.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TableLayout layout = (TableLayout) inflater.inflate(R.layout.app_tile_host, null);
		TableRow row = new TableRow(collection.getContext());
		        
		// Page p shows categories p * pageColumns up to the next pageColumns, which is the same
		// mapping destroyItem uses to release them.
		int itemIndex =  position * pageColumns; 
		// A full page shares its width by weight; on a partial last page the lone category keeps
		// the fixed categoryWidth instead of stretching across both columns.
		boolean fitTwoCategories = (position + 1) * pageColumns <= items.size();

		for ( int count = 0; 
			 count < pageColumns && itemIndex < items.size(); 
			 ++count, ++itemIndex)
		{
			AppListItem item = items.get(itemIndex);
			int tileCount = item.mAppRecords == null ? 0 : item.mAppRecords.size();
			if ( tileCount > tileColumns ) tileCount = tileColumns; // at most one row of tiles

	        View catNodeView = inflater.inflate(R.layout.category_tile_host, null);	        
	        categoryViews.put(itemIndex, catNodeView);	        
	        LinearLayout cell = (LinearLayout)catNodeView.findViewById(R.id.cat_outer_node);
			// Only the last column drops the right padding, so the gap falls between cells and not
			// at the page edge.
			int rightPadding = count == pageColumns - 1 ? 0 : categoryGap;
			cell.setPadding(0, 0, rightPadding, 0);
			int categoryItemWidth = categoryWidth + rightPadding;
	        // The category tag keeps the text view id and the display name so applyCategoryImage
	        // can label the cell when its image arrives later.
	        ViewTag tag = createTag(catNodeView, R.id.category_image);	        
	        tag.appId = item.mApplicationId;
	        tag.dispName = item.mDispName;
	        tag.textViewId = R.id.category_txt;
	        tag.description = item.mDesc;
	        tag.tileIndex = itemIndex;
	        
	        // "drawable/" images are loaded from the assets
	        if ( item.mImageURI.contains("drawable/") )
	        {
	        	ImageView catImageContainer = (ImageView)catNodeView.findViewById(R.id.category_image);
                Drawable image = loadAssetDrawable( collection, item.mImageURI ); 
                Drawable overlay = catNodeView.getResources().getDrawable(R.drawable.category_image_gradient);
                setLayeredDrawable(image, overlay, catImageContainer );
	        	
			    ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(catImageContainer.getLayoutParams());					
				margins.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margins);
				catImageContainer.setLayoutParams(layoutParams);
                                 
                TextView label = (TextView)catNodeView.findViewById(R.id.category_txt);
				RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)label.getLayoutParams();
				rllp.setMargins(textMargin, textMargin, 0, 0 );
				label.setLayoutParams(rllp);
			    label.setText( item.mDispName );
			    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	        }
	        else
	        {
	        	bindCategoryImage( catNodeView, R.id.category_image, R.id.category_txt, item, 
	        			collection.getHeight(), collection.getWidth(), itemIndex );
	        }	               
	                			    	   	                
	           TableLayout tileLayout = (TableLayout)catNodeView.findViewById(R.id.category_app_tbl);
	           TableRow tileRow = new TableRow(collection.getContext());
	             
	           // The first tile key of this category; it matches the key range released for the
	           // same category index in releasePage.
	           int appTileIndex = itemIndex * tileColumns;
	           
	           for ( int appCount = 0; 
	        		   appCount < tileCount && 
	        		   appCount < item.mAppRecords.size();
	        		   ++appCount, ++appTileIndex )
	           {
	                  // Each app record holds a position in AppListManager's list, not an index
	                  // into items.
	                  int appPosition = item.mAppRecords.get( appCount );                  	                
	                  View appNodeView = inflater.inflate(R.layout.category_tile_var, null);                  
	                  appTileViews.put(appTileIndex, appNodeView);                  	                  	                    					
	                  ImageView appImage = (ImageView)appNodeView.findViewById(R.id.app_image);
	                  // appPosition is the app list position passed to getItemAt, not the string id
	                  // stored in the tag.
	                  bindAppIcon( appNodeView, R.id.app_image, appPosition, appTileIndex );	                                    
	                  TextView title   = (TextView)appNodeView.findViewById(R.id.category_tile_app_name);
	                  AppListItem appItem = AppListManager.getItemAt(appPosition);
	                  
	                  if ( appItem != null ) title.setText( appItem.mDispName );
	                  RelativeLayout appImageCont = (RelativeLayout)appNodeView.findViewById(R.id.app_image_container);
	                  // Icon containers take the tile inset as extra side margin and appTileMargin
	                  // as the bottom margin, then are fixed to a tileSize square below.
	                  LinearLayout.LayoutParams contParams = buildTileParams( appCount, tileCount, appTileMargin, rightPadding, tileInset, appImageCont.getLayoutParams() );
	                  
	                  contParams.height = tileSize;
	                  contParams.width = tileSize;	                  
	                  appImageCont.setLayoutParams(contParams);
	                  
	                  // An app that is installing is shown dimmed to half alpha with a visible
	                  // progress bar; updateInstallState later toggles the same state.
	                  if ( appItem != null && appItem.mInstalling )
	                  {
		                  ProgressBar progress = (ProgressBar)appNodeView.findViewById(R.id.app_image_progress);
		                  ImageView appLayer = (ImageView)appNodeView.findViewById(R.id.app_image);	
		                  progress.setVisibility(ProgressBar.VISIBLE);
		                  appLayer.setAlpha((float)0.5);
	                  }
	                   
	                  // app title container	                  
  	                  LinearLayout.LayoutParams tileParams = buildTileParams( appCount, tileCount, appTileMargin * 2, rightPadding, 0, title.getLayoutParams() );
	                  title.setLayoutParams(tileParams);	 	                  	                                    
	                  tileRow.addView(appNodeView, new TableRow.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	           }	// inner loop apps
	               
	           tileLayout.addView(tileRow, new TableLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
	           RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tileLayout.getLayoutParams();
	           params.width = ViewGroup.LayoutParams.MATCH_PARENT;
	           params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	           tileLayout.setLayoutParams(params);
		       row.addView(catNodeView, fitTwoCategories ? new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1) :
		    	                                           new TableRow.LayoutParams(categoryItemWidth, TableRow.LayoutParams.MATCH_PARENT));
           }	// loop categories.. page content load end	        	   	       	      		
		
		// The inflated layout is both the page view and the key object returned to ViewPager,
		// which isViewFromObject compares by identity.
		layout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1 ));
		layout.setBackgroundColor(0xFF333333);
		((ViewPager) collection).addView(layout, 0 );
		
		return layout;
	}

	@Override
	public void onIconFailed(int index, Exception error) {			
	}

	@Override
	public void onIconLoaded(int index, Drawable drawable) {
	   // appTileViews is null only after destroy, so late callbacks are ignored.
	   if ( appTileViews == null ) return;
	   for ( int count = 0; count < appTileViews.size(); ++count )
	   {
		   View parent = appTileViews.get(appTileViews.keyAt(count));
		   // Stops at the first tile whose pendingKey equals the index.
		   if ( applyAppIcon( index, drawable, parent, R.id.app_image ) ) break;				
	   }		   
	}
	
	/**
	 * Marks the tile showing this app with the callback index so that the following onIconLoaded
	 * can find it; no loader is stored for app tiles.
	 */
	@Override
	public void onItemLoaded( int index, AppListItem item )
	{
	   if ( appTileViews == null ) 
	   {
		 System.gc();
		 return;
       }
	   for ( int count = 0; count < appTileViews.size(); ++count )
	   {
		   View parent = appTileViews.get(appTileViews.keyAt(count));
		   if ( applyCategoryLoader( parent, R.id.app_image, index, item.mApplicationId, null ) ) break;				
	   }			   
	}
	
	// an image is queued. pass the loader for future reference
	@Override
	public void onImageItemReady( int index, AppListItem item, AppImageLoader loader )
	{
	   // Registers the queued loader on the first category cell with the same app id, which keeps
	   // it referenced until its image arrives.
	   if ( categoryViews == null ) return; 
	   for ( int count = 0; count < categoryViews.size(); ++count )
	   {
		   View parent = categoryViews.get(categoryViews.keyAt(count));
		   if ( applyCategoryLoader(parent, R.id.category_image, index, item.mApplicationId, loader ) ) break;				
	   }			   		
	}	
	
	@Override
	public void onImageFailed(int index, Exception error, int viewpos)
	{
		// release this item
		if ( categoryLoaders != null ) categoryLoaders.remove(viewpos);
		System.gc();		
	}
	
	@Override	
	public void onImageLoaded(int index, Drawable drawable, int viewpos ) 
	{
	   // Both early exits drop the loader for this category index so it is not held any longer.
	   if ( drawable == null )		
	   {
	     // we could have a rogue image
		 if ( categoryLoaders != null ) categoryLoaders.remove(viewpos);

		 System.gc();
		 return;			
       }
	
	   if ( categoryViews == null )
	   {
		   if ( categoryLoaders != null ) categoryLoaders.remove(viewpos);
		   System.gc();
		   return;		   
	   }
	   
	   for ( int count = 0; count < categoryViews.size(); ++count )
	   {
		   View parent = categoryViews.get(categoryViews.keyAt(count));
		   // The first category whose pendingKey equals the index gets the image; if none matches,
		   // for example after its page was released, the drawable is not used.
		   if ( applyCategoryImage( index, drawable, parent, R.id.category_image ) ) break;				
	   }			
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	// nothing to save
	@Override
	public Parcelable saveState() {
		  // Returning null means ViewPager has no adapter state to restore.
		  return null;
	}

	// Saves info about view nodes
	public static class ViewTag
	{
		/**
		 * Holds the app id string that callbacks compare against; this is not the list position.
		 */
		public String appId;   // item reference to real app item
		public String dispName;
		public String description;
	    public int textViewId;
	    /**
	     * Position in AppListManager's list, which updateInstallState uses to read the install
	     * state again.
	     */
	    public int appPosition;
	    /**
	     * Key of this tile's scaling task in appIconTasks, the same as the tile key.
	     */
	    public int iconKey;
	    /**
	     * Callback index this view waits for; -1 once handled, and 0 for a freshly created tag.
	     */
	    public int pendingKey;
	    /**
	     * True once the shown bitmap came from onBitmapLoaded, which is the only case where it may
	     * be recycled.
	     */
	    public boolean iconLoaded;

	    // its position in the grid
	    public int tileIndex;
	}

	// returns data about the node
	public String getCategoryAppId( View viewNode )
	{
		// Both lookups return an empty string when the view has no category tag.
		ViewTag tag = (ViewTag)viewNode.getTag(R.id.category_image);
		if ( tag == null ) return "";
		return tag.appId;
	}
	// returns data about the node
	public String getCategoryDescription( View viewNode )
	{
		ViewTag tag = (ViewTag)viewNode.getTag(R.id.category_image);
		if ( tag == null ) return "";
		return tag.description;
	}
	
	// remove old items on refresh	
	public void refresh()
	{
		// the next pages asked for their position get recreated
		pendingRefreshes = items.size() > 1 ? 2 : 1;	
		setItems( AppListManager.getAppList()	);						
		notifyDataSetChanged();	
	}

	// returns data about the node
	public int getAppPosition( View viewNode )
	{
		ViewTag tag = (ViewTag)viewNode.getTag(R.id.app_image);
		// -1 marks a view without a tile tag.
		if ( tag == null ) return -1;
		return tag.appPosition;
	}		
	
	// item is no longer in this view
	public void releasePage( int position, boolean dropOnly )
	{		
		View parent = categoryViews.get(position);
		// An index with no instantiated cell, such as the empty second column of a partial last
		// page, is ignored.
		if ( parent == null ) return;
		ViewTag tag = (ViewTag)parent.getTag(R.id.category_image);
		
		if ( tag != null )
		{ 			
			AppImageLoader loader = categoryLoaders.get(tag.tileIndex);
			if ( loader != null ) loader.setActive(dropOnly);
		}

		ImageView categoryTile = (ImageView)parent.findViewById(R.id.category_image);
		
		if ( categoryTile != null )
		{
		   categoryTile.setImageBitmap(null);
		   categoryTile.setImageDrawable(null);
	    }		
		categoryViews.remove(position);		
		
		// Walks the full tileColumns key range even when the category showed fewer tiles; missing
		// keys are skipped.
		int appTileIndex = ( (position) * tileColumns);
		
		for ( int count = 0; count < tileColumns; ++count, ++appTileIndex )
		{
			StoreIconTask iconTask = appIconTasks.get(appTileIndex);
		    View appNodeView = appTileViews.get(appTileIndex);
            if ( appNodeView != null )
            {                       
			   ImageView appImage = (ImageView)appNodeView.findViewById(R.id.app_image);
			   if ( iconTask == null )
			   {
				   if ( appImage != null )
				   {
				     appImage.setImageBitmap(null);
			         appImage.setImageDrawable(null);
				   }                  
				                 
			   } else 
			   {
				   // Interrupts the scaling task so it no longer targets a view that is being
				   // removed.
				   iconTask.cancel(true);
				   appIconTasks.remove(appTileIndex);
				   			   
					if ( appImage != null )
					{
					   appImage.setImageBitmap(null);										
					   appImage.setImageDrawable(null);
	                }								
				}
            }
            appTileViews.remove(appTileIndex);
		}		        
	}
	
	@Override
	public void destroyItem(View collection, int position, Object view)
	{
		// Converts the page position into its category indexes, using the same mapping as
		// instantiateItem.
		for ( int count = 0; count < pageColumns; ++count ) 
		{
		    int itemCount = position * pageColumns + count;	
		    
		    DebugLogger.logVerbose("Apps", "destroyItem " + itemCount );
		    releasePage( itemCount, true );
	    }
		((ViewPager) collection).removeView((View) view);
		System.gc();		
	}

	// Clear up resources 
	public void destroy()
	{
        // backwards, as releasePage removes the entry
        for ( int count = categoryViews.size() - 1; count >= 0; --count )
        {
    	    // Each remaining category is released with dropOnly false, unlike destroyItem.
    	    int position = categoryViews.keyAt(count);
    	    releasePage( position, false );	      
        }
        // The callbacks check these maps for null, so results that arrive after destroy are
        // discarded.
        items = null;
        categoryViews = null;         
        appTileViews = null;         
        categoryLoaders = null;	        
	   	appIconTasks = null; 		
		context = null;
	}

	public void updateInstallState()
	{		   
	   // Re-reads every visible tile's item, so install progress shown in instantiateItem is kept
	   // up to date without rebuilding pages.
	   if ( appTileViews == null ) return;
	   for ( int count = 0; count < appTileViews.size(); ++count )
	   {
		   int index = appTileViews.keyAt(count);
		   View parent = appTileViews.get(index);
		   ViewTag tag = (ViewTag)parent.getTag(R.id.app_image);
		   if ( tag == null ) continue; 
		   AppListItem item = AppListManager.getItemAt(tag.appPosition);
		   
		   if ( item != null )
		   {
		      ProgressBar progress = (ProgressBar)parent.findViewById(R.id.app_image_progress);
			   ImageView appImage = (ImageView)parent.findViewById(R.id.app_image);
			   if ( item.mInstalling )
			   {
			      progress.setVisibility(ProgressBar.VISIBLE);
			      appImage.setAlpha((float)0.5);
			   } else
			   {
				   progress.setVisibility(ProgressBar.GONE);
				   appImage.setAlpha((float)1);								   
			   }
			}
		}				
	}
 
	@Override
	public void onBitmapLoaded( String appId, Bitmap image )
	{
	   // A null bitmap or an adapter that has been destroyed ends the call without touching any
	   // view.
	   if ( appTileViews == null || image == null )
	   {	      
		   System.gc();
		   return;
       }
		   	   
	   for ( int count = 0; count < appTileViews.size(); ++count )
	   {
		   int index = appTileViews.keyAt(count);
		   View parent = appTileViews.get(index);
		   ViewTag tag = (ViewTag)parent.getTag(R.id.app_image);
		   
		   // Only the first tile showing this app id gets the bitmap, because the loop breaks
		   // after it.
		   if ( tag != null && tag.appId != null && tag.appId.equals(appId) && appIconTasks != null )
		   {				      
			   ImageView view = (ImageView)parent.findViewById(R.id.app_image);
			   Drawable drawable = view.getDrawable();
			   // The old drawable is detached from the view before its bitmap can be recycled
			   // below.
			   view.setImageDrawable(null);
			   // only bitmaps loaded here before are recycled
			   if ( drawable instanceof BitmapDrawable && tag.iconLoaded )
			   {
		           ((BitmapDrawable)drawable).getBitmap().recycle();
	            }
			    view.setImageBitmap(image);
			    // The finished task is dropped so releasePage does not cancel it later.
			    appIconTasks.remove(tag.iconKey);
			    tag.iconLoaded = true;
			    System.gc();
			    break;
		   }
	   }			   
	}	
	
	// app store icon lookup has completed
	@Override
	public void onIconReady( String appID, Drawable drawable )
	{
	   // Starts the scaling step for the first tile showing this app once the store icon lookup
	   // completes; the result then follows the same path through onBitmapLoaded.
	   if ( appTileViews == null )
	   {
		 System.gc();
		 return;
       }
	   
	   for ( int count = 0; count < appTileViews.size(); ++count )
	   {
		   View parent = appTileViews.get(appTileViews.keyAt(count));
		   ViewTag tag = (ViewTag)parent.getTag(R.id.app_image);
		   if ( tag != null && tag.appId != null && tag.appId.equals(appID) && appIconTasks != null )
		   {				   
	          StoreIconTask iconTask = new StoreIconTask(appID, drawable, tileSize, this );
	          iconTask.execute();
			  appIconTasks.put(tag.iconKey, iconTask);
		      tag.pendingKey = -1;	   				  
			  break;
		   }
	   }						
	}
}
