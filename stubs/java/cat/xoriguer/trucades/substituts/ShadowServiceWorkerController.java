package cat.xoriguer.trucades.substituts;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Substitut (Robolectric): el ServiceWorkerController del WebView del dispositiu, que Robolectric
 * no té. El pont de Capacitor hi registra el seu client en arrencar; aquí només es desa.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static ServiceWorkerController instancia;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (instancia == null) {
            instancia = new ServiceWorkerController() {
                private ServiceWorkerClient client;

                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient c) {
                    client = c;
                }
            };
        }
        return instancia;
    }
}
