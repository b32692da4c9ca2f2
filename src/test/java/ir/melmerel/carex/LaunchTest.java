/*
 * Robolectric tests for MainActivity's start. They cover the URL the WebView loads at launch, on a
 * deep link given at launch or through onNewIntent, and from autoLoad extras, as well as the
 * WebView settings and which views show before and after the first page finishes. PARAMS is the
 * query the activity is expected to append, built from the same Build fields DeviceInfoHelper
 * reads; LinkRoutingTest reuses it.
 */
package ir.melmerel.carex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import ir.melmerel.carex.view.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launch, deep link and auto-load. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String SITE = "https://app.webapp.example";
    /**
     * The Build values come from the Robolectric runtime, so the expected string matches whatever
     * device it simulates.
     */
    static final String PARAMS = "client=app&version=1&brnd=" + Build.BRAND + "&mdl=" + Build.MODEL
            + "&dvc=" + Build.DEVICE + "&sdkv=" + Build.VERSION.SDK_INT + "&hasSms=false&mkt=1&age=0";

    private static ActivityController<MainActivity> start(Intent intent) {
        // setup() drives the activity through create, start and resume, so the first load has
        // already been requested when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void launchLoadsStartUrlAndShowsWebViewWhenPageFinishes() {
        MainActivity activity = start(null).get();
        WebView webView = activity.findViewById(R.id.wv);
        assertEquals(SITE + "/?" + PARAMS, loaded(activity));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; sweetwebappclient 1"));
        // Until onPageFinished, the loading view shows and the WebView stays gone; the callback
        // then shows the WebView and hides the splash, loading, offline and rating views.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded(activity));
        assertEquals(View.VISIBLE, webView.getVisibility());
        for (int id : new int[]{R.id.splash, R.id.loading, R.id.nointernetcontainer, R.id.ratingContainer}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void deepLinkAtLaunchAndOnNewIntent() {
        ActivityController<MainActivity> controller =
                start(link("https://webapp.example/openapp/orders/5?x=1"));
        // The path after /openapp is moved onto SITE, with the link's own query kept first, so
        // /openapp/orders/5?x=1 becomes /orders/5?x=1&PARAMS; both the bare domain and a subdomain
        // count as app hosts.
        assertEquals(SITE + "/orders/5?x=1&" + PARAMS, loaded(controller.get()));

        controller.newIntent(link("https://shop.webapp.example/openapp/cart"));
        assertEquals(SITE + "/cart?" + PARAMS, loaded(controller.get()));

        // A link on another host is not followed; the activity falls back to the site root with
        // PARAMS.
        controller.newIntent(link("https://other.example/openapp/cart"));
        assertEquals(SITE + "/?" + PARAMS, loaded(controller.get()));
    }

    @Test
    public void autoLoadLocalAndAppHostUrlButNotForeignHost() {
        // A local url extra is appended to SITE as is, and no PARAMS are added.
        Intent local = new Intent().putExtra("autoLoad", true).putExtra("url", "/news/1");
        assertEquals(SITE + "/news/1", loaded(start(local).get()));

        Intent external = new Intent().putExtra("autoLoad", true)
                .putExtra("url", "https://shop.webapp.example/page").putExtra("urlIsLocal", false);
        assertEquals("https://shop.webapp.example/page", loaded(start(external).get()));

        Intent foreign = new Intent().putExtra("autoLoad", true)
                .putExtra("url", "https://other.example/page").putExtra("urlIsLocal", false);
        assertEquals(SITE + "/?" + PARAMS, loaded(start(foreign).get()));
    }
}
