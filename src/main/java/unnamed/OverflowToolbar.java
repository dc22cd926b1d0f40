package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar at the top of the app list screens: views on the left, an optional edit text filling the
 * middle, views on the right. Right views that do not fit the width are moved to an overflow menu.
 */
public class OverflowToolbar extends LinearLayout
{
	// Padding around the toolbar's content, in pixels.
	public int padding;

	private final LinearLayout leftViews;
	private final FrameLayout middle;
	private final LinearLayout rightViews;
	private final ImageView overflowButton;
	private final List<View> rightList = new ArrayList<View>();
	private final List<View> overflowList = new ArrayList<View>();
	private int lastWidth = -1;

	public OverflowToolbar(Context context)
	{
		super(context);
		padding = toPixels(4);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.parseColor("#1c252e"));
		setPadding(padding, padding, padding, padding);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSize()));

		leftViews = createRow(context);
		middle = new FrameLayout(context);
		rightViews = createRow(context);
		overflowButton = new ImageView(context);
		overflowButton.setImageResource(android.R.drawable.ic_menu_more);
		overflowButton.setAdjustViewBounds(true);
		overflowButton.setMaxHeight(toPixels(32));
		overflowButton.setVisibility(View.GONE);
		overflowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOverflowMenu();
			}
		});

		addView(leftViews, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(middle, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		addView(rightViews, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(overflowButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private LinearLayout createRow(Context context)
	{
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		return row;
	}

	private LinearLayout.LayoutParams itemParams()
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(padding, 0, padding, 0);
		return params;
	}

	public int toPixels(int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	// Height of the toolbar in pixels: a 32 dp icon and the padding on both sides.
	public int getSize()
	{
		return toPixels(32) + 2 * padding;
	}

	public void addLeftView(View view)
	{
		leftViews.addView(view, itemParams());
	}

	public void addRightView(View view)
	{
		rightList.add(view);
		rightViews.addView(view, itemParams());
		lastWidth = -1;
	}

	public void addEditText(EditText editText)
	{
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
		middle.addView(editText, params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width != lastWidth) {
			lastWidth = width;
			arrangeRightViews(width);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// Keep as many right views, in order, as fit beside the left views; the rest overflow.
	private void arrangeRightViews(int width)
	{
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		leftViews.measure(unspecified, unspecified);
		int room = width - getPaddingLeft() - getPaddingRight() - leftViews.getMeasuredWidth();
		int needed = 0;
		for (View view : rightList) {
			view.measure(unspecified, unspecified);
			needed += view.getMeasuredWidth() + 2 * padding;
		}
		boolean overflow = needed > room;
		if (overflow) {
			room -= getSize();
		}

		rightViews.removeAllViews();
		overflowList.clear();
		int used = 0;
		for (View view : rightList) {
			int viewWidth = view.getMeasuredWidth() + 2 * padding;
			if (overflowList.isEmpty() && (!overflow || used + viewWidth <= room)) {
				rightViews.addView(view, itemParams());
				used += viewWidth;
			} else {
				overflowList.add(view);
			}
		}
		overflowButton.setVisibility(overflowList.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private void showOverflowMenu()
	{
		PopupMenu popup = new PopupMenu(getContext(), overflowButton);
		Menu menu = popup.getMenu();
		for (int i = 0; i < overflowList.size(); i++) {
			View view = overflowList.get(i);
			if (view.getVisibility() == View.VISIBLE && view.isClickable()) {
				menu.add(Menu.NONE, i, i, labelOf(view, i));
			}
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return overflowList.get(item.getItemId()).performClick();
			}
		});
		popup.show();
	}

	private static CharSequence labelOf(View view, int index)
	{
		if (view.getContentDescription() != null) {
			return view.getContentDescription();
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText();
		}
		return String.valueOf(index + 1);
	}
}
