/*
 * A vertical layout with a clickable handle and a text content view whose height animates between
 * a collapsed height and its full measured height. The constructor reads the collapsed height, the
 * animation duration and the handle and content ids from XML. onFinishInflate then finds the
 * children, sets the content to the collapsed height and attaches the click toggle. Each onMeasure
 * measures the content without limit and stores the expanded target height; if the content fits in
 * the collapsed height, the handle is hidden. Header and summary text are joined into the content
 * view, with the header in bold, so the content view must be a TextView.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Android.Afaria.R;

/**
 * An Expandable Panel control which consists of a handle 
 * (which always stays visible) and the content which appears 
 * below it (which can be minimized or shown). 
 *
 */
public class ad_ExpandablePanel extends LinearLayout 
{
	private boolean expanded = false;
	/**
	 * Set by requestExpandOnLayout and consumed by the next onSizeChanged, which clicks the handle
	 * once.
	 */
	private boolean expandOnSizeChanged = false;
	private int collapsedHeight = 0;
	/**
	 * The height last applied by applyContentHeight; the animations do not update it.
	 */
	private int currentHeight = 0;
	/**
	 * The content's full height from the latest onMeasure; the toggle uses it as the expanded
	 * height.
	 */
	private int measuredContentHeight = 0;
	private int animationDuration = 0;	
	private View handleView;
	private View contentView;
	
	private String headerText = "";
	private String summaryText = "";

	private ExpandListener expandListener = new NoOpExpandListener(); //add a NoOp expand listener by default so you don't have to null-check it
	
	private final int handleId;
	private final int contentId;
	
	public ad_ExpandablePanel(Context context) 
	{
		this(context, null);
	}
	
	/**
	 * The AttributeSet must include the handle attribute and the content attribute.
	 * 
	 * @param context The context.
	 * @param attrs The attributes of the XML Expandable Panel tag.
	 */
	public ad_ExpandablePanel(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ad_ExpandablePanel, 0, 0);
		
		// Setup the initial collapsed height
		collapsedHeight = (int) a.getDimension(R.styleable.ad_ExpandablePanel_collapsedHeight, 0.0f);
		currentHeight = collapsedHeight;
		
		// Get the animation duration, default 500
		animationDuration = a.getInteger(R.styleable.ad_ExpandablePanel_animationDuration, 500);
		
		// The handle attribute is actually the ID of the handle resource; get it's id and set it to the handle
		// attribute
		int handleResId = a.getResourceId(R.styleable.ad_ExpandablePanel_handle, 0);
		// A resource id of 0 means the attribute is missing.
		if (handleResId == 0)
		{
			throw new IllegalArgumentException("The handle attribute is required and must refer " +
					"to a valid child.");
		}		
		
		// Do the same thing for the content attribute
		int contentResId = a.getResourceId(R.styleable.ad_ExpandablePanel_content, 0);
		if (contentResId == 0)
		{
			throw new IllegalArgumentException("The content attribute is required and must refer " +
					"to a valid child.");
		}
		
		handleId = handleResId;
		contentId = contentResId;
		
		a.recycle(); 
	}
	
	/**
	 * Builds "header\nsummary" and bolds only the header's characters. For example, "Notes" and
	 * "See x" give "Notes\nSee x" with characters 0 to 5 bold. A null header leaves only the
	 * summary, without a span. This does nothing before inflation, while contentView is null.
	 */
	private void updateHeaderText()
	{
		if (contentView != null)
		{
			TextView summary = (TextView) contentView;
			String content = "";
			StyleSpan styleHeader = new StyleSpan(Typeface.BOLD);
			
			if (headerText != null)
				content = headerText + "\n";
			
			if (summaryText != null)
				content += summaryText;
			
	        if (headerText != null)
	        {
				SpannableStringBuilder strBuilder = new SpannableStringBuilder( content );
				
		        strBuilder.setSpan( styleHeader, 0, headerText.length(), 0 );
		        
		        summary.setText( strBuilder );
	        }
	        else
	        {
	        	summary.setText( content );
	        }

	        // Turns web addresses in the text into clickable links.
	        Linkify.addLinks(summary, Linkify.WEB_URLS);
	        
	        summary.invalidate();
	        
	        requestLayout();
		}
	}
	
	/**
	 * Needs contentView, so calling it before onFinishInflate throws a NullPointerException.
	 */
	private void applyContentHeight()
	{
		ViewGroup.LayoutParams params = contentView.getLayoutParams();
		params.height = currentHeight;
		contentView.setLayoutParams(params);
	}
	
	public void requestExpandOnLayout()
	{
		expandOnSizeChanged = true;
	}
	
	public void setHeaderText(String newHeaderText)
	{
		headerText = newHeaderText;
		updateHeaderText();
	}

	public void setSummaryText(String newSummaryText) {
		summaryText = newSummaryText;
		updateHeaderText();
	}

	public boolean isExpanded()
	{
		return expanded;
	}
	
	public String getHeaderText()
	{
		return headerText;
	}
	
	@Override 
	protected void onFinishInflate()
	{
		super.onFinishInflate();	
		handleView = findViewById(handleId);
		
		if (handleView == null)
			throw new IllegalArgumentException("The handle attribute is " +
				"must refer to an existing child.");
		
		contentView = findViewById(contentId);
		if (contentView == null)
			throw new IllegalArgumentException("The content attribute must refer to " +
					"an existing child.");
		
		ViewGroup.LayoutParams lp = contentView.getLayoutParams();
		lp.height = collapsedHeight;			
		contentView.setLayoutParams(lp);
		
		handleView.setOnClickListener(new ToggleClickListener());
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// MeasureSpec.UNSPECIFIED passed as a spec imposes no height limit, so the content reports
		// its full height.
		contentView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
		measuredContentHeight = contentView.getMeasuredHeight();
		
		// Content shorter than the collapsed height: fit it to its text and hide the handle
		if (measuredContentHeight < collapsedHeight )
		{
		    TextView summary = (TextView) contentView;
		    
		    // Adds one line of room; for example, a measured 40 px with 20 px lines gives 60.
		    int textRows = measuredContentHeight + summary.getLineHeight();

			if (textRows != currentHeight)
			{
				currentHeight = textRows;
			}
			
			applyContentHeight();
			
			handleView.setVisibility( GONE );
		}
		else
		{			
			// Keeps the height at least collapsedHeight - 1; for example, collapsed 100 and
			// current 50 give 99.
			if (currentHeight < (collapsedHeight - 1))
			{
				currentHeight = collapsedHeight - 1;
				
				applyContentHeight();
			}
			
			handleView.setVisibility( ad_ExpandablePanel.VISIBLE );
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
    	super.onSizeChanged(w, h, oldw, oldh);

    	if (expandOnSizeChanged)
    	{
    		// performClick runs ToggleClickListener, which expands a collapsed panel.
    		handleView.performClick();
        	expandOnSizeChanged = false;
    	}
    }	
    
    public void setAnimationDuration(int animationDuration) 
    {
    	this.animationDuration = animationDuration;
    }
    
    /**
     * Resets the current height and applies it at once, so contentView must already exist.
     */
    public void setCollapsedHeight(int collapsedHeight)
    {
    	this.collapsedHeight = collapsedHeight;
    	this.currentHeight = this.collapsedHeight;

    	applyContentHeight();
    }
    
    public void setOnExpandListener(ExpandListener expandListener) 
    {
    	this.expandListener = expandListener;
    }
	
	/**
	 * Each frame sets the content's layout height by linear interpolation; for example, going from
	 * 100 to 300 at time 0.25 gives 150.
	 */
	private class HeightAnimation extends Animation 
	{
		private final int startHeight;
		private final int heightDelta;

		public HeightAnimation(int startHeight, int endHeight) 
		{
			this.startHeight = startHeight;
			heightDelta = endHeight - startHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) 
		{
			ViewGroup.LayoutParams lp = contentView.getLayoutParams();
			lp.height = (int) (startHeight + heightDelta * interpolatedTime);
			contentView.setLayoutParams(lp);
		}

		@Override
		public boolean willChangeBounds()
		{
			return true;
		}
	}

	private class ToggleClickListener implements View.OnClickListener 
	{
		/**
		 * The direction follows expanded, and the listener is told before the animation starts.
		 * The flag flips at once, so the next click reverses direction. Collapsing ends at
		 * collapsedHeight, not at currentHeight.
		 */
		public void onClick(View view) 
		{		
			Animation anim = null;
			
			if (expanded) 
			{
				anim = new HeightAnimation(measuredContentHeight, collapsedHeight);
				expandListener.onCollapse(handleView, contentView);
			}
			else 
			{	
				anim = new HeightAnimation(collapsedHeight, measuredContentHeight);
				expandListener.onExpand(handleView, contentView);				
			}				
			
			anim.setDuration(animationDuration);
			contentView.startAnimation(anim);
			
			expanded = !expanded;
			
		}
	}

	private class NoOpExpandListener implements ExpandListener 
	{
		public void onExpand(View handle, View content) 
		{
		}
		public void onCollapse(View handle, View content) 
		{
		}
	}

}
