package com.torverel.ivorysdk.core;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL on an AsyncTask background thread. Every outcome goes to the native callbacks,
 * identified by the caller's key, and nothing is returned.
 */
public class HTTPFileDownloader extends AsyncTask<String, Void, Void> {

    public String _url;

    /**
     * params must be key, url and etag in that order; etag may be null or empty.
     */
    public static HTTPFileDownloader RunHTTPFileDownloader(String... params) {
        HTTPFileDownloader downloader = new HTTPFileDownloader();
        downloader.execute(params);
        return downloader;
    }

    /**
     * The argument must be an object returned by RunHTTPFileDownloader; any other type throws
     * ClassCastException.
     */
    public static void CancelHTTPFileDownloader(@NonNull Object downloader) {
        ((HTTPFileDownloader)downloader).cancel(true);
    }

    HTTPFileDownloader() {
    }

    @Override
    protected Void doInBackground(String... args) {

        String key = args[0];
        String url = args[1];
        String etag = args[2];

        InputStream input = null;
        HttpURLConnection connection = null;

        try {

            URL remoteUrl = new URL(url);

            // 1. Create connection
            connection = (HttpURLConnection) remoteUrl.openConnection();

            // 2. Configure connection
            connection.setUseCaches(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // Send the last known eTag, if any.
            if (etag != null && !etag.isEmpty()) {
                // Makes the request conditional, so the server may answer 304 instead of sending
                // the body.
                connection.setRequestProperty("If-None-Match", etag);
            }

            // 3. Connect to URL
            connection.connect();

            // 4. Get eTag of remote URL
            String remoteEtag = "";
            // Quotes are stripped before comparing with the caller's etag, for example "\"abc\""
            // becomes abc.
            if (connection.getHeaderField("ETag") != null && !connection.getHeaderField("ETag").isEmpty()) {
                remoteEtag = connection.getHeaderField("ETag").replace("\"", "");
            }

            // 5. Get Data
            boolean bProcessed = false;
            // The cache is tried only when the etags match. If loading from cache fails, the code
            // falls through to the status check, where only 200 counts as success. A 304 for a
            // copy the cache no longer holds is downloaded again without the etag.
            boolean hasEtag = (etag != null && !etag.isEmpty());
            // If we have eTag, and it matches the remote one, try to load the file from cache.
            if (hasEtag && etag.equals(remoteEtag)) {
                // Try to Load File from Native
                bProcessed = TryLoadDataFromCache(key);
                if (bProcessed) {
                    OnHTTPFileLoadedFromCache(key);
                }
            }

            if (!bProcessed)
            {
                if (hasEtag && connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    connection.disconnect();
                    return doInBackground(key, url, null);
                }

                // Expect the response code to be HTTP_OK (200)
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    OnHTTPFileDownloadError(key);
                } else {

                    // Get Input Stream from HTTPConnection
                    input = connection.getInputStream();

                    int nReadBytes;
                    byte[] data = new byte[4096];

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    try {
                        // Reads in 4096-byte chunks until end of stream.
                        while ((nReadBytes = input.read(data)) > 0) {
                            buffer.write(data, 0, nReadBytes);
                        }

                        OnHTTPFileDownloaded(key, remoteEtag, buffer.toByteArray(), buffer.toByteArray().length);

                    } catch (IOException e) {
                        PlatformHelper.Instance.LogErrorNative("Failed while reading bytes from " + remoteUrl.toExternalForm() + ":" + e.getMessage());
                        e.printStackTrace();

                        OnHTTPFileDownloadError(key);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a malformed URL, produces exactly one error callback for the
            // key.
            PlatformHelper.Instance.LogErrorNative("Exception when downloading file:\n" + e.getMessage());
            OnHTTPFileDownloadError(key);
        }
        finally {

            // The stream and connection are closed on every path, success or error.
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }

        }

        return null;
    }

    public native void OnHTTPFileDownloaded(String key, String eTag, byte[] dataBytes, int length);

    public native boolean TryLoadDataFromCache(String key);

    public native void OnHTTPFileDownloadError(String key);

    public native void OnHTTPFileLoadedFromCache(String key);

}
