package cat.xoriguer.trucades;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(TelefonPlugin.class);
        registerPlugin(XoriguerActualitza.class);
        super.onCreate(savedInstanceState);
        XoriguerObliga.comprova(this, "trucades");
        // The launch intent is stored here. onNewIntent stores the later ones delivered to the
        // running activity.
        TelefonPlugin.desaIntent(getIntent());

        // El botó "enrere" del sistema el decideix primer la web: si no en fa
        // res, l'app passa a segon pla.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = null;
                try {
                    if (getBridge() != null) wv = getBridge().getWebView();
                } catch (Exception ignored) {}

                if (wv == null) {
                    moveTaskToBack(true);
                    return;
                }

                // The answer arrives asynchronously, so the decision to go to the background is
                // taken in the callback.
                try {
                    wv.evaluateJavascript(
                        "(window.enrere && window.enrere()) ? 'si' : 'no'",
                        valor -> {
                            // The value arrives JSON-encoded ("\"si\""), hence contains rather
                            // than equals. A missing window.enrere yields 'no'.
                            if (valor != null && valor.contains("si")) return; // la web ho ha gestionat
                            moveTaskToBack(true);
                        }
                    );
                } catch (Exception e) {
                    moveTaskToBack(true);
                }
            }
        });
    }

    // Desa l'intent nou perquè el plugin el pugui llegir.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TelefonPlugin.desaIntent(intent);
    }
}
