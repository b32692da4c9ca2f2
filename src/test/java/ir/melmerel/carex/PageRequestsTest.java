/*
 * Robolectric tests for the WebChromeClient MainActivity sets, and for Back. A file chooser
 * request must launch a chooser for result and pass the picked URIs, or null on cancel, to the
 * page's callback. A geolocation prompt is refused outright for other origins; for the app origin
 * it is granted only after the runtime location permission, which is requested only when missing.
 * Every value given to a callback is appended to answers, so the tests read the values by
 * position.
 */
package ir.melmerel.carex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import ir.melmerel.carex.view.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** File upload and location through the WebChromeClient, and Back. */
@RunWith(RobolectricTestRunner.class)
public class PageRequestsTest {
    private static final String ORIGIN = "https://app.webapp.example/";
    /**
     * Both permissions are expected in one request, in this order.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private MainActivity activity;
    private WebView webView;
    private WebChromeClient chrome;
    /**
     * Holds callback answers in arrival order: Uri arrays or null from file choosers, and "origin
     * allow retain" strings from location prompts.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv);
        chrome = shadowOf(webView).getWebChromeClient();
    }

    private Intent choose(String accept, int mode) {
        // Only the mode and the single accept type vary; createIntent returns null, so the chooser
        // being checked is built by the activity itself.
        FileChooserParams params = new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // onShowFileChooser must return true, meaning the activity keeps the callback and answers
        // it once the chooser returns.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, params));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser.intent;
    }

    @Test
    public void uploadPassesPickedUrisOrNullToPage() {
        Intent chooser = choose("image/*", FileChooserParams.MODE_OPEN_MULTIPLE);
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent two = new Intent();
        two.setClipData(ClipData.newRawUri("", Uri.parse("content://a/1")));
        two.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, two);
        assertArrayEquals(new Uri[]{Uri.parse("content://a/1"), Uri.parse("content://a/2")},
                (Uri[]) answers.get(0));

        chooser = choose(".pdf", FileChooserParams.MODE_OPEN);
        picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", picker.getType());
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://a/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://a/3")}, (Uri[]) answers.get(1));

        // A cancelled chooser with no result Intent answers the page with null.
        shadowOf(activity).receiveResult(choose("", FileChooserParams.MODE_OPEN),
                Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    private void askLocation(String origin) {
        chrome.onGeolocationPermissionsShowPrompt(origin,
                (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
    }

    private void answerPermissionRequest(int result) {
        // Robolectric delivers a runtime permission request as an activity started for result; the
        // helper checks the requested names and answers both permissions with the same result.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(LOCATION,
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    @Test
    public void locationForAppHostsOnlyAskingWhenMissing() {
        // A foreign origin is refused at once, with retain false and no permission request.
        askLocation("https://evil.example/");
        assertEquals("https://evil.example/ false false", answers.get(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // For the app origin, nothing is answered until the permission result arrives; a denial
        // then answers false and shows an explanatory toast.
        askLocation(ORIGIN);
        assertEquals(1, answers.size());
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(ORIGIN + " false false", answers.get(1));
        assertEquals("برای نمایش موقعیت شما روی نقشه، دسترسی به موقعیت مکانی لازم است.",
                ShadowToast.getTextOfLatestToast());

        askLocation(ORIGIN);
        // Granting coarse location before the result lets the activity's own permission check
        // pass, so the answer is true; retain stays false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(ORIGIN + " true false", answers.get(2));

        // With the permission already held, a later prompt is answered true at once and no new
        // request starts.
        askLocation(ORIGIN);
        assertEquals(ORIGIN + " true false", answers.get(3));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        // Back steps through WebView history while it can go back; with no history it finishes the
        // activity and does not call goBack again.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
