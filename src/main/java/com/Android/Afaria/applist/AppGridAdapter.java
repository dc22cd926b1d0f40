package com.Android.Afaria.applist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Android.Afaria.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
* An implementation of an adapter that allows the image management and data to be centralized
* in the AppListManager. The only piece that needs to be managed at the adapter is
* the position - and the calculation to get the actual index to load. This will also implement
* the icon callbacks.
*/
public class AppGridAdapter extends ArrayAdapter<AppListItem>
implements AppListManager.AppListIconCallback, IconLoadTask.IconCallback {

	private Context context = null;
	private boolean noUpdates = true;
	
	/*
	 * empty indicates that no items at all met the current criteria. If you are
	 * in the "App Store" context and no app store applications exist, this is true.  
	 */
	private boolean empty = true;
	private String category;
	// 0 = all items, 1 = enterprise items only, 2 = app store items only
	private int filterMode;
	final private boolean updatesOnly;
	final private boolean enabled;

	public AppGridAdapter(Context ercontext, String categoryFilter, boolean displayUpdatesOnly) {

		super(ercontext, R.layout.applist_item, R.id.applistitem_name);

		this.context = ercontext;
		category = categoryFilter;
		enabled = true;
		updatesOnly = displayUpdatesOnly;
		filterMode = 0;
		reloadItems();
	}
	
	// Create a list view item to present in the app list.
	private View createGridView(int position, AppListItem item,
			View convertView, ViewGroup parent) {

		LinearLayout itemLayout = inflateLayout(convertView, R.layout.applistgrid_item);
		setTextById(itemLayout, R.id.applistgriditem_name,  item.mDispName);
		setTextById(itemLayout, R.id.applistgriditem_appstore,
				item.mAppStore ?
				this.context.getString(R.string.play_store) :
					this.context.getString(R.string.enterprise));
		ImageView appIconView = (ImageView)itemLayout.findViewById(R.id.applistgriditem_icon);
		Drawable icon = null;
		if (item.mAppStore) {
			icon = AppListManager.loadIconForAppStore(item, appIconView.getResources(), this);
		} else {
			icon = AppListManager.loadIcon(item, appIconView.getResources(), this);
		}

		if (icon == null) {
			// The default icon shows until the loader calls back, and notifyDataSetChanged then
			// redraws the row.
			icon = appIconView.getResources().getDrawable(R.drawable.default_icon);
		}
		if (icon != null) {
			appIconView.setImageDrawable(icon);
		}

		RelativeLayout statusLayout = (RelativeLayout)itemLayout.findViewById(
				R.id.applistgriditem_statuscontainer);
		// Order is install, installing, installed, update, progress bar; the bar is GONE unless
		// installing, while the others stay INVISIBLE and keep their layout space.
		int[] visibilities = new int[] {View.INVISIBLE, View.INVISIBLE,
				View.INVISIBLE, View.INVISIBLE, View.GONE };
		// Installed wins over installing; an installed item shows either update or installed,
		// never both.
		if (item.mInstalled) {
			if (item.mHasUpdate) {
				visibilities[3] = View.VISIBLE;
			}
			else {
				visibilities[2] = View.VISIBLE;
			}
		}
		else if (item.mInstalling) {
			visibilities[1] = View.VISIBLE;
			visibilities[4] = View.VISIBLE;
		}
		else {
			visibilities[0] = View.VISIBLE;
		}
		
		statusLayout.findViewById(R.id.applistgriditem_install).setVisibility(
				visibilities[0]);
		statusLayout.findViewById(R.id.applistgriditem_installing).setVisibility(
				visibilities[1]);
		statusLayout.findViewById(R.id.applistgriditem_installed).setVisibility(
				visibilities[2]);
		statusLayout.findViewById(R.id.applistgriditem_update).setVisibility(
				visibilities[3]);
		statusLayout.findViewById(R.id.applistgriditem_progressbar).setVisibility(
				visibilities[4]);        
		
		//Display the featured icon if the featured attribute bit is set
		ImageView featuredIconView = (ImageView)itemLayout.findViewById(R.id.featured_icon);
		// Bit 0x40 of mAttributes is the featured flag.
		if ((item.mAttributes & 0x40) == 0x40){
			featuredIconView.setVisibility(View.VISIBLE);
		} else {
			featuredIconView.setVisibility(View.INVISIBLE);
		}
		
		return itemLayout;
	}

	// Create the layout for an item's view from a previous version or a resource.
	private LinearLayout inflateLayout(View convertView, int layout) {
		LinearLayout gridView;
		// A recycled view is assumed to be a LinearLayout built by this method.
		if (convertView != null) {
			gridView = (LinearLayout)convertView;
		} 
		else {
			gridView = new LinearLayout(this.getContext());
			LayoutInflater inflater = (LayoutInflater)this.getContext()
					.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			inflater.inflate(layout, gridView, true);
		}		
		return gridView;
	}

	private static void setTextById(LinearLayout layout, int resourceId, String value) {
		TextView textView = (TextView)layout.findViewById(resourceId);
		textView.setText(value);
	}

	// Place the items to be displayed into the ArrayAdapter given a filter.
	private void filterItems(List<AppListItem> items) {
		String allCategoriesString = context.getString(R.string.all_categories);
		String enterpriseString = context.getString(R.string.enterprise);
		String playStoreString = context.getString(R.string.play_store);
		noUpdates = true;
		empty = true;
		int index = 0;
		for (AppListItem item : items) {
			List<String> categories = item.mCategory;
			
			// Items of type 1 are never listed
			if (item.mItemType != 1 &&
					(category == null || category.equals(allCategoriesString) ||
					categories.contains(category) ||
					(!item.mAppStore && category.equals(enterpriseString)) ||
					(item.mAppStore && category.equals(playStoreString)))) {

				// Set by any category match, even if the update or origin filter then excludes the
				// item, so hasNoUpdates means nothing matched the category.
				noUpdates = false;
				if (!updatesOnly || item.mHasUpdate) {
					if (matchesFilter(item)) {
						// index counts every item in the manager's list, skipped ones included, so
						// getRecordIndex maps back to AppListManager; for example the third item
						// gives 2 even if it is shown first.
						item.mAppRecords = new ArrayList<Integer>();
						item.mAppRecords.add(index);
						this.add(item);
						empty = false;
					}
				}
			}
			index++;
		}
		// Sorting reorders adapter positions, but mAppRecords keeps each item's original list
		// index.
		sortAscending();
	}

	// Determine if the item needs to added to the adapter given the current filter.
	private boolean matchesFilter(AppListItem item) {
		// 0 shows all items, 1 enterprise only, 2 app store only.
		return (filterMode == 0) ||
				(item.mAppStore && filterMode == 2) ||
				(!item.mAppStore && filterMode == 1);
	}

	private void reloadItems() {
		
		//Note: Clear the array adapter before loading the list
		this.clear();
		List<AppListItem> items = AppListManager.getAppList();
		if (items != null) {
			// Generate a new list of items 
			filterItems(items);
			notifyDataSetChanged();
		}
	}

	// Given a position, return the index of the item that it represents. The position argument
	// is usually the position param from getView.
	public int getRecordIndex(int position) {
		return this.getItem(position).mAppRecords.get(0);
	}

	public void refresh() {
		reloadItems();
	}

	//Calls the notify dataset changed to reload all of the visible items
	@Override
	public void onIconLoaded(int position, Drawable drawable) {		
		// The position is ignored; every visible row is redrawn.
		notifyDataSetChanged();
	}

	@Override
	public void onItemLoaded(int position, AppListItem item) {
		// Nothing to do
	}

	//Sets the filter category information and trigger a dataset change
	public void setCategory(String category) {
		this.category = category;
		reloadItems();
	}

	@Override
	public void onIconFailed(int position, Exception ex) {
		// Nothing to do; the default icon stays displayed
	}

	// Called when an icon is ready. Trigger a notification so the view is redrawn
	// with the loaded icon.
	@Override
	public void onIconReady(String appId, Drawable icon) {
		notifyDataSetChanged();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Items of type 2 are disabled, so not all items are enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).mItemType != 2;
	}

	//Sorts the entire list ascending alphabetically on "Name"
	void sortAscending(){
		sort(new Comparator<AppListItem>() {
			@Override
			public int compare(AppListItem lhs, AppListItem rhs) {//Compare DispNames

				return lhs.mDispName.compareToIgnoreCase(rhs.mDispName);
			}
		});
	}
	
	public void setFilterMode(int filterMode) {
		this.filterMode = filterMode;
		reloadItems();
	}

	//Sorts the entire list descending alphabetically on "Name"
	void sortDescending(){
		sort(new Comparator<AppListItem>() {
			@Override
			public int compare(AppListItem lhs, AppListItem rhs) {
				return lhs.mDispName.compareToIgnoreCase(rhs.mDispName) * -1;
			}
		});
	}

	public boolean hasNoUpdates() {
		return noUpdates;
	}
	
	public boolean hasNoMatchingItems() {
		return empty;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).mItemType;
	}

	@Override
	public int getViewTypeCount() {
		// mItemType must be 0, 1 or 2, since ListView needs every view type to be below this
		// count.
		return 3;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppListItem item = getItem(position);
		return createGridView(position, item, convertView, parent);
	}
}
