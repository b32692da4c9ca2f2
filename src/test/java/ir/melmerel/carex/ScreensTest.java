/*
 * Robolectric tests for three overlays MainActivity manages around its WebView: the offline
 * screen, the support dialog and the rating prompt. Timed behaviour is driven by idling the main
 * looper for exact durations, which pins the delays down: the offline screen appears 3000 ms after
 * a failed reload, and the rating prompt 13000 ms after a finished page on the third usage day.
 * Usage dates and the last-shown mark live in the AppUsagePrefs shared preferences, which a test
 * may seed before start().
 */
package ir.melmerel.carex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.melmerel.carex.view.activities.MainActivity;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The offline screen, the support dialog and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv);
        client = shadowOf(webView).getWebViewClient();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void wait(int millis) {
        // Advances the main looper clock by millis and runs every task that falls due, which is
        // how the activity's delayed work fires here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void pageFinished() {
        // Plays one full load of the current URL, start then finish, as the WebView client would
        // see it.
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
    }

    @Test
    public void offlineScreenRetryAndReloadWhenNetworkReturns() {
        start();
        ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // From here on there is no active network, so the activity sees itself as offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        // An error for a resource other than the current page is ignored, and even after 3000 ms
        // the offline screen stays hidden.
        client.onReceivedError(webView, -2, "net::ERR", "https://cdn.example/lib.js");
        wait(3000);
        assertFalse(shows(R.id.nointernetcontainer));

        // A main-page error switches the cache mode to LOAD_CACHE_ELSE_NETWORK and reloads once,
        // so a cached copy can show while offline.
        client.onReceivedError(webView, -2, "net::ERR", webView.getUrl());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        pageFinished(); // the cached copy loads
        wait(3000);
        assertTrue(shows(R.id.wv));
        assertFalse(shows(R.id.nointernetcontainer));

        // A page that is not cached fails again on reload, and is not reloaded once more.
        client.onReceivedError(webView, -2, "net::ERR", webView.getUrl());
        client.onPageFinished(webView, webView.getUrl());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // At 2999 ms the offline screen is still hidden; one more millisecond reaches the 3000 ms
        // delay, and it then replaces the WebView.
        wait(2999);
        assertFalse(shows(R.id.nointernetcontainer));
        wait(1);
        assertTrue(shows(R.id.nointernetcontainer));
        assertFalse(shows(R.id.wv));

        // Retry reloads a second time, and with no new error the WebView is back after 3000 ms.
        activity.findViewById(R.id.retrybutton).performClick();
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        wait(3000);
        assertTrue(shows(R.id.wv));
        assertFalse(shows(R.id.nointernetcontainer));

        client.onReceivedError(webView, -2, "net::ERR", "https://cdn.example/lib.js");
        shadowOf(manager).setActiveNetworkInfo(network);
        // A connectivity broadcast with a network present makes the activity reload a third time
        // and restore LOAD_DEFAULT; wait(0) runs the posted work.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        wait(0);
        assertEquals(3, shadowOf(webView).getReloadInvocations());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
    }

    @Test
    public void supportButtonOpensDialog() {
        start();
        // The support button opens an AlertDialog whose message includes a phone number and whose
        // single positive button closes it; wait(0) lets the dismissal run.
        activity.findViewById(R.id.contactsupportbutton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("پشتیبانی", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("09000000000"));
        assertEquals("بستن", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        wait(0);
        assertFalse(dialog.isShowing());
    }

    private void assertStore(String uri, String storePackage) {
        activity.findViewById(R.id.rateButton).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(uri), store.getData());
        assertEquals(storePackage, store.getPackage());
    }

    @Test
    public void ratingShowsOnThirdDayOnceAndRateStopsIt() {
        // Two earlier usage days are seeded, so this launch makes the third distinct day and the
        // prompt becomes due.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppUsagePrefs", Context.MODE_PRIVATE)
                .edit().putStringSet("usage_dates", Set.of("2000-01-01", "2000-01-02")).commit();
        start();
        pageFinished();
        // The prompt appears exactly 13000 ms after the page finishes: hidden at 12999 ms and
        // shown at 13000 ms, with the WebView hidden behind it.
        wait(12999);
        assertFalse(shows(R.id.ratingContainer));
        wait(1);
        assertTrue(shows(R.id.ratingContainer));
        assertFalse(shows(R.id.wv));

        // Rate later hides the prompt and brings back the WebView within 3000 ms, and a further
        // finished page in the same session does not show the prompt again.
        activity.findViewById(R.id.rateLaterButton).performClick();
        wait(3000);
        assertTrue(shows(R.id.wv));
        pageFinished();
        wait(13000);
        assertFalse(shows(R.id.ratingContainer));

        // With both store packages installed the first is used; after it is removed the second is
        // used with its own comment URI, and with neither the activity opens a web page with no
        // package set.
        PackageInfo bazaar = new PackageInfo();
        bazaar.packageName = "com.farsitel.bazaar";
        PackageInfo myket = new PackageInfo();
        myket.packageName = "ir.mservices.market";
        shadowOf(activity.getPackageManager()).installPackage(bazaar);
        shadowOf(activity.getPackageManager()).installPackage(myket);
        assertStore("bazaar://details?id=ir.melmerel.carex", "com.farsitel.bazaar");
        shadowOf(activity.getPackageManager()).deletePackage("com.farsitel.bazaar");
        assertStore("myket://comment?id=ir.melmerel.carex", "ir.mservices.market");
        shadowOf(activity.getPackageManager()).deletePackage("ir.mservices.market");
        assertStore("https://cafebazaar.ir/app/ir.melmerel.carex", null);

        // Even with last_rating_shown removed, a finished page does not bring the prompt back, so
        // the earlier rate clicks alone keep it from returning.
        activity.getSharedPreferences("AppUsagePrefs", Context.MODE_PRIVATE)
                .edit().remove("last_rating_shown").commit();
        pageFinished();
        wait(13000);
        assertFalse(shows(R.id.ratingContainer));
    }
}
