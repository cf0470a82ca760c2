// Stand-in for Play Billing 3 (not served at that version): a product of the in-process store, wrapping its JSON.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(@NonNull String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    @NonNull
    public String getSku() {
        return json.optString("productId");
    }

    @NonNull
    public String getType() {
        return json.optString("type");
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }
}
