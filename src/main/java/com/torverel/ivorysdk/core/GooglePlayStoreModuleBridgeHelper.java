/*
 * Bridges Google Play Billing to native code: Initialize builds a BillingClient wired to the
 * purchase-update listener and starts a connection. When setup finishes, the setup listener looks
 * up the product IDs as in-app products first and then as subscriptions. It reports the IDs found
 * in neither as fetch failures, registers a resume hook and then signals that initialization is
 * done. Purchase launches the billing flow and caches the product ID, which the update listener
 * uses for cancel and failure reports. AcknowledgePurchase, ConsumePurchase and RestorePurchases
 * use billingClient without a null check, so they need Initialize to have run and Disable not to
 * have run since. Every outcome goes back through the native callbacks.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePlayStoreModuleBridgeHelper {

    /**
     * Set only when launchBillingFlow returns OK and cleared after every purchase update, so a
     * cancel or failure update that arrives without a launched flow reports null here.
     */
    private String currentPurchaseProductId = null;

    // region BillingClient Listeners

    final private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {

        // Each purchase in an OK update is dispatched on its own; any state other than PURCHASED,
        // such as pending, goes to the deferred callback. An OK result with a null list skips this
        // branch and lands in the final else, reported as "Error Code: 0".
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Purchase success.
                    OnPurchaseSuccessfulNative(purchase.getSku(), purchase);
                } else {
                    // Handle pending or other purchase states.
                    OnPurchaseDeferredNative(purchase.getSku());
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            OnPurchaseCancelledNative(currentPurchaseProductId);
        } else {
            // Handle any other error codes.
            String errorMessage = "Error Code: " + billingResult.getResponseCode();
            // Example: code 6 with debug message "x" gives "Error Code: 6. Debug Message: x"; with
            // an empty debug message only "Error Code: 6" is sent.
            if (!billingResult.getDebugMessage().isEmpty()) {
                errorMessage += ". Debug Message: " + billingResult.getDebugMessage();
            }

            // Failure results carry no purchase, so the product is identified only by the ID
            // cached when the flow was launched.
            OnPurchaseFailedNative(currentPurchaseProductId, errorMessage);
        }

        // Clear cached Product ID.
        currentPurchaseProductId = null;
    };

    // Fetches the product details once after setup and reconnects the Billing Client after a disconnection.
    private class BillingClientSetupListener implements BillingClientStateListener {

        /**
         * Fixed for the listener's lifetime; the same IDs are queried again if setup completes
         * again before the first fetch has finished.
         */
        private final String[] skuDetailsIds;
        /**
         * Set only once both queries have returned, so setup callbacks after a reconnection return
         * at once and do not fetch products, register the resume hook or signal initialization a
         * second time.
         */
        private boolean hasStartedAndRunningBillingClient = false;

        BillingClientSetupListener(String[] skuDetailsIds) {
            this.skuDetailsIds = skuDetailsIds;
        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

            if (hasStartedAndRunningBillingClient) return;

            // On a non-OK setup result the flag stays false, so a later setup callback on this
            // listener runs the whole fetch again.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                // The BillingClient is ready.
                List<String> skusPending = new ArrayList<>(Arrays.asList(skuDetailsIds));

                // 1. Query Product Details of Type.INAPP
                SkuDetailsParams.Builder inAppBuilder = SkuDetailsParams.newBuilder();
                // skusPending is an ArrayList copy because the list from Arrays.asList is
                // fixed-size and the remove calls below would throw on it.
                inAppBuilder.setSkusList(skusPending).setType(BillingClient.SkuType.INAPP);

                // The subscription query is nested in the in-app callback so that it only sees IDs
                // the in-app query did not find. Example: with IDs [a, b, c], in-app returns a,
                // subs is queried with [b, c], subs returns b, and only c is reported as failed.
                // The response code is not checked; a null list simply leaves every ID pending.
                billingClient.querySkuDetailsAsync(inAppBuilder.build(), (inAppBillingResult, inAppProductDetails) -> {

                    if (inAppProductDetails != null) {
                        for (SkuDetails skuDetails : inAppProductDetails) {
                            String itemId = skuDetails.getSku();
                            // remove takes out one occurrence only, so an ID given twice and found
                            // once stays pending and is also reported as a fetch failure.
                            skusPending.remove(itemId);
                            OnProductFetchedNative(itemId, skuDetails, skuDetails.getOriginalJson());
                        }
                    }

                    // 2. Query Product Details of Type.SUBS
                    SkuDetailsParams.Builder subsBuilder = SkuDetailsParams.newBuilder();
                    subsBuilder.setSkusList(skusPending).setType(BillingClient.SkuType.SUBS);

                    billingClient.querySkuDetailsAsync(subsBuilder.build(), (subsBillingResult, subsProductDetails) -> {

                        if (subsProductDetails != null) {
                            for (SkuDetails skuDetails : subsProductDetails) {
                                String itemId = skuDetails.getSku();
                                skusPending.remove(itemId);
                                OnProductFetchedNative(itemId, skuDetails, skuDetails.getOriginalJson());
                            }
                        }

                        // 3. ProductInfo of Unfoundable Products
                        for (String unfoundable : skusPending) {
                            // Runs after both queries, so these IDs were returned by neither
                            // product type.
                            OnProductFetchFailedNative(unfoundable);
                        }

                        // Set before the resume hook is registered, so a setup callback that
                        // arrives during the steps below already returns early.
                        hasStartedAndRunningBillingClient = true;

                        // The hook is registered only once, through the flag above. On each resume
                        // it queries both product types and re-reports PURCHASED but
                        // unacknowledged purchases as successful. Native code may therefore
                        // receive the same purchase on every resume until it is acknowledged or
                        // consumed.
                        PlatformHelper.Instance.AddIvoryActivityLifecycleListener(new PlatformHelper.IvoryActivityLifecycleListener() {

                            @Override
                            public void OnActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {}
                            @Override
                            public void OnActivityStarted(@NonNull Activity activity) {}
                            @Override
                            public void OnActivityResumed(@NonNull Activity activity) {

                                // Report purchased but unacknowledged INAPP Purchases.
                                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                List<Purchase> purchases = purchasesResult.getPurchasesList();
                                // A non-OK query or a null list skips reporting for this type
                                // without any error callback.
                                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                                    for (Purchase purchase : purchases) {
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                            OnPurchaseSuccessfulNative(purchase.getSku(), purchase);
                                        }
                                    }
                                }

                                // Report purchased but unacknowledged SUBS Purchases.
                                Purchase.PurchasesResult purchasesResult_Subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                                List<Purchase> purchases_Subs = purchasesResult_Subs.getPurchasesList();
                                // Same rule as the in-app check above, applied to subscriptions.
                                if (purchasesResult_Subs.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases_Subs != null) {
                                    for (Purchase purchase : purchases_Subs) {
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                            OnPurchaseSuccessfulNative(purchase.getSku(), purchase);
                                        }
                                    }
                                }
                            }
                            @Override
                            public void OnActivityPaused(@NonNull Activity activity) {}
                            @Override
                            public void OnActivityStopped(@NonNull Activity activity) {}
                            @Override
                            public void OnActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {}
                            @Override
                            public void OnActivityDestroyed(@NonNull Activity activity) {}
                        });

                        // Successfully Initialized: 1) billingClient is Ready 2) All Available Product Details are Fetched
                        OnStoreModuleBridgeInitializedNative();
                    });
                });

            } else {
                // Handle billing setup failure.
                OnStoreModuleBridgeInitializeFailedNative();
            }
        }
        @Override
        public void onBillingServiceDisconnected() {
            // Retries every 5 seconds on the main thread and reuses this listener, so the
            // once-only flag still applies. The null check stops retries after Disable. If the
            // retry disconnects again, this callback schedules the next attempt.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (billingClient != null && !billingClient.isReady()) {
                    billingClient.startConnection(this);
                }
            }, 5000);
        }
    }

    BillingClient billingClient;

    // endregion

    // region Initialize/Disable

    private boolean Initialize(String[] skuDetailIds) {
        // Returns false without an activity that is still running. A true result only means the
        // connection was started; readiness is reported later through the native callbacks.
        Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null || activity.isFinishing())
            return false;

        // The client routes every purchase result to purchasesUpdatedListener, and that listener
        // is what reads and clears currentPurchaseProductId.
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientSetupListener(skuDetailIds));

        return true;
    }

    private void Disable() {

        // Nulling the client makes the pending reconnect handler skip its retry.
        if (billingClient != null) {

            billingClient.endConnection();
            billingClient = null;
        }
    }

    // endregion

    // region Purchase/Acknowledge/Consume/Restore

    private void Purchase(@NonNull SkuDetails productDetails, @NonNull String offerToken) {
        // With no usable activity this returns without launching anything and without any
        // callback.
        Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null || activity.isFinishing())
            return;

        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
        BillingFlowParams billingFlowParams = flowParamsBuilder.setSkuDetails(productDetails).build();

        // Launch the billing flow.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        // Only an OK launch caches the ID and reports the start; a non-OK launch produces no
        // callback from this method.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            currentPurchaseProductId = productDetails.getSku();

            OnPurchaseStartedNative(productDetails.getSku());
        }
    }

    /**
     * An already acknowledged purchase is reported completed at once, and a PURCHASED one is
     * acknowledged asynchronously. Any other state fails at once with a fixed message.
     */
    private void AcknowledgePurchase(@NonNull Purchase purchase) {
        if (purchase.isAcknowledged()) {
            // The purchase has already been acknowledged.
            OnPurchaseCompletedNative(purchase.getSku());
        } else {
            // Purchase has not been acknowledged yet.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Acknowledge the purchase when the state is PURCHASED.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // Runs when the acknowledge request returns, after this method has already
                // returned.
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = acknowledgeBillingResult -> {
                    if (acknowledgeBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The purchase has been acknowledged successfully.
                        OnPurchaseCompletedNative(purchase.getSku());
                    } else {
                        // Handle error.
                        OnPurchaseCompleteFailedNative(purchase.getSku(), acknowledgeBillingResult.getDebugMessage());
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            } else {
                // ProductState is not PURCHASED.
                OnPurchaseCompleteFailedNative(purchase.getSku(), "ProductState is not PURCHASED.");
            }
        }
    }

    /**
     * Follows the same gate as AcknowledgePurchase, so an already acknowledged purchase is
     * reported completed without any consume request.
     */
    private void ConsumePurchase(@NonNull Purchase purchase) {
        if (purchase.isAcknowledged()) {
            // The purchase has already been acknowledged.
            OnPurchaseCompletedNative(purchase.getSku());
        } else {
            // Purchase has not been acknowledged yet.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Consume the purchase when the state is PURCHASED.
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // Runs when the consume request returns; the token argument is not used, because
                // the captured purchase supplies the ID.
                ConsumeResponseListener listener = (consumeBillingResult, purchaseToken) -> {
                    if (consumeBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The purchase has been consumed successfully.
                        OnPurchaseCompletedNative(purchase.getSku());
                    } else {
                        // Handle error.
                        OnPurchaseCompleteFailedNative(purchase.getSku(), consumeBillingResult.getDebugMessage());
                    }
                };

                // The result arrives asynchronously through the listener above.
                billingClient.consumeAsync(consumeParams, listener);
            } else {
                // ProductState is not PURCHASED.
                OnPurchaseCompleteFailedNative(purchase.getSku(), "ProductState is not PURCHASED.");
            }
        }
    }

    /**
     * Queries owned purchases synchronously, in-app first and then subscriptions, and sorts each
     * one into restored, successful or deferred.
     */
    private void RestorePurchases() {
        // 1. Restore All Existing INAPP Purchases
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();

        // A non-OK query or a null list reports nothing for this type.
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases)
            {
                // Already Acknowledged: Restore it
                if (purchase.isAcknowledged()) {
                    // Acknowledged purchases count as restored whatever their purchase state.
                    OnPurchaseRestoredNative(purchase.getSku(), purchase);
                }
                // Not Acknowledged And Purchased: report it as successful
                else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Reported as successful so that native code goes on to acknowledge or consume
                    // it.
                    OnPurchaseSuccessfulNative(purchase.getSku(), purchase);
                }
                // Not Acknowledged And Not Purchased: Wait further steps
                else {
                    // Unacknowledged purchases that are not PURCHASED, such as pending ones, wait
                    // for a later update.
                    OnPurchaseDeferredNative(purchase.getSku());
                }
            }
        }

        // 2. Restore All Existing SUBS Purchases
        Purchase.PurchasesResult purchasesResult_Subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchases_Subs = purchasesResult_Subs.getPurchasesList();

        // Same rules as the in-app pass, applied to subscriptions.
        if (purchasesResult_Subs.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases_Subs != null) {
            for (Purchase purchase : purchases_Subs)
            {
                // Already Acknowledged: Restore it
                if (purchase.isAcknowledged()) {
                    OnPurchaseRestoredNative(purchase.getSku(), purchase);
                }
                // Not Acknowledged And Purchased: report it as successful
                else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    OnPurchaseSuccessfulNative(purchase.getSku(), purchase);
                }
                // Not Acknowledged And Not Purchased: Wait further steps
                else {
                    OnPurchaseDeferredNative(purchase.getSku());
                }
            }
        }
    }

    // endregion

    // region Native Callbacks

    final native void OnStoreModuleBridgeInitializedNative();
    /**
     * These methods have no Java body; their names and signatures must match the native side that
     * implements them.
     */
    final native void OnStoreModuleBridgeInitializeFailedNative();
    final native void OnProductFetchedNative(@NonNull String productId, @NonNull SkuDetails skuDetails, @NonNull String productJsonDetails);
    final native void OnProductFetchFailedNative(@NonNull String productId);
    /**
     * Called from the purchase-update listener, from the resume hook and from RestorePurchases, so
     * one purchase can arrive here more than once.
     */
    final native void OnPurchaseSuccessfulNative(@NonNull String productId, @NonNull Purchase purchase);
    private native void OnPurchaseCancelledNative(@NonNull String productId);

    private native void OnPurchaseDeferredNative(@NonNull String productId);
    private native void OnPurchaseFailedNative(@NonNull String productId, @NonNull String errMsg);

    private native void OnPurchaseCompletedNative(@NonNull String productId);
    private native void OnPurchaseCompleteFailedNative(@NonNull String productId, @NonNull String errMsg);

    /**
     * Only RestorePurchases calls this, and only for purchases that are already acknowledged.
     */
    private native void OnPurchaseRestoredNative(@NonNull String productId, @NonNull Purchase purchase);
    private native void OnPurchaseStartedNative(@NonNull String productId);

    // endregion

    private String GetBillingResponseMessage(int code) {
        // Maps a billing response code to a readable message; any code not listed here returns
        // "Invalid BillingResponseCode."
        switch (code) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "Requested feature is not supported by Play Store on the current device.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "Play Store service is not connected now - potentially transient state.";
            case BillingClient.BillingResponseCode.OK: return "Success.";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "User pressed back or canceled a dialog.";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "Network connection is down.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "Billing API version is not supported for the type requested.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return  "Requested product is not available for purchase.";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "Invalid arguments provided to the API.";
            case BillingClient.BillingResponseCode.ERROR: return "Fatal error during the API action.";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "Failure to purchase since item is already owned.";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "Failure to consume since item is not owned.";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "The request has reached the maximum timeout before Google Play responds.";
            default: return "Invalid BillingResponseCode.";
        }
    }
}
