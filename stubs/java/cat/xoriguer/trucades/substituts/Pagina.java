package cat.xoriguer.trucades.substituts;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cat.xoriguer.trucades.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Substitut de la pàgina web de l'app (la interfície web no és en aquest repositori): crida els
 * plugins pel pont de Capacitor amb el JSON que enviaria la pàgina (la interfície androidBridge)
 * i llegeix el que el pont li torna (window.Capacitor.fromNative), respostes i esdeveniments,
 * que ShadowWebViewPagina apunta.
 * Abans d'arrencar MainActivity posa el paquet de WebView i els proveïdors que tindria el dispositiu.
 */
public final class Pagina {

    public final ActivityController<MainActivity> controlador;
    public final MainActivity activitat;
    private final WebView web;
    private final List<JSONObject> rebuts = new ArrayList<>();
    private int llegits;
    private int n;

    private Pagina(ActivityController<MainActivity> controlador) {
        this.controlador = controlador;
        this.activitat = controlador.get();
        this.web = activitat.getBridge().getWebView();
    }

    /** Arrenca MainActivity amb l'intent donat, o com ho fa el llançador si és null. */
    public static Pagina obre(Intent intent) {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(wv);
        Proveidors.registra();
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return new Pagina(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** La pàgina que ha carregat el WebView. */
    public String carregada() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Envia una crida a un mètode d'un plugin; en torna el callbackId. */
    public String envia(String plugin, String metode, JSONObject opcions) throws Exception {
        String id = String.valueOf(++n);
        JSONObject m = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", metode).put("options", opcions);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(m.toString());
        return id;
    }

    /** Crida un mètode i n'espera la resposta ({success, data} o {success, error}). */
    public JSONObject crida(String plugin, String metode, JSONObject opcions) throws Exception {
        return espera(envia(plugin, metode, opcions));
    }

    /** Es subscriu a un esdeveniment d'un plugin; els esdeveniments arriben amb aquest id. */
    public String escolta(String plugin, String esdeveniment) throws Exception {
        return envia(plugin, "addListener", new JSONObject().put("eventName", esdeveniment));
    }

    /** El primer missatge per a aquest id que arribi en 10 s (null si no n'arriba cap). */
    public JSONObject espera(String id) throws Exception {
        long fi = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fi) {
            JSONObject m = treu(id);
            if (m != null) return m;
            ShadowLooper principal = shadowOf(Looper.getMainLooper());
            if (principal.isIdle()) Thread.sleep(5);
            else principal.runOneTask();
        }
        return null;
    }

    /** Els missatges per a aquest id arribats fins ara, sense esperar-ne més. */
    public List<JSONObject> rebuts(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject m; (m = treu(id)) != null; ) r.add(m);
        return r;
    }

    private JSONObject treu(String id) throws Exception {
        llegeix();
        for (Iterator<JSONObject> it = rebuts.iterator(); it.hasNext(); ) {
            JSONObject m = it.next();
            if (id.equals(m.optString("callbackId"))) {
                it.remove();
                return m;
            }
        }
        return null;
    }

    private void llegeix() throws Exception {
        List<String> avaluats = ((ShadowWebViewPagina) Shadow.extract(web)).avaluats;
        String cap = "window.Capacitor.fromNative(";
        for (; llegits < avaluats.size(); llegits++) {
            String js = avaluats.get(llegits);
            if (js.startsWith(cap)) rebuts.add(new JSONObject(js.substring(cap.length(), js.length() - 1)));
        }
    }
}
