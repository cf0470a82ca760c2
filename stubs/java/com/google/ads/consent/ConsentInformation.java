/*
 * Stand-in for Google's ads consent library (not served), without its server: an update fails
 * for an empty publisher id and otherwise answers UNKNOWN; whether the request comes from the
 * EEA is decided by the country of the device's locale.
 */
package com.google.ads.consent;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {
    /** The countries of the European Economic Area. */
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO");
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        for (String publisherId : publisherIds) {
            if (publisherId == null || publisherId.isEmpty()) {
                listener.onFailedToUpdateConsentInfo("Invalid publisher id: empty.");
                return;
            }
        }
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        return country.isEmpty() || EEA.contains(country);
    }
}
