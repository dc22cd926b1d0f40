/*
 * Shows the application list from AppListRegistry in three tabs: all apps, search and updates. The
 * tabs share one list view and one adapter, and changing tabs only changes the adapter's search
 * mode. Registry events come in through onEvent and are posted as Messages to a Handler made in
 * onCreate, so the adapter and the status views are updated on the activity's thread. Picking a
 * category row starts a new instance of this activity in category mode, which hides the tabs and
 * the search box and filters the adapter by that category.
 */
package com.Android.Afaria.applist;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.Android.Afaria.MenuHandler;
import com.Android.Afaria.R;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Displays a live list of available applications.
 *
 */
public class AppListUI extends TabActivity implements TextWatcher, View.OnFocusChangeListener, View.OnTouchListener, AdapterView.OnItemClickListener, TabHost.OnTabChangeListener, TextView.OnEditorActionListener, AppListRegistry.AppListEventListener {
  private AppListAdapter adapter;
  private ListView listView;
  private SearchField searchField;
  private ImageButton refreshButton;
  private ProgressBar progressBar;
  private Button cancelButton;
  private Handler handler;
  private String category;
  private boolean categoryMode;
  private String searchText;
  private boolean searching;
  private MenuHandler menuHelper;

  /**
   * Subclassing View is the only way to reach View's protected static SELECTED_STATE_SET and
   * ENABLED_STATE_SET, which addTab needs to build the tab drawables.
   */
  private static class TabStateView extends View {
    TabStateView(Context ctx) {
      super(ctx);
    }

    int[] selectedStateSet() {
      return SELECTED_STATE_SET;
    }

    int[] enabledStateSet() {
      return ENABLED_STATE_SET;
    }
  }

  /**
   * Used only in category mode, where tabs and search do not apply. A null category shows the "all
   * categories" string, an empty one shows "uncategorised", and any other value is shown as it is.
   * For example, "" gives R.string.uncategorised.
   */
  private void updateTitle() {
    getTabWidget().setVisibility(View.GONE);
    findViewById(R.id.search).setVisibility(View.GONE);

    TextView title = (TextView) findViewById(R.id.applist_titletext);
    title.setText((category == null || category.length() == 0) ? getString(category == null ? R.string.all_categories : R.string.uncategorised) : category);
  }

  /**
   * App store items open the market details page for their package name. Other items are mapped
   * from list position to registry record index, and -1 means the row has no record, so nothing
   * opens. Any exception, such as no activity being able to handle the market URI, is logged and
   * not rethrown.
   */
  private void openItem(AppListItem item, int position) {
    try {
      Intent intent;

      if (item.mAppStore) {
        Uri uri = Uri.parse("market://details?id=" + item.mPackageName);
        intent = new Intent(Intent.ACTION_VIEW, uri);
      } else {
        int index = adapter.getRecordIndex(position);
        if (index == -1) {
          return;
        }

        intent = new Intent(this, APP_DetailsActivity.class);
        intent.putExtra("appListIndex", index);
      }

      startActivity(intent);
    } catch (Exception ex) {
      DebugLogger.logError("Apps", "Exception: " + ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * Every tab points to the same content view, so the tabs differ only in their indicator and in
   * the search mode set in onTabChanged.
   */
  private void addTab(String tab, int contentID, int labelID, int selectedDrawableID, int unselectedDrawableID) {
    Resources res = getResources();

    TabHost tabHost = getTabHost();
    TabStateView stateView = new TabStateView(this);

    StateListDrawable drawable = new StateListDrawable();
    // A StateListDrawable uses the first state that matches. A selected tab is also enabled, so
    // the selected state must be added first, or the unselected image would always win.
    drawable.addState(stateView.selectedStateSet(), res.getDrawable(selectedDrawableID));
    drawable.addState(stateView.enabledStateSet(), res.getDrawable(unselectedDrawableID));

    TabHost.TabSpec spec = tabHost.newTabSpec(tab);
    spec.setContent(contentID);
    spec.setIndicator(res.getString(labelID), drawable);
    tabHost.addTab(spec);
  }

  /**
   * Does nothing in category mode. The search box is shown or hidden, and the soft keyboard
   * raised, only when the state actually changes, but the adapter's search mode is set again on
   * every call.
   */
  private void setSearchVisible(boolean visible) {
    if (categoryMode) {
      return;
    }

    if (searching != visible) {
      searching = visible;

      findViewById(R.id.search).setVisibility(visible ? View.VISIBLE : View.GONE);
      if (visible) {
        searchField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
      }
    }

    AppListAdapter.SearchMode mode;
    if (visible) {
      mode = AppListAdapter.SearchMode.SearchList;
    } else {
      // Away from the search tab, the "apps" tab shows all apps and any other tab shows updates
      // only.
      mode = getTabHost().getCurrentTabTag() == "apps" ? AppListAdapter.SearchMode.AllApps : AppListAdapter.SearchMode.UpdatesOnly;
    }
    adapter.setSearchMode(mode, searchText);
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
  }

  /**
   * Clears the registry before starting a new request, then shows the progress bar in place of the
   * refresh button.
   */
  private void refresh() {
    AppListRegistry.reset();
    AppListRegistry.startRequest();
    updateViews();
  }

  private void cancelSession() {
    AppListRegistry.cancelRequest();
    updateViews();
  }

  /**
   * Updates the "refresh" and "progress" views.
   */
  private void updateViews() {
    boolean pending = AppListRegistry.isRequestPending();
    // INVISIBLE rather than GONE keeps the space of whichever control is hidden, so the toolbar
    // layout does not shift.
    progressBar.setVisibility(pending ? View.VISIBLE : View.INVISIBLE);
    refreshButton.setVisibility(pending ? View.INVISIBLE : View.VISIBLE);

    updateEmptyViews();
  }

  /**
   * At most one empty-state view is shown, and only when the adapter has no rows. The checks run
   * in order: pending, failed, complete, not searching, then search text present. For example, an
   * empty list with no request state and the search tab open with blank text shows none of them.
   */
  private void updateEmptyViews() {
    int nodata = View.GONE;
    int failed = View.GONE;
    int notloaded = View.GONE;
    int search = View.GONE;
    int downloading = View.GONE;

    if (adapter.getCount() == 0) {
      if (AppListRegistry.isRequestPending()) {
        downloading = View.VISIBLE;
      } else if (AppListRegistry.isRequestFailed()) {
        failed = View.VISIBLE;
      } else if (AppListRegistry.isRequestComplete()) {
        notloaded = View.VISIBLE;
      } else if (!searching) {
        nodata = View.VISIBLE;
      } else if (searchField.getText().length() > 0) {
        search = View.VISIBLE;
      }
    }

    findViewById(R.id.downloading_view).setVisibility(downloading);
    findViewById(R.id.failed_view).setVisibility(failed);
    findViewById(R.id.not_loaded_view).setVisibility(notloaded);
    findViewById(R.id.no_apps_view).setVisibility(nodata);
    findViewById(R.id.no_matches_view).setVisibility(search);
  }

  /**
   * Code 7 closes a category screen. Outside category mode it skips the registry calls and goes to
   * the adapter like other codes. Code 14 restarts a pending request, and other codes ask the
   * registry to refresh if needed. Codes 5 and 6 only update the refresh and progress views. The
   * rest go to the adapter together with the id string.
   */
  private Handler.Callback createHandlerCallback() {
    return new Handler.Callback() {

      public boolean handleMessage(Message msg) {
        if (msg.what == 7) {
          if (categoryMode) {
            onBackPressed();
            return true;
          }
        } else if (msg.what != 14) {
          AppListRegistry.refreshIfNeeded();
        } else {
          AppListRegistry.restartIfPending();
        }

        if (msg.what == 5 || msg.what == 6) {
          updateViews();
        } else {
          adapter.dispatchMessage(msg.what, (String) msg.obj);
        }

        updateEmptyViews();

        return true;
      }
    };
  }

  /**
   * Restyles every tab to match the current selection. The label is read as child 1 of each tab
   * view and is dark on the selected tab and white on the others.
   */
  private void updateTabIndicators() {
    TabHost host = getTabHost();
    TabWidget tabs = host.getTabWidget();
    int selectedTab = host.getCurrentTab();

    for (int i = host.getTabWidget().getChildCount() - 1; i >= 0; --i) {
      ViewGroup tab = (ViewGroup) tabs.getChildTabViewAt(i);
      tab.setBackgroundResource(i == selectedTab ? R.drawable.tab_selected : R.drawable.tab_unselected);

      TextView text = (TextView) tab.getChildAt(1);
      text.setTextColor(i == selectedTab ? 0xff444444 : 0xffffffff);
    }
  }

  /**
   * Forwards registry events to the UI thread.
   */
  public void onEvent(int evt, String id, AppListItem item) {
    // Only the listed event codes are forwarded, and the item is dropped, so only the id reaches
    // the handler as msg.obj. Other codes are ignored.
    switch (evt) {
      case 1:
      case 2:
      case 4:
      case 3:
      case 5:
      case 6:
      case 7:
      case 14:
        Message.obtain(handler, evt, id).sendToTarget();
        break;
    }
  }

  /**
   * Consumes the back key only while searching with blank search text, which closes the screen. It
   * returns false to let the caller handle the key otherwise.
   */
  public boolean onBackKey(int keyCode, KeyEvent event) {
    if (searching && keyCode == KeyEvent.KEYCODE_BACK && TextUtils.isEmpty(searchText)) {
      hideKeyboard();
      onBackPressed();
      return true;
    }

    return false;
  }

  /**
   * Ignored unless search is showing. The text is kept in searchText so setSearchVisible can apply
   * it again later.
   */
  public void afterTextChanged(Editable s) {
    if (searching) {
      searchText = s.toString();
      adapter.setSearchMode(AppListAdapter.SearchMode.SearchList, searchText);
      updateViews();
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  /**
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable {
    // Removes this listener from the registry, as onDestroy also does.
    AppListRegistry.removeListener(this);
    super.finalize();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set activity contents.
    setContentView(R.layout.applist);

    // The registry is initialised before any of the registry calls below.
    AppListRegistry.init(this);

    // Made on the activity's thread, so messages from onEvent are handled there.
    handler = new Handler(createHandlerCallback());

    menuHelper = new MenuHandler(this);

    // build the tabs
    TabHost tabHost = getTabHost();

    addTab("apps", R.id.applist_view, R.string.apps_tab, R.drawable.ic_tab_apps_selected, R.drawable.ic_tab_apps_unselected);
    addTab("search", R.id.applist_view, R.string.search_tab, R.drawable.ic_tab_search_selected, R.drawable.ic_tab_search_unselected);
    addTab("updates", R.id.applist_view, R.string.updates_tab, R.drawable.ic_tab_updates_selected, R.drawable.ic_tab_updates_unselected);

    Intent intent = getIntent();
    // Set by onItemClick when it starts a category screen.
    categoryMode = intent.getBooleanExtra("com.Android.Afaria.applist.CATTYPE", false);
    if (categoryMode) {
      category = intent.getStringExtra("com.Android.Afaria.applist.CATEGORY");
      adapter = new AppListAdapter(this, category);
      updateTitle();
    } else {
      adapter = new AppListAdapter(this);
    }

    listView = (ListView) findViewById(R.id.applist);
    listView.setOnItemClickListener(this);
    listView.setOnTouchListener(this);
    listView.setOnFocusChangeListener(this);

    // Add a listener to the search edit box
    searchField = (SearchField) findViewById(R.id.search_input);
    searchField.addTextChangedListener(this);
    searchField.setOnEditorActionListener(this);

    tabHost.setOnTabChangedListener(this);

    // adapter, listView and searchField must already exist, because each tab change runs
    // onTabChanged. Going to tab 2 first makes the switch to tab 0 a real change, so onTabChanged
    // also runs for "apps".
    tabHost.setCurrentTab(2);
    tabHost.setCurrentTab(0);

    updateTabIndicators();

    // Define a handler for button clicks
    View.OnClickListener clickListener = new View.OnClickListener() {
      public void onClick(View view) {
        if (view == refreshButton) {
          refresh();
        } else if (view == cancelButton) {
          cancelSession();
        }
      }
    };

    // Setup the refresh button
    refreshButton = (ImageButton) findViewById(R.id.applist_refreshbutton);
    refreshButton.setOnClickListener(clickListener);

    // Setup the progress bar which belongs with it
    progressBar = (ProgressBar) findViewById(R.id.applist_progress);
    progressBar.setOnClickListener(clickListener);

    cancelButton = (Button) findViewById(R.id.sessionCancelButton);
    cancelButton.setOnClickListener(clickListener);

    listView.setEmptyView(findViewById(R.id.empty_list));

    AppListRegistry.addListener(this);

    // In category mode with no list loaded yet, the screen is closed at once instead of being
    // shown empty. Otherwise a refresh is requested and the status views are set up.
    if (categoryMode && AppListRegistry.getAppList() == null) {
      //Don't display empty category page
      onBackPressed();
    } else {
      AppListRegistry.refresh(true);
      updateViews();
      updateEmptyViews();
    }
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);

    // Add menu items.
    return menuHelper.addMoreMenuItems(menu);
  }

  /**
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    // Always call the parent class.
    super.onDestroy();
    AppListRegistry.removeListener(this);
  }

  /* (non-Javadoc)
   * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
   */
  public boolean onEditorAction(TextView view, int action, KeyEvent ev) {
    return false;
  }

  /* (non-Javadoc)
   * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
   */
  public void onFocusChange(View view, boolean focused) {
    if (focused && view == listView) {
      hideKeyboard();
    }
  }

  /**
   * Type 0 is an application and is opened. Type 1 is a category and starts another instance of
   * this activity in category mode. The category extra carries the item's name, and it is left out
   * when mCategory is null, which gives the "all categories" title.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (parent != listView) {
      return;
    }

    // Identify which item has been clicked.
    AppListItem item = adapter.getItem(position);
    if (item == null) {
      return;
    }

    switch (item.mItemType) {
      case 0:
        // Application
        openItem(item, position);
        break;
      case 1:
        // Category: startup List of Apps Screen
        Intent intent = new Intent(this, getClass());
        intent.putExtra("com.Android.Afaria.applist.CATTYPE", true);
        if (item.mCategory != null) {
          intent.putExtra("com.Android.Afaria.applist.CATEGORY", item.mName);
        }
        startActivity(intent);
    }
  }

  /**
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Menu id 10 refreshes the list here. Any other id is passed to menuHelper.
    if (item.getItemId() == 10) {
      refresh();
      return true;
    } else if (menuHelper.onOptionsItemSelected(item)) {
      return true;
    }

    return false;
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * @see android.app.Activity#onSearchRequested()
   */
  @Override
  public boolean onSearchRequested() {
    // Search is not offered on category screens, and returning false tells the system the request
    // was not handled.
    if (categoryMode) {
      return false;
    }
    setSearchVisible(true);
    return true;
  }

  /**
   * Binds the shared adapter to the list in the new tab's content. Only the "search" tab turns
   * search on. afterTextChanged is then called to apply any typed text again, and it only does
   * something while searching.
   */
  public void onTabChanged(String tabID) {
    updateTabIndicators();
    ListView list = (ListView) getTabHost().getCurrentView().findViewById(R.id.applist);
    list.setAdapter(adapter);
    setSearchVisible(tabID == "search");

    // Reapply search text to current list
    afterTextChanged(searchField.getEditableText());
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  /* (non-Javadoc)
   * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
   */
  public boolean onTouch(View v, MotionEvent event) {
    // Returns false so the list still scrolls and handles taps after the keyboard is hidden.
    if (v == listView) {
      hideKeyboard();
    }
    return false;
  }
}
