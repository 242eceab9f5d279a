/*
 * Stands in for ServiceWorkerController.getInstance() with one lazily built controller, shared by
 * every caller in the process. That controller offers no service-worker settings and only keeps
 * the client it is given.
 */
package mx.belteto.territorial;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's part that Robolectric lacks: ServiceWorkerController.getInstance() throws there. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static ServiceWorkerController instance;

  @Implementation
  protected static synchronized ServiceWorkerController getInstance() {
    // The synchronized method and this null check together build the controller once, and the
    // static field keeps it across tests.
    if (instance == null) {
      instance = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
          // The client is kept but never invoked.
          this.client = client;
        }
      };
    }
    return instance;
  }
}
