// Stand-in for Firebase Remote Config (not served here): the values are the app's in-app
// defaults, read from an XML resource by setDefaultsAsync; nothing is fetched from a server.
// A key with no value reads as "", false or 0.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Reads a defaults file, {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...},
     * from the app's resources. getInstance() takes no context, so the application is the
     * process's current one.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            try (XmlResourceParser parser = app.getResources().getXml(resourceId)) {
                String key = null;
                String value = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "key".equals(parser.getName()))
                        key = parser.nextText();
                    else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName()))
                        value = parser.nextText();
                    else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                        values.put(key, value);
                        key = null;
                        value = "";
                    }
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
