/*
 * Background task that turns a drawable into a scaled bitmap through ViewHelper.toScaledBitmap on
 * a worker thread. It hands the result, tagged with its key, to a listener on the UI thread. Both
 * the drawable and the listener are held weakly, so the task keeps neither alive; if either has
 * been collected, nothing is delivered.
 */
package com.Android.Afaria.applist;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class StoreIconTask extends AsyncTask
{   
	private final WeakReference<BitmapListener> listenerRef;
    private final WeakReference<Drawable> drawableRef;
    private final String key;
    private final int size;
        
    /*
    	Interface for callback notification of bitmap loads.
    */
    public interface BitmapListener 
    {
        public void onBitmapLoaded(String key,Bitmap bitmap);
    }
    
    public StoreIconTask(String key,Drawable drawable,int size,BitmapListener listener) 
 	{ 
        listenerRef = new WeakReference<BitmapListener>(listener);
        drawableRef = new WeakReference<Drawable>(drawable);
 		this.size = size;
 		this.key = key;
 	}

 	protected Bitmap loadBitmap(Void... params) 
 	{
    	// A drawable collected before the task runs yields null, which deliverBitmap then drops.
    	Drawable drawable = drawableRef.get();
    	if(drawable != null)
    	{
    	 	return ViewHelper.toScaledBitmap(drawable,size,this);
    	}
    	// implied else
    	
		return null;
 	}

 	protected void deliverBitmap(Bitmap result) 
 	{
    	if(listenerRef != null)
    	{
    		BitmapListener listener = listenerRef.get();
    		// A null bitmap is never passed on, so listeners only ever receive a loaded bitmap.
    		if(listener != null && result != null)
    		{
    			listener.onBitmapLoaded(key,result);
    		}
    	}
 	}

 	protected void onProgress(Integer... progress) 
 	{
 		// no default implementation
 	}

    protected Object doInBackground
    (
    	Object[] params
    )
    {
        // Runs on the worker thread; its result reaches onPostExecute on the UI thread.
        return loadBitmap();
    }
 
    protected void onCancelled() 
    {
    	// no default implementation
    }
 
    protected void onPostExecute
    (
    	Object result
    )
    {											   
        deliverBitmap((Bitmap)result); 
    }
    
    protected void onProgressUpdate
    (
    	Object[] progress
    )
    {
    	onProgress((Integer[])progress); 
    }
}
