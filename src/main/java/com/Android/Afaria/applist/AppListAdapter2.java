/*
 * Shows a filtered view of the shared app list from AppListManager as featured cells. Nothing is
 * listed until refresh runs rebuildItems, which keeps entries whose mItemType is not 1 and whose
 * mAttributes has bit 0x40 set, or, if none qualify, every entry whose type is not 1. Each kept
 * item records its position in the full list so getRecordIndex can map a row back to it. getView
 * binds icon, name, categories and type through ViewHelper, passing this adapter as both icon
 * callbacks, and finished icon loads redraw the list through notifyDataSetChanged.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.Android.Afaria.R;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter2 extends BaseAdapter
    implements AppListManager.AppListIconCallback, IconLoadTask.IconCallback
{
    /**
     * Holds the manager's own AppListItem objects, so rebuildItems also overwrites their
     * mAppRecords.
     */
    private final ArrayList<AppListItem> items = new ArrayList<AppListItem>();

    public AppListAdapter2(Context context) {
    }

    private void rebuildItems() {
        items.clear();
        List<AppListItem> appList = AppListManager.getAppList();
        if (appList == null)
            return;

        // i advances for every entry, skipped ones included, so it is the index in the full list;
        // for [type 1, type 0 with bit 0x40] the second item records 1.
        int i = 0;
        for (AppListItem item : appList) {
            if (item.mItemType != 1 &&
                (item.mAttributes & 0x40) == 0x40) {
                item.mAppRecords = new ArrayList<>();
                item.mAppRecords.add(Integer.valueOf(i));
                items.add(item);
            }
            i++;
        }

        // Fallback when no entry has bit 0x40: show all entries except type 1.
        if (items.size() == 0) {
            i = 0;
            for (AppListItem item: appList) {
                if (item.mItemType != 1) {
                    item.mAppRecords = new ArrayList<>();
                    item.mAppRecords.add(Integer.valueOf(i));
                    items.add(item);
                }
                i++;
            }
        }
    }

    /**
     * Valid only after rebuildItems, which gives every kept item exactly one record.
     */
    public int getRecordIndex(int index) {
        return items.get(index).mAppRecords.get(0);
    }

    @Override
    public void onItemLoaded(int requestId, AppListItem item) {
    }
    @Override
    public void onIconLoaded(int requestId, Drawable image) {
        notifyDataSetChanged();
    }
    @Override
    public void onIconFailed(int requestId, Exception error) {
    }

    public void refresh(Context ctx) {
        rebuildItems();
        notifyDataSetChanged();
    }

    @Override
    public void onIconReady(String uniqueId, Drawable drawable) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        inflater = (LayoutInflater) parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.featured_app_cell, null);

        AppListItem item = items.get(position);

        // iconSize -1 means bindIcon starts no StoreIconTask, so the null BitmapListener is never
        // used.
        ViewHelper.bindIcon(convertView,
                            R.id.featured_app_cell_image,
                            item, this, this, null, -1);
        ViewHelper.bindAppName(convertView,
                               R.id.featured_app_cell_app_name, item);
        ViewHelper.bindCategories(convertView,
                                  R.id.featured_app_cell_categories,
                                  item);
        ViewHelper.bindType(convertView, R.id.featured_app_cell_type, item);

        return convertView;
    }
}
