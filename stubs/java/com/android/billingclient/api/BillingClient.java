/*
 * Stand-in for Play Billing 3's BillingClient (the served 4.x lacks Purchase.getSku and
 * Purchase.PurchasesResult). It is an in-process store, not Google Play. Its products are the JSON
 * array in the file that the system property "billing.products" names, one SkuDetails JSON object
 * each ({"productId": ..., "type": "inapp" or "subs", ...}); with no such setting, or a file that
 * cannot be read, it answers BILLING_UNAVAILABLE. A launched flow is unpaid: it ends in
 * USER_CANCELED, unless a test's own call to setNextFlowPurchaseState made the next flow end
 * PURCHASED or PENDING. Callbacks come on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final String PRODUCTS_SETTING = "billing.products";

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The account's purchases by token, kept for the whole process as the store keeps them. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static int nextFlowPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    /**
     * Only a test calls this: the next launched flow ends in the given state (PURCHASED or
     * PENDING) instead of being cancelled unpaid.
     */
    public static synchronized void setNextFlowPurchaseState(int purchaseState) {
        nextFlowPurchaseState = purchaseState;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The store's products while connected, else null. */
    private List<SkuDetails> products = null;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, unlike Play Billing, whose client keeps it to bind to
     * the Play Store's billing service when startConnection is called.
     */
    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled = false;

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (listener == null || !pendingPurchasesEnabled) {
                throw new IllegalArgumentException("A listener and enablePendingPurchases are required.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return products != null;
    }

    /**
     * Nothing in this stub ever calls onBillingServiceDisconnected, unlike Play Billing, which
     * calls it when its connection to the Play Store service is lost.
     */
    public void startConnection(@NonNull BillingClientStateListener stateListener) {
        BillingResult result;
        try {
            String setting = System.getProperty(PRODUCTS_SETTING);
            if (setting == null) {
                throw new IllegalStateException("No store products are set.");
            }
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(setting)), StandardCharsets.UTF_8));
            List<SkuDetails> loaded = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                loaded.add(new SkuDetails(array.getJSONObject(i).toString()));
            }
            products = loaded;
            result = new BillingResult(BillingResponseCode.OK, "");
        } catch (Exception e) {
            result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, String.valueOf(e.getMessage()));
        }
        BillingResult setupResult = result;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(setupResult));
    }

    public void endConnection() {
        products = null;
    }

    public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull SkuDetailsResponseListener detailsListener) {
        if (!isReady()) {
            mainHandler.post(() -> detailsListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * The activity is ignored and no purchase screen is shown in this stub, unlike Play Billing,
     * which opens Google Play's purchase screen over that activity; here the outcome reaches only
     * the builder's listener.
     */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        String sku = params.skuDetails.getSku();
        BillingResult result;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            int state = nextFlowPurchaseState;
            nextFlowPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
            if (SkuType.INAPP.equals(params.skuDetails.getType()) && !ownedOf(SkuType.INAPP, sku).isEmpty()) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else if (state == Purchase.PurchaseState.PURCHASED || state == Purchase.PurchaseState.PENDING) {
                JSONObject json = new JSONObject();
                try {
                    String token = "token-" + (owned.size() + 1) + "-" + System.nanoTime();
                    json.put("orderId", "GPA." + token).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", state).put("purchaseToken", token).put("acknowledged", false);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                owned.put(json.optString("purchaseToken"), json);
                purchases = Collections.singletonList(new Purchase(json));
                result = new BillingResult(BillingResponseCode.OK, "");
            } else {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "");
            }
        }
        BillingResult updateResult = result;
        List<Purchase> updatePurchases = purchases;
        mainHandler.post(() -> listener.onPurchasesUpdated(updateResult, updatePurchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Acknowledging only sets the stored flag, and nothing in this stub revokes a purchase left
     * unacknowledged, unlike Google Play, which refunds and revokes it after three days.
     */
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener ackListener) {
        BillingResult result;
        synchronized (BillingClient.class) {
            JSONObject json = owned.get(params.purchaseToken);
            if (!isReady()) {
                result = disconnected();
            } else if (json == null) {
                result = notOwned();
            } else {
                try {
                    owned.put(params.purchaseToken, new JSONObject(json.toString()).put("acknowledged", true));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                result = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener consumeListener) {
        BillingResult result;
        synchronized (BillingClient.class) {
            if (!isReady()) {
                result = disconnected();
            } else if (owned.remove(params.purchaseToken) == null) {
                result = notOwned();
            } else {
                result = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    @NonNull
    public Purchase.PurchasesResult queryPurchases(@NonNull String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        synchronized (BillingClient.class) {
            List<Purchase> purchases = new ArrayList<>();
            for (JSONObject json : ownedOf(skuType, null)) {
                purchases.add(new Purchase(json));
            }
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }
    }

    /** The owned purchases of products of this type, of one product when sku is not null. */
    private List<JSONObject> ownedOf(String skuType, String sku) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            String productId = json.optString("productId");
            for (SkuDetails details : products) {
                if (details.getSku().equals(productId) && details.getType().equals(skuType) && (sku == null || sku.equals(productId))) {
                    found.add(json);
                }
            }
        }
        return found;
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The store is not connected.");
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The purchase token is not owned.");
    }
}
