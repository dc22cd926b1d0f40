/*
 * Finds, validates and consumes enrollment token files, and as a display-less activity turns an
 * opened file URI into an enrollment link for AfariaMain. findEnrollmentToken scans mount points,
 * the external storage root and the asset-configured paths, plus a Download subfolder of each,
 * keeping the newest valid token and deleting the other valid ones. readTokenFile reads the
 * 3-character header and the base64 characters after it, and isValidToken decodes them and checks
 * the content. onCreate reads its URI through readTokenFromUri and always starts the main
 * activity, with an empty URI when no token was read.
 */
package com.Android.Afaria.enrollment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PatternMatcher;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.security.StringDecoder;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * "headless" activity for processing tokens
 *
 */
public class ImportTokenActivity extends Activity
{
    
    /**
     * lastIndexOf('.') finds the dot before "eaef", so this is ".eaef", the suffix required by
     * matchesEnrollmentPath.
     */
    private static final String fileExtension = ".*\\.enrollment.*\\.eaef".substring(".*\\.enrollment.*\\.eaef".lastIndexOf('.'));
    
    public static String findEnrollmentToken()
    {
        String ret = "";
        File inputFile = null;
        String state = Environment.getExternalStorageState();
        // While external storage is shared over USB nothing is scanned, and "" is returned.
        if(state.contains(Environment.MEDIA_SHARED) == true)
        {
            DebugLogger.logError("Enrollment", ": " + Environment.MEDIA_SHARED);
        }
        else
        {
            ArrayList<String> mountPoints = SystemUtils.getMountPoints();
            mountPoints.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            ArrayList<String> searchDirs = DownloadPathProcessor.getSearchPaths();
            if(searchDirs.size() != 0)
            {
                mountPoints.addAll(searchDirs);
            }
            for(String mountPoint : mountPoints)
            {
                // Accepts only entries whose full path matches the enrollment name pattern and
                // that are regular files the app can both read and write.
                FilenameFilter filter = new FilenameFilter()
                {
                    public boolean accept(File filepath, String filename)
                    {
                        File thisFile = new File(filepath.getAbsolutePath() + File.separator + filename);
                        return matchesEnrollmentPath(thisFile.getAbsolutePath()) && isUsableFile(thisFile);
                    }
                };
                // listFiles returns null for a missing folder or a non-directory; such folders add
                // nothing.
                File[] mfiles = new File(mountPoint).listFiles(filter);
                ArrayList<File> files = new ArrayList<File>();
                if(mfiles != null)
                {
                    Collections.addAll(files, mfiles);
                }
                File downloadFolder = new File(mountPoint + File.separator + "Download");
                mfiles = downloadFolder.listFiles(filter);
                if(mfiles != null)
                {
                    Collections.addAll(files, mfiles);
                }
                // inputFile persists across all folders, so the newest token wins overall.
                // Example: A (modified 100) is kept first; B (200) is newer, so A is deleted and B
                // kept. A file with a time equal to or older than the kept one is deleted instead.
                for(File filePath : files)
                {
                    // if there is more than one enrollment file, pick the newest one and remove the others
                    try
                    {
                        String token = readTokenFile(filePath);
                        // Unreadable or invalid files are skipped and never compared, so they stay
                        // on disk.
                        if(token == null || token.length() <= 0)
                        {
                            DebugLogger.logWarning("Enrollment", "This file is not valid and will not be deleted: " + filePath.getAbsolutePath());
                            continue;
                        }
                        
                        if(inputFile != null)
                        {
                            if(inputFile.lastModified() >= filePath.lastModified())
                            {
                                filePath.delete();
                                continue;
                            }
                            else
                            {
                                inputFile.delete();
                            }
                        }
                        ret = token;
                        inputFile = filePath;
                    }
                    catch(IOException ioe)
                    {
                        DebugLogger.logWarning("Enrollment", "This file is not valid and will not be deleted: " + filePath.getAbsolutePath());
                        continue;
                    }
                }
            }
        }
        // ret and inputFile are always set together, so a non-empty token means inputFile is not
        // null.
        if(ret != null && ret.length() > 0)
        {
            inputFile.delete(); // after data processing is complete, remove the file.
        }
        return ret;
    }

    public static String readTokenFromUri(Uri uri) throws IOException
    {
        String ret = "";
        // Only file: URIs whose path matches the enrollment pattern are read; any other URI gives
        // "".
        if ("file".equals(uri.getScheme()) && matchesEnrollmentPath(uri.getPath()))
        {
            File file = new File(uri.getPath());
            String token = readTokenFile(file);
            // The file is deleted only when a valid token was read. An unusable or invalid file
            // gives "" and is left in place.
            if(token != null && token.length() > 0)
            {
                file.delete();
            }
            ret = token;
        }
        return ret;
    }

    private static String readTokenFile(File file) throws IOException
    {
        String ret = "";
        if (isUsableFile(file))
        {
            InputStream is = null;
            try
            {
                is = new FileInputStream(file);
                StringBuffer authData = new StringBuffer();
                BufferedReader fileReader = new BufferedReader(new InputStreamReader(is));
                char[] magicBuffer = new char[3];
                // read already counts the 3 header characters, so the whole token is capped at
                // 2400 characters, the same upper bound isValidToken checks.
                int read, fileInputLimit = 2400;
                read = fileReader.read(magicBuffer);
                if (read != -1) // -1 = end of stream
                {
                    // A file shorter than 3 characters or without the "saa" header yields "".
                    if(read == 3 && isTokenHeader(new String(magicBuffer)))
                    {
                        authData.append(magicBuffer);
                        while (true)
                        {
                            int input = fileReader.read();
                            // -1 is end of stream. exit loop
                            if (input == -1)
                            {
                                break;
                            }
                            // Limit the number of characters read from the file.
                            if (read >= fileInputLimit)
                            {
                                break;
                            }
                            // Valid characters are uppercase and lowercase letters, digits, and base64 specific symbols
                            String ch = String.valueOf((char) input);
                            String match = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
                            // The first character outside the base64 set, such as a newline, ends
                            // the token, so trailing whitespace is ignored.
                            if (match.contains(String.valueOf(ch)))
                            {
                                authData.append(ch);
                                read++;    
                            }
                            else
                            {
                                break;
                            }
                        }
                        String enrolltoken = authData.toString();
                        if(isValidToken(enrolltoken))
                        {
                            ret = authData.toString();
                        }
                        else
                        {
                            DebugLogger.logError("Enrollment", "importData: Enrollment file invalid.");
                        }
                    }
                }
            }
            finally
            {
                if(is != null)
                {
                    is.close();
                }
            }
        }
        return ret;
    }
    
    private static boolean isValidToken(String token)
    {
        // must not be empty
        if(token == null || token.length() <= 0 || token.length() > 2400)
        {
            return false;
        }
        // decode everything after the header
        String decoded = StringDecoder.decode(token.substring("saa".length()));
        if(decoded == null)
        {
            return false;
        }
        // Validate characters
        String quotedChars = Pattern.quote ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%{} ");
        // Every decoded character must come from the allowed set, which also includes braces,
        // percent and space; Pattern.quote keeps the symbols literal inside the character class.
        if (!decoded.matches ("["+quotedChars+"]*"))
        {
            return false;
        }
        // The first decoded character must be one of the accepted token types.
        String match = "sSxXhtgba";
        if(decoded.length() == 0 || !match.contains(String.valueOf(decoded.charAt(0))))
        {
            return false;
        }
        return true;
    }
    
    private static boolean isUsableFile(File file)
    {
        // Write access is required because consumed token files are deleted.
        return file != null && file.isFile() && file.exists() && file.canRead() && file.canWrite();
    }     
    
    private static boolean matchesEnrollmentPath(String filePath)
    {
        // In PATTERN_SIMPLE_GLOB "." matches any character and "\\." a literal dot, and the whole
        // path must match. For example "/sdcard/x.enrollment1.eaef" passes both this and the
        // ".eaef" suffix test.
        PatternMatcher pm = new PatternMatcher(".*\\.enrollment.*\\.eaef", PatternMatcher.PATTERN_SIMPLE_GLOB);
        boolean isValidFile = pm.match(filePath);
        isValidFile &= filePath.endsWith(fileExtension);
        return isValidFile;
    }
    
    private static boolean isTokenHeader(String header)
    {
        return header.equals("saa");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri uri = this.getIntent().getData();
        String enrolltoken = "";
        if (uri != null)
        {
            // Clear the data so the uri is not processed again.
            this.getIntent().setData(null);
            try
            {
                enrolltoken = ImportTokenActivity.readTokenFromUri(uri);
                if(enrolltoken != null && enrolltoken.length() > 0)
                {
                    // Wraps the token in the enrollment URI form that the main activity receives
                    // as the intent data.
                    enrolltoken = "afaria://e=" + enrolltoken;
                }
                else
                {
                    // Also covers a null token, so Uri.parse always gets a string.
                    enrolltoken = "";
                }
            }
            catch (Exception e)
            {
                DebugLogger.logError("Enrollment", "ImportTokenActivity error: " + e.getMessage());
            }
        }
        // CLEAR_TOP brings an existing main activity forward and closes any activities above it,
        // instead of stacking a new copy.
        startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse(enrolltoken), this, AfariaMain.class)
                        .setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // A screen without a display must finish before it resumes.
        finish();
    }

}
