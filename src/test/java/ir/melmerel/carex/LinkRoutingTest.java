/*
 * Robolectric tests for the shouldOverrideUrlLoading of the WebViewClient MainActivity sets, fed
 * with hand-built requests. App-host links must get the app parameters and load in place, and
 * command paths must clear the cache and reload, or finish the activity. Images, some other hosts,
 * a browser open mode and non-http schemes must leave the WebView through an Intent. route returns
 * true when the client takes the link over, and started() takes the next Intent the activity
 * launched.
 */
package ir.melmerel.carex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import ir.melmerel.carex.view.activities.MainActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Link routing: shouldOverrideUrlLoading of the WebViewClient that MainActivity sets. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv);
    }

    private boolean route(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the request always reports a user gesture,
        // GET and no headers, and never a redirect.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appLinksGetParametersAndSubframesAreLeftAlone() {
        // An app-host link without the parameters is taken over and reloaded with them, placed
        // before the fragment, so cart#top becomes cart?PARAMS#top.
        assertTrue(route("https://shop.webapp.example/cart#top", true));
        assertEquals("https://shop.webapp.example/cart?" + LaunchTest.PARAMS + "#top",
                shadowOf(webView).getLastLoadedUrl());
        // A URL that already carries client=app&version=1 is left to the WebView, and so are a
        // subframe request and this plain foreign link, which starts no Intent.
        assertFalse(route("https://app.webapp.example/a?client=app&version=1", true));
        assertFalse(route("https://ads.example/frame", false));
        assertFalse(route("https://other.example/page", true));
        assertNull(started());
    }

    @Test
    public void commands() {
        // Any path under /melmerel/command/ is consumed: clearwebcache clears the cache and
        // reloads once, an unknown command does nothing more, and exitapp finishes the activity.
        assertTrue(route("https://app.webapp.example/melmerel/command/clearwebcache", true));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(route("https://app.webapp.example/melmerel/command/unknown", true));
        assertFalse(activity.isFinishing());
        assertTrue(route("https://app.webapp.example/melmerel/command/exitapp", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imagesExternalHostsAndOtherSchemesOpenOutside() {
        assertTrue(route("https://app.webapp.example/img/a.jpg", true));
        Intent image = started();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());

        assertTrue(route("https://t.me/channel", true));
        assertEquals(Uri.parse("https://t.me/channel"), started().getData());
        // openmode=openinbrowser sends even an app-host URL out as ACTION_VIEW on the same URI.
        assertTrue(route("https://app.webapp.example/doc?openmode=openinbrowser", true));
        assertEquals(Uri.parse("https://app.webapp.example/doc?openmode=openinbrowser"), started().getData());

        // tel: becomes ACTION_DIAL rather than ACTION_VIEW, with the number kept as data.
        assertTrue(route("tel:09000000000", true));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:09000000000"), dial.getData());

        assertTrue(route("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "component=com.example.scanner/.Scan;end", true));
        Intent intent = started();
        assertEquals(Uri.parse("zxing://scan/"), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("com.example.scanner", intent.getPackage());
        assertNull(intent.getComponent());
    }

    @Test
    public void withNoAppForALinkAToastShowsAndImagesLoadInWebView() {
        // checkActivities makes startActivity fail when nothing resolves the Intent; the mailto
        // link then ends in a toast, and an image with no viewer is loaded in the WebView itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(route("mailto:support@webapp.example", true));
        assertEquals("برنامه ای برای باز کردن این لینک پیدا نشد.", ShadowToast.getTextOfLatestToast());
        assertTrue(route("https://app.webapp.example/img/a.png", true));
        assertEquals("https://app.webapp.example/img/a.png", shadowOf(webView).getLastLoadedUrl());
    }
}
