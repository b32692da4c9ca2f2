/*
 * Starts MainActivity under Robolectric and prints the URL its WebView loaded, the user agent and
 * which view is visible. start() optionally builds a VIEW intent from the link property and runs
 * the activity through setup. It takes the URL from the WebView shadow and samples the visible
 * view with screen() once before and once after reporting the page as finished.
 */
package ir.melmerel.carex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import ir.melmerel.carex.view.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the README's start command, not one of the tests: Robolectric creates
 * MainActivity as Android would, with a VIEW intent when -Dlink=URL is given, and this prints
 * what the app loaded and shows. Robolectric loads no page, so the page's finish is reported to
 * the app as the WebView would report it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        String link = System.getProperty("link", "");
        // An unset or empty link gives a null intent, so the activity starts as if launched with
        // no data.
        Intent intent = link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() drives the activity through create, start and resume, so whatever the app loads
        // on start has already run when the URL is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.wv);
        // This is null when the app loaded nothing, and the line then prints "null".
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Loaded URL: " + url);
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        System.out.println("Screen while loading: " + screen(activity));
        // This must come after the first screen() call so that the two printouts show the state
        // before and after the finish callback.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        System.out.println("Screen once the page finished: " + screen(activity));
    }

    /**
     * Returns the resource name of the first visible view in the order of ids, so if both wv and
     * splash are visible the result is "wv". Every id must exist in the layout, because
     * findViewById gives null otherwise.
     */
    private static String screen(MainActivity activity) {
        int[] ids = {R.id.wv, R.id.splash, R.id.loading, R.id.nointernetcontainer, R.id.ratingContainer};
        for (int id : ids) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                return activity.getResources().getResourceEntryName(id);
            }
        }
        return "none";
    }
}
