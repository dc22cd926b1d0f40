/*
 * Search box for the app list that lets the host AppListUI take keys before the input method, and
 * shows its right-hand drawable only while the text is empty.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class SearchField extends EditText {
	private boolean wasEmpty = true;
	private final AppListUI appListUi;
	private final Drawable clearDrawable;

	public SearchField(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an AppListUI, or the cast fails.
		this.appListUi = (AppListUI) context;
		// Index 2 is the right drawable, kept so it can be put back.
		this.clearDrawable = getCompoundDrawables()[2];
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only keys the host declines reach EditText.
		return this.appListUi.onBackKey(keyCode, event) || super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean onPreDraw() {
		boolean isEmpty = TextUtils.isEmpty(getText());
		if (isEmpty != this.wasEmpty) {
			this.wasEmpty = isEmpty;
			setCompoundDrawables(null, null, isEmpty ? this.clearDrawable : null, null);
			// Returning false cancels this draw so the next pass uses the new drawables.
			return false;
		} else
			return super.onPreDraw();
	}
}
