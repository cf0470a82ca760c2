// Stand-in for Google's ads consent library (not served): the consent status of the user.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN
}
