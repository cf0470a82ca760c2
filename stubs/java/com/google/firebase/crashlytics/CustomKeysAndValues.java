// Stand-in for Firebase Crashlytics (the served client needs Google Play services and Google's
// servers): the custom keys handed to FirebaseCrashlytics.setCustomKeys.
package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This stub's builder takes only string, boolean and float values; the Crashlytics builder also
 * takes int, long and double.
 */
public final class CustomKeysAndValues {
    final Map<String, String> keysAndValues;

    private CustomKeysAndValues(Map<String, String> keysAndValues) {
        this.keysAndValues = keysAndValues;
    }

    public static class Builder {
        private final Map<String, String> keysAndValues = new LinkedHashMap<>();

        @NonNull
        public Builder putString(@NonNull String key, @NonNull String value) {
            keysAndValues.put(key, value);
            return this;
        }

        @NonNull
        public Builder putBoolean(@NonNull String key, boolean value) {
            keysAndValues.put(key, Boolean.toString(value));
            return this;
        }

        @NonNull
        public Builder putFloat(@NonNull String key, float value) {
            keysAndValues.put(key, Float.toString(value));
            return this;
        }

        @NonNull
        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(new LinkedHashMap<>(keysAndValues));
        }
    }
}
