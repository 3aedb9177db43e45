// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig, not served). There is no
// config server: the values are the in-app defaults, read from the defaults XML resource
// (<defaultsMap><entry><key>..</key><value>..</value></entry>...</defaultsMap>), and a fetch
// completes finding nothing new. A key without a default gives "", 0 or false.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Context mContext;
    private final Map<String, String> mValues = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        mContext = context;
    }

    /**
     * One instance for the default FirebaseApp's application.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.mContext != context) {
            instance = new FirebaseRemoteConfig(context);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = mContext.getResources().getXml(resourceId)) {
            String key = null;
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG && "key".equals(parser.getName())) {
                    key = text;
                } else if (event == XmlPullParser.END_TAG && "value".equals(parser.getName())) {
                    // Defaults from an earlier call stay; in Firebase a new set of defaults
                    // replaces the old.
                    mValues.put(key, text);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /**
     * Completes with false: nothing newer than the values in use was activated.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        String value = mValues.get(key);
        return value != null ? value : "";
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        // Only "true" in any case counts; Remote Config also takes "1" or "yes".
        return Boolean.parseBoolean(getString(key).trim());
    }
}
