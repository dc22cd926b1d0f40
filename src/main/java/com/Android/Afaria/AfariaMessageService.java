/*
 * Receives message intents through a JobIntentService queue and sends each one on by its TYPE
 * extra. Seed data is parsed and the user is told about the update, commands go to
 * CommandProcessor, and any other type is logged as an error. enqueueMessage is the entry point,
 * and onHandleWork then handles each queued intent on the service's worker thread.
 */
package com.Android.Afaria;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.widget.Toast;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StatusNotification;
import com.Android.Afaria.tools.ToastHelper;

public class AfariaMessageService extends JobIntentService
{
	private final String logTag = "Message";


	public static void enqueueMessage( Context context, Intent work )
	{
		// Every call uses the same job id, 1020, so all messages go into this service's single
		// work queue.
		enqueueWork( context, AfariaMessageService.class, 1020, work );
	}
	
	private boolean isValidInput( Context context, Intent intent )
	{
		if ( context == null || intent == null )
		{
			return false;
		}
		else
			return true;
	}
	
	
	@Override
	protected void onHandleWork( Intent intent )
	{
		try
		{
			Context appContext = getApplicationContext();
			
			// A null application context or intent drops the work without logging anything.
			if ( !isValidInput( appContext, intent ) )
				return;

			AfariaMain.initSubsystems( appContext );

			try
			{
				// If the AFARIAMSG or TYPE extra is missing, toString throws, and the inner catch
				// logs it.
				final String sMsg = intent.getCharSequenceExtra("AFARIAMSG").toString();
				final String sType = intent.getCharSequenceExtra("TYPE").toString();
	            
	            // Type matching ignores case, so "seed" and "SEED" both come here.
	            if( sType.equalsIgnoreCase( "SEED" ) )
	            {
	                if( SeedData.readSeedDataFromString( sMsg ) )
					{
						// The user sees feedback only when the seed parse returns true: a toast
						// while the app is in the foreground, or else a status notification that
						// opens AfariaMain.
						if( AfariaMain.isAppForeground() )
						{
							// Display a positive Toast
							ToastHelper.showToast( appContext.getString( R.string.xml_seed_data_processed ),
								Toast.LENGTH_SHORT );
						}
						else
						{
							new StatusNotification.NotificationBuilder( appContext, 38547 )
								.setActivityClass( AfariaMain.class )
								.setTicker2( appContext.getString( R.string.seed_update_notify_ticker ) )
								.setTitle( appContext.getString( R.string.seed_update_notify_title ) )
								.setText( appContext.getString( R.string.seed_update_notify_text ) )
								.build().show();
						}
					}
	            }
	            else if( sType.equalsIgnoreCase( "CMD" ) )
	            	CommandProcessor.processCommand2( sMsg );
	            else
	                DebugLogger.logError( logTag, "Unknown message type: " + sType );
			}
			catch( Exception e )
			{
				DebugLogger.logError( logTag, "Error while processing message." );
			}
		}
		catch( Exception e )
		{
			// The outer catch covers failures before the extras are read, such as those thrown
			// from initSubsystems.
			DebugLogger.logError( logTag, "Error while handling SMS Message" );
		}		
	}
}
