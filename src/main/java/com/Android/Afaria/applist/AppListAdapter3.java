/*
 * Fills a list view with application entries taken from AppListManager.getAppList(). It keeps only
 * the entries whose display name or description contains the lowercased filter text, and orders
 * them with non-store items first, then by name. Each row shows the name, the description, an icon
 * fetched through AppListManager and one of three status markers. The adapter registers itself as
 * the callback for both icon paths, and every icon completion simply calls notifyDataSetChanged so
 * the rows are rebuilt. reloadItems is where the contents are rebuilt; the constructor, setFilter
 * and onStatusChanged all go through it.
 */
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

import java.util.Comparator;
import java.util.List;

public class AppListAdapter3 extends ArrayAdapter<AppListItem> implements AppListManager.AppListIconCallback, IconLoadTask.IconCallback 
{    
    // attribute data
	private String filter;
	
	
    public AppListAdapter3(Context context) 
    {
        super(context,R.layout.applist_item,R.id.applistitem_name);
        // The filter is still null here, so matchesFilter rejects every item and the adapter
        // starts empty until setFilter receives non-empty text.
        reloadItems();
    }
    

    /*
    	Generates the ListView item.
    */
	private View createItemView(int position,AppListItem item,View convertView,ViewGroup parent) 
	{
    	// get the linear layout that represents the list item container
   		LinearLayout layout = getOrInflateLayout(convertView,R.layout.applist_item);

    	// populate the text
   		setItemText(layout,R.id.applistitem_name,item.mDispName);
    	setItemText(layout,R.id.applistitem_desc,item.mDesc);

   		// set the image for the item
    	ImageView img = (ImageView)layout.findViewById(R.id.applistitem_icon);
    	Drawable icon;
		// Store items and other items use different loaders and callback interfaces; the adapter
		// implements both, so the casts only select which interface is passed.
		if(item.mAppStore)
		{
			icon = AppListManager.loadIconForAppStore(item,img.getResources(),(IconLoadTask.IconCallback)this);
		}
		else
		{
			icon = AppListManager.loadIcon(item,img.getResources(),(AppListManager.AppListIconCallback)this);
		}
		// A null result means no icon is available yet; the bundled default icon is shown until a
		// callback triggers a redraw.
		if(icon == null)
		{
			icon = img.getResources().getDrawable(R.drawable.default_icon);
		}
		if(icon != null)
		{
			img.setImageDrawable(icon);
		}

		// set the status image
		RelativeLayout statusContainer = (RelativeLayout)layout.findViewById(R.id.applistitem_statuscontainer);
		int installVisiblity = View.INVISIBLE;
		int updateVisibility = View.INVISIBLE;
		int installedVisibility = View.INVISIBLE;
		// Exactly one of the three markers ends up visible: not installed shows install, installed
		// with an update shows update, and otherwise installed is shown.
		if(!item.mInstalled)
		{
			installVisiblity = View.VISIBLE;
		}
		else
		{
			if(item.mHasUpdate)
			{
				updateVisibility = View.VISIBLE;
			}
			else
			{
				installedVisibility = View.VISIBLE;
			}
		}
		statusContainer.findViewById(R.id.applistitem_install).setVisibility(installVisiblity);
		statusContainer.findViewById(R.id.applistitem_installed).setVisibility(installedVisibility);
		statusContainer.findViewById(R.id.applistitem_update).setVisibility(updateVisibility);

		// finish up
        return layout;  
    }


    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    
	@Override
	public boolean isEnabled(int position)
	{
	    return true;
	}


	@Override
	public int getItemViewType(int position)
	{
		return getItem(position).mItemType;
	}
	

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
	
	
	@Override
	public int getCount()
	{
		return super.getCount();
	}


	@Override
	public View getView(int position,View convertView,ViewGroup parent)
	{
		// generate and return the view
	    return createItemView(position,getItem(position),convertView,parent);
	}
	
	
	private LinearLayout getOrInflateLayout(View convertView,int layoutResourceId)
	{
		// just cast the existing object if we have one
		LinearLayout layout;
		if(convertView != null)
		{
			layout = (LinearLayout)convertView;
		}
		// create the layout from the id
		else
		{
			Context context = getContext();
			layout = new LinearLayout(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is a LinearLayout that wraps the inflated layout (attachToRoot is true),
			// which is why a recycled convertView can be cast straight back to LinearLayout.
			inflater.inflate(layoutResourceId,layout,true);
		}
		
		// finish up
		return layout;
	}
	
	
	/*
		Clears out the current contents of the app list and refills it from the master list.
	*/
	private void reloadItems()
	{
		// release references to the contents of the app list
		clear();
		
		// refill the app list
		List<AppListItem> apps = AppListManager.getAppList();
		// A null master list leaves the adapter empty, but observers are still notified below.
		if(apps != null)
		{
            for(AppListItem item : apps)
            {
				if(matchesFilter(item))
				{
                	add(item);
				}
            }
			
			// sort the items
            sortItems();
		}
		
		// let the adapter know the data has changed
		notifyDataSetChanged();
	}
	
	
	private static void setItemText(LinearLayout layout,int viewResourceId,String text)
	{
		TextView view = (TextView)layout.findViewById(viewResourceId);
		view.setText(text);
	}
	
	
	boolean matchesFilter(AppListItem app)
	{
        // Items of type 1 are never listed, whatever the filter.
        if(app.mItemType == 1)
        	return false;
       
        // An unset or empty filter matches nothing, so clearing the filter empties the list.
        if(filter == null || filter.length() == 0) 
        	return false;
        // Both sides are compared in lower case: setFilter lowercases the filter and the fields
        // are lowercased here, so the filter "mail" matches the name "Email Client".
        if(app.mDispName != null && app.mDispName.toLowerCase().contains(filter))
        	return true;
        if(app.mDesc != null && app.mDesc.toLowerCase().contains(filter))
        	return true;
        return false;
    }
	
	
	private void sortItems()
	{
		sort
		(
			new Comparator()
			{
				public int compare(Object objectA,Object objectB)
				{
					return compareItems((AppListItem)objectA,(AppListItem)objectB);
				}
				
				public int compareItems(AppListItem a,AppListItem b)
				{
	               // Non-store items sort before store items; within each group names compare
	               // ignoring case, with a null name treated as empty. For example, non-store
	               // "beta", a non-store item with no name and store "Alpha" order as the unnamed
	               // item, "beta", then "Alpha".
	               if(a.mAppStore != b.mAppStore)
	            		return a.mAppStore ? 1 : -1;
	               String nameA = a.mDispName == null ? "" : a.mDispName;
	               String nameB = b.mDispName == null ? "" : b.mDispName;
	               return nameA.compareToIgnoreCase(nameB);
				}
			}
		);		
	}


	/**
	 * Maps an adapter position to the index of the same application in the unfiltered master list
	 * by comparing application IDs; it returns the first match, or -1 when the ID is absent.
	 */
	public synchronized int indexOfItem(int position)
	{
		List<AppListItem> apps = AppListManager.getAppList();
        String appId = getItem(position).mApplicationId;
	    int index = -1;
		for(int i = 0;i < apps.size();i++) 
	    {
	        if(apps.get(i).mApplicationId.equals(appId))
	        {
	        	index = i;
	        	break;
	        }
	    }
	    return index;
	}
	

	@Override
	public void onIconLoaded(int requestId,Drawable icon) 
	{
        // A full refresh makes getView run again for the visible rows, which asks for each icon
        // once more; requestId and the drawable are not used.
        notifyDataSetChanged();
	}


	@Override
	public void onItemLoaded(int requestId,AppListItem item) 
	{
		// no default implementation needed
	}


	@Override
	public void onIconFailed(int requestId,Exception e) 
	{
		// no default implementation needed	
	}


	public void onStatusChanged(int event,String packageName) 
	{
        // Any status event rebuilds the filtered, sorted list from the master list; the event code
        // and package name are ignored.
        reloadItems();
	}
	
	
	/*
		Updates the view to display the filtered list.
	*/
	public void setFilter(String value)
	{
		// set the filter
		filter = value == null ? null : value.toLowerCase();
		
        // reload the items list
        reloadItems();
	}


	@Override
	public void onIconReady(String appId,Drawable drawable) 
	{
		// Store icons arriving trigger the same full refresh as onIconLoaded.
		notifyDataSetChanged();
	}
}
