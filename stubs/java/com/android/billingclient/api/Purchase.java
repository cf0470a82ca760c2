// Stand-in for Play Billing 3 (not served at that version): a purchase owned in the in-process store, wrapping its JSON.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final JSONObject json;

    /**
     * This stub builds a purchase from the store's JSON object with no signature, unlike Play
     * Billing, whose public constructor takes the purchase JSON string and its signature.
     */
    Purchase(@NonNull JSONObject json) {
        this.json = json;
    }

    @NonNull
    public String getSku() {
        return json.optString("productId");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    @NonNull
    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        @Nullable
        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
