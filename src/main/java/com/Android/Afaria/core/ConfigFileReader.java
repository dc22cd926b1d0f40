/*
 * Loads a key:value configuration file into maps that every instance and subclass shares, and
 * loads it only once until resetState clears the loaded marker. The first line decides the format:
 * a "Version" line sets the major version, while any other pair is stored and implies version
 * 1.00. Version 1 lines are read one at a time, and values marked "(MASKED)" are decrypted through
 * SrvrToken. Version 2 reads the rest of the file as one block, decrypts it with AesUtil when a
 * SecurityKey property is set, and stores each pair without unmasking. Multi-value keys go to
 * listMap, others to valueMap, where getValue removes an entry once it has been read.
 */
package com.Android.Afaria.core;

import com.Android.Afaria.UserPrompt;
import com.Android.Afaria.security.AesUtil;
import com.Android.Afaria.security.SrvrToken;
import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigFileReader
{

    /**
     * Always null; it only gives version its starting value.
     */
    private static final String nullKey = null;
    /**
     * Single-value entries shared by all instances. A later entry with the same key replaces the
     * earlier one, and getValue removes an entry after reading it.
     */
    protected static HashMap<String, String> valueMap = new HashMap<String, String>();
    /**
     * Multi-value entries shared by all instances. Each value of a key accepted by isMultiValueKey
     * is appended to that key's list in file order.
     */
    protected static HashMap<String, ArrayList<String>> listMap = new HashMap<String, ArrayList<String>>();
    /**
     * Bit 0 is set by markAndroidWork whenever a stored key starts with "AndroidWork."; only
     * resetState clears it.
     */
    protected static long featureFlags = 0;
    /**
     * Version text and numbers taken from the first line. versionMajor picks the loader in
     * loadConfig, and -1 means no Version has been applied yet. resetState does not touch these,
     * so they keep the last loaded file's values.
     */
    private static String version = nullKey;
    private static int versionMinor = -1;
    private static int versionMajor = -1;
    /**
     * 0 until a path constructor runs, then 1 so later path constructors skip loading; resetState
     * sets it back to 0.
     */
    private static int loaded = 0;
    private BufferedReader reader = null;
    private FileInputStream fileStream = null;
    private File file = null;
    /**
     * Per-instance parse state that parseLine rewrites for each line.
     */
    private String currentKey = null;
    private String currentValue = null;
    private int separatorIndex = 0;

    /**
     * Creates an instance without loading anything and leaves the shared maps as they are.
     */
    protected ConfigFileReader()
    {

    }

    /**
     * Only the first path constructor after start-up or resetState opens and loads the file; later
     * ones just use the shared maps.
     */
    protected ConfigFileReader( String path )
    {
        if( loaded == 0 )
        {
            loaded = 1;
            openPath( path );
            loadConfig();
        }
    }
    
    /**
     * Reads the first line to learn the format, then hands the rest of the same reader to the
     * matching loader. Any exception is logged and ends the load before closeReader runs: a
     * missing file leaves reader null, and a non-numeric version throws.
     */
    private void loadConfig()
    {
       try
       {
           if( readNextLine( reader ) )
           {
               String key = getCurrentKey();

               if( key != null )
               {
                   String value = getCurrentValue();

                   // A first line without ':' is skipped here, so it leaves the version fields
                   // untouched.
                   if( ( value != null ) && ( -1 != getSeparatorIndex() ) )
                   {
                       applyEntry( key, value );
                   }
               }
           }

           // A major version other than 1 or 2, including -1, stops reading after the first line.
           if( versionMajor == 1 )
           {
               loadVersionOne();
           }
           else if( versionMajor == 2 )
           {
               loadVersionTwo();
           }

           closeReader();
       }
       catch( Exception exc )
       {
           DebugLogger.logError( "Core", "Exception: " + exc.getMessage() );
       }
    }
    
    /**
     * Decodes the file as UTF-16, which Java reads using a byte-order mark when one is present and
     * as big-endian otherwise. If opening fails, reader stays null and the first read in
     * loadConfig throws.
     */
    private void openFile( File file )
    {
        if( file != null )
        {
            try
            {
                this.file = file;
                fileStream = new FileInputStream( this.file );
                DataInputStream in = new DataInputStream( fileStream );
                reader = new BufferedReader( new InputStreamReader( in, "UTF-16" ) );
            }
            catch( FileNotFoundException exc )
            {
                DebugLogger.logError( "Core", "FileNotFoundException: " + exc.getMessage() );
            }
            catch( UnsupportedEncodingException exc )
            {
                DebugLogger.logError( "Core", "UnsupportedEncodingException: " + exc.getMessage() );
            }
        }
    }
    
    private void openPath( String path )
    {
        if( path != null )
        {
            File file = new File( path );
            openFile( file );
        }
    }
    
    private void applyEntry( String key, String value )
    {
        // "Version" is matched ignoring case and only counts on the first line. Example:
        // "Version:2.05" gives major 2 and minor 5, while "Version:2" splits into one part and
        // falls back to 1.00. A part that is not a number throws NumberFormatException, which
        // loadConfig logs.
        if( key.equalsIgnoreCase( "Version" ) )
        {
            // Store the actual version string.
            version = value;

            String[] versionVals = version.split( "\\." );

            // Correctly read the version - change the version strings only if correctly read.
            if( versionVals.length == 2 )
            {
                versionMajor = Integer.parseInt( versionVals[ 0 ] );
                versionMinor = Integer.parseInt( versionVals[ 1 ] );
            }
            else
            {
                version = "1.00";
                versionMajor = 1;
                versionMinor = 0;
            }
            
            // The Version entry itself is never stored in the maps.
            return;
        }
        else
        {
            // If first line does not have "Version" as the key, assume Version 1.00
            //
            version = "1.00";
            versionMajor = 1;
            versionMinor = 0;
        }
        
        // Only a first line whose key is not Version reaches this point, and it is stored as a
        // version 1 entry.
        storeDecodedEntry( key, value );
    }
    
    /**
     * Reads every remaining line and skips those without ':'. readNextLine returns false only at
     * end of stream.
     */
    private void loadVersionOne()
    {
        while( readNextLine( reader ) )
        {
            String key = getCurrentKey();

            if( key != null )
            {
                String value = getCurrentValue();

                // If it's not a key-value pair of the form 'KEY:VALUE', value will be null
                //
                if( ( value != null ) && ( -1 != getSeparatorIndex() ) )
                {
                    storeDecodedEntry( key, value );
                }
            }
        }
    }
    
    /**
     * Decodes the value - if necessary - and saves the key and formatted value.
     */
    private void storeDecodedEntry( String key, String value )
    {
        StringBuffer values = new StringBuffer( value );
        StringBuffer finalData = new StringBuffer();

        // Values without the "(MASKED)" marker skip decoding and are only formatted.
        if( value.contains( "(MASKED)" ) )
        {
            // Comma-separated lists are decoded piece by piece and rejoined with commas, keeping
            // empty pieces. Example: "abc(MASKED),plain" decrypts "abc", keeps "plain", and yields
            // the decrypted text followed by ",plain".
            if( value.contains( "," ) )
            {
                int index = 0;
                int start = 0;
                int end = 0;
                String currentString = "";

                while( index < values.length() )
                {
                    // end is -1 for the last piece, which then runs to the end of the buffer and
                    // ends the loop.
                    end = values.indexOf( ",", start );

                    if( end != -1 )
                    {
                        currentString = values.substring( start, end );
                    }
                    else
                    {
                        currentString = values.substring( start, values.length() );
                    }

                    if( ( currentString != null ) && ( isMasked( currentString ) ) )
                    {
                        if( ( currentString != null ) && ( isInlineEncrypted( currentString ) ) )
                        {
                            currentString = decryptInlineValue( currentString );
                        }
                        else if( !currentString.matches( ".*\\$P.*\\$.*" ) )
                        {
                            // Reached only by masked pieces that have no "::" and no "$P" followed
                            // later by "$"; pieces that match that pattern keep their marker
                            // unchanged.
                            currentString = decryptMasked( currentString );
                        }
                    }

                    finalData.append( currentString );

                    if( end != -1 )
                    {
                        finalData.append( "," );

                        index = end + 1;
                        start = end + 1;
                    }
                    else
                    {
                        index = values.length();
                    }
                }

                value = finalData.toString();
            }
            else if( isInlineEncrypted( value ) )
            {
                // Single values are checked for "::" before the "$P" rule, so an inline value is
                // decrypted even if it matches that pattern.
                value = decryptInlineValue( value );
            }
            else if( !value.matches( ".*\\$P.*\\$.*" ) && ( isMasked( value ) ) )
            {
                value = decryptMasked( value );
            }
        }

        String formattedValue = null;

        // Every value passes through the formatter before storage, whether or not it was decoded.
        formattedValue = UserPrompt.ValueFormatter.format( value );

        // Save the key value pair in the hashmap.
        //
        putEntry( key, formattedValue );
    }
    
    
    public static boolean isMasked( String value )
    {
        return value.contains( "(MASKED)" );
    }

    
    /**
     * Clears all shared entries and flags so the next path constructor loads again; the version
     * fields are not reset.
     */
    public static void resetState()
    {
        loaded = 0;
        valueMap.clear();
        listMap.clear();
        featureFlags = 0;
    }
    
    
    /**
     * Used by loadVersionTwo: applies no "(MASKED)" decoding, only formatting.
     */
    private void storeRawEntry( String key, String value )
    {
        String formattedValue = UserPrompt.ValueFormatter.format( value );

        putEntry( key, formattedValue );
    }

    
    public static boolean isInlineEncrypted( String value )
    {
        return value.contains( "::" );
    }
    
    
    /**
     * Precondition: value ends with "(MASKED)". That many characters are cut from the end and the
     * rest goes to SrvrToken; for example, "abc(MASKED)" sends "abc".
     */
    public static String decryptMasked( String value )
    {
        String decryptedValue = value.substring( 0, value.length() - "(MASKED)".length() );
        decryptedValue = SrvrToken.decryptPasswordWithKST( decryptedValue );

        return decryptedValue;
    }

    
    /**
     * markAndroidWork runs for every key before storage, whether the key is single-value or
     * multi-value.
     */
    private void putEntry( String key, String value )
    {
        ArrayList<String> currentValueList = new ArrayList<String>();

        markAndroidWork( key );

        if( isMultiValueKey( key ) )
        {
            // Finds the existing list so the new value is appended rather than replacing earlier
            // ones; the first value of a key starts a new list.
            if( listMap.containsKey( key ) )
            {
                for( Map.Entry< String, ArrayList< String >> entry : listMap.entrySet() )
                {
                    if( key.equals( entry.getKey() ) )
                    {
                        currentValueList = entry.getValue();
                    }
                }
            }

            currentValueList.add( value );
            listMap.put( key, currentValueList );
        }
        else
        {
            valueMap.put( key, value );
        }
    }

    
    /**
     * Decrypts only the text after the last "::", which must end with "(MASKED)". Example:
     * "user::abc(MASKED)" decrypts "abc" and returns "user::" followed by the result. Every
     * occurrence of "abc(MASKED)" in the string is replaced.
     */
    public static String decryptInline( String value )
    {
        String decryptedValue = value;
        String valueToDecrypt; 
        
        // the encrypted part follows the last "::"
        valueToDecrypt = decryptedValue.substring( decryptedValue.lastIndexOf( "::" ) + 2, decryptedValue.length() - "(MASKED)".length() );

        // replace in the original string the encrypted part for the decrypted part
        decryptedValue = decryptedValue.replace( valueToDecrypt + "(MASKED)", SrvrToken.decryptPasswordWithKST( valueToDecrypt ) );
        
        return decryptedValue;
    }

    
    /**
     * Reads the rest of the file into one string, ending each line with "\n". It decrypts that
     * string with AesUtil when the SecurityKey property is non-empty, then splits the result on
     * CRLF and stores each pair found. Any exception is logged and stops the load, keeping entries
     * already stored.
     */
    private void loadVersionTwo()
    {
        try
        {
            String data = "";

            String line;

            while( ( line = reader.readLine() ) != null )
            {
                data = data + line + "\n";
            }

            String key = ClientProperties.getDecryptedString( "SecurityKey", "" );

            if( key != null && !key.isEmpty() )
            {
                data = AesUtil.decryptString( data, key );
            }

            String[] lineArray = data.split( "\r\n" );

            for( String str : lineArray )
            {
                if( parseLine( str ) )
                {
                    storeRawEntry( getCurrentKey(), getCurrentValue() );
                }
            }
        }
        catch( Exception exc )
        {
            DebugLogger.logError( "Core", "ReadConfigFile.handleVersionTwo(): ", exc );
        }
    }

    
    /**
     * Closes only the underlying file stream that the wrapping readers read from.
     */
    private void closeReader()
    {
        try
        {
            fileStream.close();
        }
        catch( IOException exc )
        {
            DebugLogger.logError( "Core", "ReadConfigFile IOException: " + exc.getMessage() );
        }
    }

    
    private String decryptInlineValue( String value )
    {
        String decryptedValue = null;

        decryptedValue = decryptInline( value );

        return decryptedValue;
    }

    
    /**
     * Keys containing or starting with these names collect several values in listMap. Matching is
     * case-sensitive and partial, so any key containing "Samsung" or "Knox" qualifies.
     */
    private boolean isMultiValueKey( String key )
    {
        return key.contains( "AndroidCertificate" )
            || key.contains( "Samsung" )
            || key.contains( "LGVPNCategory" )
            || key.contains( "LGEmailCategory" )
            || key.contains( "LGExchangeCategory" )
            || key.contains( "LGBlackListPolicy" )
            || key.contains( "LGWhiteListPolicy" )
            || key.contains( "LGSecurityPolicy" )
            || key.contains( "LGWipeInstallPolicy" )
            || key.contains( "LGAppPermissionsPolicy" )
            || key.contains( "Knox" )
            || key.startsWith( "AndroidWork.Security.InstallCertificate" )
            || key.startsWith( "AndroidWork.Restrictions.IMEWhitelist" )
            || key.startsWith( "AndroidWork.Chrome.UrlBlacklist" )
            || key.startsWith( "AndroidWork.Chrome.UrlWhitelist" )
            || key.startsWith( "AndroidWork.Chrome.ProxyBypassList" )
            || key.startsWith( "AndroidWork.Chrome.ManagedBookmarks" )
            || key.startsWith( "AndroidWork.Chrome.CookiesSessionOnlyUrl" )
            || key.startsWith( "AndroidWork.Chrome.CookiesBlockedUrl" )
            || key.startsWith( "AndroidWork.Chrome.CookiesAllowedUrl" )
            || key.startsWith( "AndroidWork.Chrome.ImagesBlockedUrl" )
            || key.startsWith( "AndroidWork.Chrome.ImagesAllowedUrl" )
            || key.startsWith( "AndroidWork.Chrome.JavascriptBlockedUrl" )
            || key.startsWith( "AndroidWork.Chrome.JavascriptAllowedUrl" )
            || key.startsWith( "AndroidWork.Chrome.PopupsBlockedUrl" )
            || key.startsWith( "AndroidWork.Chrome.PopupsAllowedUrl" )
            || key.startsWith( "AndroidWork.Wifi.Network" );
    }

    private void markAndroidWork( String key )
    {
        if( key.startsWith( "AndroidWork." ) )
        {
            featureFlags |= 1L;
        }
    }

    /**
     * Returns false only at end of stream. A line without ':' still returns true with
     * getCurrentKey null, so callers check the key. On IOException the error is logged and true is
     * returned.
     */
    protected boolean readNextLine( BufferedReader reader )
    {
        boolean result = true;
        try
        {
            // Read the next line from the file and process it
            //
            String line = reader.readLine();

            if( line != null )
            {
                parseLine( line );
            }
            else
            {
                result = false;
            }
        }
        catch( IOException exc )
        {
            DebugLogger.logError( "Core", "ReadConfigFile IOException: " + exc.getMessage() );
        }
        return result;
    }

    protected String getCurrentKey()
    {
        return currentKey;
    }

    protected String getCurrentValue()
    {
        return currentValue;
    }

    protected int getSeparatorIndex()
    {
        return separatorIndex;
    }

    /**
     * Splits at the first ':', so keys cannot contain a colon but values can. A value wrapped in
     * double quotes loses them and has \" turned into ". Example: Name:"say \"hi\"" gives key Name
     * and value say "hi". Returns true when a separator exists.
     */
    protected boolean parseLine( String line )
    {
        // Clearing first stops a line without ':' from leaving the previous line's key and value
        // behind.
        currentKey = null;
        currentValue = null;
        separatorIndex = -1;

        separatorIndex = line.indexOf( ':' );

        // ':' is used as the separator for key/value pairs in the file.
        // If there is no separator, just return false, processing will continue with
        // the next line in the file.
        //
        if( -1 != separatorIndex )
        {
            currentKey = line.substring( 0, separatorIndex );
            String value = line.substring( separatorIndex + 1 );

            if( value.startsWith( "\"" ) && value.endsWith( "\"" ) )
            {
                // Trim the leading and trailing quotes.
                value = value.substring( 1, value.length() - 1 );
                value = value.replace( "\\\"", "\"" );
            }

            currentValue = value;

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the list object held in listMap, so changes to it change the stored entry. Unknown
     * or single-value keys get a new empty list.
     */
    protected ArrayList<String> getList( String key )
    {
        ArrayList<String> currentValueList = new ArrayList<String>();
        if( isMultiValueKey( key ) )
        {
            for( Map.Entry<String, ArrayList<String>> entry : listMap.entrySet() )
            {
                if( key.equals( entry.getKey() ) )
                {
                    currentValueList = entry.getValue();
                }
            }
        }
        return currentValueList;
    }

    /**
     * Returns "" for a missing key. A found value is removed after reading, so a second call
     * returns "". Keys containing "AndroidWork.Restrictions.ScreenshotsEnabled" are the exception:
     * they return before removal and stay readable.
     */
    protected String getValue( String key )
    {
        String result = "";
        for( Map.Entry<String, String> entry : valueMap.entrySet() )
        {
            if( key.equals( entry.getKey() ) )
            {
                result = entry.getValue();
                if( key.contains( "AndroidWork.Restrictions.ScreenshotsEnabled" ) )
                {
                    return result;
                }
            }
        }
        valueMap.remove( key );
        return result;
    }

}
