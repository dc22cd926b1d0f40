package com.Android.Afaria.tools;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.Android.Afaria.AfariaCronService;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.exception.AfariaException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * The debug logger is a wrapper around the handset logger that allows us to log to
 * a separate text file, enforce debug-logging categories and check for a debug
 * logging settings file on the sdcard. Settings from that file are only applied
 * while debug logging is enabled in the client properties.
 */

public final class DebugLogger
{
    // short names for logging categories
    private static HashMap<String, Boolean> categoryEnabled = new HashMap<String, Boolean>()
    {
        private static final long serialVersionUID = 3318392916713693105L;
        {
            if (this.isEmpty())
            {
                put( "LogToFile"     ,             false);
                put( "MobSec"        ,             false);
                put( "Requests"      ,             false);
                put( "Session"       ,             false);
                put( "Core"          ,             false);
                put( "Inventory"     ,             false);
                put( "Transport"     ,             false);
                put( "RequestProcessor" ,          false);
                put( "Authentication" ,            false);
                put( "GCM"           ,             false);
                put( "Heartbeat"     ,             false);
                put( "Wifi"          ,             false);
                put( "SMS"           ,             false);
                put( "ClientProperties" ,          false);
                put( "Nitrodesk"     ,             false);
                put( "Samsung"       ,             false);
                put( "Knox"          ,             false);
                put( "Apps"          ,             false);
                put( "Bluetooth"     ,             false);
                put( "Message"       ,             false);
                put( "Security"      ,             false);
                put( "Enrollment"    ,             false);
                put( "ESD"           ,             false);
                put( "SeedData"      ,             false);
                put( "Command"       ,             false);
                put( "StatusUI"      ,             false);
                put( "AfariaAPI"     ,             false);
                put( "UserPrompts"   ,             false);
                put( "TEM"           ,             false);
                put( "TEMDB"         ,             false);
                put( "Heartbeat_5min",             false);
                put( "LG"            ,             false);
                put( "Boot"          ,             false);
                put( "Remediation"   ,             false);
                put( "SamsungAccountManager" ,     false);
                put( "Certificate"   ,             false);
                put( "Database"      ,             false);
                put( "MMEP"          ,             false);
                put( "CertificatesAPI",            false);
                put( "UserInterface" ,             false);
                put( "KST"           ,             false);
                put( "Alarm"         ,             false);
                put( "Upgrade"       ,             false);
                put( "EnrollmentAPI"    ,          false);
                put( "Schedule"      ,             false);
                put( "Policy"        ,             false);
                put( "XML"        ,                false);
                put( "AndroidForWork",             false);
                put( "Doze"          ,             false);
                put( "LogHeaders"    ,             true);
            }
        }
    };

    private static HashMap<String, Boolean> categoryDefaults = new HashMap<String, Boolean>()
    {
        private static final long serialVersionUID = 302794153471844675L;
        {
            if (this.isEmpty())
            {
                put( "LogToFile"     ,             false);
                put( "MobSec"        ,             false);
                put( "Requests"      ,             false);
                put( "Session"       ,             false);
                put( "Core"          ,             false);
                put( "Inventory"     ,             false);
                put( "Transport"     ,             false);
                put( "RequestProcessor" ,          false);
                put( "Authentication" ,            false);
                put( "GCM"           ,             false);
                put( "Heartbeat"     ,             false);
                put( "Wifi"          ,             false);
                put( "SMS"           ,             false);
                put( "ClientProperties" ,          false);
                put( "Nitrodesk"     ,             false);
                put( "Samsung"       ,             false);
                put( "Knox"          ,             false);
                put( "Apps"          ,             false);
                put( "Bluetooth"     ,             false);
                put( "Message"       ,             false);
                put( "Security"      ,             false);
                put( "Enrollment"    ,             false);
                put( "ESD"           ,             false);
                put( "SeedData"      ,             false);
                put( "Command"       ,             false);
                put( "StatusUI"      ,             false);
                put( "AfariaAPI"     ,             false);
                put( "UserPrompts"   ,             false);
                put( "TEM"           ,             false);
                put( "TEMDB"         ,             false);
                put( "Heartbeat_5min",             false);
                put( "LG"            ,             false);
                put( "Boot"          ,             false);
                put( "Remediation"   ,             false);
                put( "SamsungAccountManager" ,     false);
                put( "Certificate"   ,             false);
                put( "Database"      ,             false);
                put( "MMEP"          ,             false);
                put( "CertificatesAPI",            false);
                put( "UserInterface" ,             false);
                put( "KST"           ,             false);
                put( "Alarm"         ,             false);
                put( "Upgrade"       ,             false);
                put( "EnrollmentAPI"    ,          false);
                put( "Schedule"      ,             false);
                put( "Policy"        ,             false);
                put( "XML"           ,             false);
                put( "AndroidForWork",             false);
                put( "Doze"          ,             false);
                put( "LogHeaders"    ,             true);
            }
        }
    };



    private static File logFile                  = null;
    private static String logStorage             = "sdcard";
    private static boolean settingsLoaded        = false;
    private static boolean debugOverride         = false;

    private static boolean loggingEnabled = false;
    private static int logLevelMask = 0;
    private static String logLevelName = "Debug";


    private static int  maxLogSize = 0;
    // constant log level identifiers
    private static int infoLevelBit =    1;
    private static int warnLevelBit =   16;
    private static int debugLevelBit =  256;
    private static int errorLevelBit = 4096;
    private static int verboseLevelBit=65536;
    private static int traceLevelBit =1048576;

    private static Context appContext = null;


    //----------------------------------------------------
    // readFileContents(...)
    //----------------------------------------------------
    /**
     * Read a file and return contents as String.
     *
     * @param file the file in question
     *
     * @return the file contents as a String
     */
    private static String readFileContents(File file)
    {
        StringBuilder contents = new StringBuilder();
        BufferedReader aBufferedReader = null;

        try
        {
            aBufferedReader = new BufferedReader(new FileReader(file), 1024);
            String inputLine = "";

            //=== READ LINE-BY-LINE ===
            while ((inputLine = aBufferedReader.readLine()) != null)
            {
                contents.append(inputLine).append( '\n' );
            }
        }
        catch (IOException io)
        {
            Log.e("MobSec", "IOException: ", io);
        }
        finally
        {
            //=== CLOSE THE READER ===
            try
            {
                if (aBufferedReader != null)
                {
                    aBufferedReader.close();
                }
            }
            catch (IOException io)
            {
                Log.e("MobSec", "ALog readFileContents IOException: ", io);
            }
        }

        return contents.toString();
    }




    //----------------------------------------------------
    // formatLogEntry(...)
    //----------------------------------------------------
    /**
     * Returns a string for adding to a log file after the date and category.
     *
     * @param <p>category  The tag which will filter this log message
     *        <p>message   Log event description, e.g. "some event to log"
     * 		  <p>levelTag  Single character tag specify what level log to this line . "i":informational
     *  					"w" : Warning "e": Error
     *
     * @return log line to save to file
     */
    private static String formatLogEntry(String category, String message, String levelTag)
    {
        // format current date/time
        Calendar cal = Calendar.getInstance();
        CharSequence sDate = DateFormat.format("MM-dd-yy kk:mm:ss", cal);

        return  sDate.toString() + "|" + levelTag + "|" + category + ": " + message + "\r\n";
    }



    //====================================================
    //====================================================
    // public functions
    //====================================================
    //====================================================

    //----------------------------------------------------
    // getStackTrace
    //----------------------------------------------------

    /**
     * Get a string containing the stack trace from an exception.
     *
     * return A string representing the exception stack trace.
     */
    public static String getStackTraceText(Throwable tr)
    {
        return android.util.Log.getStackTraceString(tr);
    }



    //====================================================
    // init(...)
    //----------------------------------------------------
    /**
     * Check for the debug logging settings file on the sdcard and perform
     * first time file initialization.
     *
     * @param context the app context
     *
     * @return n/a
     */
    static public void init(Context context)
    {
        if (context != null)
        {
            appContext = context;
        }
        else
        {
            appContext = AfariaMain.getAppContext();
        }

        resetLogSettings();

        //=== IS LOGGING ENABLED AND DO WE HAVE SD CARD ACCESS? ===
        if (isEnabled() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            //=== DO WE HAVE ANY DEBUG OVERRIDE SETTINGS TO LOAD? ===
            File file = new File(Environment.getExternalStorageDirectory(), "AfariaLogSettings.dbg");
            if (! file.exists() || ! file.canRead())
            {
                debugOverride = false;
            }
            else if (! settingsLoaded)
            {
                // clear and reset previous settings to make sure we don't keep anything that's leftover
                categoryEnabled.clear();
                categoryEnabled.putAll(categoryDefaults);
                // actually read/load the settings
                loadSettings(DebugLogger.readFileContents(file));
                settingsLoaded = true;
            }
        }

        //=== CREATE/REUSE EXISTING LOG FILES ===
        if (readEnableFlag() && ! debugOverride)
        {
            rotateLogFile(false);
            //=== ENABLE CATEGORIES ===
            categoryEnabled.put( "LogToFile"     ,true);
            categoryEnabled.put( "MobSec"        ,true);
            categoryEnabled.put( "Requests"      ,true);
            categoryEnabled.put( "Session"       ,true);
            categoryEnabled.put( "Core"          ,true);
            categoryEnabled.put( "Inventory"     ,true);
            categoryEnabled.put( "Transport"     ,false);  // this one generates A LOT of data
            categoryEnabled.put( "RequestProcessor" ,true);
            categoryEnabled.put( "Authentication" ,true);
            categoryEnabled.put( "GCM"           ,true);
            categoryEnabled.put( "Heartbeat"     ,true);
            categoryEnabled.put( "Wifi"          ,true);
            categoryEnabled.put( "SMS"           ,true);
            categoryEnabled.put( "ClientProperties" ,true);
            categoryEnabled.put( "Nitrodesk"     ,true);
            categoryEnabled.put( "Samsung"       ,true);
            categoryEnabled.put( "Knox"          ,true);
            categoryEnabled.put( "Apps"          ,true);
            categoryEnabled.put( "Bluetooth"     ,true);
            categoryEnabled.put( "Message"       ,true);
            categoryEnabled.put( "Security"      ,true);
            categoryEnabled.put( "Enrollment"    ,true);
            categoryEnabled.put( "ESD"           ,true);
            categoryEnabled.put( "SeedData"      ,true);
            categoryEnabled.put( "Command"       ,true);
            categoryEnabled.put( "StatusUI"      ,true);
            categoryEnabled.put( "AfariaAPI"     ,true);
            categoryEnabled.put( "UserPrompts"   ,true);
            categoryEnabled.put( "TEM"           ,true);
            categoryEnabled.put( "TEMDB"         ,true);
            categoryEnabled.put( "Heartbeat_5min",true);
            categoryEnabled.put( "LG"            ,true);
            categoryEnabled.put( "Boot"          ,true);
            categoryEnabled.put( "Remediation"   ,true);
            categoryEnabled.put( "SamsungAccountManager" ,true);
            categoryEnabled.put( "Certificate"   ,true);
            categoryEnabled.put( "Database"      ,true);
            categoryEnabled.put( "MMEP"          ,true);
            categoryEnabled.put( "CertificatesAPI",true);
            categoryEnabled.put( "UserInterface" ,true);
            categoryEnabled.put( "KST"           ,true);
            categoryEnabled.put( "Alarm"         ,true);
            categoryEnabled.put( "Upgrade"       ,true);
            categoryEnabled.put( "EnrollmentAPI"  ,true);
            categoryEnabled.put( "Schedule"      ,true);
            categoryEnabled.put( "Policy"        ,true);
            categoryEnabled.put( "XML"           ,true);
            categoryEnabled.put( "AndroidForWork",true);
            categoryEnabled.put( "Doze"          ,true);
            categoryEnabled.put( "LogHeaders"    ,true);
        }
    }



    //====================================================
    // rotateLogFile(...)
    //----------------------------------------------------
    //
    /**
     * Initialize the log file, creating it if it does not exist, and optionally
     * move the current log file to a .bak backup file.
     *
     * @param keepArchive save old log file as backup
     *
     * @return n/a
     */
    synchronized static public void rotateLogFile(boolean keepArchive)
    {
        //============  Use externalSDCard if logStorage is set to Sdcard ===================
        // Otherwise fall back to the app's file storage if a context is available
        if (DebugLogger.isEnabled())
        {
            if (DebugLogger.logFile == null && logStorage.equals("sdcard"))
                DebugLogger.logFile = new File(Environment.getExternalStorageDirectory(), "AfariaLog.dbg");
            if (DebugLogger.logFile == null && appContext != null)
                DebugLogger.logFile = new File(appContext.getFilesDir().getPath(), "AfariaLog.dbg");

            //============== Create the file if missing =============================
            if (!DebugLogger.logFile.exists())
            {
                try
                {
                    boolean result = DebugLogger.logFile.createNewFile();
                    Log.i("MobSec", "ALog created file Success? " + result );
                }
                catch (IOException e)
                {
                    Log.e("MobSec", "ALog initPolicyLogFile IOException: " + e.getMessage());
                }
            }
            if (keepArchive)
            {
                String filePath = DebugLogger.logFile.getPath();
                File file = new File(filePath);
                File backupFile = new File(filePath + ".bak");
                if (backupFile.exists())
                {
                    boolean delSuccess = backupFile.delete();
                    if (!delSuccess)
                        System.out.println("Deletion of Backup Log file failed");
                }
                if (file.exists())
                {
                    boolean renameSuccess = file.renameTo(backupFile);
                    if (!renameSuccess)
                        System.out.println("Rename of Log file failed");
                }
            }
        }
    }


    static public boolean isEnabled()
    {
        return loggingEnabled;
    }

    static public boolean isCategoryEnabled(String category)
    {
        return checkCategory(category);
    }

    //====================================================
    // reset/update log settings (mostly reads props file)
    //----------------------------------------------------
    static public void resetLogSettings()
    {
        readEnableFlag();
        loadLogLevel();
        loadLogSize();
        logStorage = "sdcard";
        settingsLoaded = false;
    }



    //====================================================
    // logInfoToFile(...)
    //----------------------------------------------------
    /**
     * Write an informational entry straight to the log file, regardless of
     * the log level and category settings.
     *
     * @param   <p>category  The tag written with this log message
     *          <p>message   Log event description, e.g. "some event to log"
     *
     * @return  n/a
     */
    static public void logInfoToFile(String category, String message)
    {
        writeToLogFile(formatLogEntry(category, message, "i"));
    }



    //====================================================
    // logInfo(...)
    //----------------------------------------------------
    /**
     * Write a message to the log.
     *
     * @param   <p>category  The tag which will filter this log message
     *          <p>message   Log event description, e.g. "some event to log"
     *
     * @return  n/a
     */
    static public void logInfo(String category, String message)
    {
        //=== ONLY LOG MESSAGE IF INFO ENABLED ===
        if (((getLogLevelMask() & infoLevelBit) != 0) || debugOverride)
        {
            //=== ONLY LOG IF CATEGORY IS ENABLED ===
            if (DebugLogger.checkCategory(category))
            {
                boolean isDeviceOwner = AndroidWorkHelper.isDeviceAdminForPackage();
                String sMessage = (isDeviceOwner ? "(M) ":"") + message;
                Log.i( "MobSec." + category, sMessage);

                //=== WRITE TO LOCAL LOG FILE ===
                writeToLogFile(formatLogEntry(category, sMessage, "i"));
            }
        }
    }



    //====================================================
    // logWarning(...)
    //----------------------------------------------------
    /**
     * Write a message to the log.
     *
     * @param   <p>category  The tag which will filter this log message
     *  		<p>message   Log event description, e.g. "some event to log"
     *  		<p>exception Java Exception
     *
     * @return  n/a
     */
    static public void logWarning(String category, String message, Throwable exception)
    {
        //=== ONLY LOG MESSAGE IF WARNING ENABLED ===
        if (((getLogLevelMask() & warnLevelBit) != 0) || debugOverride)
        {
            if (DebugLogger.checkCategory(category))
            {
                boolean isDeviceOwner = AndroidWorkHelper.isDeviceAdminForPackage();
                String sMessage = (isDeviceOwner ? "(M) ":"") + message;
                Log.w( "MobSec." + category, sMessage,  exception);

                //=== WRITE TO LOCAL LOG FILE ===
                writeToLogFile(formatLogEntry(category, sMessage, "w"));
            }
        }
    }



    //====================================================
    // logWarning(...)
    //----------------------------------------------------
    /**
     * Write a message to the log.
     *
     * @param   <p>category  The tag which will filter this log message
     *  		<p>message   Log event description, e.g. "some event to log"
     *
     * @return  n/a
     */
    static public void logWarning(String category, String message)
    {
        //=== ONLY LOG MESSAGE IF WARNING ENABLED ===
        if (((getLogLevelMask() & warnLevelBit) != 0) || debugOverride)
        {
            if (DebugLogger.checkCategory(category))
            {
                boolean isDeviceOwner = AndroidWorkHelper.isDeviceAdminForPackage();
                String sMessage = (isDeviceOwner ? "(M) ":"") + message;
                Log.w( "MobSec." + category, sMessage);

                //=== WRITE TO LOCAL LOG FILE ===
                writeToLogFile(formatLogEntry(category, sMessage, "w"));
            }
        }
    }



    //====================================================
    // logError(...)
    //----------------------------------------------------
    /**
     * Write a message to the log.
     *
     * @param   <p>category  The tag which will filter this log message
     *  		<p>message   Log event description, e.g. "some event to log"
     *  		<p>exception Java Exception
     *
     * @return  n/a
     */
    static public void logError(String category, String message, Exception exception)
    {
        //=== ONLY LOG MESSAGE IF ERROR ENABLED ===
        if (((getLogLevelMask() & errorLevelBit) != 0) || debugOverride)
        {
            if (DebugLogger.checkCategory(category))
            {
                boolean isDeviceOwner = AndroidWorkHelper.isDeviceAdminForPackage();
                String sMessage = (isDeviceOwner ? "(M) ":"") + message;
                Log.e( "MobSec." + category, sMessage,  exception);

                //=== WRITE TO LOCAL LOG FILE ===
                writeToLogFile(formatLogEntry(category, sMessage + "\n" + getStackTraceText(exception), "e"));
            }
        }
    }


    //====================================================
    // logError(...)
    //----------------------------------------------------
    /**
     * Write a message to the log.
     *
     * @param   <p>category  The tag which will filter this log message
     *  		<p>message   Log event description, e.g. "some event to log"
     *  		<p>exception Java Exception
     *
     * @return  n/a
     */
    static public void logError(String category, String message, Throwable exception)
    {
        //=== ONLY LOG MESSAGE IF ERROR ENABLED ===
        if (((getLogLevelMask() & errorLevelBit) != 0) || debugOverride)
        {
            if (DebugLogger.checkCategory(category))
            {
                boolean isDeviceOwner = AndroidWorkHelper.isDeviceAdminForPackage();
                String sMessage = (isDeviceOwner ? "(M) ":"") + message;
                Log.e( "MobSec." + category, sMessage,  exception);

                //=== WRITE TO LOCAL LOG FILE ===
                writeToLogFile(formatLogEntry(category, sMessage + "\n" + getStackTraceText(exception), "e"));
            }
        }
    }



    //====================================================
    // logError(...)
    //----------------------------------------------------
    /**
     * Write a message to the log.
     *
     * @param   <p>category  The tag which will filter this log message
     *  		<p>message   Log event description, e.g. "some event to log"
     *
     * @return  n/a
     */
    static public void logError(String category, String message)
    {
        //=== ONLY LOG MESSAGE IF ERROR ENABLED ===
        if (((getLogLevelMask() & errorLevelBit) != 0) || debugOverride)
        {
            if (DebugLogger.checkCategory(category))
            {
                boolean isDeviceOwner = AndroidWorkHelper.isDeviceAdminForPackage();
                String sMessage = (isDeviceOwner ? "(M) ":"") + message;
                Log.e( "MobSec." + category, sMessage);

                //=== WRITE TO LOCAL LOG FILE ===
                writeToLogFile(formatLogEntry(category, sMessage, "e"));
            }
        }
    }



    //====================================================
    // logDebug(...)
    //----------------------------------------------------
    /**
     * Write a message to the log.
     *
     * @param   <p>category  The tag which will filter this log message
     *  		<p>message   Log event description, e.g. "some event to log"
     *
     * @return  n/a
     */
    static public void logDebug(String category, String message)
    {

        //=== ONLY LOG MESSAGE IF DEBUG ENABLED ===
        if (((getLogLevelMask() & debugLevelBit) != 0) || debugOverride)
        {
            if (DebugLogger.checkCategory(category))
            {
                boolean isDeviceOwner = AndroidWorkHelper.isDeviceAdminForPackage();
                String sMessage = (isDeviceOwner ? "(M) ":"") + message;
                Log.d( "MobSec." + category, sMessage);

                //=== WRITE TO LOCAL LOG FILE ===
                writeToLogFile(formatLogEntry(category, sMessage, "d"));
            }
        }
    }


    //====================================================
    // logVerbose(...)
    //----------------------------------------------------
    /**
     * Write a message to the log.
     *
     * @param   <p>category  The tag which will filter this log message
     *  		<p>message   Log event description, e.g. "some event to log"
     *
     * @return  n/a
     */
    static public void logVerbose(String category, String message)
    {
        //=== ONLY LOG MESSAGE IF VERBOSE ENABLED ===
        if (((getLogLevelMask() & verboseLevelBit) != 0) || debugOverride)
        {
            if (DebugLogger.checkCategory(category))
            {
                boolean isDeviceOwner = AndroidWorkHelper.isDeviceAdminForPackage();
                String sMessage = (isDeviceOwner ? "(M) ":"") + message;
                Log.v( "MobSec." + category, sMessage);

                //=== WRITE TO LOCAL LOG FILE ===
                writeToLogFile(formatLogEntry(category, sMessage, "v"));
            }
        }
    }


    //====================================================
    // logInfo(...)
    //----------------------------------------------------
    /**
     * Write a message and the stack trace of an exception to the log at info level.
     */
    static public void logInfo(String category, String message, Throwable exception)
    {
        if (((getLogLevelMask() & infoLevelBit) != 0) || debugOverride)
        {
            if (DebugLogger.checkCategory(category))
            {
                boolean isDeviceOwner = AndroidWorkHelper.isDeviceAdminForPackage();
                String sMessage = (isDeviceOwner ? "(M) ":"") + message;
                Log.i( "MobSec." + category, sMessage,  exception);

                //=== WRITE TO LOCAL LOG FILE ===
                writeToLogFile(formatLogEntry(category, sMessage + "\n" + getStackTraceText(exception), "i"));
            }
        }
    }


    //====================================================
    // Short forms used by the session code and the policy classes
    //----------------------------------------------------
    static public void debug(String category, String message) { logDebug(category, message); }

    static public void info(String category, String message) { logInfo(category, message); }

    static public void error(String category, String message) { logError(category, message); }

    static public void verbose(String category, String message) { logVerbose(category, message); }

    static public void exception(String category, String message, Throwable exception) { logError(category, message, exception); }

    static public void logException(String category, String message, Throwable exception) { logError(category, message, exception); }

    static public void logErrorMessage(String category, String message) { logError(category, message); }


    //====================================================
    // compressLogFile(...)
    //----------------------------------------------------
    /**
     * Write header entries to the log file, compress it (preceded by the tail
     * of the backup log file) into a .gz file and send that file.
     *
     * @return  n/a
     */
    static public void compressLogFile()
    {
        if ((logFile != null) && logFile.exists() )
        {
            String gzipFilePath = logFile.getPath() + ".gz";
            File file = new File(gzipFilePath);
            boolean delSuccess = file.exists() ? (file.delete()):true;
            FileInputStream fis = null;
            FileOutputStream out = null;
            GZIPOutputStream outStream = null;
            FileInputStream fisBak = null;
            InputStreamReader isrBak = null;
            BufferedReader reader = null;
            FileInputStream in = null;
            try
            {
                long origFileSize = logFile.length();
                long maxAfariaLogFileSize = getMaxLogSize();
                fis = new FileInputStream (logFile.getAbsolutePath());
                out = new FileOutputStream(logFile.getAbsolutePath().toString() + ".gz");
                outStream = new GZIPOutputStream(out);

                // Append header entries to the log file before it is compressed
                logInfoToFile("LogHeaders", "Client Version = " + SessionController.getVersionString().toString());
                logInfoToFile("LogHeaders", "Local datetime: " + new Date().toLocaleString());
                logInfoToFile("LogHeaders", "Timezone: " + TimeZone.getDefault().getDisplayName());
                logInfoToFile("LogHeaders", "Log level: " + getLogLevelName());
                logInfoToFile("LogHeaders", "Maximum log size: " + getMaxLogSize() + " bytes.");

                if (origFileSize < maxAfariaLogFileSize)
                {
                    File bakfile = new File(logFile.getPath() + ".bak");
                    long bakFileSize = bakfile.length();
                    if (bakFileSize > 0)
                    {
                        fisBak = new FileInputStream(bakfile.getPath());
                        isrBak = new InputStreamReader(fisBak);
                        reader = new BufferedReader(isrBak);

                        // only take as much of the backup as fits into the maximum log size
                        long skipSize = getMaxLogSize() - logFile.length();
                        long skipAmount = bakfile.length() - skipSize;

                        if (skipAmount > 0)
                            reader.skip(skipAmount);

                        String currentLine = null;

                        do
                        {
                            try
                            {
                                currentLine = reader.readLine();
                                if (currentLine != null)
                                {
                                    String newline = "\r\n";
                                    currentLine = currentLine + newline;
                                    outStream.write(currentLine.getBytes(), 0, currentLine.getBytes().length);
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        } while (currentLine != null);

                        fisBak.close();
                        isrBak.close();
                        reader.close();
                    }
                }

                // read blocks and write the output stream
                in = new FileInputStream (logFile.getAbsolutePath());
                byte[] buf = new byte[1024] ;
                long numBytesRead = -1;
                while ((numBytesRead = in.read(buf)) != -1)
                {
                    outStream.write(buf, 0, (int)numBytesRead);
                }

                // close streams
                outStream.close();
                out.close();
                in.close();
                EnrollmentAPI.sendLog(logFile.getAbsolutePath().toString() + ".gz");
            }
            catch(AfariaException aEx)
            {
                aEx.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                closeQuietly(outStream);
                closeQuietly(out);
                closeQuietly(in);
                closeQuietly(reader);
                closeQuietly(isrBak);
                closeQuietly(fisBak);
                closeQuietly(fis);
            }
        }
    }

    private static void closeQuietly(Closeable stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }



    //====================================================
    //====================================================
    // private functions
    //====================================================
    //====================================================


    //----------------------------------------------------
    // loadSettings(...)
    //----------------------------------------------------
    /**
     * Load user settings from the log settings file.
     *
     * @param content the contents of the log settings file
     *
     * @return n/a
     */
    private static void loadSettings(String content)
    {
        //=== READ IN THE CONTENTS STRING LINE BY LINE ===
        String[] lines = content.split("\n");

        for (int i=0; i < lines.length; i++)
        {
            String[] fields = lines[i].split(":");
            //=== ENSURE THAT WE HAVE A VALID CONFIGURATION LINE ===
            if (fields.length == 2)
            {
                //=== APPLY THE CATEGORY SETTING ===
                if (categoryEnabled.containsKey(fields[0]))
                {
                    categoryEnabled.put(fields[0], fields[1].equals("1"));
                    debugOverride = true;
                    if(ClientProperties.getBoolean("cronEnabled", false) && fields[0].equalsIgnoreCase("Heartbeat_5min"))
                    {
                        //=== Make sure we are not doing any retries ===
                        if (!AfariaCronService.retriesPending())
                        {
                            // Update the heartbeat interval if needed.
                            // Always init client properties
                            Context context = AfariaMain.getAppContext();
                            ClientProperties.init(context);
                            // Restart the cron service if our setting is different from the persisted one
                            int logInterval = ClientProperties.getInt("cronInterval", 1800000);
                            if (logInterval != AfariaCronService.getInterval())
                                AfariaCronService.startHeartbeat(context);
                        }
                    }
                }
            }
        }

        if (checkCategory("LogToFile"))
        {
            // Make sure the log file exists
            rotateLogFile(false);
        }
    }


    //----------------------------------------------------
    // writeToLogFile(...)
    //----------------------------------------------------
    /**
     * Write an entry to the log file.
     *
     * @param   logEntry the contents of the log entry
     *
     * @return  n/a
     */
    private synchronized static void writeToLogFile(String logEntry)
    {
        //=== CREATE THE LOG FILE FOR THE FIRST TIME ===
        // Create the file if it is null or not yet created
        if ((logFile == null) || !logFile.exists())
        {
            rotateLogFile(false);
        }
        else if (getMaxLogSize() < (int) logFile.length())// Ensure we respect log file size setting by rotating the logs
        {
            rotateLogFile(true);
            rotateLogFile(false);
        }

        //=== LOG TO FILE IF ENABLED ===
        int bufferSize = logEntry.length();
        if (logFile != null && logFile.exists() && logFile.canWrite())
        {
            try
            {
                BufferedWriter out = new BufferedWriter(new FileWriter(logFile, true), bufferSize + 1);
                out.append(logEntry);
                out.close();
            }
            catch (Exception e)
            {
                Log.e("MobSec", "ALog WriteToLogFile Exception: " + e.getMessage());
            }
        }
    }


    //----------------------------------------------------
    // checkCategory(...)
    //----------------------------------------------------
    /**
     * Check if a category of the log information is enabled.
     *
     * @param   category  The tag which will filter this log message
     *
     * @return  true if logging is enabled and the category is enabled
     */
    private static boolean checkCategory(String category)
    {
        if( ! isEnabled())
        {
            return false;
        }
        else if(categoryEnabled.containsKey(category))
        {
            return categoryEnabled.get(category);
        }
        else
        {
            return false;
        }
    }


    //----------------------------------------------------
    // readEnableFlag()
    //----------------------------------------------------
    /**
     * Returns log status from the client properties.
     *
     * @param     n/a
     *
     * @return  status true if debug logging is enabled, false otherwise
     */
    private static boolean readEnableFlag()
    {
        //=== ONLY READ IF CLIENT PROPERTIES INITIALIZED ===
        if( ! ClientProperties.isInitialized())
        {
            return false;
        }
        else
        {
            loggingEnabled = ClientProperties.getBoolean("EnableDebugLog", false);
            if( ! loggingEnabled)
            {
                settingsLoaded = false;
            }
            return loggingEnabled;
        }
    }



    //----------------------------------------------------
    // loadLogLevel()
    //----------------------------------------------------
    /**
     * Load the log level from the client properties.
     *
     * @param     n/a
     *
     * @return  the mask of enabled log level bits
     */
    private static int loadLogLevel()
    {

        String configuredLogLevelName = ClientProperties.getString("DebugLogLevel", "Debug");

        if( configuredLogLevelName.equalsIgnoreCase("Error"))
        {
            //=== SET LOG FILE INFO ===
            logLevelMask = errorLevelBit;
            logLevelName = "Error";
        }
        else if( configuredLogLevelName.equalsIgnoreCase("Warning"))
        {
            //=== SET LOG FILE INFO ===
            logLevelMask = warnLevelBit | errorLevelBit;
            logLevelName = "Warning";
        }
        else if( configuredLogLevelName.equalsIgnoreCase("Informational"))
        {
            //=== SET LOG FILE INFO ===
            logLevelMask = infoLevelBit | warnLevelBit | errorLevelBit;
            logLevelName = "Informational";
        }
        else
        {
            // Debug and all of the rest
            //=== SET LOG FILE INFO ===
            logLevelMask = infoLevelBit | debugLevelBit | errorLevelBit | verboseLevelBit | warnLevelBit | traceLevelBit;
            logLevelName = "Debug";
        }

        return logLevelMask;
    }



    //----------------------------------------------------
    // loadLogSize()
    //----------------------------------------------------
    /**
     * Load the maximum log size.
     *
     * @param     n/a
     *
     * @return  maxLogSize note this is in Bytes while the DebugLogSize property is in MBytes
     */
    private static int loadLogSize()
    {
        maxLogSize = Integer.parseInt(ClientProperties.getString("DebugLogSize", "1")) * 1024 * 1024;
        return maxLogSize;
    }

    private static int getLogLevelMask()
    {
        return logLevelMask;
    }

    private static String getLogLevelName()
    {
        return logLevelName;
    }

    private static int getMaxLogSize()
    {
        return maxLogSize;
    }
}
