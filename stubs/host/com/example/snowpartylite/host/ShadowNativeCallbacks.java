// Stand-in for the native host's side of the downloader, the store and Firebase bridges and the
// debug overlay (the native host is not served): Robolectric shadows that receive their native
// callbacks (the downloader's shadow extends the AsyncTask shadow, as Robolectric asks). The HTTP cache is the host's own: a download fills it and the cache check reads it.
package com.example.snowpartylite.host;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.torverel.ivorysdk.core.GooglePlayStoreModuleBridgeHelper;
import com.torverel.ivorysdk.core.HTTPFileDownloader;
import com.torverel.ivorysdk.core.IvoryDebugFragment;
import com.torverel.ivorysdk.firebase.FirebaseModuleBridgeHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shadows that replace the native callbacks of the downloader, the store and Firebase bridges and
 * the debug overlay, logging each call and its arguments in NativeHost instead of reaching native
 * code. The downloader's shadow also keeps NativeHost.httpCache: a finished download stores its
 * etag and bytes under its key, and the cache check answers true once anything is stored for that
 * key, without looking at the etag.
 */
public class ShadowNativeCallbacks {
    @Implements(HTTPFileDownloader.class)
    public static class Downloader extends ShadowPausedAsyncTask<String, Void, Void> {
        @Implementation
        public void OnHTTPFileDownloaded(String key, String eTag, byte[] dataBytes, int length) {
            NativeHost.record("OnHTTPFileDownloaded", key, eTag, dataBytes, length);
            // Locks NativeHost.class, the monitor of its synchronized static methods, so this put
            // and the containsKey below never interleave with reset clearing the map.
            synchronized (NativeHost.class) {
                NativeHost.httpCache.put(key, new Object[] {eTag, dataBytes});
            }
        }

        @Implementation
        public boolean TryLoadDataFromCache(String key) {
            NativeHost.record("TryLoadDataFromCache", key);
            synchronized (NativeHost.class) {
                return NativeHost.httpCache.containsKey(key);
            }
        }

        @Implementation
        public void OnHTTPFileDownloadError(String key) {
            NativeHost.record("OnHTTPFileDownloadError", key);
        }

        @Implementation
        public void OnHTTPFileLoadedFromCache(String key) {
            NativeHost.record("OnHTTPFileLoadedFromCache", key);
        }
    }

    @Implements(GooglePlayStoreModuleBridgeHelper.class)
    public static class Store {
        @Implementation
        protected void OnStoreModuleBridgeInitializedNative() {
            NativeHost.record("OnStoreModuleBridgeInitializedNative");
        }

        @Implementation
        protected void OnStoreModuleBridgeInitializeFailedNative() {
            NativeHost.record("OnStoreModuleBridgeInitializeFailedNative");
        }

        @Implementation
        protected void OnProductFetchedNative(String productId, SkuDetails skuDetails, String productJsonDetails) {
            NativeHost.record("OnProductFetchedNative", productId, skuDetails, productJsonDetails);
        }

        @Implementation
        protected void OnProductFetchFailedNative(String productId) {
            NativeHost.record("OnProductFetchFailedNative", productId);
        }

        @Implementation
        protected void OnPurchaseSuccessfulNative(String productId, Purchase purchase) {
            NativeHost.record("OnPurchaseSuccessfulNative", productId, purchase);
        }

        @Implementation
        protected void OnPurchaseCancelledNative(String productId) {
            NativeHost.record("OnPurchaseCancelledNative", productId);
        }

        @Implementation
        protected void OnPurchaseDeferredNative(String productId) {
            NativeHost.record("OnPurchaseDeferredNative", productId);
        }

        @Implementation
        protected void OnPurchaseFailedNative(String productId, String errMsg) {
            NativeHost.record("OnPurchaseFailedNative", productId, errMsg);
        }

        @Implementation
        protected void OnPurchaseCompletedNative(String productId) {
            NativeHost.record("OnPurchaseCompletedNative", productId);
        }

        @Implementation
        protected void OnPurchaseCompleteFailedNative(String productId, String errMsg) {
            NativeHost.record("OnPurchaseCompleteFailedNative", productId, errMsg);
        }

        @Implementation
        protected void OnPurchaseRestoredNative(String productId, Purchase purchase) {
            NativeHost.record("OnPurchaseRestoredNative", productId, purchase);
        }

        @Implementation
        protected void OnPurchaseStartedNative(String productId) {
            NativeHost.record("OnPurchaseStartedNative", productId);
        }
    }

    @Implements(FirebaseModuleBridgeHelper.class)
    public static class Firebase {
        @Implementation
        protected void OnGetTokenNative(String token) {
            NativeHost.record("OnGetTokenNative", token);
        }

        @Implementation
        protected void OnRemoteConfigDownloaded() {
            NativeHost.record("OnRemoteConfigDownloaded");
        }

        @Implementation
        protected void OnRemoteConfigDownloadFailed() {
            NativeHost.record("OnRemoteConfigDownloadFailed");
        }

        @Implementation
        protected void OnRemoteConfigApplied(boolean configChanged) {
            NativeHost.record("OnRemoteConfigApplied", configChanged);
        }

        @Implementation
        protected void OnRemoteConfigApplyFailed() {
            NativeHost.record("OnRemoteConfigApplyFailed");
        }
    }

    @Implements(IvoryDebugFragment.class)
    public static class DebugRenderer {
        @Implementation
        protected void OnSurfaceCreatedNative() {
            NativeHost.record("OnSurfaceCreatedNative");
        }

        @Implementation
        protected void OnSurfaceChangedNative(int width, int height) {
            NativeHost.record("OnSurfaceChangedNative", width, height);
        }

        @Implementation
        protected void OnDrawFrameNative() {
            NativeHost.record("OnDrawFrameNative");
        }
    }
}
