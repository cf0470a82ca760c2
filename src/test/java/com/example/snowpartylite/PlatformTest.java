/*
 * Robolectric tests that drive PlatformHelper the way the native side does: Sdk.initialize calls
 * Initialize by reflection through NativeHost. Each test then checks what PlatformHelper reported
 * back, read as the native calls that NativeHost recorded, mostly SystemEmit events through
 * Sdk.emits. Activities are built and stepped through their lifecycle with Robolectric
 * controllers, and the main looper is idled wherever the SDK's reaction is posted rather than
 * immediate. setUp wipes the shared PlatformHelper.Instance state first, so results do not depend
 * on test order.
 */
package com.example.snowpartylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import androidx.preference.PreferenceManager;

import com.example.snowpartylite.host.NativeHost;
import com.torverel.ivorysdk.core.PlatformHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /** An activity that declares no configChanges, so a configuration change recreates it. */
    public static class RecreatedActivity extends GameActivity {
    }

    /**
     * Sdk.initialize hands this same Application to Initialize, so delivering configuration and
     * trim-memory events straight to it reaches whatever the SDK observes there.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps PlatformHelper.Instance alive across tests. Without this, recorded
        // calls, the listeners, the activity list and the first-initialize state would leak from
        // one test into the next.
        Sdk.reset();
    }

    /**
     * Requests a layout pass and then advances the main looper by 100 ms, so layout and any
     * delayed posts run; DEVICE_OrientationChanged is only expected after this.
     */
    private static void layout(Activity activity) {
        activity.findViewById(android.R.id.content).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void initializeReportsStoredUserDataAndMeasuresTheDeviceOnce() throws Exception {
        // This first Initialize exists so that SetUserData and the preference writes can happen
        // before the Initialize under test.
        Sdk.initialize("GameActivity");
        // A double is stored here, yet the expected report lists its type as Long, not Double.
        PlatformHelper.Instance.SetUserData("gravity", 9.81);
        // commit() writes synchronously, so the values are stored before Initialize reads them. A
        // value of each preference type is written, but the empty string set is missing from the
        // expected report.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("b", true).putInt("i", 1).putLong("l", 2L)
                .putFloat("f", 3f).putString("s", "x").putStringSet("set", new HashSet<>()).commit();
        // Clears PlatformHelper state but leaves SharedPreferences alone, so the next Initialize
        // behaves as a first start and finds the stored values.
        Sdk.reset();
        // A 960x600 dp screen rotated by 90 degrees is what the asserts below expect to read as
        // Tablet and Landscape.
        RuntimeEnvironment.setQualifiers("w960dp-h600dp-mdpi");
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY)).setRotation(Surface.ROTATION_90);
        Sdk.initialize("GameActivity");
        List<String> reported = new ArrayList<>();
        // Each AddUserData call carries a key and a type name. The list is sorted because the
        // order in which preferences are enumerated is not fixed.
        NativeHost.calls("AddUserData").forEach(args -> reported.add(args[0] + ":" + args[1]));
        Collections.sort(reported);
        assertEquals(Arrays.asList("b:Boolean", "f:Float", "gravity:Long", "i:Integer", "l:Long", "s:String"), reported);
        // Index 6 means the six AddUserData calls (indexes 0 to 5) all come before the Initialize
        // native call.
        assertEquals("Initialize", NativeHost.names().get(6));
        assertEquals(PlatformHelper.DeviceType.Tablet.ordinal(), PlatformHelper.Instance.GetDeviceType());
        assertEquals(PlatformHelper.DeviceOrientationType.Landscape.ordinal(), PlatformHelper.Instance.GetDeviceOrientationType());

        // These qualifiers describe a phone-sized screen.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi");
        Sdk.initialize("Other");
        // Still 7 calls and still Tablet after a second Initialize: a repeated Initialize reports
        // nothing new and does not measure the device again.
        assertEquals(7, NativeHost.calls().size());
        assertEquals(PlatformHelper.DeviceType.Tablet.ordinal(), PlatformHelper.Instance.GetDeviceType());
    }

    @Test
    public void lifecycleEventsFollowLaunchBackgroundAndRecreation() {
        Sdk.initialize("GameActivity");
        List<String> heard = new ArrayList<>();
        // A dynamic proxy implements the listener interface and records the name of every method
        // the SDK invokes on it, in order.
        PlatformHelper.Instance.AddIvoryActivityLifecycleListener((PlatformHelper.IvoryActivityLifecycleListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PlatformHelper.IvoryActivityLifecycleListener.class},
                (proxy, method, args) -> heard.add(method.getName())));
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // WINDOW_ events carry a JSON argument naming the activity, and Sdk.emits appends it after
        // a space.
        String name = " {\"name\":\"GameActivity\"}";
        // setup() runs create, start, resume and visible. A first launch therefore reports
        // StartedFromLaunch, and focus events are interleaved with the window events.
        assertEquals(Arrays.asList("APPLICATION_StartedFromLaunch", "WINDOW_Created" + name, "APPLICATION_WillGainFocus",
                "WINDOW_WillShow" + name, "APPLICATION_GainedFocus", "WINDOW_Shown" + name), Sdk.emits());
        assertSame(game.get(), PlatformHelper.Instance.GetActivity());

        // Only the recorded native calls are cleared; the listener registered above stays in
        // PlatformHelper.
        NativeHost.reset();
        // Returning from stop reports StartedFromBackground instead of StartedFromLaunch, after
        // the hide and focus-loss events.
        game.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        assertEquals(Arrays.asList("WINDOW_WillHide" + name, "APPLICATION_WillLoseFocus", "APPLICATION_LostFocus",
                "WINDOW_Hidden" + name, "APPLICATION_StartedFromBackground", "APPLICATION_WillGainFocus",
                "WINDOW_WillShow" + name, "APPLICATION_GainedFocus", "WINDOW_Shown" + name), Sdk.emits());

        NativeHost.reset();
        // Recreation emits only window events, with no APPLICATION_ ones, and the activity list
        // then holds just the new instance.
        game.recreate();
        assertEquals(Arrays.asList("WINDOW_WillHide" + name, "WINDOW_Hidden" + name, "WINDOW_Destroyed" + name,
                "WINDOW_Created" + name, "WINDOW_WillShow" + name, "WINDOW_Shown" + name), Sdk.emits());
        assertEquals(Collections.singletonList(game.get()), PlatformHelper.Instance.GetActivities());

        NativeHost.reset();
        // The whitelist here names only GameActivity, so this activity's lifecycle produces no
        // emits, even though the listener below still hears it.
        Robolectric.buildActivity(RecreatedActivity.class).setup().pause().stop().destroy();
        assertTrue(Sdk.emits().isEmpty());
        // The first three names come from the GameActivity launch, because the listener was added
        // before that activity was built.
        assertEquals(Arrays.asList("OnActivityCreated", "OnActivityStarted", "OnActivityResumed"), heard.subList(0, 3));
        assertEquals(new HashSet<>(Arrays.asList("OnActivityCreated", "OnActivityStarted", "OnActivityResumed", "OnActivityPaused",
                "OnActivitySaveInstanceState", "OnActivityStopped", "OnActivityDestroyed")), new HashSet<>(heard));

        // Once the last tracked activity is destroyed, GetActivity gives null.
        game.pause().stop().destroy();
        assertNull(PlatformHelper.Instance.GetActivity());
    }

    @Test
    public void orientationChangeEmitsWillChangeThenChangedAfterLayout() {
        // The nested activity is whitelisted by its binary name, the same string that appears in
        // its WINDOW_ events.
        Sdk.initialize("GameActivity", "PlatformTest$RecreatedActivity");
        ActivityController<RecreatedActivity> recreated = Robolectric.buildActivity(RecreatedActivity.class).setup();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        NativeHost.reset();
        // The application hears the new configuration before the activity does, so WillChange must
        // be the first emit.
        app.onConfigurationChanged(landscape);
        // Without declared configChanges, configurationChange recreates the activity; visible()
        // attaches its window so the layout pass below can run.
        recreated.configurationChange(landscape).visible();
        layout(recreated.get());
        List<String> emits = Sdk.emits();
        assertEquals("DEVICE_OrientationWillChange", emits.get(0));
        assertTrue(emits.contains("WINDOW_Created {\"name\":\"PlatformTest$RecreatedActivity\"}"));
        assertEquals("DEVICE_OrientationChanged", emits.get(emits.size() - 1));
        // Exactly two DEVICE_ or APPLICATION_ events: the recreation adds window events only, with
        // no focus events.
        assertEquals(2, emits.stream().filter(event -> event.startsWith("DEVICE_") || event.startsWith("APPLICATION_")).count());
        recreated.pause().stop().destroy();

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Copies the landscape configuration, so orientation is the only field that differs.
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        NativeHost.reset();
        app.onConfigurationChanged(portrait);
        // Before layout only WillChange has been emitted; Changed waits for the layout pass.
        assertEquals(Collections.singletonList("DEVICE_OrientationWillChange"), Sdk.emits());
        layout(game.get());
        assertEquals(Arrays.asList("DEVICE_OrientationWillChange", "DEVICE_OrientationChanged"), Sdk.emits());
    }

    @Test
    public void deviceInfoComesFromTheDeviceAndTheNativeSide() {
        // Before Initialize there is no context to ask, and the result is 0.
        assertEquals(0, PlatformHelper.Instance.GetReqGlEsVersion());
        Sdk.initialize("GameActivity");
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // reqGlEsVersion packs the major version in the high 16 bits and the minor in the low
        // ones: 0x10000 is 1.0 and 0x30002 is 3.2.
        assertEquals(0x10000, PlatformHelper.Instance.GetReqGlEsVersion());
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x30002;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        // The new value is seen at once, so the version is read from ActivityManager on each call.
        assertEquals(0x30002, PlatformHelper.Instance.GetReqGlEsVersion());
        assertEquals(PlatformHelper.DeviceType.Phone.ordinal(), PlatformHelper.Instance.GetDeviceType());
        assertEquals(PlatformHelper.DeviceOrientationType.Portrait.ordinal(), PlatformHelper.Instance.GetDeviceOrientationType());
        assertEquals("en", PlatformHelper.Instance.GetDeviceLanguageCode());
        // The log-level and GDPR getters read these values from the native side and map them to
        // the enums: 1 to Error and 4 to SubjectToGDPR.
        NativeHost.logLevel = 1;
        NativeHost.gdprStatus = 4;
        assertEquals(PlatformHelper.LogLevel.Error, PlatformHelper.Instance.GetLogLevel());
        assertEquals(PlatformHelper.SubjectToGDPRStatus.SubjectToGDPR, PlatformHelper.Instance.GetSubjectToGDPRStatus());
    }

    @Test
    public void trimMemoryWarnsOfFocusLossOutsideConfigurationChanges() {
        Sdk.initialize("GameActivity");
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        NativeHost.reset();
        // Of these three calls only the first emits anything: RUNNING_LOW is ignored, and
        // UI_HIDDEN is ignored while the activity is changing configuration.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Activity.isChangingConfigurations returns this field, so setting it simulates a
        // configuration change in progress.
        ReflectionHelpers.setField(Activity.class, activity, "mChangingConfigurations", true);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(Collections.singletonList("APPLICATION_WillLoseFocus"), Sdk.emits());
    }
}
