/*
 * Hosts the app's web view. On create it binds the layout's views to fields inherited from
 * WebAppMainActivity, sets up the web view, may load a URL passed in the launching intent, then
 * collects device info. Later intents that carry data reload the view.
 */
package ir.melmerel.carex.view.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ir.melmerel.carex.R;
import ir.melmerel.carex.business.DeviceInfoHelper;

public class MainActivity extends WebAppMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are bound before initiateWebView() so the fields it may use are already set.
        vw = findViewById(R.id.wv);
        retrybutton = findViewById(R.id.retrybutton);
        contactsupportbutton = findViewById(R.id.contactsupportbutton);
        ratingButton = findViewById(R.id.rateButton);
        rateLaterButton = findViewById(R.id.rateLaterButton);
        noInternetContainer = findViewById(R.id.nointernetcontainer);
        ratingContainer = findViewById(R.id.ratingContainer);
        splash = findViewById(R.id.splash);
        loading = findViewById(R.id.loading);


        initiateWebView();

        // Load another URL
        //auto load
        if(getIntent().getBooleanExtra("autoLoad",false)) {
            String urltoload = getIntent().getStringExtra("url");
            boolean urlIsLocal = getIntent().getBooleanExtra("urlIsLocal",true);
            if(urltoload != null) {
                // With urlIsLocal at its default true and url "/cart", the target is getSiteURL()
                // followed by "/cart". With false, the url is used as given.
                String target = urlIsLocal?getSiteURL() + urltoload:urltoload;
                // Another app may start this activity, so only the app's own hosts are loaded.
                if (isAppHost(Uri.parse(target).getHost())) {
                    vw.loadUrl(target);
                }
            }


        }


        DeviceInfoHelper.getDeviceInfo(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Later getIntent() calls then return this intent instead of the creating one.
        setIntent(intent);
        if(intent.getData() != null) {
            vw.loadUrl(getStartURL(intent));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister network receiver
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception ex){

        }
    }
}
