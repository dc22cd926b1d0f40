/*
 * Shows category entries from the app list as horizontally swiped pages, each page a grid of image
 * tiles; tapping a tile opens the app list screen for that category. onCreate measures the screen,
 * builds the toolbar, splits the list into all categories and favourites through filterItems, and
 * installs a PagePagerAdapter, which writes the grid geometry into the activity's shared fields
 * (columns, rows, tile size and the static pageSize). Each page's CategoryGridAdapter reads those
 * fields and the two lists, so every toggle or data change is applied by installing a fresh
 * PagePagerAdapter. App list events arrive in onEvent, are refiltered and posted to a Handler,
 * which restores the refresh controls and then either starts authentication or rebuilds the pages.
 * Remote tile images come from AppImageLoader objects kept per item index in the pager adapter,
 * and these are cancelled when a page or the activity is destroyed.
 */
package com.Android.Afaria.applist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.MenuHandler;
import com.Android.Afaria.R;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.OverflowToolbar;

public class CategoriesPageActivity extends AfariaBaseActivity implements AppListManager.AppListEventListener
{	
	/**
	 * Size class from resolveSizeClass (0 to 3), which computeLayout uses to pick the grid shape.
	 */
	private int screenSize               = 0;
	private int orientation              = 0;
	private float density                = 1.0F;
	private int screenWidth              = 0;
	private int screenHeight             = 0;
	/**
	 * Starts as a dp value and is converted to pixels once in onCreate; it is used both as the gap
	 * between tiles and as grid padding.
	 */
	private int spacing               = 10;
	/**
	 * Static and subtracted from the screen height in applyGridSizes; onCreate sets it to 0 for
	 * fullscreen windows.
	 */
	private static int statusBarHeight = 25;
	private int tileHeight               = 0;
	private int tileWidth                = 0;
	private int columns                  = 0;
	private int rows                     = 0;
	/**
	 * Tiles per page, shared by all instances because it is static; every PagePagerAdapter
	 * constructor rewrites it to columns * rows, so the initial 6 only holds until the first
	 * adapter is built.
	 */
	private static int pageSize                 = 6;
	/**
	 * When set, computeLayout picks a denser grid of smaller tiles and the tiles hide their
	 * descriptions.
	 */
	private boolean doubleScale;

	/**
	 * Recomputed in buildToolbar before any toolbar view is created, and used as their maximum
	 * height.
	 */
	private static int iconSize = 32;

	private ViewPager pager;
	private ImageView refreshButton;
	private ProgressBar progressBar;

	/**
	 * Category entries with the "All" category moved to index 0; tile tags and loader keys are
	 * indexes into this list or into favouriteItems, depending on favouritesOnly.
	 */
	private final ArrayList<AppListItem> categoryItems  = new ArrayList<>();
	private final ArrayList<AppListItem> favouriteItems = new ArrayList<>();
	private boolean favouritesOnly;

	private OverflowToolbar toolbar;

	private Handler handler;
	private Activity activity;
	
	private Context appContext;

	private MenuHandler menuHelper;

	/**
	 * Reads the string tag set on the layout's root view: "small" gives 1, "large" 2, "xlarge" 3,
	 * and any other tag gives 0. The tag must be present, because a null tag throws on
	 * equalsIgnoreCase.
	 */
	private int resolveSizeClass(View rootView){
		int result = 0;

        String sizeTag = (String)rootView.getTag();

		if (sizeTag.equalsIgnoreCase("small"))
			result = 1;
		else if (sizeTag.equalsIgnoreCase("large"))
			result = 2;
		else if (sizeTag.equalsIgnoreCase("xlarge")) {
			result = 3;
		}

		return result;
	}

	private void reloadData(){
		AppListManager.refresh(true);
	}

	/**
	 * iconSize is set first so each created view is capped at that height. Toolbar.getSize() later
	 * feeds the tile height in applyGridSizes, so this must run before the first PagePagerAdapter
	 * is built.
	 */
	private void buildToolbar(){
		LinearLayout menuLayout = (LinearLayout) findViewById(R.id.categories_menu);
		this.toolbar = new OverflowToolbar(this);

		iconSize = (this.toolbar.toPixels(32) + this.toolbar.padding * 2);
		this.toolbar.addLeftView(createHeaderView());
		this.toolbar.addLeftView(createTitleView());
		this.toolbar.addRightView(createRefreshButton());
		this.toolbar.addRightView(createProgressBar());
		this.toolbar.addRightView(createFilterToggle());
		this.toolbar.addRightView(createScaleToggle());
		menuLayout.addView(this.toolbar, 0);
	}

	/**
	 * Starts hidden and swaps visibility with the refresh button: a refresh click shows it, and
	 * the message callback hides it again for events 6 and 15.
	 */
	private View createProgressBar(){
		this.progressBar = (ProgressBar)getLayoutInflater().inflate( R.layout.progress_bar, null);
		this.progressBar.setVisibility(View.GONE);
		this.progressBar.setClickable(false);
		return this.progressBar;

	}

	/**
	 * Each tap flips doubleScale and installs a new PagePagerAdapter, whose constructor reruns
	 * computeLayout so that the grid shape, tile size and page count follow the new scale.
	 */
	private View createScaleToggle(){
		final TextView tv = new TextView(this);
		tv.setMaxHeight(iconSize - 0);
		tv.setClickable(true);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(Color.rgb(112, 112, 112));
		tv.setText("1x");
		tv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
        		doubleScale = !doubleScale;
        		if (doubleScale){
        			tv.setText("2x");
        			pager.setAdapter(new PagePagerAdapter());
        		}
        		else{
        			tv.setText("1x");
        			pager.setAdapter(new PagePagerAdapter());
        		}
        	}
        });
        return tv;
	}
	/**
	 * Each tap flips favouritesOnly; the new PagePagerAdapter counts its pages from favouriteItems
	 * or from categoryItems accordingly.
	 */
	private View createFilterToggle(){
		final ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.filter_32);
		iv.setAdjustViewBounds(true);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setMaxHeight(iconSize - 0);
		iv.setClickable(true);
        iv.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View view){
        		favouritesOnly = !favouritesOnly;
        		if (favouritesOnly){
        			iv.setImageResource(R.drawable.filterstar_32);
        			pager.setAdapter(new PagePagerAdapter());
        		}
        		else{
        			iv.setImageResource(R.drawable.filter_32);
        			pager.setAdapter(new PagePagerAdapter());
        		}
        	}
        });
        return iv;
	}
	/**
	 * A tap hides the button and shows the progress bar before asking AppListManager to refresh.
	 */
	private View createRefreshButton(){
		refreshButton = new ImageView(this);
        refreshButton.setImageResource(R.drawable.refresh_grey_32);
        refreshButton.setAdjustViewBounds(true);
        refreshButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        refreshButton.setMaxHeight(iconSize - 0);
        refreshButton.setClickable(true);
        refreshButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View view){
        		refreshButton.setVisibility(View.GONE);
        		progressBar.setVisibility(View.VISIBLE);
        		reloadData();
        	}
        });
        return this.refreshButton;
	}

	private View createTitleView(){
		TextView t = new TextView(this);
		t.setText(getString(R.string.categories));
        t.setTextColor(Color.rgb(183, 206, 228));
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        return t;
	}

	/**
	 * The back arrow and logo sit in one clickable row, iconSize high, that finishes the activity.
	 */
	private View createHeaderView() {
		ImageView backView = new ImageView(this);
		ImageView logoView = new ImageView(this);

		backView.setImageResource(R.drawable.back);
		logoView.setImageResource(R.drawable.ms_logo_button);

		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams laparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, iconSize);
		backView.setAdjustViewBounds(true);
		backView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backView.setMaxHeight(iconSize - 0);
		logoView.setAdjustViewBounds(true);
		logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logoView.setMaxHeight(iconSize - 0);

		ll.setLayoutParams(laparams);
        ll.addView(backView);
        ll.addView(logoView);
        ll.setClickable(true);
        ll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				activity.finish();
        	}
        });
        return ll;
	}

	/**
	 * Keeps only items whose mItemType is 1. Favourites go into both lists, and the "All" category
	 * is held back and inserted first, so [A(fav), All, B] gives categoryItems [All, A, B] and
	 * favouriteItems [A]. If several "All" items exist, only the last is kept. A null list leaves
	 * both lists untouched.
	 */
	private void filterItems(){
		List<AppListItem> items = AppListManager.getAppList();
		if (items == null)
			return;
		this.categoryItems.clear();
		this.favouriteItems.clear();
		AppListItem allCategory = null;
		for (AppListItem ali : items){
			if (ali.mItemType != 1)
				continue;
			if (ali.mCategoryType == AppListItem.CategoryType.All)
				allCategory = ali;
			else{
				// attribute bit 0x40 marks a favourite category
				if ((ali.mAttributes & 0x40) == 64)
					this.favouriteItems.add(ali);
				this.categoryItems.add(ali);
			}
		}
		if (allCategory != null)
			this.categoryItems.add(0, allCategory);
	}

	/**
	 * Runs on the handler's thread. Codes 6 and 15 both restore the refresh button. When login is
	 * required, code 6 either applies all policies (authentication check passes, no active
	 * session) or applies the authentication policy, and code 15 checks certificates; the pages
	 * are rebuilt only when no login is needed. The pager null check covers messages arriving
	 * after onDestroy.
	 */
	private Handler.Callback createMessageCallback(){
		return new Handler.Callback() {
			public boolean handleMessage(Message msg){
				switch (msg.what){
				default:
					break;
				case 6:
					progressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					if (AppListManager.isLoginRequired()){
						if (PolicyManager.checkPolicy(CategoriesPageActivity.this, AuthenticationUI.AuthFailureCause.PackageRequest.getID(), PolicyType.Authentication)){
							if (!SessionController.isSessionActive())
								PolicyManager.applyPolicies(appContext);
							break;
						}
						PolicyManager.applyPolicy(CategoriesPageActivity.this, new PolicyBundle(AuthenticationUI.AuthFailureCause.PackageRequest.getID(), PolicyType.Authentication));
						break;
					}
					if (pager != null)
						pager.setAdapter(new PagePagerAdapter());
					break;
				case 15:
					progressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					if (AppListManager.isLoginRequired()){
						CertificatesAPI.checkCertificates();
						break;
					}
					if (pager != null)
						pager.setAdapter(new PagePagerAdapter());
				}
				return true;
			}
		};
	}

	/**
	 * Truncates toward zero, so at density 1.5, 25 dp gives 37 px.
	 */
	public int dpToPx(int dp){
		return (int)(dp * density);
	}

	/**
	 * The lists are refiltered on the calling thread before the message is posted, so the
	 * handler's new adapter sees the refreshed items. Event codes other than 6 and 15 are ignored.
	 */
	@Override
	public void onEvent(int event, String packageName, AppListItem item){
		switch (event){
		default:
			break;
		case 6:
		case 15:
			if (!AppListManager.isLoginRequired())
				filterItems();
			Message.obtain(handler, event, packageName).sendToTarget();
		}
	}

	/**
	 * The order matters: spacing is converted before any layout, the size class needs the content
	 * view, the toolbar must exist before the adapter measures tile height, the lists are filtered
	 * before the adapter counts pages, and the listener is registered last because onEvent posts
	 * to the handler.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;

        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        orientation = this.getResources().getConfiguration().orientation;
		this.spacing = dpToPx(this.spacing);
		this.activity = this;

		this.appContext = getApplicationContext();

        setContentView(R.layout.category_screen);

        View rootLayout = findViewById(R.id.categories_root_layout);
		screenSize = resolveSizeClass(rootLayout);

		this.menuHelper = new MenuHandler(this);
		buildToolbar();
		// no status bar to account for when the window is fullscreen
		statusBarHeight = (WindowManager.LayoutParams.FLAG_FULLSCREEN == (WindowManager.LayoutParams.FLAG_FULLSCREEN & getWindow().getAttributes().flags)) ? 0 : dpToPx(25);
		filterItems();

		pager = (ViewPager)findViewById(R.id.viewPager);
		pager.setAdapter(new PagePagerAdapter());
		this.handler = new Handler(createMessageCallback());
		AppListManager.addListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);

		this.menuHelper.createOptionsMenu(menu);
		return true;
	}

	/**
	 * Cancels pending image loads and clears the images of the live pages. Nulling pager makes the
	 * message callback skip rebuilding, and removing the listener stops further events.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		final PagePagerAdapter pagerAdapter = (PagePagerAdapter) pager.getAdapter();
		if (pagerAdapter != null)
			pagerAdapter.cancelPendingLoads(pager);
		pager = null;
		AppListManager.removeListener(this);

		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return this.menuHelper.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);

		return this.menuHelper.prepareMenu(menu);
	}
	/**
	 * Builds every tile of one page in its constructor, always pageSize tiles. Slots past the end
	 * of the list become invisible placeholders so the grid keeps its shape: with 8 categories and
	 * pageSize 6, page 1 covers indexes 6 to 11, fills 6 and 7, and hides 8 to 11.
	 */
	private class CategoryGridAdapter extends BaseAdapter implements AppImageLoader.ImageCallback{
		private final ArrayList<RelativeLayout> tiles = new ArrayList<>();
		private CategoriesPageActivity.PagePagerAdapter pagerAdapter = null;

		public CategoryGridAdapter(int position, final CategoriesPageActivity.PagePagerAdapter pagePagerAdapter){
			pagerAdapter = pagePagerAdapter;
			for (int i = 0; i < pageSize; i++){
				AppListItem ali = null;
				int index = pageSize * position + i;
				if (favouritesOnly){
					if (index < favouriteItems.size())
						ali = favouriteItems.get(index);
				}
				else if (index < categoryItems.size())
					ali = categoryItems.get(index);

				Context c = getBaseContext();
				RelativeLayout rl = new RelativeLayout(c);
				rl.setLayoutParams(new AbsListView.LayoutParams(tileWidth, tileHeight));
				// Looks the item up again by its tag position in whichever list favouritesOnly
				// selects at tap time. The CATEGORY extras are added only when the item has an
				// mApplicationId.
				rl.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
						Intent intent = new Intent(CategoriesPageActivity.this, AppListPageActivity.class);
						intent.putExtra("com.Android.Afaria.applist.CATTYPE", true);
						CategoryTag ct = (CategoryTag)view.getTag();
						ArrayList<AppListItem> cats = favouritesOnly ? favouriteItems : categoryItems;
						AppListItem category = cats.get(ct.position);
						if (category.mApplicationId != null){
							intent.putExtra("com.Android.Afaria.applist.CATEGORY", category.mApplicationId);
							intent.putExtra("com.Android.Afaria.applist.CATEGORY_DESCRIPTION", category.mDesc);
						}
						startActivity(intent);
					}
				});
				if (ali == null){
					rl.setVisibility(View.INVISIBLE);
					tiles.add(rl);
				}
				else{
					CategoryTag ct = new CategoryTag();
					ct.position = index;
					rl.setTag(ct);
					tiles.add(rl);
					ImageView iv = new ImageView(CategoriesPageActivity.this.activity);
					iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setId(R.id.category_image);

					// Image URIs containing "drawable/" are decoded at once from the app's assets.
					// Others go through the pager adapter's loader; when it returns null, the tile
					// stays bare until onImageLoaded sets a background.
					if (ali.mImageURI.contains("drawable/")){
						Drawable image = loadAssetDrawable(ali.mImageURI);
						Drawable gradient = CategoriesPageActivity.this.getResources().getDrawable(R.drawable.category_image_gradient);
						applyLayers(image, gradient, iv);
					}
					else{
						Drawable image = pagePagerAdapter.loadImage(index, ali, this);
						if (image != null){
							Drawable gradient = CategoriesPageActivity.this.getResources().getDrawable(R.drawable.category_image_gradient);
							applyLayers(image, gradient, iv);
						}
					}
					rl.addView(iv);
					// The favourite badge is a square tileHeight / 5.5 wide in the top right
					// corner; for a 330 px tile it is 60 px, with 330 / 52 = 6 px padding.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(tileHeight / 5.5D), (int)(tileHeight / 5.5D));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.setMargins(0, 0, 0, 0);
					Context iconContext = CategoriesPageActivity.this.getBaseContext();
					ImageView badgeView = new ImageView(iconContext);
					badgeView.setImageResource(R.drawable.favourite_32);
					badgeView.setLayoutParams(params);
					badgeView.setPadding(tileHeight / 52, tileHeight / 52, tileHeight / 52, tileHeight / 52);
					if ((ali.mAttributes & 0x40) == 0)
						badgeView.setVisibility(View.INVISIBLE);
					rl.addView(badgeView);
					View tileText = CategoriesPageActivity.this.getLayoutInflater().inflate(R.layout.category_screen_tile_text, null);
					TextView nameView = (TextView) tileText.findViewById(R.id.category_tile_name);
					int namePadding = 0;
					// In double scale, or when there is no description, the name gets 2 dp of
					// bottom padding; the block below then pins it to the tile's bottom edge and
					// hides the description.
					if ((doubleScale) || (ali.mDesc == null) || (ali.mDesc.length() == 0))
						namePadding = dpToPx(2);
					nameView.setPadding(dpToPx(5), 0, dpToPx(5), namePadding);
					if (doubleScale)
						nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CategoriesPageActivity.this.getResources().getDimension(R.dimen.category_image_small_tile_font));
					nameView.setText(ali.mDispName);
					TextView descriptionView = (TextView) tileText.findViewById(R.id.category_tile_description);
					if ((doubleScale) || (ali.mDesc == null) || (ali.mDesc.length() <= 0)){
						RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						nameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						nameView.setLayoutParams(nameParams);
						descriptionView.setVisibility(View.GONE);
					}
					else{
						descriptionView.setPadding(dpToPx(5), 0, dpToPx(5), dpToPx(2));
						descriptionView.setText(ali.mDesc);
						descriptionView.setVisibility(View.VISIBLE);
					}
					rl.addView(tileText);
				}
			}
		}

		/**
		 * Chooses the decode factor from the image's shorter side against the matching tile side.
		 * A 1200x800 image for a 300x330 tile gives 800 / 330 = 2.42, rounded to 2. Images that
		 * fit within the tile keep 1, and a rounded 0 is treated like 1 by BitmapFactory.
		 */
		private int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ){
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int sampleSize = 1;
	        if (height > reqHeight || width > reqWidth){
				float imageSide, tileSide;
	            if (width > height){
	                imageSide = height;
	                tileSide = reqHeight;
	                sampleSize = Math.round(imageSide / tileSide);
	            }
	            else{
	                imageSide = width;
	                tileSide = reqWidth;
	                sampleSize = Math.round(imageSide / tileSide);
	            }
	        }
	        return sampleSize;
		}

		/**
		 * Decodes in two passes: the first reads only the bounds to compute the sample size, and
		 * the second reopens the asset, because the first stream is already consumed, then decodes
		 * the pixels. Each stream is closed in its finally block. On an IOException the error is
		 * logged and bm stays null.
		 */
		private Drawable loadAssetDrawable(String imageUrl){
			AssetManager assets = CategoriesPageActivity.this.getResources().getAssets();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inDither = false;
			options.inInputShareable = true;
			options.inJustDecodeBounds = true;
			Bitmap bm = null;
			try
			{
				InputStream boundsStream = assets.open(imageUrl);
				try { BitmapFactory.decodeStream(boundsStream, null, options); } finally { boundsStream.close(); }
				options.inSampleSize = calculateInSampleSize(options, tileWidth, tileHeight);
		        options.inJustDecodeBounds = false;
				InputStream pixelStream = assets.open(imageUrl);
				try { bm = BitmapFactory.decodeStream(pixelStream, null, options); } finally { pixelStream.close(); }
			}
			catch( IOException e ){
				DebugLogger.logError("UserInterface", "Exception: ", e);
			}
			return new BitmapDrawable(bm);
		}

		/**
		 * The gradient is the second layer, so it is drawn over the image.
		 */
		private void applyLayers(Drawable image, Drawable gradient, ImageView imageView){
			LayerDrawable layers = new LayerDrawable(new Drawable[] { image, gradient });
			imageView.setImageDrawable(layers);
		}

		/**
		 * Clears the image on each tile's category image view and nulls that slot, so later image
		 * callbacks skip the tile. Placeholder tiles have no such view and stay in the list.
		 */
		public void releaseImages(){
			for (int i = 0; i < tiles.size(); i++){
				RelativeLayout tile = tiles.get(i);
				if (tile != null){
					ImageView iv = (ImageView)tile.findViewById(R.id.category_image);
					if (iv != null){
						iv.setImageBitmap(null);
						iv.setImageDrawable(null);
						tiles.set(i, null);
					}
				}
			}
		}

		@Override
		public void onImageLoaded(int requestId, Drawable drawable, int position){
			if (drawable == null){
				if (pagerAdapter != null)
					pagerAdapter.removeLoader(position);
				System.gc();
				return;
			}
			if (tiles == null){
				if (pagerAdapter != null)
					pagerAdapter.removeLoader(position);
				System.gc();
				return;
			}
		    for (int i = 0; i < tiles.size(); i++){
		    	View tile = (View) tiles.get(i);
		    	if (tile != null){
		    		CategoryTag ct = (CategoryTag)tile.getTag();
					if ((ct != null) && (requestId == ct.requestId))
						if (pagerAdapter != null){
							Drawable[] layers = {drawable, CategoriesPageActivity.this.getResources().getDrawable(R.drawable.category_image_gradient)};
							LayerDrawable ld = new LayerDrawable(layers);
							tile.setBackgroundDrawable(ld);
							ct.requestId = -1;
							pagerAdapter.removeLoader(ct.position);
							return;
						}
				}
			}
		}

		@Override
		public void onImageItemReady(int requestId, AppListItem item, AppImageLoader loader){
			for (int i = 0; i < this.tiles.size(); i++){
				View view = tiles.get(i);
				CategoryTag ct = (view == null) ? null : (CategoryTag)view.getTag();
				if (ct == null)
					continue;
				AppListItem ali2 = (favouritesOnly ? favouriteItems : categoryItems).get(ct.position);
				if ((ali2 == item) || ((ali2.mApplicationId != null) && ali2.mApplicationId.equals(item.mApplicationId))){
					ct.requestId = requestId;
					pagerAdapter.putLoader(loader, ct.position);
					break;
				}
			}
		}

		@Override
		public void onImageFailed(int requestId, Exception e, int position){
			if (pagerAdapter != null)
				pagerAdapter.removeLoader(position);
			System.gc();
		}

		/**
		 * Always pageSize, so placeholder tiles are counted too.
		 */
		public int getCount(){
			return pageSize;
		}

		public Object getItem(int position){
			return tiles.get(position);
		}

		public long getItemId(int position){
			return 0L;
		}

		/**
		 * Tiles are prebuilt, so with no recycled view the stored tile for the position is
		 * returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			if (convertView == null)
				return tiles.get(position);
			return convertView;
		}
	}

	/**
	 * The constructor recomputes the grid, then rounds the page count up: 13 categories at 6 per
	 * page give 2 + 1 = 3 pages, and an empty list gives 0. itemsPerPage keeps the pageSize of
	 * this adapter so that destroyItem computes the same loader keys.
	 */
	private class PagePagerAdapter extends PagerAdapter implements AppImageLoader.ImageCallback{
		private final SparseArray<AppImageLoader> loaders = new SparseArray<>();
		private int pageCount = 0;
		private int itemsPerPage = 0;

		public PagePagerAdapter(){
			computeLayout();
			itemsPerPage = pageSize;
			if (favouritesOnly){
				pageCount = (favouriteItems.size() / pageSize);
				if (favouriteItems.size() % pageSize != 0)
					++pageCount;
			}
			else{
				pageCount = (categoryItems.size() / pageSize);
				if (categoryItems.size() % pageSize != 0)
					++pageCount;
			}
		}

		/**
		 * For example, on a 720x1280 screen with 15 px spacing, 2 columns, 4 rows, a 37 px status
		 * bar and a 72 px toolbar, the tile width is 360 - 15 = 345 and the tile height is (1280 -
		 * 37 - 72 - 5 * 15) / 4 = 274, which gives pageSize 8.
		 */
		private void applyGridSizes(int numRows){
			tileWidth = ((screenWidth / columns) - spacing);
			tileHeight = ((screenHeight - statusBarHeight - toolbar.getSize() - (numRows + 1) * spacing) / numRows);
			rows = numRows;
			pageSize = (columns * rows);
		}

		/**
		 * The grid shape comes from orientation, doubleScale and the size class. At normal scale,
		 * portrait uses 1x2 tiles, or 2x4 for classes 2 and 3, and landscape uses 2x1, or 3x2.
		 * Double scale uses 2x4, 3x5 or 4x6 in portrait and 4x2, 5x3 or 6x4 in landscape, for
		 * classes 0/1, 2 and 3 respectively.
		 */
		private void computeLayout(){
			tileHeight = 0;
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				if (!doubleScale){
					switch (screenSize){
					default:
						columns = 1;
						rows = 2;
						break;
					case 3:
					case 2:
						columns = 2;
						rows = 4;
					}
				}
				else{
					switch (screenSize){
					default:
						columns = 2;
						rows = 4;
						break;
					case 2:
						columns = 3;
						rows = 5;
						break;
					case 3:
						columns = 4;
						rows = 6;
					}
				}
			}
			else{
				if (!doubleScale){
					switch (screenSize){
					default:
						columns = 2;
						rows = 1;
						break;
					case 3:
					case 2:
						columns = 3;
						rows = 2;
					}
				}
				else{
					switch (screenSize){
					default:
						columns = 4;
						rows = 2;
						break;
					case 2:
						columns = 5;
						rows = 3;
						break;
					case 3:
						columns = 6;
						rows = 4;
					}
				}
			}
			applyGridSizes(rows);
		}

		@Override
		public int getCount(){
			return pageCount;
		}

		/**
		 * Reuses the loader stored for this item index, or creates one sized to the tile. A new
		 * loader is not stored here; onImageItemReady registers it. A reused loader that returns a
		 * drawable at once is removed from the map.
		 */
		public Drawable loadImage(int index, AppListItem item, AppImageLoader.ImageCallback callback){
			AppImageLoader loader = loaders.get(index);
			boolean created = false;
			if (loader == null)
				created = true;
			if (created){
				loader = new AppImageLoader(tileWidth, tileHeight);
				loader.setContext(activity);
			}
			Drawable drawable = loader.loadImage(item, callback, index);
			if ((drawable != null) && (!created))
				loaders.remove(index);
			return drawable;
		}

		@Override
		public Object instantiateItem(View container, int position){
			GridView gridView = new GridView(CategoriesPageActivity.this.getBaseContext());
			gridView.setAdapter(new CategoryGridAdapter(position, this));
			gridView.setNumColumns(columns);
			gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			gridView.setVerticalSpacing(spacing);
			gridView.setHorizontalSpacing(spacing);
			gridView.setPadding(spacing / 2, spacing, spacing / 2, spacing);
			gridView.setBackgroundColor(Color.parseColor("#2f3c48"));
			((ViewPager)container).addView(gridView);
			return gridView;
		}

		/**
		 * These callbacks receive loads that cancelLoad redirected here, so a late result only
		 * drops its loader and never touches a released grid.
		 */
		@Override
		public void onImageLoaded(int requestId, Drawable drawable, int position){
			removeLoader(position);
			System.gc();
		}

		@Override
		public void onImageItemReady(int requestId, AppListItem item, AppImageLoader loader){
		}

		@Override
		public void onImageFailed(int requestId, Exception e, int position){
			removeLoader(position);
			System.gc();
		}

		@Override
		public boolean isViewFromObject(View view, Object object){
			return view == object;
		}

		/**
		 * Points the loader's callback at this adapter before cancelling it. The exit flag is
		 * passed through: true from destroyItem and false from cancelPendingLoads.
		 */
		public void cancelLoad(int loaderKey, boolean exitFlag){
			AppImageLoader loader = loaders.get(loaderKey);
			if (loader != null){
				loader.setCallback(this);
				loader.cancel(exitFlag);
			}
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader){
		}

		/**
		 * Cancels every registered loader, then clears the images of each page that is still
		 * attached. Each child is cast to GridView, as instantiateItem is the only code shown
		 * adding children.
		 */
		public void cancelPendingLoads(ViewPager viewPager){
			int i;
			for (i = 0; i < loaders.size(); ++i){
				int key = loaders.keyAt(i);
				cancelLoad(key, false);
			}
			for (i = 0; i < viewPager.getChildCount(); ++i){
				View view = viewPager.getChildAt(i);
				if (view != null){
					GridView viewGrid = (GridView)view;
					if (viewGrid != null){
						CategoryGridAdapter gridAdapter = (CategoryGridAdapter)viewGrid.getAdapter();
						if (gridAdapter != null)
							gridAdapter.releaseImages();
					}
				}
			}
		}

		@Override
		public void destroyItem(View container, int position, Object object){
			GridView gridView = (GridView)object;
			CategoryGridAdapter gridAdapter = (CategoryGridAdapter)gridView.getAdapter();
			for (int i = 0; i < itemsPerPage; ++i){
				int loaderKey = itemsPerPage * position + i;
				DebugLogger.logVerbose("Apps", "destroyItem " + loaderKey);
				cancelLoad(loaderKey, true);
			}
			if (gridAdapter != null)
				gridAdapter.releaseImages();
			((ViewPager)container).removeView(gridView);
			System.gc();
		}

		@Override
		public void finishUpdate(View container){
		}

		/**
		 * Keys are item indexes in the currently selected list.
		 */
		public void putLoader(AppImageLoader appImageLoader, int position){
			if (loaders != null)
				loaders.put(position, appImageLoader);
		}

		public void removeLoader(int position){
			if (loaders != null)
				loaders.remove(position);
		}

	}

	/**
	 * position is the item's index in the current list; requestId is the pending image request for
	 * the tile, reset to -1 once delivered.
	 */
	public static class CategoryTag{
		public int position;
		public int requestId;
	}
}
