/*
 * Bridges native code to Firebase Cloud Messaging, Analytics, Crashlytics, Remote Config and
 * Performance Monitoring. Asynchronous Firebase tasks report back through native callbacks such as
 * OnGetTokenNative and OnRemoteConfigApplied once they complete. Analytics_Initialize must run
 * before the analytics methods, since it alone assigns the shared _firebaseAnalytics they use.
 * Event parameters arrive as JSON text and become Bundles through JSONHelper, with ad impression
 * events and their parameters renamed through two static maps first. Performance traces live in
 * _traces by name between StartTrace and StopTrace.
 */
package com.torverel.ivorysdk.firebase;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.JSONHelper;
import com.torverel.ivorysdk.core.PlatformHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseModuleBridgeHelper {

    /**
     * The three ad impression events, one per ad format, collapse onto the single Firebase event
     * ad_impression; unlisted events keep their own name.
     */
    private static final Map<String, String> _IvoryToFirebaseEventMap = new HashMap<>();
    static
    {
        _IvoryToFirebaseEventMap.put(Ivory_Java.SystemEvents.ADS_BANNER_ImpressionTracked, "ad_impression");
        _IvoryToFirebaseEventMap.put(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_ImpressionTracked, "ad_impression");
        _IvoryToFirebaseEventMap.put(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_ImpressionTracked, "ad_impression");
    }

    /**
     * Consulted only for events found in _IvoryToFirebaseEventMap; keys missing here are copied
     * unchanged.
     */
    private static final Map<String, String> _IvoryToFirebaseParametersMap = new HashMap<>();
    static
    {
        _IvoryToFirebaseParametersMap.put("ad_mediator", "ad_platform");
        _IvoryToFirebaseParametersMap.put("adunit_id", "ad_unit_name");
        _IvoryToFirebaseParametersMap.put("ad_format", "ad_format");
        _IvoryToFirebaseParametersMap.put("ad_value", "value");
        _IvoryToFirebaseParametersMap.put("ad_currency", "currency");
        _IvoryToFirebaseParametersMap.put("ad_source", "ad_source");
    }

    //region Notifications
    private boolean Notifications_Initialize()
    {
        return true;
    }

    public void Notifications_GetToken()
    {
        // On success the token is passed to OnGetTokenNative; on failure only a warning is logged
        // and native code receives no callback.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if(task.isSuccessful()) {
                    OnGetTokenNative(task.getResult());
                } else {
                    PlatformHelper.Instance.LogWarningNative("Getting FCM registration token failed");
                }
            }
        });
    }

    private void SetTag(@NonNull final String tag)
    {
        FirebaseMessaging.getInstance().subscribeToTopic(tag);
    }

    private void Notifications_Disable()
    {

    }

    private native void OnGetTokenNative(String token);
    //endregion

    //region Analytics
    private FirebaseAnalytics _firebaseAnalytics;

    private boolean Analytics_Initialize()
    {
        // Every analytics method reads this field, so calling one before this method throws
        // NullPointerException.
        _firebaseAnalytics = FirebaseAnalytics.getInstance(PlatformHelper.Instance.GetApplication());
        return true;
    }

    private void SetUserId(@NonNull final String id)
    {
        _firebaseAnalytics.setUserId(id);
    }

    private void SetUserProperty(@NonNull final String name, @NonNull final String value)
    {
        _firebaseAnalytics.setUserProperty(name, value);
    }

    private void LogEvent(@NonNull final String name)
    {
        _firebaseAnalytics.logEvent(name, null);
    }

    private void LogEvent(@NonNull final String name, @NonNull final String parameters)
    {
        try {
            // Nested objects are flattened into a single-level Bundle; malformed JSON only prints
            // a stack trace and the event is not logged.
            _firebaseAnalytics.logEvent(name, JSONHelper.JsonStringToBundle(parameters, true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void LogTrackedEvent(@NonNull final String eventName, @NonNull final String parameters)
    {
        Bundle bundle;
        String finalEventName;
        try {
            // Renaming runs after flattening, so only top-level keys match: {"ad_value":0.5}
            // becomes value, while ad_value inside a nested object becomes ad_value0 and keeps
            // that name.
            if (_IvoryToFirebaseEventMap.containsKey(eventName))
            {
                finalEventName = _IvoryToFirebaseEventMap.get(eventName);

                /* Remap known event parameters */
                JSONObject parametersJSON = JSONHelper.JsonStringToJson(parameters, true);
                JSONObject newParametersJSON = new JSONObject();
                Iterator<String> iterator = parametersJSON.keys();
                while(iterator.hasNext())
                {
                    String key = iterator.next();
                    // If both a source key and its target appear, for example ad_value and value,
                    // whichever is iterated later overwrites the other.
                    if (_IvoryToFirebaseParametersMap.containsKey(key))
                    {
                        newParametersJSON.put(_IvoryToFirebaseParametersMap.get(key), parametersJSON.get(key));
                    }
                    else
                    {
                        newParametersJSON.put(key, parametersJSON.get(key));
                    }
                }
                // Flattening again expands objects nested below the first level, which the JSON
                // flattening left intact.
                bundle = JSONHelper.JsonToBundle(newParametersJSON, true);
            }
            else
            {
                finalEventName = eventName;
                bundle = JSONHelper.JsonStringToBundle(parameters, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        /* Log the event on Firebase */
        final String firebaseEventName = finalEventName.replace('-', '_');
        _firebaseAnalytics.logEvent(firebaseEventName, bundle);
    }

    private void Analytics_Disable()
    {

    }

    private void AnalyticsRenderDebug()
    {
        // Each test action runs when its ImGuiButton call returns true.
        Ivory_Java.Instance.Debug.ImGuiText("Crashlytics");
        if (Ivory_Java.Instance.Debug.ImGuiButton("Test Crash")) {
            // Not caught here, so the exception propagates out of AnalyticsRenderDebug.
            throw new RuntimeException("Test Crash"); // Force a crash
        }
        if (Ivory_Java.Instance.Debug.ImGuiButton("Test Custom Keys")) {
            CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                .putString("string key", "string value")
                .putString("string key 2", "string  value 2")
                .putBoolean("boolean key", true)
                .putBoolean("boolean key 2", false)
                .putFloat("float key", 1.01f)
                .putFloat("float key 2", 2.02f)
                .build();
             FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
        }
        if (Ivory_Java.Instance.Debug.ImGuiButton("Test Custom Log Message"))
        {
            FirebaseCrashlytics.getInstance().log("Horton Custom Log Message");
        }

        if (Ivory_Java.Instance.Debug.ImGuiButton("Report non-fatal exception"))
        {
            FirebaseCrashlytics.getInstance().recordException(new Exception("non-fatal exception"));
        }
    }

    //endregion

    //region RemoteConfigs

    private boolean RemoteConfigs_Initialize(String resource)
    {
        Application application = PlatformHelper.Instance.GetApplication();
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // getIdentifier yields 0 when no XML resource has this name; defaults are then skipped,
        // yet the method still returns true.
        int resXmlId = application.getResources().getIdentifier(resource, "xml", application.getPackageName());
        if (resXmlId > 0)
        {
            // The returned task is not awaited, so values read immediately afterwards may not
            // include these defaults yet.
            firebaseRemoteConfig.setDefaultsAsync(resXmlId);
        }
        return true;
    }

    private void DownloadAndCacheRemoteConfig()
    {
        // Fetching only stores values; they take effect once ApplyCachedRemoteConfig activates
        // them.
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                OnRemoteConfigDownloaded();
            } else {
                OnRemoteConfigDownloadFailed();
            }
        });
    }

    private native void OnRemoteConfigDownloaded();
    private native void OnRemoteConfigDownloadFailed();

    private void ApplyCachedRemoteConfig()
    {
        // The task's Boolean result is passed to OnRemoteConfigApplied as configChanged.
        FirebaseRemoteConfig.getInstance().activate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                OnRemoteConfigApplied(task.getResult());
            } else {
                OnRemoteConfigApplyFailed();
            }
        });
    }

    private void DownloadAndApplyRemoteConfig()
    {
        // Fetch and activate in one task, so a failed fetch is also reported through
        // OnRemoteConfigApplyFailed.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                OnRemoteConfigApplied(task.getResult());
            } else {
                OnRemoteConfigApplyFailed();
            }
        });
    }

    private native void OnRemoteConfigApplied(boolean configChanged);
    private native void OnRemoteConfigApplyFailed();

    private boolean GetBooleanValue(@NonNull final String key, final boolean defaultValue)
    {
        FirebaseRemoteConfigValue value = FirebaseRemoteConfig.getInstance().getValue(key);
        // A static source means the key has neither a fetched nor a default value, so the caller's
        // default replaces the library's built-in fallback.
        if (value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
        {
            return defaultValue;
        }
        try {
            // A value that cannot be read as a boolean throws IllegalArgumentException, which also
            // yields defaultValue.
            return value.asBoolean();
        } catch (IllegalArgumentException exception)
        {
            return defaultValue;
        }
    }

    /**
     * Same fallback rules as GetBooleanValue: a static source or an unparsable value such as abc
     * returns defaultValue.
     */
    private long GetLongValue(@NonNull final String key, final long defaultValue)
    {
        FirebaseRemoteConfigValue value = FirebaseRemoteConfig.getInstance().getValue(key);
        if (value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
        {
            return defaultValue;
        }

        try {
            return value.asLong();
        }
        catch (IllegalArgumentException exception)
        {
            return defaultValue;
        }
    }

    /**
     * Same fallback rules as GetBooleanValue, for doubles.
     */
    private double GetDoubleValue(@NonNull final String key, final double defaultValue)
    {
        FirebaseRemoteConfigValue value = FirebaseRemoteConfig.getInstance().getValue(key);
        if (value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
        {
            return defaultValue;
        }

        try {
            return value.asDouble();
        }
        catch (IllegalArgumentException exception)
        {
            return defaultValue;
        }
    }

    private @NonNull String GetStringValue(@NonNull final String key)
    {
        // Takes no default; whatever Remote Config returns for an unknown key is passed through.
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    private void RemoteConfigs_Disable()
    {

    }
    //endregion

    private void Profilers_Disable()
    {

    }

    private boolean Profilers_Initialize()
    {
        return true;
    }

    /**
     * Running traces keyed by name; an entry lives from StartTrace until StopTrace removes it.
     */
    private HashMap<String, Trace> _traces = new HashMap<>();

    @SuppressWarnings("unused")
    private void StartTrace(String traceName)
    {
        // A name that is already running reuses its Trace and calls start on it again rather than
        // creating a second one.
        Trace myTrace = _traces.get(traceName);
        if (myTrace == null)
        {
            myTrace = FirebasePerformance.getInstance().newTrace(traceName);
            _traces.put(traceName, myTrace);
        }
        myTrace.start();
    }

    @SuppressWarnings("unused")
    private void StopTrace(String traceName)
    {
        Trace myTrace = _traces.get(traceName);
        if (myTrace != null)
        {
            // Removed before stopping, so the next StartTrace with this name creates a fresh
            // Trace; unknown names are ignored.
            _traces.remove(traceName);
            myTrace.stop();
        }
    }

    @SuppressWarnings("unused")
    private void IncrementTraceMetric(String traceName, String metricName, long incrementBy)
    {
        // Metric and attribute calls for a name with no running trace do nothing.
        Trace myTrace = _traces.get(traceName);
        if (myTrace != null)
        {
            myTrace.incrementMetric(metricName, incrementBy);
        }
    }

    @SuppressWarnings("unused")
    private void SetTraceAttribute(String traceName, String attributeName, String attributeValue)
    {
        Trace myTrace = _traces.get(traceName);
        if (myTrace != null)
        {
            myTrace.putAttribute(attributeName, attributeValue);
        }
    }

    @SuppressWarnings("unused")
    @Nullable
    private String GetTraceAttribute(String traceName, String attributeName)
    {
        // An unknown trace name yields null.
        Trace myTrace = _traces.get(traceName);
        if (myTrace != null)
        {
            return myTrace.getAttribute(attributeName);
        }
        return null;
    }

}
