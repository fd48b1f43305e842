/* Stand-in for Firebase Remote Config (not served here): serves the in-app defaults only. The
 * defaults come from the Firebase defaults XML given to setDefaults(int)
 * (<defaultsMap><entry><key/><value/></entry>...</defaultsMap>) or from setDefaults(Map), and are
 * kept in the app's preferences so a process started later (a service after boot) reads them too.
 * fetch() contacts no server and completes successfully with nothing new. */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final String PREFS = "firebase_remote_config_defaults";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig sInstance;

    private final Context mContext;
    private final Map<String, String> mDefaults = new HashMap<>();
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        mContext = context;
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            mDefaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /** The instance of the default FirebaseApp (see FirebaseApp.getInstance for its context). */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new FirebaseRemoteConfig(context);
        }
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public synchronized void setDefaults(int resourceId) {
        Map<String, Object> values = new HashMap<>();
        XmlResourceParser parser = mContext.getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (type == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        values.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the defaults XML", e);
            return;
        } finally {
            parser.close();
        }
        setDefaults(values);
    }

    /** Replaces all defaults with these values (each kept as its String.valueOf). */
    public synchronized void setDefaults(Map<String, Object> defaults) {
        mDefaults.clear();
        SharedPreferences.Editor editor = prefs().edit().clear();
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            String value = String.valueOf(e.getValue());
            mDefaults.put(e.getKey(), value);
            editor.putString(e.getKey(), value);
        }
        editor.apply();
    }

    /** No server is asked: the task succeeds at once and nothing new is fetched. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Log.d(TAG, "fetch (cache " + cacheExpirationSeconds + " s, developer mode "
                + mSettings.isDeveloperModeEnabled() + "): nothing new");
        return Tasks.forResult(null);
    }

    /** Nothing was ever fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }

    public synchronized String getString(String key) {
        String value = mDefaults.get(key);
        return value != null ? value : "";
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized boolean getBoolean(String key) {
        String value = getString(key).trim();
        if (TRUE.matcher(value).matches()) {
            return true;
        }
        if (!FALSE.matcher(value).matches()) {
            Log.w(TAG, "not a boolean: " + key + "=" + value);
        }
        return false;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
