// Stand-in for Firebase Performance Monitoring's Trace (the served client needs Google Play
// services and Google's servers): it keeps its attributes and metrics and records its start and
// stop, with what it kept, in the Android log.
package com.google.firebase.perf.metrics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private static final String TAG = "FirebasePerformance";
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, Long> metrics = new LinkedHashMap<>();

    public Trace(@NonNull String name) {
        this.name = name;
    }

    public void start() {
        Log.i(TAG, "start " + name);
    }

    public void stop() {
        Log.i(TAG, "stop " + name + " attributes=" + attributes + " metrics=" + metrics);
    }

    public void incrementMetric(@NonNull String metricName, long incrementBy) {
        metrics.merge(metricName, incrementBy, Long::sum);
    }

    public void putAttribute(@NonNull String attribute, @NonNull String value) {
        attributes.put(attribute, value);
    }

    @Nullable
    public String getAttribute(@NonNull String attribute) {
        return attributes.get(attribute);
    }
}
