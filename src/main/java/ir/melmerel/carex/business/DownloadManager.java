/*
 * Downloads reach the public Downloads folder by two paths. startFileDownload names the file and
 * hands the URL to the system download service, which fetches it in the background and notifies on
 * completion. handleDataUriDownload decodes the payload in memory and writes it itself, through
 * MediaStore on Android 10 and later and as a plain file before that. Both paths report to the
 * user with a short toast.
 */
package ir.melmerel.carex.business;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Saves the page's downloads into the public Downloads folder. Web files go to Android's own
 * android.app.DownloadManager; data: URIs are decoded and written here.
 */
public class DownloadManager {
    private static final String LOG_TAG = "DREG";

    public static void startFileDownload(String url, String contentDisposition, String mimeType,
                                         Activity activity) {
        // guessFileName prefers a filename in contentDisposition, so "attachment;
        // filename="report.pdf"" yields report.pdf even though the URL path ends in get.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        android.app.DownloadManager.Request request =
                new android.app.DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.setTitle(fileName);
        request.setNotificationVisibility(
                android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The guessed name is also the file name under the public Downloads directory, so the
        // notification title and the saved file match.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        android.app.DownloadManager manager =
                (android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once and the transfer runs in the system service, so the toast only
        // reports that the download has started.
        manager.enqueue(request);
        Toast.makeText(activity, "در حال دانلود " + fileName, Toast.LENGTH_SHORT).show();
    }

    /**
     * A data: URI is data:[type][;base64],payload. Without ;base64 the payload is URL-encoded
     * text. An empty mimeType falls back to the URI's own type.
     */
    public static void handleDataUriDownload(String dataUri, String mimeType, Activity activity) {
        try {
            // With no comma, indexOf returns -1 and the substring call below throws; the catch
            // block turns that into the failure toast.
            int comma = dataUri.indexOf(',');
            // The header is everything between "data:" and the comma, e.g. "text/plain;base64" for
            // data:text/plain;base64,SGVsbG8=.
            String header = dataUri.substring("data:".length(), comma);
            String payload = dataUri.substring(comma + 1);
            // Only a header ending in ;base64 is Base64-decoded; otherwise the payload is
            // percent-decoded and encoded as UTF-8, so data:text/plain,a%20b gives the three bytes
            // for a, space and b.
            byte[] bytes = header.endsWith(";base64")
                    ? Base64.decode(payload, Base64.DEFAULT)
                    : Uri.decode(payload).getBytes(StandardCharsets.UTF_8);
            if (mimeType == null || mimeType.isEmpty()) {
                // The first header part is taken as the type, e.g. "image/png" from
                // "image/png;base64"; a header with no type yields an empty string.
                mimeType = header.split(";")[0];
            }
            // An unknown or empty type maps to null, and the file name then gets no extension.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // The name is download_ followed by the current time in milliseconds, e.g.
            // download_<millis>.txt for text/plain.
            String fileName = "download_" + System.currentTimeMillis()
                    + (extension == null ? "" : "." + extension);

            OutputStream out;
            // On Android 10 and later the item is created through MediaStore, so no storage
            // permission is needed; earlier versions write straight into the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                // insert creates the Downloads entry with the name and type set above and returns
                // its content URI, which is then opened for writing.
                Uri uri = activity.getContentResolver()
                        .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                out = activity.getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The result of mkdirs is ignored; if the directory cannot be made, the
                // FileOutputStream constructor throws and the failure toast shows instead.
                dir.mkdirs();
                out = new FileOutputStream(new File(dir, fileName));
            }
            // try-with-resources closes the stream even when write throws, so the item or file is
            // released before any toast.
            try (OutputStream stream = out) {
                stream.write(bytes);
            }
            Toast.makeText(activity, "فایل " + fileName + " در پوشه دانلودها ذخیره شد.",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot save data URI: " + e.getMessage());
            Toast.makeText(activity, "ذخیره فایل انجام نشد.", Toast.LENGTH_SHORT).show();
        }
    }
}
