/*
 * Shows available application updates in a grid under a custom toolbar with back/logo, title,
 * refresh and progress controls. A refresh starts an AppListManager request, and the manager's
 * events are posted to a Handler. Only codes 6 and 15 (request finished and login required) change
 * the screen: they swap the progress bar back for the refresh icon, handle failures, then filter
 * the adapter by category and update the empty view. The category comes from the launching intent
 * or from saved state, and it is saved again in onSaveInstanceState.
 */
package com.Android.Afaria.applist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;

import unnamed.OverflowToolbar;

/**
 * Displays a live list of available application updates.
 *
 */
public class AppListUpgradePageActivity extends AfariaBaseActivity implements AppListManager.AppListEventListener  {
  private OverflowToolbar toolbar;
  private AppGridAdapter adapter;
  private Handler handler;
  private MenuHandler menuHelper;
  /**
   * Static, so every instance shares it. buildMenu sets it before the view builders that read it.
   */
  private static int iconSize = 32;
  private String category;
  private ProgressBar progressBar;
  private ImageView refreshIcon;
  private Context appContext;
  private Activity activity;

  private void buildMenu() {
    LinearLayout menu = (LinearLayout)findViewById(R.id.applist_menu);
    toolbar = new OverflowToolbar(this);
    // The toolbar's pixel size for 32, plus its padding on both sides. It must be set before the
    // header and refresh views are built, because they take their height from it.
    iconSize = toolbar.toPixels(32) + 2 * toolbar.padding;
    toolbar.addLeftView(createHeaderView());
    toolbar.addLeftView(createTitleView());
    toolbar.addRightView(createRefreshButton());
    toolbar.addRightView(createProgressBar());
    // Put at index 0, so the toolbar sits above anything already in the menu layout.
    menu.addView(toolbar, 0);
  }

  private View createProgressBar() {
    LayoutInflater inflater = getLayoutInflater();
    progressBar = (ProgressBar) inflater.inflate(R.layout.progress_bar, null);
    // Hidden until a refresh starts. The message handler hides it again when code 6 or 15 arrives.
    progressBar.setVisibility(View.GONE);
    progressBar.setClickable(false);
    return progressBar;
  }

  private View createRefreshButton() {
    ImageView imageView = new ImageView(this);
    refreshIcon = imageView;
    imageView.setImageResource(R.drawable.refresh_grey_32);
    imageView.setAdjustViewBounds(true);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setMaxHeight(iconSize);
    imageView.setClickable(true);
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Swaps the icon for the progress bar. Codes 6 and 15 in the handler swap them back.
        refreshIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        refresh();
      }
    });
    return imageView;
  }

  private View createHeaderView() {
    ImageView backButton = new ImageView(this);
    ImageView logoButton = new ImageView(this);

    backButton.setImageResource(R.drawable.back);
    logoButton.setImageResource(R.drawable.ms_logo_button);

    LinearLayout layout = new LinearLayout(this);
    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        iconSize);

    backButton.setAdjustViewBounds(true);
    backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    backButton.setMaxHeight(iconSize);

    logoButton.setAdjustViewBounds(true);
    logoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logoButton.setMaxHeight(iconSize);

    layout.setLayoutParams(lParam);
    layout.addView(backButton);
    layout.addView(logoButton);
    layout.setClickable(true);
    // The back arrow and the logo act as one button. It uses the activity field, which onCreate
    // sets before buildMenu runs.
    layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.finish();
      }
    });

    return layout;
  }

  private View createTitleView() {
    TextView title = new TextView(this);
    title.setText(getString(R.string.updates_tab));
    title.setTextColor(Color.rgb(183, 206, 228));
    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

    return title;
  }

  /**
   * With no rows, the no_data message is shown and the grid is made INVISIBLE. Otherwise the
   * message is removed and the grid is shown.
   */
  private void updateEmptyView() {
    if (adapter.getCount() == 0) {
      TextView tv = (TextView)findViewById(R.id.no_data);
      tv.setText(R.string.no_app_updates);
      tv.setVisibility(View.VISIBLE);
      GridView view = (GridView)findViewById(R.id.appslist_grid);
      view.setVisibility(View.INVISIBLE);
    } else {
      TextView tv = (TextView)findViewById(R.id.no_data);
      tv.setVisibility(View.GONE);
      GridView view = (GridView)findViewById(R.id.appslist_grid);
      view.setVisibility(View.VISIBLE);
    }
  }

  private Handler.Callback createMessageCallback() {
    return new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        // Code 6: after a failed request, an authentication failure starts a session if none is
        // active. Any other failure shows the failure dialog. Both return before the adapter is
        // refiltered. Code 15 with login required runs the certificate check. All other codes
        // return without changing the screen.
        switch (message.what) {
          case 6:
            progressBar.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.VISIBLE);
            if (AppListManager.isRequestFailed()) {
              if (PolicyManager.checkAuthFailure(AppListUpgradePageActivity.this,
                  AuthenticationUI.AuthFailureCause.PackageRequest.getID(), PolicyType.Authentication)) {
                if (!SessionController.isSessionActive()) {
                  PolicyManager.startSession(appContext);

                }
                return true;
              } else {
              AppListManager.showFailureDialog(AppListUpgradePageActivity.this);
              return true;
              }
            }
            break;
          case 15:
            progressBar.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.VISIBLE);
            if (AppListManager.isLoginRequired()) {
              CertificatesAPI.checkCertificates();
              return true;
            }
            break;
          default:
            return true;
        }
        // Reached only after code 6 without failure, or code 15 without a login requirement.
        adapter.setCategory(category);
        updateEmptyView();
        return true;
      }
    };
  }

  /**
   * Only starts the request. The screen is updated when the manager's events come back through the
   * handler.
   */
  private void refresh() {
    AppListManager.startRequest();
  }

  public String getCategory() {
    return category;
  }

  /**
   * @see com.Android.Afaria.applist.AppListManager.AppListEventListener#onEvent(int, java.lang.String, com.Android.Afaria.applist.AppListItem)
   */
  public void onEvent(int evt, String id, AppListItem item) {
    // Code 15 is forwarded here too, unlike in AppListUI. The item is dropped and only the id is
    // sent.
    switch (evt) {
      case 1:
      case 2:
      case 4:
      case 3:
      case 5:
      case 6:
      case 7:
      case 14:
      case 15:
        Message.obtain(handler, evt, id).sendToTarget();
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // activity and appContext are set first, because the header's click handler and the failure
    // handling use them.
    activity = this;
    appContext = getApplicationContext();
    setContentView(R.layout.app_list_page);
    this.category = getIntent().getStringExtra("com.Android.Afaria.applist.CATEGORY");
    // Saved state takes priority over the intent, so a recreated activity keeps its category even
    // if the saved value is null.
    if (savedInstanceState != null) {
      this.category = savedInstanceState.getString("com.Android.Afaria.applist.CATEGORY");
    }
    handler = new Handler(createMessageCallback());
    menuHelper = new MenuHandler(this);
    buildMenu();
    // Created after buildMenu and before updateEmptyView, which reads its count.
    adapter = new AppGridAdapter(this, null, true);
    TextView bar = (TextView)findViewById(R.id.appslist_tickerbar);
    LinearLayout view = (LinearLayout)findViewById(R.id.appslist_horizontal_line);
    bar.setVisibility(View.GONE);
    view.setVisibility(View.GONE);
    updateEmptyView();
    GridView grid = (GridView)findViewById(R.id.appslist_grid);
    grid.setAdapter(adapter);
    Configuration config = getResources().getConfiguration();
    // The grid uses three columns in landscape and two otherwise.
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      grid.setNumColumns(3);
    } else {
      grid.setNumColumns(2);
    }
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // createIntent may return null, and then nothing opens. If no activity handles the intent,
        // startActivity is called once more and a second failure is dropped silently.
        int recordIndex = adapter.getRecordIndex( position);
        Intent intent = APP_DetailsActivity.createIntent(AppListUpgradePageActivity.this, recordIndex);
      if (intent != null) {
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e1) {
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
          }
        }
      }
      }  
    });
    // Events are registered for only after the handler and adapter exist, since onEvent posts to
    // the handler.
    AppListManager.addListener(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menuHelper.createOptionsMenu(menu);
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops manager events from reaching this destroyed activity.
    AppListManager.removeListener(this);
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return menuHelper.onOptionsItemSelected(item);
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    return menuHelper.prepareMenu(menu);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      outState.putString("com.Android.Afaria.applist.CATEGORY", category);
    }
  }
}
