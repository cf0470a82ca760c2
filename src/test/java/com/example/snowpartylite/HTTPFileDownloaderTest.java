/*
 * Runs HTTPFileDownloader against a local JDK HttpServer and checks which native callback each
 * download reaches. /level.json answers 304 when the request's If-None-Match equals v1, and 200
 * with the body otherwise. /stalled sends its headers and then blocks on a latch without writing a
 * body.
 */
package com.example.snowpartylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.snowpartylite.host.NativeHost;
import com.sun.net.httpserver.HttpServer;
import com.torverel.ivorysdk.core.HTTPFileDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HTTPFileDownloaderTest {
    /**
     * Four bytes. The size argument of the downloaded callback is expected to equal this length.
     */
    private static final byte[] BODY = "snow".getBytes(StandardCharsets.UTF_8);
    /**
     * Held by the /stalled handler until the test or tearDown counts it down, so the handler
     * thread is released before the server stops.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        // Port 0 lets the system pick a free port, which is read back below for base. A backlog of
        // 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/level.json", exchange -> {
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            // The ETag header is sent quoted, but the downloaded callback is expected to report
            // v1. A later request counts as a hit when it sends the bare v1.
            boolean notModified = "v1".equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
            // Passing -1 tells HttpServer that the 304 has no body. Otherwise the body length is
            // announced.
            exchange.sendResponseHeaders(notModified ? 304 : 200, notModified ? -1 : BODY.length);
            if (!notModified) exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/stalled", exchange -> {
            // Four bytes are announced but none are written while the latch is held. The test
            // expects this download to end in the error callback.
            exchange.sendResponseHeaders(200, BODY.length);
            try {
                stalled.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        stalled.countDown();
        server.stop(0);
    }

    private static void download(String key, String url, String etag) throws Exception {
        // Waits up to 30 seconds for the returned future, so the callbacks are recorded before the
        // assertions. A timeout throws and fails the test.
        HTTPFileDownloader.RunHTTPFileDownloader(key, url, etag).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void downloadThenEtagHitLoadsFromNativeCache() throws Exception {
        download("level", base + "/level.json", "");
        Object[] downloaded = NativeHost.calls("OnHTTPFileDownloaded").get(0);
        assertEquals(Arrays.asList("level", "v1"), Arrays.asList(downloaded[0], downloaded[1]));
        assertArrayEquals(BODY, (byte[]) downloaded[2]);
        assertEquals(BODY.length, downloaded[3]);

        // The same key with the matching ETag is expected to load from the cache, with no second
        // download callback.
        download("level", base + "/level.json", "v1");
        assertEquals("level", NativeHost.calls("OnHTTPFileLoadedFromCache").get(0)[0]);
        assertEquals(1, NativeHost.calls("OnHTTPFileDownloaded").size());

        // A new key with ETag v1 is expected to end in the downloaded callback, not the cache one.
        download("uncached", base + "/level.json", "v1");
        assertEquals("uncached", NativeHost.calls("OnHTTPFileDownloaded").get(1)[0]);
    }

    @Test
    public void eachFailureCallsTheErrorOnce() throws Exception {
        // Four failures follow: a 404 with a null ETag, a stalled body, a malformed URL and a
        // stopped server. Each key is expected exactly once among the error calls, in this order.
        download("missing", base + "/missing", null);
        download("stalled", base + "/stalled", "");
        download("malformed", "not a url", "");
        stalled.countDown();
        // Stopping the server makes the next request fail to connect.
        server.stop(0);
        download("unreachable", base + "/level.json", "");
        assertEquals(Arrays.asList("missing", "stalled", "malformed", "unreachable"),
                Arrays.asList(NativeHost.calls("OnHTTPFileDownloadError").stream().map(args -> args[0]).toArray()));
    }

    @Test
    public void cancelStopsTheDownloaderItWasGiven() throws Exception {
        Object downloader = HTTPFileDownloader.RunHTTPFileDownloader("cancelled", base + "/level.json", "");
        // Cancel is given the object that Run returned, which is expected to be an
        // HTTPFileDownloader that now reports itself cancelled.
        HTTPFileDownloader.CancelHTTPFileDownloader(downloader);
        assertTrue(((HTTPFileDownloader) downloader).isCancelled());
        // Downloaders run one at a time, so this one waits for the cancelled one to end.
        download("level", base + "/level.json", "");
    }
}
