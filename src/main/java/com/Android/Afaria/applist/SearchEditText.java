/*
 * Search text field whose owning context must be a SearchListUI, which gets first look at keys
 * before the input method does; the field also swaps its right-hand compound drawable whenever the
 * text switches between empty and non-empty.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class SearchEditText extends EditText 
{
    private final SearchListUI owner;
    private boolean wasEmpty = false;
    private Drawable clearIcon = getCompoundDrawables()[2];

    public SearchEditText(Context context,AttributeSet attrs) 
    {
        super(context,attrs);
        this.owner = (SearchListUI)context;
        setPadding(10,0,10,0);
    }

    @Override
    public boolean onKeyPreIme(int keyCode,KeyEvent event) 
    {
        // When the owner consumes the key, the input method never receives it.
        if(owner.handleBackKey(keyCode,event))
            return true;
        return super.onKeyPreIme(keyCode,event);
    }
    
    @Override
    public boolean onPreDraw() 
    {
    	boolean empty = TextUtils.isEmpty(getText());
    	// Returning false cancels this draw pass so the changed drawable shows on the next one;
    	// the right drawable is set only while the text is empty and cleared otherwise.
    	if(empty != wasEmpty) 
    	{
    		wasEmpty = empty;
    		if(wasEmpty && clearIcon == null)
    			clearIcon = getCompoundDrawables()[2];
    		setCompoundDrawables(null,null,empty ? clearIcon : null,null);
    		return false;
    	}
    	else
    	{
    		return super.onPreDraw();
    	}
    }
}
