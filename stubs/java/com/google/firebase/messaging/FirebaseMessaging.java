// Stand-in for Firebase Cloud Messaging (the served client needs Google Play services and
// Google's servers): one registration token for the process, and the topics it is asked to
// subscribe to recorded in the Android log.
package com.google.firebase.messaging;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    @NonNull
    public static FirebaseMessaging getInstance() {
        return instance;
    }

    @NonNull
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    @NonNull
    public Task<Void> subscribeToTopic(@NonNull String topic) {
        Log.i(TAG, "subscribeToTopic " + topic);
        return Tasks.forResult(null);
    }
}
