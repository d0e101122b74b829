package cat.xoriguer.trucades.substituts;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * L'arrencada de l'app a Robolectric, que aquí fa de dispositiu (no és cap test): engega el
 * substitut del servidor de Xoriguer, crea MainActivity com ho fa el llançador, o amb l'intent
 * ACTION_DIAL de la propietat "intent" (p. ex. tel:600112233), i escriu què n'ha sortit: la
 * pàgina carregada, els plugins del pont, la comprovació d'actualització obligada i el que
 * rep la pàgina quan crida Telefon.pendent.
 */
@RunWith(RobolectricTestRunner.class)
public class Arrencada {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Arrencada.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrenca() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        URI servidor = URI.create(app.getString(app.getResources()
                .getIdentifier("xoriguer_servidor", "string", app.getPackageName())));
        try (ServidorXoriguer s = new ServidorXoriguer(servidor.getPort(), Paths.get("stubs/obliga.json"))) {
            String dada = System.getProperty("intent", "");
            Intent intent = dada.isEmpty() ? null : new Intent(Intent.ACTION_DIAL, Uri.parse(dada));
            System.out.println("Intent: " + (intent == null ? "el del llançador" : intent));
            Pagina p = Pagina.obre(intent);
            System.out.println("Pàgina carregada: " + p.carregada());
            Map<String, ?> plugins = ReflectionHelpers.getField(p.activitat.getBridge(), "plugins");
            System.out.println("Plugins del pont: " + plugins.keySet());

            // La comprovació d'actualització obligada respon en un altre fil.
            AlertDialog avis = null;
            for (int i = 0; i < 300 && avis == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                avis = ShadowAlertDialog.getLatestAlertDialog();
            }
            System.out.println("Actualització obligada (" + servidor + "): " + (avis == null ? "cap avís"
                    : ((TextView) avis.findViewById(android.R.id.message)).getText()));

            JSONObject r = p.crida("Telefon", "pendent", new JSONObject());
            System.out.println("Telefon.pendent: " + r);
        }
    }
}
