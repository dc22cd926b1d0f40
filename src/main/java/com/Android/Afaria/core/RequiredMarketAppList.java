/*
 * Turns the shared app list into list rows for store apps that are not installed and have the
 * lowest attribute bit set, sorted by name with case ignored. UpdateList rebuilds the rows from
 * AppList.getList, and getView fills each row with name, description, icon and one status marker.
 * When AppList reports an icon through gotIcon, the adapter asks its list to redraw, so each
 * visible row calls GetIcon again.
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
import com.Android.Afaria.applist.AppList;
import com.Android.Afaria.applist.AppListItem;

import java.util.Comparator;
import java.util.List;

class RequiredMarketAppList extends ArrayAdapter<AppListItem> implements AppList.IconResponseHandler {

    public RequiredMarketAppList(Context context) {
        super(context, R.layout.applist_item, R.id.applistitem_name);
        this.mContext = context;
        // The rows are loaded at once, so the adapter has its data before any view is attached to
        // it.
        UpdateList();
    }

    public void UpdateList() {
        // Emptying first means a repeated call rebuilds the rows instead of adding them a second
        // time.
        clear();
        List<AppListItem> currentList = AppList.getList();
        // A null list leaves the adapter empty, but the list is still told to redraw.
        if (currentList != null) {
            for (AppListItem item : currentList) {
                if (IncludeItem(item))
                    add(item);
            }
            SortList();
        }
        notifyDataSetChanged();
    }

    private boolean IncludeItem(AppListItem item) {
        // An odd value passes and an even one fails: 5 % 2 is 1, so it is kept, and 4 % 2 is 0, so
        // it is dropped. A negative odd value also passes, since -3 % 2 is -1.
        return
            ((item.mAttributes % 2) != 0) && // only items with the lowest attribute bit set
            item.mAppStore &&
            !item.mInstalled;
    }

    private void SortList() {
        Comparator<AppListItem> comp = new Comparator<AppListItem>() {
            public int compare(AppListItem arg0, AppListItem arg1) {
                return arg0.mName.compareToIgnoreCase(arg1.mName);
            }
        };
        // The adapter's own sort reorders its rows in place.
        sort(comp);
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        AppListItem item = getItem(position);
        return getMainView(position, item, convertView, parent);
    }

    private void SetText(LinearLayout layout, int resId, String text) {
        TextView tv = (TextView)layout.findViewById(resId);
        tv.setText(text);
        tv.setTextColor(Color.BLACK);
    }

    private LinearLayout getView(View convertView, int resourceId) {
        LinearLayout view = null;
        // A recycled row is reused as it is; otherwise the layout is inflated into a new
        // LinearLayout that wraps it.
        if (convertView != null)
        {
            view = (LinearLayout) convertView;
        }
        else
        {
            view = new LinearLayout(getContext());
            LayoutInflater li;
            final String inflater = Context.LAYOUT_INFLATER_SERVICE;
            li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resourceId, view, true);
        }
        return view;
    }

    private View getMainView(int position, AppListItem item,
                             View convertView, ViewGroup parent) {
        LinearLayout appView = getView(convertView, R.layout.applist_item);
        SetText(appView, R.id.applistitem_name, item.mName);
        SetText(appView, R.id.applistitem_desc, item.mDesc);
        ImageView view = (ImageView) appView.findViewById(R.id.applistitem_icon);
        Drawable d = AppList.GetIcon(item, view.getResources(), this);
        // The default icon stands in until GetIcon has an icon to return.
        if (d == null) d = view.getResources().getDrawable(R.drawable.default_icon);
        if (d != null) view.setImageDrawable(d);

        RelativeLayout rv = (RelativeLayout) appView.findViewById(R.id.applistitem_statuscontainer);
        int showInstall = View.INVISIBLE;
        int showUpdate = View.INVISIBLE;
        int showInstalled = View.INVISIBLE;
        if (!item.mInstalled)
            showInstall = View.VISIBLE;
        else if (item.mHasUpdate)
            showUpdate = View.VISIBLE;
        else
            showInstalled = View.VISIBLE;

        // All three markers are set each time, because a recycled row may still show a marker from
        // the item it held before.
        rv.findViewById(R.id.applistitem_install).setVisibility(showInstall);
        rv.findViewById(R.id.applistitem_installed).setVisibility(showInstalled);
        rv.findViewById(R.id.applistitem_update).setVisibility(showUpdate);


        return appView;
    }




    private Context mContext;

    public void requestMade(int request, AppListItem item) {

    }

    public void gotIcon(int requestNo, Drawable d) {
        notifyDataSetChanged();
    }

    public void getFailed(int requestNo, Exception e) {

    }
}
