/*
 * Robolectric tests for PlatformHelper.Instance, run inside a GameActivity that has been set up.
 * They cover URL opening, the clipboard, manifest metadata, typed user data, file save, load and
 * delete, the create-document move dialog, logging, GDPR status and the consent dialog, and the
 * debug overlay fragment. Results are checked through Android shadows, the emitted system events
 * and the native calls NativeHost records. idle runs posted main-thread work before the checks.
 */
package com.example.snowpartylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.example.snowpartylite.host.NativeHost;
import com.torverel.ivorysdk.core.IvoryDebugFragment;
import com.torverel.ivorysdk.core.PlatformHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlatformServicesTest {
    /** A documents provider that opens no stream for any document. */
    public static class NoStreamProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Opens nothing for any URI, which gives the move test a document for which no output
         * stream is available.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) { return null; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private final PlatformHelper platform = PlatformHelper.Instance;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        Sdk.initialize("GameActivity");
        // setup() takes the activity through create, start and resume, so PlatformHelper has a
        // live activity.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Resetting after the activity is built means the recorded native calls start from here.
        NativeHost.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void urlClipboardAndManifestValue() {
        platform.OpenURL("https://example.com/news");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
        assertEquals(Collections.singletonList("URL_Opened"), Sdk.emits());

        platform.CopyToClipboard("SNOW-42");
        assertEquals("SNOW-42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        // Null metaData and a missing key are both expected to yield an empty string. An int value
        // comes back as its decimal text "12".
        app.metaData = null;
        assertEquals("", platform.GetManifestValue("level_count"));
        app.metaData = new Bundle();
        app.metaData.putInt("level_count", 12);
        assertEquals("12", platform.GetManifestValue("level_count"));
        assertEquals("", platform.GetManifestValue("missing"));
    }

    @Test
    public void userDataRoundTripsAndFallsBackToTheDefault() {
        platform.SetUserData("b", true);
        platform.SetUserData("i", 7);
        platform.SetUserData("l", 8L);
        platform.SetUserData("f", 1.5f);
        platform.SetUserData("d", 2.25);
        platform.SetUserData("s", "snow");
        // Each read returns the stored value only when its type matches the default's type. A
        // mismatch, such as i read with a String default, returns the default.
        assertTrue(platform.GetUserData("b", false));
        assertEquals(7, platform.GetUserData("i", 0));
        assertEquals(8L, platform.GetUserData("l", 0L));
        assertEquals(1.5f, platform.GetUserData("f", 0f), 0);
        assertEquals(2.25, platform.GetUserData("d", 0.0), 0);
        assertEquals("snow", platform.GetUserData("s", ""));
        assertEquals(-1.0, platform.GetUserData("missing", -1.0), 0);
        assertEquals("x", platform.GetUserData("i", "x"));
        assertFalse(platform.GetUserData("s", false));
        assertEquals(3, platform.GetUserData("b", 3));
    }

    @Test
    public void filesAreSavedLoadedAndDeleted() throws Exception {
        String root = platform.GetApplicationRootDirectory();
        String text = root + "saves/slot1/profile.txt";
        String binary = root + "saves/slot1/profile.bin";
        // The folders saves/slot1 are not created first, so saving is expected to create them. The
        // non-ASCII character checks the text encoding round trip.
        platform.SaveTextFile(text, "Schneeball ❄");
        platform.SaveBinaryFile(binary, new byte[] {1, 2, 3});
        assertEquals("Schneeball ❄", platform.LoadTextFile(text));
        assertArrayEquals(new byte[] {1, 2, 3}, platform.LoadBinaryFile(binary));
        assertTrue(platform.FileExists(text));
        platform.DeleteFile(text);
        assertFalse(platform.FileExists(text));
        // A deleted file loads as "" in text and null in binary, and each failed load logs one
        // native error, 2 in all.
        assertEquals("", platform.LoadTextFile(text));
        assertNull(platform.LoadBinaryFile(text));
        assertEquals(2, NativeHost.calls("LogErrorNative").size());

        Sdk.reset();
        Sdk.initialize("GameActivity");
        platform.SaveTextFile(root + "late.txt", "late");
        assertFalse(platform.FileExists(root + "late.txt"));
        // After the re-initialize, with no activity built since, the save is expected to fail with
        // the _activity is null error and write nothing.
        assertEquals("SaveTextFile failed. _activity is null", NativeHost.calls("LogErrorNative").get(0)[0]);
    }

    /**
     * Saves a file, opens the dialog and returns the create-document request. The request's
     * suggested title is the file name.
     */
    private Intent moveDialog(String path) {
        platform.SaveTextFile(path, "replay");
        platform.MoveFileDialog(path);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("replay.txt", request.getStringExtra(Intent.EXTRA_TITLE));
        return request;
    }

    @Test
    public void moveFileDialogWritesTheChosenDocumentOrReportsWhyNot() {
        String path = platform.GetApplicationRootDirectory() + "replay.txt";
        Uri chosen = Uri.parse("content://documents/replay.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
        // A writable document is chosen, so the content is copied and the source file is then
        // expected to be gone.
        shadowOf(activity).receiveResult(moveDialog(path), Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals("replay", written.toString());
        assertFalse(platform.FileExists(path));

        // A cancel is expected to emit the cancelled event and keep the file.
        shadowOf(activity).receiveResult(moveDialog(path), Activity.RESULT_CANCELED, null);

        Uri broken = Uri.parse("content://documents/broken.txt");
        // A stream that throws on every write makes the copy fail with the message disk full.
        shadowOf(activity.getContentResolver()).registerOutputStream(broken, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        shadowOf(activity).receiveResult(moveDialog(path), Activity.RESULT_OK, new Intent().setData(broken));
        Robolectric.setupContentProvider(NoStreamProvider.class, "nostream");
        shadowOf(activity).receiveResult(moveDialog(path), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nostream/replay.txt")));
        // The file is saved again for each dialog, and the two failed moves are expected to leave
        // it in place.
        assertTrue(platform.FileExists(path));
        // The emitted JSON escapes each slash as \/, so the expected path is escaped the same way.
        String args = " {\"absolute_path\":\"" + path.replace("/", "\\/") + "\"";
        assertEquals(Arrays.asList("FILE_MoveDialogSuccessful" + args + "}", "FILE_MoveDialogCancelled" + args + "}",
                "FILE_MoveDialogFailed" + args + ",\"error\":\"disk full\"}",
                "FILE_MoveDialogFailed" + args + ",\"error\":\"No output stream for content:\\/\\/nostream\\/replay.txt\"}"), Sdk.emits());
        // After every outcome the pending move path is expected to be cleared to an empty string.
        assertEquals("", PlatformHelper.IVORY_MOVING_FILE_PATH);
    }

    @Test
    public void logsGoToTheAndroidLogUnderIvorySDK() {
        NativeHost.call(platform, "Log", "info");
        NativeHost.call(platform, "LogWarning", "warning");
        NativeHost.call(platform, "LogError", "error");
        // The log type is prefixed to each message, so the expectation checks both priority and
        // text.
        assertEquals(Arrays.asList(Log.INFO + "info", Log.WARN + "warning", Log.ERROR + "error"),
                ShadowLog.getLogsForTag("IvorySDK").stream().map(log -> log.type + log.msg).collect(Collectors.toList()));
    }

    @Test
    public void gdprStatusComesFromTheDeviceLocaleAfterInitialize() throws Exception {
        assertTrue(platform.InitializeSubjectToGDPRStatus("pub-1"));
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertTrue(platform.InitializeSubjectToGDPRStatus(""));
        // Each call is expected to report two status values: 1 then 3 under the default locale,
        // and 1 then 4 after switching to de-DE. Each call also emits GDPR_StatusInitialized once.
        assertEquals(Arrays.asList(1, 3, 1, 4), NativeHost.calls("SetSubjectToGDPRStatusNative").stream().map(args -> args[0]).collect(Collectors.toList()));
        assertEquals(Arrays.asList("GDPR_StatusInitialized", "GDPR_StatusInitialized"), Sdk.emits());
        Sdk.reset();
        // After reset, initialize is expected to return false.
        assertFalse(platform.InitializeSubjectToGDPRStatus("pub-1"));
    }

    @Test
    public void gdprDialogShowsLinksAndStoresConsent() {
        // These texts supply a message format with two %s slots, the link labels and their URLs.
        // No text is registered for the title, which is expected to show the key gdpr_title
        // itself.
        NativeHost.localizedTexts.put("gdpr_message", "Read our %s and %s.");
        NativeHost.localizedTexts.put("gdpr_tos", "Terms");
        NativeHost.localizedTexts.put("gdpr_tos_url", "https://example.com/tos");
        NativeHost.localizedTexts.put("gdpr_pp", "Privacy Policy");
        NativeHost.localizedTexts.put("gdpr_pp_url", "https://example.com/pp");
        platform.ShowGDPRConsentDialog();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("gdpr_title", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        CharSequence message = ((TextView) dialog.findViewById(android.R.id.message)).getText();
        assertEquals("Read our Terms and Privacy Policy.", message.toString());
        URLSpan[] links = ((Spanned) message).getSpans(0, message.length(), URLSpan.class);
        // Each label is expected to carry a URLSpan with its URL, in message order.
        assertEquals(Arrays.asList("https://example.com/tos", "https://example.com/pp"), Arrays.stream(links).map(URLSpan::getURL).collect(Collectors.toList()));
        assertFalse(platform.HasGDPRConsent());
        // Consent is expected only after the positive button, and the consent event is emitted
        // once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(platform.HasGDPRConsent());
        assertEquals(Collections.singletonList("GDPR_ConsentGiven"), Sdk.emits());
    }

    @Test
    public void debugOverlayIsShownPlacedAndHidden() {
        platform.RenderDebug();
        platform.ShowIvoryDebug();
        idle();
        IvoryDebugFragment fragment = IvoryDebugFragment.instance;
        // The fragment is expected under the tag IvoryDebugFragment, with its surface attached to
        // the content view.
        assertSame(fragment, ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("IvoryDebugFragment"));
        View surface = fragment.getView();
        assertSame(activity.findViewById(android.R.id.content), surface.getParent());
        platform.SetIvoryDebugRect(10, 20, 300, 200);
        // idle runs any posted update before the position and size are read.
        idle();
        assertEquals(10f, surface.getX(), 0);
        assertEquals(20f, surface.getY(), 0);
        assertEquals(300, ((FrameLayout.LayoutParams) surface.getLayoutParams()).width);
        assertEquals(200, surface.getLayoutParams().height);
        // Calling onDrawFrame directly forwards one frame to native code without a GL thread.
        fragment.onDrawFrame(null);
        assertEquals(1, NativeHost.calls("OnDrawFrameNative").size());
        // Hiding removes the fragment: onDestroyView clears instance, and the surface is detached
        // from its parent.
        platform.HideIvoryDebug();
        idle();
        assertNull(IvoryDebugFragment.instance);
        assertNull(surface.getParent());

        NativeHost.pressedLabels.add("Activity White List");
        platform.RenderDebug();
        // Without a pressed header, the first RenderDebug draws only the header. With Activity
        // White List pressed, the second also lists the activity name given to Sdk.initialize.
        assertEquals(Arrays.asList("CollapsingHeader", "OnDrawFrameNative", "CollapsingHeader", "ImGuiText"), NativeHost.names());
        assertArrayEquals(new Object[] {"GameActivity"}, NativeHost.calls("ImGuiText").get(0));
    }
}
