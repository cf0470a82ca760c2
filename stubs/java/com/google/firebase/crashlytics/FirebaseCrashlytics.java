// Stand-in for Firebase Crashlytics (the served client needs Google Play services and Google's
// servers): it records what it receives in the Android log, under its own name.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKeys(@NonNull CustomKeysAndValues keysAndValues) {
        Log.i(TAG, "setCustomKeys " + keysAndValues.keysAndValues);
    }

    public void log(@NonNull String message) {
        Log.i(TAG, "log " + message);
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }
}
