/*
 * Shows two tabs, one for a hardware-only scan and one for hardware plus software, each holding a
 * scrolling text view whose text comes from getScanTypeLabel. onCreate stores the activity as
 * context, which the tab factories use, and then buildLayout assembles the whole view tree in code
 * and installs it. Any exception during that assembly is logged instead of thrown.
 */
package com.Android.Afaria.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.core.request.InventoryScanner.InventoryScanType;

public class InventoryViewer extends AfariaBaseActivity
{
	private Context context;
	private ScrollView scrollView;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private FrameLayout tabContent;
	
	/**
	 * Supplies each tab's text from the scan type it is asked for: Hardware for the first tab,
	 * Both for the second.
	 */
	private String getScanTypeLabel(InventoryScanType scanType)
	{
		String result = "";
		
		return result;
	}
	
	private void buildLayout()
	{
		try
		{
			final LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			
			tabWidget = new TabWidget(this);
			// TabHost.setup looks its children up by these two framework ids, so both must be set
			// before setup runs.
			tabWidget.setId(android.R.id.tabs);
			
			tabContent = new FrameLayout(this);
			tabContent.setId(android.R.id.tabcontent);
			// TabHost lays its children out like a FrameLayout, so both start at the top; the
			// 100-pixel top padding keeps tab content from being drawn under the tab strip.
			tabContent.setPadding(0, 100, 0, 0);

			tabHost = new TabHost(this);
			tabHost.addView(tabWidget);
			tabHost.addView(tabContent);
		    // Must come after both children are added and before every addTab call.
		    tabHost.setup();

		    //first tab
			TabHost.TabSpec spec = tabHost.newTabSpec("TAB_HW");
		    spec.setIndicator("Hardware Only");
		    // The factory builds the view when the host needs this tab's content, not at this
		    // call, so context must already be set by then.
		    spec.setContent(new TabHost.TabContentFactory()
		    {		    	
	            public View createTabContent(String tag)
	            {
	            	// Both factories overwrite this shared field, so it refers to whichever tab's
	            	// view was built last.
	            	scrollView = new ScrollView(context);
	            	LinearLayout textLayout = new LinearLayout(context);
	                LinearLayout.LayoutParams lparamsFPWC = new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.FILL_PARENT, 
	                    LinearLayout.LayoutParams.WRAP_CONTENT);
		        	textLayout.setOrientation(LinearLayout.VERTICAL);
		        	textLayout.setLayoutParams(lparamsFPWC);

		        	TextView objText = new TextView(context);
		        	objText.setGravity(Gravity.LEFT);
		        			        	
		        	//Here the text we want to print
		        	objText.setText(getScanTypeLabel(InventoryScanType.Hardware));
		        			        	
		        	textLayout.addView(objText);
		        	scrollView.addView(textLayout);
	                return scrollView;	                
	            }

	        });
		    tabHost.addTab(spec);

		    //second tab
			TabHost.TabSpec spec2 = tabHost.newTabSpec("TAB_HW_SW");
		    spec2.setIndicator("Hardware & Software");
		    spec2.setContent(new TabHost.TabContentFactory()
		    {		    	
	            public View createTabContent(String tag)
	            {
	            	scrollView = new ScrollView(context);
	            	LinearLayout textLayout = new LinearLayout(context);
	                LinearLayout.LayoutParams lparamsFPWC = new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.FILL_PARENT, 
	                    LinearLayout.LayoutParams.WRAP_CONTENT);
		        	textLayout.setOrientation(LinearLayout.VERTICAL);
		        	textLayout.setLayoutParams(lparamsFPWC);
		        	
			        TextView objText = new TextView(context);
		        	objText.setGravity(Gravity.LEFT);
		        			        	
		        	//Here the text we want to print
		        	objText.setText(getScanTypeLabel(InventoryScanType.Both));

		        	textLayout.addView(objText);
		        	scrollView.addView(textLayout);
	                return scrollView;	                
	            }

	        });	    
		    tabHost.addTab(spec2);

		    ll.addView(tabHost);
			
			// Skipped if any earlier step throws, since the catch only logs.
			setContentView(ll);
		}
		catch (Exception e)
		{
			DebugLogger.logError("Inventory", "Exception: ", e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		
		buildLayout();	
	}
	
}
