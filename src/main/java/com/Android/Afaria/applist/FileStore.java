/*
 * Reads and writes whole files in the app's private internal storage through the supplied Context.
 * readFile returns a file's text with each line break turned into \n, and writeFile copies a
 * stream into a file, replacing its old contents. With a null Context, readFile returns null and
 * writeFile does nothing.
 */
package com.Android.Afaria.applist;

import android.content.Context;

import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileStore 
{
    public static String readFile(Context ctx, String filename) throws IOException
    {
        if (ctx == null)
            return null;
        // Opened outside the try, so a missing file reaches the caller as an IOException rather
        // than as a null result.
        InputStream input = ctx.openFileInput(filename);
        BufferedReader reader = null;
        try 
        {
            StringBuilder sb;
            reader = new BufferedReader(new InputStreamReader(input));
            // available() only sets the starting capacity; the builder grows as needed.
            sb = new StringBuilder(input.available());
            for (String line = reader.readLine(); line != null; line = reader.readLine()) 
            {
                sb.append(line);
                sb.append("\n");
            }
            // Every line gets a trailing \n, so the last one is removed: a file holding lines a
            // and b yields "a\nb", and an empty file yields an empty string.
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } 
        catch (Exception e)
        {
        	DebugLogger.logError("Apps", "Exception: " + e.getLocalizedMessage(), e);
            return null;
        } 
        finally 
        {
            if (reader != null)
                reader.close();
            if (input != null)
                input.close();
        }
    }

    public static void writeFile(Context ctx, String filename, InputStream body) throws IOException
    {
        if (ctx == null)
            return;
        FileOutputStream fos = null;
        OutputStream os = null;
        try 
        {
            // MODE_PRIVATE replaces any existing file; the body stream is read to its end but left
            // open for the caller to close.
            fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            os = new BufferedOutputStream(fos);
            byte[] buf = new byte[1024];
            for (int n = body.read(buf); n != -1; n = body.read(buf)) 
            {
                os.write(buf, 0, n);
            }
        } 
        catch (Exception e) 
        {
            // write errors are ignored
        }
        finally 
        {
            // Closing the buffered stream first flushes its remaining bytes into fos; an
            // IOException from closing still reaches the caller.
            if (os != null)
                os.close();
            if (fos != null)
                fos.close();
        }
    }
}
