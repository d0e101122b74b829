package cat.xoriguer.trucades;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

// Idioma de la interfície de trucades, desat a les preferències "trucades"
// (clau "llengua"; buit vol dir «segueix el sistema»).
final class Llengua {

    private Llengua() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("trucades", Context.MODE_PRIVATE);
    }

    // Codi de llengua escollit, o buit si no n'hi ha cap.
    static String codi(Context context) {
        try {
            return prefs(context).getString("llengua", "");
        } catch (Exception e) {
            return "";
        }
    }

    // Un context derivat amb la llengua escollida, o el mateix context si
    // «segueix el sistema» (o si no s'ha pogut aplicar res).
    static Context context(Context context) {
        String codi = codi(context);
        // An empty code means following the system, so the context is returned untouched.
        if (codi == null || codi.isEmpty()) return context;
        try {
            Configuration cfg = new Configuration(context.getResources().getConfiguration());
            cfg.setLocale(new Locale(codi));
            // Only the returned context carries the locale. The app configuration is unchanged, so
            // strings must be read from this context.
            return context.createConfigurationContext(cfg);
        } catch (Exception e) {
            return context;
        }
    }
}
