/*
 * Lists required apps through AppListAdapter and opens the Play Store details page of the app the
 * user taps; the list is reloaded each time the activity resumes.
 */
package com.Android.Afaria.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.R;
import com.Android.Afaria.applist.AppListItem;

/**
 * Activity for displaying the required market apps.
 */
public class RequiredMarketAppUI extends AfariaBaseActivity implements AdapterView.OnItemClickListener
{
  /**
   * Created in onCreate and used by the list view, the click handler and onResume, all of which
   * rely on onCreate having run first.
   */
  private AppListAdapter appListAdapter;
  private ListView       appListView;

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate ( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    this.setContentView( R.layout.requiredmarketapp );
    appListAdapter = new AppListAdapter( this );
    
    appListView = (ListView)this.findViewById( R.id.requiredmarketapp_applist );
    appListView.setOnItemClickListener( this );
    appListView.setAdapter( appListAdapter );
  }

  /* (non-Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick ( AdapterView<?> parent, View view, int position, long id )
  {
    // Play Store case - jump to app page
    AppListItem app = appListAdapter.getItem( position );
    Intent appDetailIntent = new Intent( Intent.ACTION_VIEW );
    appDetailIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    appDetailIntent.setData( Uri.parse( "market://details?id=" + app.mPackageName ) );
    startActivity( appDetailIntent );
  }

  /* (non-Javadoc)
   * @see com.Android.Afaria.AfariaBaseActivity#onResume()
   */
  @Override
  protected void onResume ()
  {
    super.onResume(); 
    // Reloading on every resume lets the list reflect changes made while the activity was in the
    // background, such as after returning from the store page.
    appListAdapter.reload();
  }
}
