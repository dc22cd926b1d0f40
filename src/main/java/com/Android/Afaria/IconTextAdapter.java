/*
 * Binds IconTextItem entries to list rows that each show an icon and a black text label. A new row
 * is built by inflating the constructor's layout resource into a fresh LinearLayout. A recycled
 * convertView is cast back to LinearLayout and refilled, so every row this adapter returns must be
 * that wrapper type.
 */
package com.Android.Afaria;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class IconTextAdapter extends ArrayAdapter<IconTextItem> 
{
	/**
	 * Inflated into each new row. It must contain a TextView with id textItem, and an ImageView
	 * with id iconItem wherever an item has a nonzero icon.
	 */
	private final int layoutResource;
	
	public IconTextAdapter(final Context context, final int layoutResource, final List<IconTextItem> data) 
	{
		super(context, layoutResource, data);
		this.layoutResource = layoutResource;
	}	

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) 
	{
		final IconTextItem iconTextItem = this.getItem(position);
		
		final int imageResId = iconTextItem.getIconResId();
		
		final String text = iconTextItem.getText();
		
		LinearLayout layout;
					
		if (convertView == null)
		{
			layout = new LinearLayout(this.getContext());
			final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Attaching to the new LinearLayout puts the inflated views inside the wrapper, which
			// is what getView returns and later receives back as convertView.
			inflater.inflate(this.layoutResource, layout, true);
		}
		else
		{
			layout = (LinearLayout)convertView;
		}
		
		// With an icon id of 0, the image view is cleared.
		if (imageResId != 0)
		{
			final ImageView imageView = (ImageView)layout.findViewById(R.id.iconItem);
			imageView.setScaleType(ImageView.ScaleType.CENTER);			
			imageView.setImageResource(imageResId);				
		}
		else
		{
			final ImageView imageView = (ImageView)layout.findViewById(R.id.iconItem);
			if (imageView != null)
			{
				// A recycled row may still show the previous item's icon, so it is cleared here.
				imageView.setImageDrawable(null);
			}
		}
										
		final TextView textView = (TextView)layout.findViewById(R.id.textItem);		
		textView.setText(text);
		// The colour is set on every bind, for new and recycled rows alike.
		textView.setTextColor(Color.BLACK);		
						
		return layout;
	}	
}
