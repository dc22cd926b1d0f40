package com.Android.Afaria.applist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.MenuHandler;
import com.Android.Afaria.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.OverflowToolbar;

/**
 * The apps of one category, as a grid, opened from a tile of the categories screen. Extras:
 * com.Android.Afaria.applist.CATEGORY (the category id), .CATEGORY_DESCRIPTION (shown in the
 * ticker bar) and .CATTYPE.
 */
public class AppListPageActivity extends AfariaBaseActivity implements AppListManager.AppListEventListener
{
	private static final String EXTRA_CATEGORY = "com.Android.Afaria.applist.CATEGORY";
	private static final String EXTRA_DESCRIPTION = "com.Android.Afaria.applist.CATEGORY_DESCRIPTION";

	private OverflowToolbar toolbar;
	private AppGridAdapter adapter;
	private Handler handler;
	private MenuHandler menuHelper;
	private int iconSize = 32;
	private String category;
	private String description;
	private ProgressBar progressBar;
	private ImageView refreshIcon;
	private Activity activity;
	private static String lastCategory;
	private static String lastDescription;

	private void buildMenu()
	{
		LinearLayout menu = (LinearLayout) findViewById(R.id.applist_menu);
		toolbar = new OverflowToolbar(this);
		iconSize = toolbar.toPixels(32) + 2 * toolbar.padding;
		toolbar.addLeftView(createHeaderView());
		toolbar.addLeftView(createTitleView());
		toolbar.addRightView(createFilterSpinner());
		toolbar.addRightView(createSearchIcon());
		toolbar.addRightView(createRefreshButton());
		toolbar.addRightView(createProgressBar());
		menu.addView(toolbar, 0);
	}

	private View createHeaderView()
	{
		ImageView backButton = new ImageView(this);
		ImageView logoButton = new ImageView(this);
		backButton.setImageResource(R.drawable.back);
		logoButton.setImageResource(R.drawable.ms_logo_button);
		for (ImageView view : new ImageView[] { backButton, logoButton }) {
			view.setAdjustViewBounds(true);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setMaxHeight(iconSize);
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, iconSize));
		layout.addView(backButton);
		layout.addView(logoButton);
		layout.setClickable(true);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		return layout;
	}

	// The category's display name; the id itself for a category no longer in the list.
	private View createTitleView()
	{
		TextView title = new TextView(this);
		AppListItem item = AppListManager.findItemById(category);
		title.setText(item != null ? item.mDispName : category);
		title.setTextColor(Color.rgb(183, 206, 228));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		return title;
	}

	// All apps, enterprise apps only or store apps only (AppGridAdapter filter modes 0, 1, 2).
	private View createFilterSpinner()
	{
		List<String> options = new ArrayList<String>();
		options.add(getString(R.string.all_categories));
		options.add(getString(R.string.enterprise));
		options.add(getString(R.string.play_store));
		SpinnerStyled spinner = new SpinnerStyled(this);
		spinner.setAdapter(new SpinnerAdapter<String>(this, options));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				adapter.setFilterMode(position);
				updateEmptyView();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return spinner;
	}

	private View createSearchIcon()
	{
		ImageView imageView = createIcon(R.drawable.search_grey_32);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AppListPageActivity.this, SearchListUI.class));
			}
		});
		return imageView;
	}

	private View createRefreshButton()
	{
		refreshIcon = createIcon(R.drawable.refresh_grey_32);
		refreshIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress bar shows until the handler receives code 6.
				refreshIcon.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				AppListManager.startRequest();
			}
		});
		return refreshIcon;
	}

	private ImageView createIcon(int resource)
	{
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(resource);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setMaxHeight(iconSize);
		imageView.setClickable(true);
		return imageView;
	}

	private View createProgressBar()
	{
		progressBar = (ProgressBar) getLayoutInflater().inflate(R.layout.progress_bar, null);
		progressBar.setVisibility(View.GONE);
		progressBar.setClickable(false);
		return progressBar;
	}

	private void updateEmptyView()
	{
		boolean empty = adapter.getCount() == 0;
		findViewById(R.id.no_data).setVisibility(empty ? View.VISIBLE : View.GONE);
		findViewById(R.id.appslist_grid).setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
	}

	private Handler.Callback createMessageCallback()
	{
		return new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (message.what == 6) {
					progressBar.setVisibility(View.GONE);
					refreshIcon.setVisibility(View.VISIBLE);
					if (AppListManager.isRequestFailed()) {
						AppListManager.showFailureDialog(AppListPageActivity.this);
					}
				}
				adapter.setCategory(category);
				updateEmptyView();
				return true;
			}
		};
	}

	public String getCategory()
	{
		return category;
	}

	// List changes and package changes reload the grid on the main thread.
	@Override
	public void onEvent(int evt, String id, AppListItem item)
	{
		switch (evt) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
				Message.obtain(handler, evt, id).sendToTarget();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.app_list_page);
		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (state != null && state.containsKey(EXTRA_CATEGORY)) {
			category = state.getString(EXTRA_CATEGORY);
			description = state.getString(EXTRA_DESCRIPTION);
		} else {
			// Restarted by PackageBroadcastReceiver without extras: show the last category again.
			category = lastCategory;
			description = lastDescription;
		}
		lastCategory = category;
		lastDescription = description;
		handler = new Handler(createMessageCallback());
		menuHelper = new MenuHandler(this);
		adapter = new AppGridAdapter(this, category, false);
		buildMenu();

		TextView bar = (TextView) findViewById(R.id.appslist_tickerbar);
		boolean hasDescription = description != null && description.length() > 0;
		bar.setText(description);
		bar.setSelected(true);
		bar.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		findViewById(R.id.appslist_horizontal_line).setVisibility(hasDescription ? View.VISIBLE : View.GONE);

		GridView grid = (GridView) findViewById(R.id.appslist_grid);
		grid.setAdapter(adapter);
		grid.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = APP_DetailsActivity.createIntent(AppListPageActivity.this,
						adapter.getRecordIndex(position));
				if (intent != null) {
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				}
			}
		});
		updateEmptyView();
		AppListManager.addListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menuHelper.createOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return menuHelper.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		return menuHelper.prepareMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AppListManager.removeListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_CATEGORY, category);
		outState.putString(EXTRA_DESCRIPTION, description);
	}
}
