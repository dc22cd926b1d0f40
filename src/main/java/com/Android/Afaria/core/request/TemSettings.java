package com.Android.Afaria.core.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.EventStore;
import unnamed.EventStoreFactory;

/**
 * The TEM settings that the server sends before its "Tem:M" command, and the queries the monitors
 * make of them.
 *
 * The server puts the settings as an XML property list (plist: dict, key, string, integer, real,
 * true, false, array) in the client's data folder, where a relative path of the session lands.
 * Neither the file's name nor the keys are given anywhere in the client, so the plainest were
 * chosen: the file is "TemSettings.plist", and the keys are the names of the settings below
 * (Enabled, PromptForEnrollment, EnrollmentMessage, CollectLocation, RoamingNotifications,
 * RoamingLatencyMillis, RoamingStartText, Timestamp). The values are kept as text in the
 * "TemSettings" preferences.
 */
public class TemSettings {

    static final String PLIST_FILE = "TemSettings.plist";
    private static final String PREFS = "TemSettings";

    private static final String ENABLED = "Enabled";
    private static final String PROMPT_FOR_ENROLLMENT = "PromptForEnrollment";
    private static final String ENROLLMENT_MESSAGE = "EnrollmentMessage";
    private static final String COLLECT_LOCATION = "CollectLocation";
    private static final String ROAMING_NOTIFICATIONS = "RoamingNotifications";
    private static final String ROAMING_LATENCY_MILLIS = "RoamingLatencyMillis";
    private static final String ROAMING_START_TEXT = "RoamingStartText";
    private static final String TIMESTAMP = "Timestamp";

    /**
     * Reads the settings file the server sent, or returns null when there is none. The file is
     * consumed: a later "Tem:M" without a new file keeps the saved settings (and the user's answer
     * to the enrollment prompt) as they are. A root dict gives one map; a root array gives one map
     * per dict in it.
     */
    public static List<Map<String, Object>> readPlist() throws XmlPullParserException, IOException {
        File file = new File(SessionController.getDataDir(), PLIST_FILE);
        if (!file.exists()) {
            DebugLogger.logDebug("TEM", "TemSettings: no " + file.getPath());
            return null;
        }

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        InputStream in = new FileInputStream(file);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && !"plist".equals(parser.getName())) {
                    addDicts(result, readValue(parser));
                    break;
                }
                event = parser.next();
            }
        } finally {
            in.close();
        }
        file.delete();
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void addDicts(List<Map<String, Object>> result, Object value) {
        if (value instanceof Map) {
            result.add((Map<String, Object>) value);
        } else if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                addDicts(result, item);
            }
        }
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        if ("dict".equals(tag)) {
            Map<String, Object> dict = new HashMap<String, Object>();
            String key = null;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("key".equals(parser.getName())) {
                    key = parser.nextText().trim();
                } else {
                    dict.put(key, readValue(parser));
                }
            }
            return dict;
        }
        if ("array".equals(tag)) {
            List<Object> list = new ArrayList<Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                list.add(readValue(parser));
            }
            return list;
        }
        if ("true".equals(tag) || "false".equals(tag)) {
            parser.nextTag();
            return Boolean.valueOf(tag);
        }
        String text = parser.nextText().trim();
        if ("integer".equals(tag)) {
            return Long.valueOf(text);
        }
        if ("real".equals(tag)) {
            return Double.valueOf(text);
        }
        return text;
    }

    /** The new settings replace the saved ones. */
    public static void saveSettings(List<Map<String, Object>> plist) {
        SharedPreferences.Editor editor = getPrefs(AfariaMain.getAppContext()).edit();
        editor.clear();
        for (Map<String, Object> dict : plist) {
            for (Map.Entry<String, Object> entry : dict.entrySet()) {
                Object value = entry.getValue();
                if (entry.getKey() != null && value != null && !(value instanceof Map) && !(value instanceof List)) {
                    editor.putString(entry.getKey(), String.valueOf(value));
                }
            }
        }
        editor.commit();
        DebugLogger.logDebug("TEM", "TemSettings saved: " + getPrefs(AfariaMain.getAppContext()).getAll());
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    private static long getLong(Context context, String key) {
        try {
            return Long.parseLong(getString(context, key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** true, or a number other than 0. */
    private static boolean getBoolean(Context context, String key) {
        return getString(context, key).trim().equalsIgnoreCase("true") || getLong(context, key) != 0L;
    }

    public static boolean isEnabled(Context context) {
        return getBoolean(context, ENABLED);
    }

    /**
     * Keeps the user's answer to the enrollment prompt. The answer settles the prompt, so it is
     * not asked again until the server sends new settings.
     */
    public static void setEnabled(Context context, boolean enabled) {
        getPrefs(context).edit()
                .putString(ENABLED, String.valueOf(enabled))
                .putString(PROMPT_FOR_ENROLLMENT, String.valueOf(false))
                .commit();
    }

    public static boolean isPromptForEnrollment(Context context) {
        return getBoolean(context, PROMPT_FOR_ENROLLMENT);
    }

    public static String getEnrollmentMessage(Context context) {
        return getString(context, ENROLLMENT_MESSAGE);
    }

    public static boolean isCollectLocation(Context context) {
        return getBoolean(context, COLLECT_LOCATION);
    }

    public static boolean isRoamingNotificationsEnabled(Context context) {
        return getBoolean(context, ROAMING_NOTIFICATIONS);
    }

    public static long getRoamingLatencyMillis(Context context) {
        return getLong(context, ROAMING_LATENCY_MILLIS);
    }

    public static String getRoamingStartText(Context context) {
        return getString(context, ROAMING_START_TEXT);
    }

    /** The timestamp of the saved settings, which the Hello packet tells the server. */
    public static int getTimestamp(Context context) {
        return (int) getLong(context, TIMESTAMP);
    }

    /** True when the connection log holds a record not yet sent to the server. */
    public static boolean hasConnLog(Context context) {
        AesStore.setContext(context);
        EventStore store = EventStoreFactory.create(context);
        try {
            return TemReporter.writeLog(store, null, false) > 0;
        } catch (IOException e) {
            DebugLogger.logError("TEM", "TemSettings.hasConnLog: " + e.getMessage());
            return false;
        } finally {
            store.close();
        }
    }
}
