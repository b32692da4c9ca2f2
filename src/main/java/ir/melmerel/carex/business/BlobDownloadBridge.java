/*
 * Passes the page script's blob results on: a data: URI and its type go to
 * DownloadManager.handleDataUriDownload, while an error message is logged under the DREG tag and
 * ends in a short failure toast.
 */
package ir.melmerel.carex.business;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * The BlobBridge object of the page script that reads a blob: URL. Its calls arrive on a WebView
 * thread, so the work is handed to the UI thread.
 */
public class BlobDownloadBridge {
    private static final String LOG_TAG = "DREG";
    private final Activity activity;

    public BlobDownloadBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onBlobReady(String dataUri, String mimeType) {
        // The data URI and type are passed on unchanged; decoding, saving and that step's own
        // error toast all happen in handleDataUriDownload.
        activity.runOnUiThread(() -> DownloadManager.handleDataUriDownload(dataUri, mimeType, activity));
    }

    @JavascriptInterface
    public void onBlobError(String message) {
        Log.e(LOG_TAG, "Blob download failed: " + message);
        activity.runOnUiThread(() ->
                Toast.makeText(activity, "دانلود فایل انجام نشد.", Toast.LENGTH_SHORT).show());
    }
}
