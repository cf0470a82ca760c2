// Stand-in for Firebase Performance Monitoring (the served client needs Google Play services and
// Google's servers): it hands out traces that record themselves in the Android log.
package com.google.firebase.perf;

import androidx.annotation.NonNull;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    private FirebasePerformance() {
    }

    @NonNull
    public static FirebasePerformance getInstance() {
        return instance;
    }

    @NonNull
    public Trace newTrace(@NonNull String traceName) {
        return new Trace(traceName);
    }
}
