package cat.xoriguer.trucades.substituts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cat.xoriguer.trucades.TrucadaActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * L'arrencada de l'app a Robolectric, que aquí fa de dispositiu (no és cap test): engega el
 * substitut del servidor de Xoriguer, crea MainActivity com ho fa el llançador, o amb l'intent
 * ACTION_DIAL de la propietat "intent" (p. ex. tel:600112233), i escriu què n'ha sortit: la
 * pàgina carregada, els plugins del pont, la comprovació d'actualització obligada i el que
 * rep la pàgina quan crida Telefon.pendent. Amb la propietat "trucada" (entrant:600112233 o
 * sortint:600112233), Telecom li dona després aquesta trucada, i escriu els avisos i la pantalla.
 * El dispositiu té el sistema en català.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ca")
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
        // Un telèfon en una xarxa d'aquí: els números es formaten per a Espanya.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("es");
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

            String trucada = System.getProperty("trucada", "");
            if (!trucada.isEmpty()) truca(trucada);
        }
    }

    // Telecom dona a l'app una trucada entrant o sortint ("entrant:600112233", "sortint:…").
    private static void truca(String trucada) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        boolean entrant = trucada.startsWith("entrant:");
        Telecom t = new Telecom();
        t.afegeix(Telecom.trucada("1", entrant ? Call.STATE_RINGING : Call.STATE_DIALING,
                trucada.substring(trucada.indexOf(':') + 1)));
        System.out.println("Trucada " + (entrant ? "entrant" : "sortint") + " de Telecom: " + trucada);
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder accions = new StringBuilder();
            for (Notification.Action a : n.actions) accions.append(" [").append(a.title).append(']');
            System.out.println("Avís (" + n.getChannelId() + "): " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " · " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + accions);
        }
        Intent oberta = shadowOf(app).getNextStartedActivity();
        System.out.println("Pantalla de trucada " + (oberta == null ? "(oberta des de l'avís)" : "(oberta pel servei)"));
        Activity pantalla = Robolectric.buildActivity(TrucadaActivity.class,
                oberta != null ? oberta : new Intent(app, TrucadaActivity.class)).setup().get();
        System.out.println("Pantalla de trucada: " + textos(pantalla.getWindow().getDecorView()));
    }

    /** Els textos visibles d'una vista i de les seves filles. */
    public static List<String> textos(View v) {
        List<String> r = new ArrayList<>();
        if (!v.isShown()) return r;
        if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(textos(((ViewGroup) v).getChildAt(i)));
        }
        return r;
    }
}
