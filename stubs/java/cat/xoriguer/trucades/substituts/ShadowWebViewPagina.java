package cat.xoriguer.trucades.substituts;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Substitut (Robolectric), part de la pàgina web ({@link Pagina}): el WebView de Robolectric només
 * recorda l'últim JavaScript que li han fet avaluar; aquest els apunta tots, en ordre, perquè la
 * pàgina no perdi cap resposta ni cap esdeveniment del pont.
 */
@Implements(WebView.class)
public class ShadowWebViewPagina extends ShadowWebView {

    final List<String> avaluats = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultat) {
        super.evaluateJavascript(script, resultat);
        avaluats.add(script);
    }
}
