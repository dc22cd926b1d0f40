/*
 * Spinner whose background is a state list of custom drawables, each painting an optional full
 * background color and a small filled triangle in the bottom-right corner. Its measured width is
 * capped to a value derived from the screen width. The constructor sets the color fields first and
 * then builds the background from them, so the colors must be in place before buildBackground
 * runs. The width cap is computed once from the display metrics and applied in onMeasure.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.TypedValue;
import android.widget.Spinner;

public class SpinnerStyled extends Spinner
{

    int focusedStrokeColor;
    int unfocusedStrokeColor;
    int disabledStrokeColor;    
    int hoverStrokeColor;
    int arrowColor;
    int focusedFillColor;
    int unfocusedFillColor;
    int disabledTextColor;
    int hoverFillColor;
    int hoverTextColor;
    int arrowFillColor;
    int pressedStrokeColor;
    int disabledFillColor;
    int unfocusedTextColor;
    int popupBackgroundColor;
	
    /**
     * The filled flags decide whether a drawable paints its background color over the whole area
     * before drawing the triangle.
     */
    private final int focusedStrokeWidth = 1;
    private final boolean focusedFilled = false;
    private final int enabledStrokeWidth = 2;
    private final boolean enabledFilled = false;
    private final int pressedStrokeWidth = 2;
    private final boolean pressedFilled = true;
    private final int disabledStrokeWidth = 1;
    private final boolean disabledFilled = true;
    private final int unfocusedStrokeWidth = 2;
    private final boolean unfocusedFilled = false;
    
    /**
     * Stays zero until the constructor computes it; onMeasure applies it only when it is positive.
     */
    private int dropDownWidth = 0;
	
    @SuppressWarnings("deprecation")
	public SpinnerStyled(Context context)
    {
        super(context);
	        focusedStrokeColor = Color.parseColor("#ff0062a9");
	        focusedFillColor = Color.parseColor("#FFFFFF");
	        pressedStrokeColor = Color.parseColor("#ff0062a9");
	        disabledStrokeColor = Color.parseColor("#ff999999");
	        disabledTextColor = Color.parseColor("#ff666666");
	        disabledFillColor = Color.parseColor("#000000");
	        unfocusedStrokeColor = Color.parseColor("#80000000");
	        unfocusedFillColor = Color.parseColor("#80000000");
	        unfocusedTextColor = Color.parseColor("#000000");
	        hoverStrokeColor = Color.parseColor("#ff0062a9");
	        hoverFillColor = Color.parseColor("#ff0062a9");
	        hoverTextColor = Color.parseColor("#000000");
	        arrowColor = Color.parseColor("#80000000");
	        arrowFillColor = Color.parseColor("#80000000");
	        popupBackgroundColor = Color.parseColor("#F0F0F0");


        // Must run after the color fields are set, because each drawable receives the color values
        // at construction.
        buildBackground();
        float density = getResources().getDisplayMetrics().density;
        float width = getResources().getDisplayMetrics().widthPixels;
        float reservedDp = 200;// narrower screens
        // The reserved margin depends on the screen width in dp. A 1080-pixel screen at density
        // 2.625 is about 411dp, so 200dp is reserved, giving 1080 - 525 = 555 pixels; screens of
        // 600dp or more reserve 300dp.
        if((width/density) >= 600)// screens of at least 600dp
        	reservedDp = 300;
        dropDownWidth = (int)(width - (reservedDp * density));
    }
    
    private void buildBackground() 
    {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable picks the first entry whose states all match, so the four pressed
        // entries come first and cover every focused and enabled combination while pressed; the
        // later entries apply only when the spinner is not pressed.
        drawable.addState
		(
        	new int[] {android.R.attr.state_focused,android.R.attr.state_enabled,android.R.attr.state_pressed },
        	new RoundedUnderlineDrawable(focusedStrokeColor,focusedFillColor,pressedStrokeWidth,pressedFilled,pressedStrokeColor)
        );
        drawable.addState
        (
        	new int[] {-android.R.attr.state_focused,android.R.attr.state_enabled,android.R.attr.state_pressed },
        	new RoundedUnderlineDrawable(focusedStrokeColor,focusedFillColor,pressedStrokeWidth,pressedFilled,pressedStrokeColor)
        );
        drawable.addState
        (
        	new int[] {android.R.attr.state_focused,-android.R.attr.state_enabled,android.R.attr.state_pressed },
        	new RoundedUnderlineDrawable(focusedStrokeColor,focusedFillColor,pressedStrokeWidth,pressedFilled,pressedStrokeColor)
        );
        drawable.addState
        (
        	new int[] {-android.R.attr.state_focused,-android.R.attr.state_enabled,android.R.attr.state_pressed },
        	new RoundedUnderlineDrawable(focusedStrokeColor,focusedFillColor,pressedStrokeWidth,pressedFilled,pressedStrokeColor)
        );
        // The second argument colors the triangle and the last argument fills the background,
        // which is painted only when the fourth argument is true; this entry is unfilled.
        drawable.addState
        (
        	new int[]{-android.R.attr.state_focused,android.R.attr.state_enabled},
        	new RoundedUnderlineDrawable(disabledStrokeColor,disabledTextColor,focusedStrokeWidth,focusedFilled,disabledFillColor)
        );
        // Neither focused nor enabled: this is the only non-pressed entry that is filled, so its
        // last color covers the whole background.
        drawable.addState
        (
        	new int[]{-android.R.attr.state_focused,-android.R.attr.state_enabled},
            new RoundedUnderlineDrawable(unfocusedStrokeColor,unfocusedFillColor,disabledStrokeWidth,disabledFilled,unfocusedTextColor)
        );
        drawable.addState(
                new int[]{android.R.attr.state_focused,android.R.attr.state_enabled},
                new RoundedUnderlineDrawable(hoverStrokeColor,hoverFillColor,enabledStrokeWidth,enabledFilled,hoverTextColor));
        drawable.addState(
                new int[]{android.R.attr.state_focused,-android.R.attr.state_enabled},
                new RoundedUnderlineDrawable(arrowColor,arrowFillColor,enabledStrokeWidth,enabledFilled,popupBackgroundColor));

        this.setBackgroundDrawable(drawable);
    }
    
    private class RoundedUnderlineDrawable extends ShapeDrawable 
    {

        private final boolean filled;
        private final int fillColor;
                        
        private final int backgroundColor;
		
        public RoundedUnderlineDrawable(int strokeColor,int fillColor,int strokeWidth,boolean filled,int backgroundColor) 
        {
            super(new RectShape());
              this.fillColor = fillColor;
              this.filled = filled;
            this.backgroundColor = backgroundColor;
        }

        @Override
        protected void onDraw(Shape shape,Canvas canvas,Paint paint) 
        {
            // The triangle's legs are a third of the height, inset by 1dp converted to pixels.
            // With a height of 48 and a 2-pixel inset, the corners are (width-18, 46), (width-2,
            // 30) and (width-2, 46).
            float width = shape.getWidth();
            float height = shape.getHeight();
            
            if(filled)
                canvas.drawColor(backgroundColor);
            
            // attribute data
            float offset = 1;
            float offsetHeight = height/3.0f;

    		offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,offset,getResources().getDisplayMetrics());

            // draw the underline with the corner arrow
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setAntiAlias(true); 
            Path polygon = new Path();
            // The path starts at the inset bottom-left corner and runs along the bottom edge
            // before turning up into the triangle; the fill style fills the closed path.
            polygon.moveTo(offset,height-offset); 
            polygon.lineTo(width-offsetHeight-offset,height-offset); 
            polygon.lineTo(width-offset,height-offsetHeight-offset); 
            polygon.lineTo(width-offset,height-offset); 
            polygon.lineTo(width-offsetHeight-offset,height-offset); 
            polygon.close();
            canvas.drawPath(polygon,paint);
        }

    }

    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b) 
    {
    	super.onLayout(changed,l,t,r,b);
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	// Only narrows the width: when the computed width is smaller than the size offered, the
    	// spec keeps its mode but takes that width, for example 555 pixels out of 1080. Otherwise
    	// the incoming spec passes through unchanged.
    	if(dropDownWidth > 0 && dropDownWidth < width)
    	{
    		int mode = MeasureSpec.getMode(widthMeasureSpec);
    		widthMeasureSpec = MeasureSpec.makeMeasureSpec(dropDownWidth, mode);
    	}
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
