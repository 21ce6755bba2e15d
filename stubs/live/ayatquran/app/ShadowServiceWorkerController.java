// Stand-in for the device's WebView provider, which Robolectric lacks: Capacitor's Bridge asks
// ServiceWorkerController for an instance and hands it a client. This one has no service workers,
// so no request ever reaches the client.
package live.ayatquran.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each call gives a new controller that returns null settings and drops the client, unlike
 * Android's single real instance.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) {}
        };
    }
}
