/*
 * A composite view that inflates an EditText and a clear button into itself and keeps the button
 * visible only while the field holds text. Every constructor calls init, which attaches a click
 * listener that empties the field and a text watcher that shows or hides the button; getText
 * exposes the field's content.
 */
package com.Android.Afaria;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * Editable text field that also displays a clear (x) button when the field contains text.
 * */
public class ClearableEditText extends RelativeLayout
{
	EditText	editText;
	Button		clearButton;
	LayoutInflater inflater = null;

	public ClearableEditText(Context context)
	{
		super(context);
		init();
	}
	
	public ClearableEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public ClearableEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	void init()
	{
		inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// With attachToRoot set to true, the inflated children become part of this RelativeLayout,
		// so the findViewById calls below find them.
		inflater.inflate(R.layout.clearable_edit_text, this, true);
		editText = (EditText)findViewById( R.id.clearable_edit );
		clearButton = (Button)findViewById( R.id.clearable_button_clear );
		// The button starts hidden because the field starts empty; INVISIBLE keeps its layout
		// space, so the field does not shift when the button appears.
		clearButton.setVisibility( View.INVISIBLE );
		bindClearButton();
		bindTextWatcher();
	}
	
	void bindClearButton()
	{
		clearButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						// Setting empty text fires onTextChanged, which hides the button again.
						editText.setText( "" );
					}
				}
			);
	}
	
	void bindTextWatcher()
	{
		editText.addTextChangedListener(
				new TextWatcher()
				{
					@Override
					public void onTextChanged( CharSequence s, int start, int before, int count )
					{
						clearButton.setVisibility( (s.length()>0) ? View.VISIBLE : View.INVISIBLE );
					}
					
					@Override
					public void beforeTextChanged( CharSequence s, int start, int count, int after )
					{}
					
					@Override
					public void afterTextChanged( Editable s )
					{}
				}
			);
	}
	
	//exposed methods
	public Editable getText()
	{
		// Returns the inner field's Editable, so changes made through it change the field.
		return editText.getText();
	}
}
