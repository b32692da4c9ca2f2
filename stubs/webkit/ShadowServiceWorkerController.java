/*
 * Stand-in for the WebView engine's service worker controller, a part of the host that
 * Robolectric does not have (it has no WebView provider). It keeps the settings that the app
 * sets and drops the client, as there are no service workers to serve, so that MainActivity can
 * start. Registered in src/test/resources/robolectric.properties.
 */
package webkit;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call builds a new controller with fresh settings, unlike the platform's single
        // shared controller, so earlier settings are not kept.
        return new ServiceWorkerController() {
            private final ServiceWorkerWebSettings settings = new Settings();

            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return settings;
            }

            // The client is ignored here; the platform hands service worker requests to it.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }

    private static class Settings extends ServiceWorkerWebSettings {
        private int cacheMode;
        private boolean allowContentAccess = true;
        private boolean allowFileAccess = true;
        private boolean blockNetworkLoads;

        @Override
        public void setCacheMode(int mode) {
            cacheMode = mode;
        }

        @Override
        public int getCacheMode() {
            return cacheMode;
        }

        @Override
        public void setAllowContentAccess(boolean allow) {
            allowContentAccess = allow;
        }

        @Override
        public boolean getAllowContentAccess() {
            return allowContentAccess;
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            allowFileAccess = allow;
        }

        @Override
        public boolean getAllowFileAccess() {
            return allowFileAccess;
        }

        @Override
        public void setBlockNetworkLoads(boolean flag) {
            blockNetworkLoads = flag;
        }

        @Override
        public boolean getBlockNetworkLoads() {
            return blockNetworkLoads;
        }
    }
}
