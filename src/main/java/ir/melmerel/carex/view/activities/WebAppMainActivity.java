/*
 * Hosts the web app in one WebView and puts native handling around it: a splash, loading, offline
 * and rating screen, file and blob downloads, file upload, location access and store links.
 * initiateWebView configures the WebView and loads the start URL built by getStartURL and
 * appendURLEnd. It expects vw, the overlay views and the buttons to be assigned already, since it
 * dereferences each. Main-frame navigations then pass through handleUrlLoading, which loads them,
 * rewrites them or hands them to other apps. The errorOccurred flag is shared by the error, page
 * and network callbacks and the delayed screen switches, and decides whether the page or the
 * offline screen is shown. Usage days, the first-open day and the rating state persist in
 * SharedPreferences under PREF_NAME.
 */
package ir.melmerel.carex.view.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import ir.melmerel.carex.business.BlobDownloadBridge;
import ir.melmerel.carex.business.DeviceInfoHelper;
import ir.melmerel.carex.business.DownloadManager;
import ir.melmerel.carex.business.PermissionHelper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class WebAppMainActivity extends AppCompatActivity {
    /**
     * isAppHost accepts this host and its subdomains, so "app.webapp.example" matches through the
     * "." suffix test while "otherwebapp.example" does not.
     */
    private static final String APP_DOMAIN = "webapp.example";
    /**
     * getStartURL strips this prefix from deep links, so "/openapp/orders" becomes the start path
     * "/orders".
     */
    private static final String DEEP_LINK_PATH = "/openapp";
    /**
     * onActivityResult matches this code to route file chooser results back to the pending upload
     * callback.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;
    /**
     * onRequestPermissionsResult uses this code to pick its location branch; the storage request
     * uses the literal 100 instead.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    
    /**
     * onReceivedError sets this flag; onPageStarted, the retry button and the network receiver
     * clear it. onPageFinished and the delayed offline screen read it to choose between the page
     * and the offline screen.
     */
    protected boolean errorOccurred = false;
    private final String LOG_TAG = "DREG";
    /**
     * getURLEnd sends this value's code as the mkt parameter, so Myket gives "&mkt=1".
     */
    protected final Market market = Market.Myket;
    protected RelativeLayout loading;
    protected RelativeLayout noInternetContainer;
    protected RelativeLayout ratingContainer;
    protected ImageView splash;
    protected WebView vw;
    protected MaterialButton contactsupportbutton;
    protected Button retrybutton;
    protected Button ratingButton;
    protected Button rateLaterButton;
    /**
     * Any connectivity broadcast first re-picks the cache mode. The page reloads only when the
     * device is connected and the last load failed. The flag is cleared before the reload, so a
     * burst of broadcasts triggers a single reload.
     */
    protected BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheMode();
            if (isNetworkAvailable()) {
                if (errorOccurred) {
                    errorOccurred = false;
                    vw.reload();
                }
            }
        }
    };
    protected static final String KEY_USAGE_DATES = "usage_dates";
    protected static final String KEY_RATING_SHOWN = "rating_shown";
    protected static final String KEY_LAST_RATING_SHOWN = "last_rating_shown";
    protected static final String PREF_NAME = "AppUsagePrefs";
    /**
     * showRating waits a further 3000 ms on its own, so the prompt appears about 13 seconds after
     * the page is revealed.
     */
    protected static final long DELAY_MILLIS = 10000;
    private static final String KEY_FIRST_OPEN_DAY = "first_open_day";
    /**
     * 86,400,000 ms; getDaysSinceFirstOpen divides midnight-to-midnight spans by this value.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final String MYKET_APP_PACKAGE = "ir.mservices.market";
    private static final String BAZAAR_APP_PACKAGE = "com.farsitel.bazaar";
    /**
     * Holds the WebView's file chooser callback until onActivityResult answers it. It is completed
     * at most once and then set to null.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * This and the next field hold one geolocation prompt across the runtime permission request,
     * until onRequestPermissionsResult answers it.
     */
    private String pendingGeolocationOrigin;
    private GeolocationPermissions.Callback pendingGeolocationCallback;

    /**
     * Each constant carries the number sent to the server as the mkt query value.
     */
    private enum Market {
        Myket(1),
        Bazaar(2),
        Direct(3);

        private final int code;

        Market(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * Start URLs are built on this base, and a subclass can return another site by overriding it.
     */
    protected String getSiteURL() {
        return "https://app.webapp.example";
    }

    /**
     * Each call reads the first-open day, so the first call ever also stores that day. For
     * example, with market Myket and a first open three days ago, the string ends in
     * "&mkt=1&age=3".
     */
    protected String getURLEnd() {
        return "client=app" +
                "&version=" + getAppVersion() +
                "&brnd=" + Build.BRAND +
                "&mdl=" + Build.MODEL +
                "&dvc=" + Build.DEVICE +
                "&sdkv=" + Build.VERSION.SDK_INT +
                "&hasSms=false" +
                "&mkt=" + market.getCode() +
                "&age=" + getDaysSinceFirstOpen();
    }

    protected String appendURLEnd(String url) {
        if (url.contains("client=app")) {
            return url;
        }
        String fragment = "";
        int hashIndex = url.indexOf('#');
        if (hashIndex >= 0) {
            fragment = url.substring(hashIndex);
            url = url.substring(0, hashIndex);
        }
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + getURLEnd() + fragment;
    }

    /**
     * A null host returns false, so URIs without a host never count as the app's own.
     */
    protected static boolean isAppHost(String host) {
        return host != null && (host.equals(APP_DOMAIN) || host.endsWith("." + APP_DOMAIN));
    }

    /**
     * On the first call this stores today's local midnight and returns 0. A stored 0 is treated as
     * unset. The span is rounded, so a first open at day D and today at D+3 gives 3 even when a
     * daylight saving shift makes it an hour short.
     * Math.max keeps the result at 0 if the clock is set back.
     */
    private long getDaysSinceFirstOpen() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        long today = getStartOfTodayMillis();
        long firstOpenDay = prefs.getLong(KEY_FIRST_OPEN_DAY, 0L);
        if (firstOpenDay == 0L) {
            // apply writes asynchronously, but the in-memory preferences update at once, so an
            // immediate second call already sees the stored day.
            prefs.edit().putLong(KEY_FIRST_OPEN_DAY, today).apply();
            return 0;
        }
        return Math.max(0, Math.round((today - firstOpenDay) / (double) MILLIS_PER_DAY));
    }

    /**
     * Calendar.getInstance uses the default time zone and locale, so "today" is the local calendar
     * day.
     */
    private long getStartOfTodayMillis() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    protected int getAppVersion() {
        return DeviceInfoHelper.getAppVersion(this);
    }

    private void showWebView() {
        // The 3000 ms delay gives a reload time to start before the overlays are hidden. The retry
        // button, the rating buttons and OpenAppSettings use it.
        new Handler(Looper.getMainLooper()).postDelayed(this::showWebViewNow, 3000);
    }

    /**
     * onPageFinished calls this for every page that loads without an error. The usage day is
     * therefore counted on each page load, but the set keeps each date only once.
     */
    private void showWebViewNow() {
        vw.setVisibility(View.VISIBLE);
        splash.setVisibility(View.GONE);
        noInternetContainer.setVisibility(View.GONE);
        ratingContainer.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        checkAndUpdateUsageDays();
    }

    /**
     * Used only before the first load, so the loading overlay covers the WebView until
     * onPageFinished reveals it.
     */
    private void showLoading() {
        vw.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        splash.setVisibility(View.GONE);
        ratingContainer.setVisibility(View.GONE);
        noInternetContainer.setVisibility(View.GONE);
    }

    private void showNoInternet() {
        // The offline screen waits 3000 ms so that a cache reload started by onReceivedError can
        // finish first and clear the flag.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // A page that has loaded since the error, such as the cached copy, stays shown.
            if (!errorOccurred) {
                return;
            }
            vw.setVisibility(View.GONE);
            splash.setVisibility(View.GONE);
            ratingContainer.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            noInternetContainer.setVisibility(View.VISIBLE);
        }, 3000);
    }

    private String getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. Month index 2 with day 7 gives the suffix
        // "-03-07". The zero padding keeps one fixed string per day for comparison and for the
        // set.
        return String.format("%d-%02d-%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * A prompt becomes due whenever the count of distinct usage days is a multiple of 3, that is
     * on the 3rd, 6th, 9th day and so on. Nothing is recorded once the user has rated, or on a day
     * the prompt was already shown.
     */
    private void checkAndUpdateUsageDays() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        boolean ratingShown = prefs.getBoolean(KEY_RATING_SHOWN, false);
        String lastRatingShownDate = prefs.getString(KEY_LAST_RATING_SHOWN, "");
        if (ratingShown || lastRatingShownDate.equals(getCurrentDate())) {
            return;
        }
        // The set from getStringSet is copied before adding, because Android requires the returned
        // instance to be left unmodified.
        Set<String> dates = prefs.getStringSet(KEY_USAGE_DATES, new HashSet<>());
        SharedPreferences.Editor editor = prefs.edit();
        String today = getCurrentDate();
        Set<String> newDates = new HashSet<>(dates);
        newDates.add(today);
        editor.putStringSet(KEY_USAGE_DATES, newDates);
        editor.apply();
        // Repeat visits on the same day leave the size unchanged but still a multiple of 3, so
        // each page load that day schedules another prompt; showRating filters those out.
        if (newDates.size() % 3 == 0) {
            new Handler(Looper.getMainLooper()).postDelayed(this::showRating, DELAY_MILLIS);
        }
    }

    /**
     * Only the rating button sets KEY_RATING_SHOWN. Here just today's date is recorded, so "later"
     * leaves the prompt free to return on the next day that is a multiple of three.
     */
    private void showRating() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Each page shown on the day schedules a prompt; only the first of them shows it.
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if (prefs.getBoolean(KEY_RATING_SHOWN, false)
                    || prefs.getString(KEY_LAST_RATING_SHOWN, "").equals(getCurrentDate())) {
                return;
            }
            vw.setVisibility(View.GONE);
            splash.setVisibility(View.GONE);
            noInternetContainer.setVisibility(View.GONE);
            ratingContainer.setVisibility(View.VISIBLE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_LAST_RATING_SHOWN, getCurrentDate());
            editor.apply();
        }, 3000);
    }

    protected void initiateWebView() {
        WebSettings webSettings = vw.getSettings();
        // The page needs JavaScript, DOM storage and the database for its own state, and it needs
        // geolocation for the location prompt handled in PQChromeClient.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);

        // ServiceWorkerController is process-wide. A client whose interception returns null lets
        // every service worker request proceed normally.
        ServiceWorkerController swController = ServiceWorkerController.getInstance();
        swController.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return null;
            }
        });
        ServiceWorkerWebSettings swSettings = swController.getServiceWorkerWebSettings();
        swSettings.setAllowContentAccess(true);
        // Service worker requests keep LOAD_DEFAULT; updateCacheMode changes only the WebView's
        // own cache mode.
        swSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The suffix and version let the server recognise requests coming from this app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + "; sweetwebappclient " + getAppVersion());
        vw.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The cache mode is chosen before the first load, so an app started offline reads from the
        // cache straight away.
        updateCacheMode();
        registerNetworkReceiver();

        vw.setWebChromeClient(new PQChromeClient());

        // Captured for the anonymous client below, where this refers to the client and not to the
        // activity.
        final Activity activity = this;

        vw.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations such as iframes load inside the WebView and are never
                // rewritten or sent to other apps.
                if (!request.isForMainFrame()) {
                    return false;
                }
                return handleUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(view, url);
            }

            // The order of these checks matters. Blob URLs are handled first, then command URLs,
            // then images, then external hosts, then app hosts. Command strings match anywhere in
            // the URL and on any host. Any other melmerel/command/ URL is swallowed. Returning
            // true means the WebView does not load the URL itself.
            private boolean handleUrlLoading(WebView view, String url) {
                Log.d("url", url);
                Uri uri = Uri.parse(url);
                // A missing scheme becomes "", so such a URL fails every check below and goes to
                // openExternally.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();

                if (scheme.equals("blob")) {
                    fetchBlobAndDownload(url, activity, vw);
                    return true;
                }

                if (url.contains("melmerel/command/clearwebcache")) {
                    vw.clearCache(true);
                    vw.reload();
                    return true;
                }
                if (url.contains("melmerel/command/exitapp")) {
                    finish();
                    return true;
                }
                if (url.contains("melmerel/command/")) {
                    return true;
                }

                if (scheme.equals("http") || scheme.equals("https")) {
                    // The suffix test runs on the whole URL and is case-sensitive, so "a.jpg?w=1"
                    // and "A.JPG" both load in the WebView.
                    if (url.endsWith(".jpg") || url.endsWith(".png")) {
                        showPhoto(uri);
                        return true;
                    }
                    // The openmode parameter lets the page force any link out to another app, even
                    // one on the app's own host.
                    if (url.contains("openmode=openinbrowser") || isExternalAppLink(uri.getHost())) {
                        openExternally(url);
                        return true;
                    }
                    if (isAppHost(uri.getHost())) {
                        String urlEnd = appendURLEnd(url);
                        // An app-host URL without the parameters is loaded again with them. Once
                        // they are present, false lets the WebView load the URL as it is.
                        if (!urlEnd.equals(url)) {
                            view.loadUrl(urlEnd);
                            return true;
                        }
                    }
                    // Other web hosts open inside the WebView.
                    return false;
                }

                // Non-web schemes such as tel:, mailto: or intent: go to other apps.
                openExternally(url);
                return true;
            }

            // Only a failure of the current page's URL shows the offline screen. Offline, the
            // cache is preferred and the page reloaded once. Any failure sets errorOccurred, which
            // keeps onPageFinished from revealing the WebView.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Comparing with vw.getUrl() keeps failed images or scripts from showing the
                // offline screen. Trace: offline with LOAD_DEFAULT, the reload switches to the
                // cache, errorOccurred becomes true, and the reload's onPageStarted clears it. If
                // the cached page then finishes, it is shown, and the pending showNoInternet
                // returns. The cache-mode test stops a second failure from reloading again.
                if (failingUrl != null && failingUrl.equals(vw.getUrl())) {
                    if (!isNetworkAvailable()
                            && vw.getSettings().getCacheMode() != WebSettings.LOAD_CACHE_ELSE_NETWORK) {
                        vw.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        vw.reload();
                    }
                    showNoInternet();
                }
                errorOccurred = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also fires for a failed load, so the flag stops an error page
                // from being revealed.
                super.onPageFinished(view, url);
                if (!errorOccurred) {
                    showWebViewNow();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new load starts clean; only an error during that load sets the flag again.
                errorOccurred = false;
            }
        });

        // Downloads are dispatched by scheme: blob URLs go through the page's JavaScript, while
        // data and web URLs go to DownloadManager once storage access exists. Any other scheme is
        // ignored.
        vw.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Log.d(LOG_TAG, "Download started: URL=" + url + ", MIME=" + mimeType);
                if (url.startsWith("blob:")) {
                    // handle blob with JS bridge
                    fetchBlobAndDownload(url, activity, vw);
                } else if (url.startsWith("data:")) {
                    if (PermissionHelper.hasStoragePermission(this)) {
                        DownloadManager.handleDataUriDownload(url, mimeType, this);
                    } else {
                        requestStoragePermission(url,mimeType);
                    }
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (PermissionHelper.hasStoragePermission(this)) {
                        DownloadManager.startFileDownload(url, contentDisposition, mimeType, this);
                    } else {
                        requestStoragePermission(url,mimeType);
                    }
                }

        });

        // With long press consumed and haptics off, the page gets no context menu or text
        // selection on long press.
        vw.setLongClickable(false);
        vw.setHapticFeedbackEnabled(false);
        vw.setOnLongClickListener(view -> true);

        // The name "BlobBridge" must match the object that the script in fetchBlobAndDownload
        // calls.
        vw.addJavascriptInterface(new BlobDownloadBridge(this), "BlobBridge");

        // The loading overlay goes up before the first load; onPageFinished or the offline screen
        // later replaces it.
        showLoading();
        vw.loadUrl(getStartURL(getIntent()));

        // The flag is cleared first, so the delayed reveal and a clean reload show the page. An
        // error during the reload sets the flag and schedules the offline screen again.
        retrybutton.setOnClickListener(v -> {
            errorOccurred = false;
            showWebView();
            vw.reload();
        });
        // Opens a cancelable dialog with the support contact text and a close button.
        contactsupportbutton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebAppMainActivity.this);
            builder.setTitle("پشتیبانی");
            builder.setMessage("برای پشتیبانی و پیشنهادات و انتقادات می توانید با شماره تلفن 09000000000 از طریق پیامک یا پیام رسان بله در ارتباط باشید.");
            builder.setPositiveButton("بستن", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.setCancelable(true);
            builder.show();

        });

        // "Later" only hides the rating screen; the prompt can come back on a later qualifying
        // day.
        this.rateLaterButton.setOnClickListener(v -> showWebView());
        // Setting KEY_RATING_SHOWN makes checkAndUpdateUsageDays and showRating return early from
        // then on.
        this.ratingButton.setOnClickListener(v -> {
            showWebView();
            navigateToRating();
            SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
            editor.putBoolean(KEY_RATING_SHOWN, true);
            editor.apply();
        });

    }

    protected String getStartURL(Intent mainIntent) {
        Uri intentData = mainIntent == null ? null : mainIntent.getData();
        String startPath = "/";
        if (intentData != null
                && isAppHost(intentData.getHost())
                && intentData.getPath() != null
                && intentData.getPath().startsWith(DEEP_LINK_PATH)) {
            String deepLinkPath = intentData.getPath().substring(DEEP_LINK_PATH.length());
            if (deepLinkPath.startsWith("/")) {
                startPath = deepLinkPath;
            }
            if (intentData.getEncodedQuery() != null) {
                startPath += "?" + intentData.getEncodedQuery();
            }
        }
        return appendURLEnd(getSiteURL() + startPath);
    }

    private static boolean isExternalAppLink(String host) {
        if (host == null) {
            return false;
        }
        String[] externalHosts = {
                "map.ir",
                "maps.google.com",
                "www.google.com",
                "goo.gl",
                "neshan.org",
                "api.whatsapp.com",
                "wa.me",
                "t.me",
                "ble.ir",
                "eitaa.com",
                "instagram.com",
                "cafebazaar.ir",
                "myket.ir"
        };
        for (String externalHost : externalHosts) {
            if (host.equals(externalHost) || host.endsWith("." + externalHost)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For intent: URIs, BROWSABLE is added and the component and selector are cleared, so the
     * target is resolved through intent filters and not named by the page. tel: opens the dialer
     * and does not place a call.
     */
    private void openExternally(String url) {
        try {

                Intent actionIntent;
                if (url.startsWith("intent:")) {
                    actionIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    actionIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    actionIntent.setComponent(null);
                    actionIntent.setSelector(null);
                } else if (url.startsWith("tel:")) {
                    actionIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                } else {
                    actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                startActivity(actionIntent);  

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "برنامه ای برای باز کردن این لینک پیدا نشد.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot open external link: " + e.getMessage());
        }
    }

    /**
     * A blob URL can only be read inside the page that created it, so a script fetches it there
     * and turns it into a data URI. It then calls BlobBridge.onBlobReady, or onBlobError on
     * failure. The MIME type falls back from the response header to blob.type to
     * application/octet-stream. The URL is placed inside a single-quoted JavaScript string.
     */
    private void fetchBlobAndDownload(String blobUrl, Activity activity, WebView vw) {
        String js = "fetch('" + blobUrl + "')" +
                ".then(response => Promise.all([response.blob(), response.headers.get('Content-Type')]))" +
                ".then(([blob, headerMime]) => {" +
                "    const mime = headerMime || blob.type || 'application/octet-stream';" +
                "    return new Promise((resolve, reject) => {" +
                "        const reader = new FileReader();" +
                "        reader.onloadend = () => resolve({ dataUri: reader.result, mimeType: mime });" +
                "        reader.onerror = () => reject('FileReader error');" +
                "        reader.readAsDataURL(blob);" +
                "    });" +
                "})" +
                ".then(result => {" +
                "    BlobBridge.onBlobReady(result.dataUri, result.mimeType);" +
                "})" +
                ".catch(err => {" +
                "    BlobBridge.onBlobError(err ? err.toString() : 'Unknown error');" +
                "});";
        // The script result is not needed, since the outcome arrives through the bridge methods.
        vw.evaluateJavascript(js, null);
    }
    
    // متد برای درخواست دسترسی به فضای ذخیره سازی
    private void requestStoragePermission(String url, String mimeType) {
        // Request code 100 is the one onRequestPermissionsResult checks for its storage branch.
        // The rationale toast appears only when the system reports an earlier denial.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // در نسخه‌های قبل از اندروید 10 (API 28 و پایین‌تر)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this,
                        "کارکس برای ذخیره اطلاعات درخواستی در گوشی شما به دسترسی فضای ذخیره سازی نیاز دارد.",
                        Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
        } else {
            // در اندروید 10 به بعد بدون نیاز به دسترسی دانلود می‌شود
            if (url.startsWith("data:")) {
                DownloadManager.handleDataUriDownload(url, mimeType, this);
            } else {
                // No content disposition reaches this method, so the web download is started with
                // null in its place.
                DownloadManager.startFileDownload(url, null, mimeType, this);
            }
        }
    }

    // متد برای باز کردن تنظیمات برنامه
    private void OpenAppSettings() {
        // Opens this app's system details page, where the user can grant storage access by hand.
        // showWebView schedules the page to be revealed behind it for when the user returns.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
        showWebView();
    }

    private boolean hasLocationPermission() {
        // Either precise or approximate location counts as granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // For the storage code, a denial with no rationale available is taken as a permanent
        // refusal and leads to the settings page.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // بررسی اینکه کدام درخواست دسترسی است
        if (requestCode == 100) {
            // درخواست دسترسی فضای ذخیره سازی
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // دسترسی داده شده
            } else {
                // بررسی اینکه آیا کاربر دسترسی رد شده اما هنوز can request again
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // کاربر انتخاب کرده "Don't ask again"
                    Toast.makeText(this,
                            "لطفا دسترسی به فضای ذخیره سازی را در تنظیمات مربوط به کارکس در تنظیمات گوشی فعال کنید.",
                            Toast.LENGTH_LONG).show();
                    OpenAppSettings();
                } else {
                    // کاربر دسترسی را رد کرده اما هنوز can request again
                    Toast.makeText(this,
                            "دسترسی به فضای ذخیره سازی وجود ندارد، به همین دلیل دانلود انجام نشد.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // The grant is read from the actual permission state rather than from grantResults, so
            // approximate-only access still counts as a grant. The callback's retain argument is
            // false, so the WebView asks again on the next prompt.
            boolean granted = hasLocationPermission();
            if (pendingGeolocationCallback != null) {
                pendingGeolocationCallback.invoke(pendingGeolocationOrigin, granted, false);
            }
            // The pending pair is cleared even when no callback was waiting, so a later result can
            // never answer an old origin.
            pendingGeolocationCallback = null;
            pendingGeolocationOrigin = null;
            if (!granted) {
                Toast.makeText(this,
                        "برای نمایش موقعیت شما روی نقشه، دسترسی به موقعیت مکانی لازم است.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and leaves the activity only when there is
        // nothing left to go back to.
        if (vw.canGoBack()) {
            vw.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Images open in a viewer app; if none exists, the image loads inside the WebView.
     */
    private void showPhoto(Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(imageUri, "image/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            vw.loadUrl(imageUri.toString());
        }
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            // NameNotFoundException is how PackageManager signals a package it cannot see, which
            // is mapped to false.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // متد اصلی که بررسی و Redirect می‌کند
    protected void navigateToRating() {
        // Tries BAZAAR_APP_PACKAGE first, then MYKET_APP_PACKAGE, then the store web page. The
        // order ignores the market field. Any launch failure falls back to the web page, and a
        // failure of that fallback is dropped.
        String myPackageName = getPackageName();

        try {

            if (isPackageInstalled(BAZAAR_APP_PACKAGE)) {
                Intent bazaarIntent = new Intent(Intent.ACTION_VIEW);
                bazaarIntent.setData(Uri.parse("bazaar://details?id=" + myPackageName));
                bazaarIntent.setPackage(BAZAAR_APP_PACKAGE);
                startActivity(bazaarIntent);
                return;
            }

            if (isPackageInstalled(MYKET_APP_PACKAGE)) {
                Intent myketIntent = new Intent(Intent.ACTION_VIEW);
                myketIntent.setData(Uri.parse("myket://comment?id=" + myPackageName));
                myketIntent.setPackage(MYKET_APP_PACKAGE);
                startActivity(myketIntent);
                return;
            }

            // در صورت نصب نبودن هر دو اپلیکیشن -> باز کردن صفحه وب
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://cafebazaar.ir/app/" + myPackageName));
            startActivity(webIntent);

        } catch (Exception e) {
            // در صورت بروز خطا (مثلاً مشکل در اجرای بازار) -> باز کردن صفحه سایت بازار
            try {
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://cafebazaar.ir/app/" + myPackageName));
                startActivity(webIntent);
            } catch (Exception ex) {
                // خطای دوم نادیده گرفته می‌شود
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Several picked files arrive in ClipData and a single one in getData. A cancel or empty
        // result passes null, which tells the WebView no file was chosen. Clearing the field
        // afterwards frees the slot for the next chooser.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }

            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(results);
                mUploadMessage = null;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offline, the WebView reads cached pages even when they are stale; online, the normal cache
     * rules apply.
     */
    private void updateCacheMode() {
        if (isNetworkAvailable()) {
            vw.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            vw.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * This checks only the transport type of the active network, not whether it reaches the
     * internet, so a connected but offline Wi-Fi still counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private void registerNetworkReceiver() {
        // Connectivity broadcasts drive networkReceiver, which resets the cache mode and retries a
        // failed load.
        IntentFilter filter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Answers the WebView's file chooser and geolocation requests using the activity's
     * pending-callback fields.
     */
    public class PQChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // A chooser still waiting is answered with null first, so the WebView never keeps two
            // uploads open.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            String acceptType = "*/*";
            if (acceptTypes != null && acceptTypes.length > 0 && !acceptTypes[0].isEmpty()) {
                acceptType = acceptTypes[0];
            }
            intent.setType(acceptType.contains("/") ? acceptType : "*/*");
            // Multiple selection is allowed only when the page's input asked for it;
            // onActivityResult then reads the ClipData items.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);

            try {
                startActivityForResult(Intent.createChooser(intent, "انتخاب فایل"),
                        FILE_CHOOSER_REQUEST_CODE);
                return true;
            } catch (ActivityNotFoundException e) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return false;
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {

            // موقعیت مکانی فقط برای دامنه خود اپلیکیشن مجازه
            String host = Uri.parse(origin).getHost();
            if (!isAppHost(host)) {
                callback.invoke(origin, false, false);
                return;
            }

            // اگر قبلاً مجوز گرفته شده باشه، مستقیم اجازه بده
            if (hasLocationPermission()) {
                callback.invoke(origin, true, false);
                return;
            }

            // مجوز رو از کاربر بگیر
            pendingGeolocationOrigin = origin;
            pendingGeolocationCallback = callback;
            ActivityCompat.requestPermissions(WebAppMainActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

}
