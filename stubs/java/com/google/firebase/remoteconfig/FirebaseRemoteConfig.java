/*
 * Stand-in for Firebase Remote Config (the served client needs Google Play services and Google's
 * servers). Defaults come from an xml resource of <defaultsMap><entry><key/><value/></entry>.
 * fetch reads one JSON object of values from the file or URL that the system property
 * "firebase.remoteconfig.source" names; with no setting, or when it cannot be read, the fetch
 * fails. activate makes the fetched values the active ones.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Fetched values wait in a pending map until activate swaps them in as the active map, and
 * everything is kept in memory on this one instance and done on the calling thread, so every Task
 * it returns is already complete, unlike the real client's tasks, which finish later in the
 * background.
 */
public class FirebaseRemoteConfig {
    public static final String SOURCE_SETTING = "firebase.remoteconfig.source";
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched = null;

    private FirebaseRemoteConfig() {
    }

    @NonNull
    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    @NonNull
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        try {
            // The application, as the real client finds it through its default app.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            Map<String, String> entries = new HashMap<>();
            try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
                String key = null;
                String value = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                        value = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            entries.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                }
            }
            defaults.clear();
            defaults.putAll(entries);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    @NonNull
    public synchronized Task<Void> fetch() {
        String source = System.getProperty(SOURCE_SETTING);
        if (source == null) {
            return Tasks.forException(new IllegalStateException("No Remote Config source is set."));
        }
        // The file or URL is read again on each call, with no minimum fetch interval, unlike the
        // real client, which throttles fetches and caches what it fetched.
        try (InputStream in = new File(source).isFile() ? new FileInputStream(source) : new URL(source).openStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key).toString());
            }
            fetched = values;
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Answers true when fetched values were made active and differ from the active ones.
     */
    @NonNull
    public synchronized Task<Boolean> activate() {
        boolean changed = fetched != null && !fetched.equals(active);
        if (fetched != null) {
            // The activated values live only in this object and are gone when the process ends,
            // unlike the real client, which saves activated values and reloads them at the next
            // start.
            active = fetched;
            fetched = null;
        }
        return Tasks.forResult(changed);
    }

    @NonNull
    public Task<Boolean> fetchAndActivate() {
        return fetch().onSuccessTask(unused -> activate());
    }

    @NonNull
    public synchronized FirebaseRemoteConfigValue getValue(@NonNull String key) {
        if (active.containsKey(key)) {
            return new Value(active.get(key), VALUE_SOURCE_REMOTE);
        }
        if (defaults.containsKey(key)) {
            return new Value(defaults.get(key), VALUE_SOURCE_DEFAULT);
        }
        return new Value("", VALUE_SOURCE_STATIC);
    }

    @NonNull
    public String getString(@NonNull String key) {
        return getValue(key).asString();
    }

    private static final class Value implements FirebaseRemoteConfigValue {
        private final String value;
        private final int source;

        Value(String value, int source) {
            this.value = value;
            this.source = source;
        }

        @Override
        public long asLong() {
            if (source == VALUE_SOURCE_STATIC) {
                return 0L;
            }
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
            }
        }

        @Override
        public double asDouble() {
            if (source == VALUE_SOURCE_STATIC) {
                return 0.0;
            }
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a double.", e);
            }
        }

        @NonNull
        @Override
        public String asString() {
            return value;
        }

        @Override
        public boolean asBoolean() {
            if (source == VALUE_SOURCE_STATIC) {
                return false;
            }
            if (TRUE.matcher(value.trim()).matches()) {
                return true;
            }
            if (FALSE.matcher(value.trim()).matches()) {
                return false;
            }
            throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
        }

        @Override
        public int getSource() {
            return source;
        }
    }
}
