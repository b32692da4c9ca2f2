/*
 * Robolectric tests for how MainActivity routes page downloads. A web URL goes to the system
 * download service, a data: URI is written through MediaStore, and a blob: URL is read by injected
 * script whose result returns through the BlobBridge interface. Each test builds a fresh activity
 * and calls its DownloadListener directly, and written bytes are caught in a byte buffer. The last
 * test covers how the activity handles the storage permission result.
 */
package ir.melmerel.carex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;

import ir.melmerel.carex.business.BlobDownloadBridge;
import ir.melmerel.carex.view.activities.MainActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloads through the listener and the BlobBridge that MainActivity sets. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MainActivity activity;
    private WebView webView;
    /**
     * Registered in start() for EXTERNAL_CONTENT_URI/1, the URI the first MediaStore insert in a
     * test is expected to get, so the bytes handleDataUriDownload writes land here.
     */
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv);
        // The stream must be registered before any download runs, or the save has nowhere to write
        // in the test environment.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
    }

    /**
     * Calls the listener MainActivity set on the WebView, as the WebView does when a download
     * starts; the user agent and content length are passed but the tests never check them.
     */
    private void download(String url, String contentDisposition, String mimeType) {
        shadowOf(webView).getDownloadListener()
                .onDownloadStart(url, "agent", contentDisposition, mimeType, 10);
    }

    /**
     * Asserts that exactly one MediaStore insert happened and returns its values; calling it twice
     * in one test re-checks the same single insert.
     */
    private ContentValues savedValues() {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals(1, resolver.getInsertStatements().size());
        return resolver.getInsertStatements().get(0).getContentValues();
    }

    @Test
    public void webFileIsEnqueuedUnderItsName() {
        // Marks external storage as mounted so the public Downloads directory is available when
        // the request's destination is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file name must come from Content-Disposition, not from the URL's last path segment,
        // get.
        download("https://app.webapp.example/files/get?id=3", "attachment; filename=\"report.pdf\"",
                "application/pdf");

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("https://app.webapp.example/files/get?id=3"), shadowOf(request).getUri());
        // Only the tail of the destination is checked: the public Downloads folder name followed
        // by the guessed file name.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.pdf"));
    }

    @Test
    public void dataUriIsDecodedIntoDownloads() {
        // A data: URL is decoded in-process: the 8 Base64 characters SGVsbG8=, with one padding
        // character, give 5 bytes that the test expects to read as Hello, and text/plain maps to a
        // .txt name.
        download("data:text/plain;base64,SGVsbG8=", null, "text/plain");
        assertEquals("Hello", saved.toString());
        assertTrue(savedValues().getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith(".txt"));
        assertEquals("text/plain", savedValues().getAsString(MediaStore.Downloads.MIME_TYPE));
    }

    @Test
    public void blobUrlIsFetchedByScriptAndSavedThroughBridge() {
        // A blob: URL is not handed to the system service; the activity is expected to evaluate a
        // fetch script for it that reports back through BlobBridge.onBlobReady.
        download("blob:https://app.webapp.example/4f2a", null, "image/png");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("fetch('blob:https://app.webapp.example/4f2a')"));
        assertTrue(script.contains("BlobBridge.onBlobReady(result.dataUri, result.mimeType)"));

        BlobDownloadBridge bridge = (BlobDownloadBridge) shadowOf(webView).getJavascriptInterface("BlobBridge");
        // The bridge is invoked the way the script would invoke it: 8 Base64 characters with no
        // padding decode to 8 / 4 * 3 = 6 bytes, and image/png gives a .png name.
        bridge.onBlobReady("data:image/png;base64,iVBORw0K", "image/png");
        assertEquals(6, saved.size());
        assertTrue(savedValues().getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith(".png"));

        // onBlobError writes nothing and shows the failure toast defined in BlobDownloadBridge.
        bridge.onBlobError("TypeError: Failed to fetch");
        assertEquals("دانلود فایل انجام نشد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionRefusedAndRefusedForGood() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // While a rationale may still be shown, a denial for request code 100 only shows a toast
        // and starts no activity.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        activity.onRequestPermissionsResult(100, new String[]{permission}, denied);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("دانلود انجام نشد."));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the rationale flag is false, the denial counts as permanent, and the activity opens
        // its own app-details screen in system settings with a toast pointing there.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        activity.onRequestPermissionsResult(100, new String[]{permission}, denied);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:ir.melmerel.carex"), settings.getData());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("در تنظیمات گوشی فعال کنید"));
    }
}
