/*
 * Fills a list view with the app list entries whose mAttributes is odd, whose mAppStore is true
 * and that are not installed, sorted by display name without regard to case. The constructor calls
 * reload, which clears the adapter, filters AppListManager.getAppList through shouldShow, sorts
 * and notifies the view. getView builds or reuses a row and fills in its two texts, an icon and
 * one of three status markers. Icons come from AppListManager.loadIcon with this adapter as the
 * callback, and each loaded icon redraws the whole list.
 */
package com.Android.Afaria.core;

import android.content.Context;
import android.graphics.Color;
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
import com.Android.Afaria.applist.AppListItem;
import com.Android.Afaria.applist.AppListManager;

import java.util.Comparator;
import java.util.List;

/*
* <code>AppListAdapter</code> populates the list view with the appropriate
* packages.
*/
class AppListAdapter extends ArrayAdapter<AppListItem> implements AppListManager.AppListIconCallback {

	private final Context context;

	public AppListAdapter(Context context) {
		super(context, R.layout.applist_item, R.id.applistitem_name);

		this.context = context;
		// Loading here means the adapter already holds the filtered, sorted list before any list
		// view uses it.
		this.reload();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, getItem(position), convertView, parent);
	}

	@Override
	public void onIconLoaded(int position, Drawable icon) {
		// The position and drawable are ignored; the full data-set notification makes the list
		// call getView again for its visible rows.
		notifyDataSetChanged();
	}

	@Override
	public void onIconFailed(int position, Exception e) {
		// FIXME: Handle failure
	}

	@Override
	public void onItemLoaded(int position, AppListItem item) {
		// FIXME: Handle loaded event
	}

	public void reload() {
		clear();

		List<AppListItem> items = AppListManager.getAppList();
		if (items != null) {
			for (AppListItem item : items) {
				if (shouldShow(item)) {
					add(item);
				}
			}
			sortByName();
		}

		notifyDataSetChanged();
	}

	private View buildView(int position, AppListItem item, View convertView,
			ViewGroup parent) {

		LinearLayout linLayout = inflateLayout(convertView,
				R.layout.applist_item);

		setItemText(linLayout, R.id.applistitem_name, item.mDispName);
		setItemText(linLayout, R.id.applistitem_desc, item.mDesc);

		ImageView iv = (ImageView) linLayout.findViewById(R.id.applistitem_icon);
		Drawable ico = AppListManager.loadIcon(item, iv.getResources(), this);

		if (ico == null) {
			ico = iv.getResources().getDrawable(R.drawable.default_icon);
		}

		if (ico != null) {
			iv.setImageDrawable(ico);
		}

		RelativeLayout rl = (RelativeLayout) linLayout
				.findViewById(R.id.applistitem_statuscontainer);
		// Exactly one marker ends up visible: not installed shows install (w_status), installed
		// with an update shows update (l_status), and installed without one shows installed
		// (c_status).
		int w_status = View.VISIBLE;
		int c_status = View.INVISIBLE;
		int l_status = View.INVISIBLE;
		if (item.mInstalled) {
			w_status = View.INVISIBLE;
			if (item.mHasUpdate) {
				l_status = View.VISIBLE;
			} else {
				c_status = View.VISIBLE;
			}
		}

		rl.findViewById(R.id.applistitem_install).setVisibility(w_status);
		rl.findViewById(R.id.applistitem_installed).setVisibility(c_status);
		rl.findViewById(R.id.applistitem_update).setVisibility(l_status);

		return linLayout;
	}

	private LinearLayout inflateLayout(View convertView, int layoutResource) {
		LinearLayout linLayout;

		// A recycled row is cast straight to LinearLayout; otherwise the row layout is inflated
		// into a new wrapper LinearLayout, so each row nests the layout one level deep.
		if (convertView != null) {
			linLayout = (LinearLayout) convertView;
		} else {
			linLayout = new LinearLayout(getContext());

			LayoutInflater layoutInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			layoutInflater.inflate(layoutResource, linLayout, true);
		}

		return linLayout;
	}
	
	private void setItemText(LinearLayout linLayout, int id, String value) {
		TextView t = (TextView) linLayout.findViewById(id);
		t.setText(value);
		t.setTextColor(Color.BLACK);
	}

	private boolean shouldShow(AppListItem item) {
		// The remainder test keeps odd values of either sign, because -3 % 2 is -1; for example 3
		// passes and 4 does not, and both other conditions must also hold.
		return (item.mAttributes % 2) != 0 && item.mAppStore && !item.mInstalled;
	}

	private void sortByName() {
		this.sort(new Comparator<AppListItem>() {
			public int compare(AppListItem item1, AppListItem item2) {
				return item1.mDispName.compareToIgnoreCase(item2.mDispName);
			}
		});
	}
}
