/*
 * Displays every stored client property as sorted name:value text in one scrolling view. onCreate
 * stores the activity as context and calls buildLayout, which puts the string from
 * buildPropertiesText into a text view inside a scroll view.
 */
package com.Android.Afaria.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.core.ClientProperties;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PropertyViewer extends AfariaBaseActivity
{
	private Context context;
	private ScrollView scrollView;
	
	private void buildLayout()
	{
		final LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		scrollView = new ScrollView(context);
    	LinearLayout textLayout = new LinearLayout(context);
        LinearLayout.LayoutParams lparamsFPWC = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT);
    	textLayout.setOrientation(LinearLayout.VERTICAL);
    	textLayout.setLayoutParams(lparamsFPWC);
    	    	        	    
    	TextView objText = new TextView(context);
    	objText.setGravity(Gravity.LEFT);
    			        	
    	objText.setText(buildPropertiesText());
    			        	
    	textLayout.addView(objText);
    	scrollView.addView(textLayout);

	    ll.addView(scrollView);
		
		setContentView(ll);
	}

	private String buildPropertiesText()
	{
		String output = "";
		
		try
		{
			Set<?> set = null;
			ClientProperties.init(this);
			
			// Printing the content of ClientProperties, sorted by property name.
			Map<?, ?> properties = new TreeMap<Object, Object>(ClientProperties.getAll2());
		    // The TreeMap copy orders the keys by natural order, so every key must be comparable
		    // with the others.
		    set = properties.keySet();
		
			Iterator<?> i = set.iterator();  
		
			while(i.hasNext())
			{
				// Keys are cast to String; a non-string key throws, and the catch then returns the
				// text built so far.
				String key = (String) i.next();
				output += key + ":";
				Object value = properties.get(key);
				
				if (value != null)
				{
					if (value instanceof String)
					{
						// String values are not printed raw but read again through
						// getDecryptedString, with a single space as the fallback.
						output += ClientProperties.getDecryptedString(key, " ");
					}
					else if (value instanceof Integer)
					{
						output += value;
					}
					else if (value instanceof Boolean)
					{
						output += value;
					}
					else if (value instanceof Long)
					{
						output += value;
					}
					
					// Each entry ends with a blank line; a value of any type other than the four
					// handled here still prints its name and colon with nothing after it.
					output += "\n\n";
				}
			}
		}
		catch (Exception e)
		{
			DebugLogger.logError("ClientProperties", "Exception: ", e);
		}
		return output;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		context = this;
        buildLayout();	
	}
}
