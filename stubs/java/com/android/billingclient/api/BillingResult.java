// Stand-in for Play Billing 3 (not served at that version): the in-process store's answer.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, @NonNull String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public String getDebugMessage() {
        return debugMessage;
    }
}
