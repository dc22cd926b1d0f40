package com.Android.Afaria.applist;

import android.content.Context;

/**
 * The list of the tabbed catalogue screen (AppListUI): AppListAdapter3's rows, text filter and
 * record lookup, in the screen's modes - every app, the apps with an update, or the apps whose name
 * or description holds the search text - or, on a category page, the apps filed under a category.
 */
public class AppListAdapter extends AppListAdapter3 {
	public enum SearchMode {
		SearchList, AllApps, UpdatesOnly
	}

	private SearchMode mode;
	private boolean categoryPage;
	private String category;

	public AppListAdapter(Context context) {
		super(context);
	}

	// A null category is every category.
	public AppListAdapter(Context context, String category) {
		super(context);
		this.categoryPage = true;
		this.category = category;
		setFilter(null);
	}

	// The search text filters only the search list.
	public void setSearchMode(SearchMode mode, String text) {
		this.mode = mode;
		setFilter(text);
	}

	// The index in AppListManager's list of the item at a position, or -1 if there is none.
	public int getRecordIndex(int position) {
		return indexOfItem(position);
	}

	// A registry event: the list or an item's install state changed.
	public void dispatchMessage(int event, String id) {
		onStatusChanged(event, id);
	}

	@Override
	boolean matchesFilter(AppListItem app) {
		if (app.mItemType == 1) {
			return false;
		}
		if (categoryPage) {
			return category == null || (app.mCategory != null && app.mCategory.contains(category));
		}
		if (mode == SearchMode.AllApps) {
			return true;
		}
		if (mode == SearchMode.UpdatesOnly) {
			return app.mHasUpdate;
		}
		return super.matchesFilter(app);
	}
}
