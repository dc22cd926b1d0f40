/*
 * Reads extra folder paths for the enrollment token search from packaged assets, returning them to
 * ImportTokenActivity, which adds them to the folders it scans. Every root asset whose name
 * contains "DownloadPaths.xml" is read with an XML pull parser, and the non-empty text of each
 * SearchPath element is kept. Errors are logged, not thrown, so the caller gets whatever paths
 * were collected before a failure, possibly none.
 */
package com.Android.Afaria.enrollment;

import android.content.Context;
import android.content.res.AssetManager;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DownloadPathProcessor
{
    public static ArrayList<String> getSearchPaths()
    {
        ArrayList<String> searchFolders = new ArrayList<String>();
        Context context = AfariaMain.getAppContext();
        AssetManager assetMgr = context.getAssets();
        try
        {
            // Lists only the root of the assets folder, and the match below is a substring test,
            // so a name such as "xDownloadPaths.xml.bak" is also parsed.
            String[] files= assetMgr.list("");
            for(String file : files)
            {
                DebugLogger.logDebug("Enrollment", "DownloadPathProcessor file: " + file);
                if(file.contains("DownloadPaths.xml"))
                {
                    DebugLogger.logDebug("Enrollment", "Found custom search folder file: " + file);
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    InputStream is = assetMgr.open(file);
                    InputStreamReader rsreader = new InputStreamReader(is);
                    try
                    {
                    xpp.setInput(rsreader);
                    
                    // The tag name is compared ignoring case. nextText moves the parser to the
                    // element's END_TAG, and the next() below then steps past it.
                    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT)
                    {
                        if(xpp.getEventType() == XmlPullParser.START_TAG)
                        {
                            if(xpp.getName().equalsIgnoreCase("SearchPath"))
                            {
                                String folder = xpp.nextText();
                                // An empty SearchPath element gives "" and is skipped.
                                if(folder != null && !folder.isEmpty())
                                {
                                    searchFolders.add(folder);
                                    DebugLogger.logDebug("Enrollment", "Found custom search path: " + folder);
                                }
                            }
                        }
                        xpp.next();
                    }
                    }
                    finally
                    {
                        // Closing the reader also closes the asset stream. A parse error still
                        // propagates to the outer catch, which ends the scan of any remaining
                        // assets.
                        rsreader.close();
                    }
                }
            }
        }
        catch(IOException e)
        {
            DebugLogger.logError("Enrollment", "Exception reading file.  Exception: " + e.getLocalizedMessage());
        }
        catch(Exception e)
        {
            DebugLogger.logError("Enrollment", "Exception: " + e.toString());
        }
        // Also reached when no matching asset exists at all, so an empty list always logs this
        // warning.
        if(searchFolders.size() == 0)
        {
            DebugLogger.logWarning("Enrollment", "Warning: DownloadPaths.xml found but contains no valid entries.");
        }
        return searchFolders;
    }
}
