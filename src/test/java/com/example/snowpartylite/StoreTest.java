/*
 * Robolectric tests of the Play Store bridge, driven through NativeHost.call as the native side
 * does, against the stub BillingClient. The stub reads its product catalog from the file named by
 * PRODUCTS_SETTING, and setNextFlowPurchaseState chooses how the next purchase flow ends. Every
 * bridge call idles the main looper, so the bridge's posted callbacks have run before the recorded
 * On...Native calls are checked. setUp initializes PlatformHelper and builds GameActivity first;
 * after that activity is destroyed, Initialize returns false.
 */
package com.example.snowpartylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.example.snowpartylite.host.NativeHost;
import com.torverel.ivorysdk.core.GooglePlayStoreModuleBridgeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * JUnit creates a new instance per test, so each test gets a fresh bridge and an empty
     * products map.
     */
    private final GooglePlayStoreModuleBridgeHelper store = new GooglePlayStoreModuleBridgeHelper();
    private final Map<String, SkuDetails> products = new HashMap<>();
    private ActivityController<GameActivity> game;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        // Must be set before the bridge's Initialize so the stub can load products; tearDown
        // clears it so it does not leak into other tests.
        System.setProperty(BillingClient.PRODUCTS_SETTING, "stubs/host/store-products.json");
        Sdk.initialize("GameActivity");
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void tearDown() {
        System.clearProperty(BillingClient.PRODUCTS_SETTING);
    }

    /**
     * Invokes the method whatever its access, then drains the main looper so that billing
     * listeners and native callbacks posted by the call have already run.
     */
    private Object bridge(String method, Object... args) {
        Object result = NativeHost.call(store, method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Keeps only the bridge's On... callbacks, each shortened to its name and first argument,
     * which is the product id.
     */
    private List<String> storeCalls() {
        return NativeHost.calls().stream().filter(call -> call.name.startsWith("On"))
                .map(call -> call.name + (call.args.length > 0 ? " " + call.args[0] : "")).collect(Collectors.toList());
    }

    private void initialize() {
        // The (Object) cast passes the array as a single argument instead of spreading it over the
        // varargs. "ghost" is not in the products file.
        assertTrue((Boolean) bridge("Initialize", (Object) new String[] {"snowballs_100", "party_pass", "remove_ads", "ghost"}));
        // Keeps the SkuDetails objects the bridge reported, so that Purchase is given exactly
        // those objects.
        NativeHost.calls("OnProductFetchedNative").forEach(args -> products.put((String) args[0], (SkuDetails) args[1]));
    }

    private SkuDetails details(String sku) {
        return products.get(sku);
    }

    private void buy(String sku, int purchaseState) {
        // Chooses the outcome of the flow started by the next Purchase call.
        BillingClient.setNextFlowPurchaseState(purchaseState);
        bridge("Purchase", details(sku), "");
    }

    /**
     * Reads the bridge's private client to query what the stub currently owns; this gives null
     * once Disable has run.
     */
    private BillingClient client() throws Exception {
        Field field = GooglePlayStoreModuleBridgeHelper.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        return (BillingClient) field.get(store);
    }

    /**
     * Takes the first owned purchase of the type; each test owns at most one purchase per type.
     */
    private Purchase owned(String skuType) throws Exception {
        return client().queryPurchases(skuType).getPurchasesList().get(0);
    }

    @Test
    public void initializeFetchesInappThenSubsAndReportsTheRestNotFound() {
        initialize();
        // In-app products (snowballs_100, remove_ads) are reported before the subscription
        // party_pass, and the failure for ghost comes before the initialized callback.
        assertEquals(Arrays.asList("OnProductFetchedNative snowballs_100", "OnProductFetchedNative remove_ads", "OnProductFetchedNative party_pass",
                "OnProductFetchFailedNative ghost", "OnStoreModuleBridgeInitializedNative"), storeCalls());

        // With no products setting, the whole initialization fails: there are no per-product
        // callbacks, only the failed one.
        System.clearProperty(BillingClient.PRODUCTS_SETTING);
        NativeHost.reset();
        initialize();
        assertEquals(Collections.singletonList("OnStoreModuleBridgeInitializeFailedNative"), storeCalls());

        game.pause().stop().destroy();
        assertFalse((Boolean) bridge("Initialize", (Object) new String[] {"snowballs_100"}));
    }

    @Test
    public void resumeReportsUnacknowledgedPurchasesAgainAndDisableEndsTheConnection() throws Exception {
        initialize();
        buy("snowballs_100", Purchase.PurchaseState.PURCHASED);
        buy("party_pass", Purchase.PurchaseState.PURCHASED);
        NativeHost.reset();
        // Neither purchase was acknowledged, so resuming the activity reports both again as
        // successful.
        game.pause().resume();
        assertEquals(Arrays.asList("OnPurchaseSuccessfulNative snowballs_100", "OnPurchaseSuccessfulNative party_pass"), storeCalls());

        BillingClient client = client();
        // Disable ends the connection and drops the client; the second Disable checks that a
        // missing client is tolerated.
        bridge("Disable");
        assertFalse(client.isReady());
        assertNull(client());
        bridge("Disable");
    }

    @Test
    public void purchaseReportsEachOutcomeForItsProduct() throws Exception {
        initialize();
        NativeHost.reset();
        // No state is set for this flow, and it ends as cancelled.
        bridge("Purchase", details("snowballs_100"), "");
        buy("snowballs_100", Purchase.PurchaseState.PURCHASED);
        buy("party_pass", Purchase.PurchaseState.PENDING);
        // snowballs_100 is still owned and not consumed, so buying it again fails with response
        // code 7 (ITEM_ALREADY_OWNED), as the message below shows.
        buy("snowballs_100", Purchase.PurchaseState.PURCHASED);
        assertEquals(Arrays.asList("OnPurchaseStartedNative snowballs_100", "OnPurchaseCancelledNative snowballs_100",
                "OnPurchaseStartedNative snowballs_100", "OnPurchaseSuccessfulNative snowballs_100",
                "OnPurchaseStartedNative party_pass", "OnPurchaseDeferredNative party_pass",
                "OnPurchaseStartedNative snowballs_100", "OnPurchaseFailedNative snowballs_100"), storeCalls());
        assertArrayEquals(new Object[] {"snowballs_100", "Error Code: 7. Debug Message: Item is already owned."},
                NativeHost.calls("OnPurchaseFailedNative").get(0));
        // The pending product id is cleared after each flow ends, so no stale id survives.
        Field productId = GooglePlayStoreModuleBridgeHelper.class.getDeclaredField("currentPurchaseProductId");
        productId.setAccessible(true);
        assertNull(productId.get(store));
    }

    @Test
    public void acknowledgeCompletesPurchasedAndFailsOtherwise() throws Exception {
        initialize();
        buy("snowballs_100", Purchase.PurchaseState.PURCHASED);
        buy("party_pass", Purchase.PurchaseState.PENDING);
        Purchase purchased = owned(BillingClient.SkuType.INAPP);
        NativeHost.reset();
        bridge("AcknowledgePurchase", purchased);
        assertTrue(owned(BillingClient.SkuType.INAPP).isAcknowledged());
        // Acknowledging an already acknowledged purchase completes again instead of failing. The
        // pending subscription fails with the message checked below.
        bridge("AcknowledgePurchase", owned(BillingClient.SkuType.INAPP));
        bridge("AcknowledgePurchase", owned(BillingClient.SkuType.SUBS));
        // Consumes through the client directly, bypassing the bridge, so the next acknowledge
        // targets a purchase the store no longer owns.
        client().consumeAsync(com.android.billingclient.api.ConsumeParams.newBuilder().setPurchaseToken(purchased.getPurchaseToken()).build(), (result, token) -> { });
        bridge("AcknowledgePurchase", purchased);
        assertEquals(Arrays.asList("OnPurchaseCompletedNative snowballs_100", "OnPurchaseCompletedNative snowballs_100",
                "OnPurchaseCompleteFailedNative party_pass", "OnPurchaseCompleteFailedNative snowballs_100"), storeCalls());
        assertEquals("ProductState is not PURCHASED.", NativeHost.calls("OnPurchaseCompleteFailedNative").get(0)[1]);
    }

    @Test
    public void consumeCompletesAndTheProductIsNoLongerOwned() throws Exception {
        initialize();
        buy("snowballs_100", Purchase.PurchaseState.PURCHASED);
        buy("party_pass", Purchase.PurchaseState.PENDING);
        Purchase purchased = owned(BillingClient.SkuType.INAPP);
        NativeHost.reset();
        bridge("ConsumePurchase", purchased);
        assertTrue(client().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
        // A purchase that was already consumed, and then a pending one, both end in
        // CompleteFailed.
        bridge("ConsumePurchase", purchased);
        bridge("ConsumePurchase", owned(BillingClient.SkuType.SUBS));
        assertEquals(Arrays.asList("OnPurchaseCompletedNative snowballs_100", "OnPurchaseCompleteFailedNative snowballs_100",
                "OnPurchaseCompleteFailedNative party_pass"), storeCalls());
    }

    @Test
    public void restoreReportsEachPurchaseByItsState() throws Exception {
        initialize();
        buy("snowballs_100", Purchase.PurchaseState.PURCHASED);
        // After this, snowballs_100 is purchased and acknowledged, remove_ads is pending, and
        // party_pass is purchased but not acknowledged.
        bridge("AcknowledgePurchase", owned(BillingClient.SkuType.INAPP));
        buy("remove_ads", Purchase.PurchaseState.PENDING);
        buy("party_pass", Purchase.PurchaseState.PURCHASED);
        NativeHost.reset();
        bridge("RestorePurchases");
        // Acknowledged purchases are restored, pending ones are deferred, and unacknowledged ones
        // count as new successes; in-app purchases come before the subscription.
        assertEquals(Arrays.asList("OnPurchaseRestoredNative snowballs_100", "OnPurchaseDeferredNative remove_ads",
                "OnPurchaseSuccessfulNative party_pass"), storeCalls());
    }
}
