/*
 * Array adapter for a spinner that renders each option with the platform's simple spinner item
 * layout. It pads the option text with two trailing spaces, ellipsizes it at the end and applies a
 * state-dependent text color list.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerAdapter<T> extends ArrayAdapter<T>
{
	
    /**
     * All four colors are the same gray, so the text color does not visibly change between states.
     */
    int enabledColor = Color.parseColor("#ff999999");
    int windowFocusedColor = Color.parseColor("#ff999999");
    int pressedColor = Color.parseColor("#ff999999");
    int selectedColor = Color.parseColor("#ff999999");

   	public SpinnerAdapter(Context context,List<T> options)
   	{
		super(context,android.R.layout.simple_spinner_item,options);
	}
	
	@SuppressWarnings("deprecation")
	ColorStateList buildTextColors() 
	{
    	// attribute data
        int[][] states = new int[][] 
        {
            new int[] { -android.R.attr.state_enabled },
            new int[] { -android.R.attr.state_window_focused },
            new int[] { android.R.attr.state_pressed },
            new int[] { android.R.attr.state_selected },
            new int[] { android.R.attr.state_focused },
            new int[] { }
        };
        
        // build the color state list
        int[] colors = new int[] { enabledColor, windowFocusedColor, pressedColor, selectedColor, selectedColor, enabledColor };
        // ColorStateList uses the first state set that matches, so the order matters: disabled,
        // window unfocused, pressed, selected, focused, and the empty set last as the default for
        // every other state.
        return new ColorStateList(states,colors);
	}
	
	
	@Override
	public View getView(int position,View convertView,ViewGroup parent) 
	{
		// render the view
		View view = super.getView(position,convertView,parent);
		TextView text = (TextView)view;
		
		// append two spaces unless the text already ends with a space
		CharSequence textValue = text.getText();
        // For example, "Apps" becomes "Apps  " and empty text becomes two spaces; text that
        // already ends in a space is left as it is.
        if(textValue.length() == 0 || textValue.charAt(textValue.length()-1) != ' ')
        {
            text.setText(textValue+"  ");
        }
        text.setEllipsize(TextUtils.TruncateAt.END);		
		// A new color list is built on each call.
		text.setTextColor(buildTextColors());
		
		// finish up
		return view;
	}
}
