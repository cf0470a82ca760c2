/*
 * Robolectric tests that drive FirebaseModuleBridgeHelper by bridge method name. They check two
 * outputs: the native callbacks recorded by NativeHost and the log lines written under the
 * Firebase tags. The covered areas are the messaging token and topic, analytics events with the ad
 * impression mapping, the Crashlytics debug buttons, the order of remote config download and
 * apply, and performance traces. Every call goes through bridge, so work posted to the main thread
 * has run before the assertions read anything.
 */
package com.example.snowpartylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.snowpartylite.host.NativeHost;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.firebase.FirebaseModuleBridgeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    /**
     * JUnit creates a new test object for each test, so this helper instance is never shared
     * between tests.
     */
    private final FirebaseModuleBridgeHelper firebase = new FirebaseModuleBridgeHelper();

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        Sdk.initialize("GameActivity");
    }

    private Object bridge(String method, Object... args) {
        Object result = NativeHost.call(firebase, method, args);
        // Idling the main looper runs any work the call posted to the main thread. Callbacks and
        // logs are then complete when the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static List<String> logs(String tag) {
        // Keeps only the message text of each entry for the tag, in the order the entries were
        // logged.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void tokenReachesNativeAndTagSubscribesToTopic() {
        // Two token requests are made. Both are expected to report a non-empty token, and the same
        // token both times.
        bridge("Notifications_GetToken");
        bridge("Notifications_GetToken");
        List<Object[]> tokens = NativeHost.calls("OnGetTokenNative");
        assertFalse(((String) tokens.get(0)[0]).isEmpty());
        assertEquals(tokens.get(0)[0], tokens.get(1)[0]);
        bridge("SetTag", "winter");
        // SetTag is expected to produce exactly one subscribeToTopic entry, with the tag as the
        // topic name.
        assertEquals(Collections.singletonList("subscribeToTopic winter"), logs("FirebaseMessaging"));
    }

    @Test
    public void analyticsLogsEventsAndMapsTrackedAdImpressions() {
        assertTrue((Boolean) bridge("Analytics_Initialize"));
        bridge("SetUserId", "p1");
        bridge("SetUserProperty", "team", "blue");
        // LogEvent without JSON is logged with null parameters.
        bridge("LogEvent", "start");
        bridge("LogEvent", "score", "{\"points\":3,\"bonus\":{\"x\":1}}");
        // Malformed JSON, here and with the "[" below, is expected to log nothing. The final size
        // check of 6 depends on that.
        bridge("LogEvent", "broken", "{");
        // The tracked ad impression is expected to be renamed ad_impression, with its keys
        // remapped: ad_mediator to ad_platform, adunit_id to ad_unit_name, ad_value to value and
        // ad_currency to currency. The ad_format key keeps its name.
        bridge("LogTrackedEvent", Ivory_Java.SystemEvents.ADS_BANNER_ImpressionTracked,
                "{\"ad_mediator\":\"applovin\",\"adunit_id\":\"u1\",\"ad_value\":0.5,\"ad_currency\":\"USD\",\"ad_format\":\"banner\"}");
        bridge("LogTrackedEvent", "level-up", "{\"level\":2}");
        bridge("LogTrackedEvent", "level-up", "[");
        List<String> logs = logs("FirebaseAnalytics");
        assertEquals(Arrays.asList("setUserId p1", "setUserProperty team=blue", "logEvent start null"), logs.subList(0, 3));
        // The nested object bonus is flattened: its key x sits at position 0 inside bonus, so it
        // appears as x0.
        assertTrue(logs.get(3).startsWith("logEvent score ") && logs.get(3).contains("points=3") && logs.get(3).contains("x0=1"));
        String impression = logs.get(4);
        assertTrue(impression, impression.startsWith("logEvent ad_impression "));
        for (String parameter : new String[] {"ad_platform=applovin", "ad_unit_name=u1", "value=0.5", "currency=USD", "ad_format=banner"}) {
            assertTrue(impression, impression.contains(parameter));
        }
        // The hyphen in level-up is expected to appear as an underscore in the logged event name.
        assertTrue(logs.get(5).startsWith("logEvent level_up ") && logs.get(5).contains("level=2"));
        assertEquals(6, logs.size());
    }

    @Test
    public void crashlyticsDebugActsOnlyForThePressedButton() {
        // No label is pressed here, so only the Crashlytics header text is drawn and nothing
        // reaches the Crashlytics log.
        bridge("AnalyticsRenderDebug");
        assertArrayEquals(new Object[] {"Crashlytics"}, NativeHost.calls("ImGuiText").get(0));
        assertTrue(logs("FirebaseCrashlytics").isEmpty());

        // Three labels pressed together are expected to produce three entries in this order:
        // custom keys, log message, recorded exception.
        NativeHost.pressedLabels.addAll(Arrays.asList("Test Custom Keys", "Test Custom Log Message", "Report non-fatal exception"));
        bridge("AnalyticsRenderDebug");
        List<String> logs = logs("FirebaseCrashlytics");
        assertTrue(logs.get(0).startsWith("setCustomKeys {string key=string value"));
        assertEquals(Arrays.asList("log Horton Custom Log Message", "recordException"), logs.subList(1, 3));

        NativeHost.pressedLabels.add("Test Crash");
        // Pressing Test Crash is expected to throw a RuntimeException whose message is the label,
        // and the exception surfaces through bridge.
        assertEquals("Test Crash", assertThrows(RuntimeException.class, () -> bridge("AnalyticsRenderDebug")).getMessage());
    }

    @Test
    public void remoteConfigDownloadsAppliesAndFallsBackToTheCallersDefault() throws Exception {
        assertTrue((Boolean) bridge("RemoteConfigs_Initialize", "remote_config_defaults"));
        // Initialize is expected to return true even when the named defaults resource does not
        // exist.
        assertTrue((Boolean) bridge("RemoteConfigs_Initialize", "no_such_defaults"));
        // Before any download, max_lives comes from the defaults as 5, not from the caller's
        // fallback 1.
        assertEquals(5L, bridge("GetLongValue", "max_lives", 1L));

        // With the source property cleared, both the download and the download-and-apply are
        // expected to fail, giving the two failure callbacks.
        System.clearProperty(FirebaseRemoteConfig.SOURCE_SETTING);
        bridge("DownloadAndCacheRemoteConfig");
        bridge("DownloadAndApplyRemoteConfig");
        File values = File.createTempFile("remote-config", ".json");
        Files.write(values.toPath(), "{\"max_lives\":9,\"ads_enabled\":\"maybe\",\"welcome_text\":\"Hi\"}".getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.SOURCE_SETTING, values.getPath());
        bridge("DownloadAndCacheRemoteConfig");
        // Downloading only caches the values. max_lives stays 5 until ApplyCachedRemoteConfig
        // runs.
        assertEquals(5L, bridge("GetLongValue", "max_lives", 1L));
        bridge("ApplyCachedRemoteConfig");
        bridge("DownloadAndApplyRemoteConfig");
        System.clearProperty(FirebaseRemoteConfig.SOURCE_SETTING);
        assertEquals(Arrays.asList("Initialize", "OnRemoteConfigDownloadFailed", "OnRemoteConfigApplyFailed", "OnRemoteConfigDownloaded",
                "OnRemoteConfigApplied", "OnRemoteConfigApplied"), NativeHost.names());
        // The apply of the cached values reports true, and the DownloadAndApplyRemoteConfig that
        // follows reports false.
        assertEquals(Arrays.asList(true, false), NativeHost.calls("OnRemoteConfigApplied").stream().map(args -> args[0]).collect(Collectors.toList()));

        assertEquals(9L, bridge("GetLongValue", "max_lives", 1L));
        // welcome_text holds "Hi", which is not a long, so the caller's default 4 is returned. In
        // the same way, "maybe" is not a boolean, so ads_enabled gives the default false.
        assertEquals(4L, bridge("GetLongValue", "welcome_text", 4L));
        assertEquals(false, bridge("GetBooleanValue", "ads_enabled", false));
        assertEquals(true, bridge("GetBooleanValue", "nowhere", true));
        // The downloaded file has no snow_density, so 0.75 comes from the defaults and not from
        // the fallback 2.5.
        assertEquals(0.75, (Double) bridge("GetDoubleValue", "snow_density", 2.5), 0);
        assertEquals(2.5, (Double) bridge("GetDoubleValue", "nowhere", 2.5), 0);
        assertEquals("Hi", bridge("GetStringValue", "welcome_text"));
    }

    @Test
    public void tracesKeepAttributesAndMetricsUntilStopped() {
        bridge("StartTrace", "load");
        bridge("IncrementTraceMetric", "load", "frames", 2L);
        // Metric increments add up: 2 + 3 = 5, as the stop log shows.
        bridge("IncrementTraceMetric", "load", "frames", 3L);
        bridge("SetTraceAttribute", "load", "level", "1");
        assertEquals("1", bridge("GetTraceAttribute", "load", "level"));
        // Stopping the trace removes it. The later increment is expected to change nothing, and
        // lookups by the name return null.
        bridge("StopTrace", "load");
        bridge("IncrementTraceMetric", "load", "frames", 1L);
        bridge("SetTraceAttribute", "ghost", "level", "2");
        // The trace ghost was never started, so setting its attribute and stopping it are expected
        // to log nothing.
        bridge("StopTrace", "ghost");
        assertNull(bridge("GetTraceAttribute", "load", "level"));
        assertNull(bridge("GetTraceAttribute", "ghost", "level"));
        assertEquals(Arrays.asList("start load", "stop load attributes={level=1} metrics={frames=5}"), logs("FirebasePerformance"));
    }
}
