/*
 * Checks GameHost.start: a stored preference is expected to reach native code as its name and type
 * name, immediately before Initialize, and the store bridge's initialized callback fires once. A
 * second test expects the C2D_MESSAGE permission constant to be declared by the app's own package.
 */
package com.example.snowpartylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.preference.PreferenceManager;

import com.example.snowpartylite.host.NativeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameHostTest {
    @Before
    public void setUp() throws Exception {
        Sdk.reset();
    }

    @Test
    public void startReportsStoredUserDataThenInitializesNative() throws Exception {
        // commit writes synchronously, so the value is stored before start reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("lives", 3).commit();
        GameHost.start();
        List<String> names = NativeHost.names();
        assertArrayEquals(new Object[] {"lives", "Integer"}, NativeHost.calls("AddUserData").get(0));
        // indexOf finds the first occurrence of each name. With one stored key, Initialize must
        // come directly after its AddUserData.
        assertEquals(names.indexOf("AddUserData") + 1, names.indexOf("Initialize"));
        assertEquals(1, NativeHost.calls("OnStoreModuleBridgeInitializedNative").size());
    }

    @Test
    public void cloudMessagePermissionIsTheAppsOwn() throws Exception {
        String permission = com.fyber.mediation.Manifest.permission.C2D_MESSAGE;
        assertEquals(permission, RuntimeEnvironment.getApplication().getPackageManager().getPermissionInfo(permission, 0).name);
    }
}
