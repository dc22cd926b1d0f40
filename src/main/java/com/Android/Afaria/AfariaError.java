package com.Android.Afaria;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This Activity is the default error screen that will display and allow the user to close the application
 */
public class AfariaError extends AfariaBaseActivity
{
    /**
     * Standard onCreate Method, does the initial inflation and setting listeners for close, restart and save
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.afaria_error);
        ((TextView)findViewById(R.id.errorMessage)).setText("The application AfariaMain ("+getPackageName()+") has stopped unexpectedly. Please try again.");
        ((TextView)findViewById(R.id.errorStackTrace)).setText(getIntent().getExtras().getString("Error").toString());
        Button closeBtn = (Button) findViewById(R.id.errorCloseBtn);
        Button restartBtn = (Button) findViewById(R.id.errorRestartBtn);
        Button storeTrace = (Button) findViewById(R.id.errorSaveBtn);
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				finish();
			}
        });
        restartBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Launch the main application
		    	final Intent i = new Intent(AfariaError.this, AfariaMain.class);
		    	// start it in a new task
		    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	// remove all the other activities besides this one when the transition is made
		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	AfariaError.this.startActivity(i);
		    	AfariaError.this.finish();
			}
        });
        storeTrace.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				try
				{
					// Writes to the external storage root and overwrites any earlier file.
					final FileWriter fileWriter = new FileWriter(Environment.getExternalStorageDirectory() + "/" + "StackTraceLog.txt");
					PrintWriter printWriter = new PrintWriter(fileWriter);
					printWriter.print(getIntent().getExtras().getString("Error").toString());
					printWriter.close();
					// Closes only after a successful write. On IOException the screen stays open
					// and a toast is shown.
					finish();
				}
				catch(IOException e)
				{
					Toast.makeText(AfariaMain.getAppContext(), "Failure to save stack trace.", Toast.LENGTH_LONG).show();
				}
			}
        });
	}
}
