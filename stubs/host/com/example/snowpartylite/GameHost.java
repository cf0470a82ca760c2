/*
 * The start: a stand-in for the game and its native host (not served), run under Robolectric
 * with `mvn -q test -Dtest=GameHost`. Like the native side, it initializes PlatformHelper with
 * a whitelist naming the game activity, builds that activity, then creates and initializes the
 * store bridge, with the product ids of the store's products file (the "billing.products"
 * setting, stubs/host/store-products.json unless set), and the Firebase bridge. Each native call
 * the Java side makes is printed as it arrives.
 */
package com.example.snowpartylite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.example.snowpartylite.host.NativeHost;
import com.torverel.ivorysdk.core.GooglePlayStoreModuleBridgeHelper;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.torverel.ivorysdk.firebase.FirebaseModuleBridgeHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void run() throws Exception {
        start();
    }

    public static void start() throws Exception {
        NativeHost.call(PlatformHelper.Instance, "Initialize", RuntimeEnvironment.getApplication(), Collections.singletonList("GameActivity"));
        Robolectric.buildActivity(GameActivity.class).setup();

        String products = System.getProperty(BillingClient.PRODUCTS_SETTING, "stubs/host/store-products.json");
        System.setProperty(BillingClient.PRODUCTS_SETTING, products);
        JSONArray productList = new JSONArray(new String(Files.readAllBytes(Paths.get(products)), "UTF-8"));
        String[] productIds = new String[productList.length()];
        for (int i = 0; i < productIds.length; i++) {
            productIds[i] = productList.getJSONObject(i).getString("productId");
        }
        NativeHost.call(new GooglePlayStoreModuleBridgeHelper(), "Initialize", (Object) productIds);

        FirebaseModuleBridgeHelper firebase = new FirebaseModuleBridgeHelper();
        NativeHost.call(firebase, "Notifications_Initialize");
        NativeHost.call(firebase, "Analytics_Initialize");
        NativeHost.call(firebase, "RemoteConfigs_Initialize", "remote_config_defaults");
        NativeHost.call(firebase, "Profilers_Initialize");
        firebase.Notifications_GetToken();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
