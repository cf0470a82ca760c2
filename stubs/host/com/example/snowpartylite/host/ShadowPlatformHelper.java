// Stand-in for the native host's side of PlatformHelper (the native host is not served): a
// Robolectric shadow that answers each native method of PlatformHelper.
package com.example.snowpartylite.host;

import android.app.Application;

import com.torverel.ivorysdk.core.PlatformHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Logs calls in NativeHost, stores the GDPR status there and reads it and the log level back, and
 * ends the consent process at once by invoking its listener.
 */
@Implements(PlatformHelper.class)
public class ShadowPlatformHelper {
    @Implementation
    protected void Initialize(Application application) {
        NativeHost.record("Initialize", application);
    }

    @Implementation
    protected void AddUserData(String name, String type) {
        NativeHost.record("AddUserData", name, type);
    }

    @Implementation
    protected void SetSubjectToGDPRStatusNative(int status) {
        NativeHost.record("SetSubjectToGDPRStatusNative", status);
        NativeHost.gdprStatus = status;
    }

    @Implementation
    protected int GetSubjectToGDPRStatusNative() {
        return NativeHost.gdprStatus;
    }

    @Implementation
    protected int GetLogLevelNative() {
        return NativeHost.logLevel;
    }

    @Implementation
    public void HandleBroadcastWithArguments(String broadcastName, String arguments) {
        NativeHost.record("HandleBroadcastWithArguments", broadcastName, arguments);
    }

    @Implementation
    public void LogNative(String value) {
        NativeHost.record("LogNative", value);
    }

    @Implementation
    public void LogWarningNative(String value) {
        NativeHost.record("LogWarningNative", value);
    }

    @Implementation
    public void LogErrorNative(String value) {
        NativeHost.record("LogErrorNative", value);
    }

    @Implementation
    public void StartGDPRConsentProcess(PlatformHelper.CompletionListener completionListener) {
        NativeHost.record("StartGDPRConsentProcess");
        completionListener.invoke();
    }
}
