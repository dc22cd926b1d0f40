/*
 * An activity that searches the app list: a toolbar with a back/logo button and a search box above
 * a list that is filtered as the user types. Each edit of searchBox reaches afterTextChanged,
 * which passes the query to AppListAdapter3.setFilter and refreshes the no-matches view. App list
 * events from AppListManager arrive in onEvent and are reposted as Messages to handler. The
 * handler's callback updates the adapter status for event 6 and refreshes the no-matches view. The
 * listener is added in onCreate and removed in onDestroy and finalize.
 */
package com.Android.Afaria.applist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.MenuHandler;
import com.Android.Afaria.R;

import unnamed.OverflowToolbar;

public class SearchListUI extends AfariaBaseActivity implements
		TextWatcher,
		View.OnFocusChangeListener,
		View.OnTouchListener,
		AdapterView.OnItemClickListener,
		AppListManager.AppListEventListener
{
	/**
	 * Removes the listener again when the object is collected, in addition to onDestroy.
	 */
	protected void finalize() throws Throwable
	{
		AppListManager.removeListener(this);
		super.finalize();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView( R.layout.searchlist);

		AppListManager.init(this);

		// Created during onCreate, so the handler uses the main thread's looper and its callback
		// runs on the UI thread.
		handler = new Handler(createHandlerCallback());

		activity = this;

		optionsMenuHelper = new MenuHandler(this);

		// setupMenu must run first because it creates searchBox. setSearchActive and
		// updateNoMatchesView then use both searchBox and resultsAdapter.
		setupMenu();

		resultsAdapter = new AppListAdapter3(this);
		resultsList = (ListView)findViewById(R.id.searchlist);
		resultsList.setOnItemClickListener(this);
		resultsList.setOnTouchListener(this);
		resultsList.setOnFocusChangeListener(this);
		resultsList.setAdapter(resultsAdapter);

		AppListManager.addListener(this);

		setSearchActive(true);

		updateNoMatchesView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		optionsMenuHelper.createOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		return this.optionsMenuHelper.prepareMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return this.optionsMenuHelper.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppListManager.removeListener(this);
	}

	@Override
	public boolean onSearchRequested()
	{
		setSearchActive(true);
		return true;
	}

	/**
	 * Consumes back only while search is active and the query is empty; otherwise it returns false
	 * and leaves the key to the caller.
	 */
	public boolean handleBackKey(int keyCode, KeyEvent event)
	{
		if (searchActive && keyCode == KeyEvent.KEYCODE_BACK && TextUtils.isEmpty(queryText))
		{
			hideKeyboard();
			onBackPressed();
			return true;
		}
		return false;
	}

	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus && v == resultsList)
		{
			hideKeyboard();
		}
	}

	/**
	 * Returns false so the list still receives the touch for scrolling and clicks.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		if (v == resultsList)
		{
			hideKeyboard();
		}
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent != resultsList)
			return;

		AppListItem item = resultsAdapter.getItem(position);

		if (item == null)
			return;
		try
		{
			// Maps a list position to its index in the full app list; -1 means none, and no
			// details screen opens. Any exception in this block is swallowed.
			int index = resultsAdapter.indexOfItem(position);

			if (index == -1)
				return;

			Intent intent = APP_DetailsActivity.createIntent(this, index);
			if (intent != null)
				try
			{
				startActivity(intent);
			}
				catch (ActivityNotFoundException e)
			{
				try
				{
					startActivity(intent);
				}
					catch (ActivityNotFoundException e1)
				{
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	public void afterTextChanged(Editable s)
	{
		// queryText is stored so setSearchActive can reapply the same filter later.
		if (searchActive)
		{
			queryText = s.toString();
			resultsAdapter.setFilter(queryText);
			updateNoMatchesView();
		}
	}

	/**
	 * Events 1 to 7 and 14 are reposted to handler with the app name as obj, so UI work runs on
	 * the handler's thread; all other events are dropped.
	 */
	public void onEvent(int appListEvent, String appName, AppListItem item)
	{
		switch (appListEvent)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 14:
				Message
						.obtain(handler, appListEvent, appName)
						.sendToTarget();
				break;
		}
	}

	private Handler handler;

	/**
	 * Static, so it is shared by every instance. setupMenu overwrites the default with 32 dp in
	 * pixels plus twice the toolbar padding.
	 */
	private static int iconMaxHeight = 32;

	private MenuHandler optionsMenuHelper;
	private OverflowToolbar searchMenu;
	private SearchEditText searchBox;
	private Activity activity;

	private String queryText;

	private boolean searchActive;
	private AppListAdapter3 resultsAdapter;
	private ListView resultsList;

	private void setupMenu()
	{
		LinearLayout menu = (LinearLayout) findViewById(R.id.searchlist_menu);

		searchMenu = new OverflowToolbar(this);
		// Must be set before createMenuView, which sizes both icons with it.
		iconMaxHeight = searchMenu.toPixels(32) + searchMenu.padding * 2;

		searchMenu.addLeftView(createMenuView());

		setupSearchBox();

		searchMenu.addEditText(searchBox);

		menu.addView(searchMenu, 0);
	}

	/**
	 * On the first call searchActive goes from false to true, which focuses the search box and
	 * keeps the soft keyboard visible. The filter is applied even when the state does not change.
	 */
	private void setSearchActive(boolean active)
	{
		if (searchActive != active)
		{
			searchActive = active;
			if (active)
			{
				searchBox.requestFocus();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}

		resultsAdapter.setFilter(queryText);
	}

	private void setupSearchBox()
	{
		float density = getResources().getDisplayMetrics().density;

		searchBox = new SearchEditText(this,null);
		searchBox.setSingleLine(true);
		searchBox.setEllipsize(TextUtils.TruncateAt.END);
		searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchBox.setHint(R.string.search_hint2);
		searchBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.magnifying_glass, 0);
		searchBox.setCompoundDrawablePadding((int)(density*6));
		searchBox.setFreezesText(true);
		searchBox.addTextChangedListener(this);
	}

	private View createMenuView()
	{
		ImageView backIcon = new ImageView(this);
		ImageView logoIcon = new ImageView(this);

		backIcon.setImageResource( R.drawable.back );
		logoIcon.setImageResource( R.drawable.ms_logo_button );

		LinearLayout menuBackHome = new LinearLayout(this);
		LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, iconMaxHeight );

		backIcon.setAdjustViewBounds(true);
		backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backIcon.setMaxHeight(iconMaxHeight);

		logoIcon.setAdjustViewBounds(true);
		logoIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logoIcon.setMaxHeight(iconMaxHeight);

		menuBackHome.setLayoutParams(menuParams);
		menuBackHome.addView(backIcon);
		menuBackHome.addView(logoIcon);
		menuBackHome.setClickable(true);

		menuBackHome.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				activity.finish();
			}
		});

		return menuBackHome;
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(resultsList.getWindowToken(), 0);
	}

	private void updateNoMatchesView()
	{
		// Shown only when search is active, the box holds text and nothing matches. An empty query
		// never shows it.
		boolean showNoMatches = (resultsAdapter.getCount() == 0 && searchActive
				&& searchBox.getText().length() > 0);

		View noMatchesView = findViewById(R.id.no_matches_view);
		noMatchesView.setVisibility(showNoMatches ? View.VISIBLE : View.GONE);
	}

	private Handler.Callback createHandlerCallback()
	{
		return new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				// Event 6 reaches the adapter only if AppListManager reports no failed request.
				// Every forwarded event refreshes the no-matches view.
				if (msg.what == 6
						&& !AppListManager.isRequestFailed())
					resultsAdapter.onStatusChanged(msg.what, (String) msg.obj);
				updateNoMatchesView();
				return true;
			}
		};
	}
}
