package cat.xoriguer.trucades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Actualització obligada: pregunta al servidor de Xoriguer quina és la versió més antiga de
 * l'APK que encara accepta per a l'app. Si la instal·lada és més antiga, un diàleg que no es
 * pot tancar obre l'adreça de l'APK nova. Sense xarxa o amb una resposta il·legible, res.
 */
final class XoriguerObliga {

    private XoriguerObliga() {
    }

    static void comprova(Activity activitat, String app) {
        Context ctx = activitat.getApplicationContext();
        // La consulta es fa en un fil a part; el diàleg, al fil de la interfície.
        new Thread(() -> {
            try {
                int servidor = ctx.getResources().getIdentifier("xoriguer_servidor", "string", ctx.getPackageName());
                URL u = new URL(ctx.getString(servidor) + "/obliga/" + Uri.encode(app));
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setUseCaches(false);
                if (c.getResponseCode() != 200) return;
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) text.write(buf, 0, n);
                }
                JSONObject r = new JSONObject(text.toString("UTF-8"));
                long minim = r.getLong("minim");
                String url = r.getString("url");
                long codi = PackageInfoCompat.getLongVersionCode(
                        ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0));
                if (codi < minim) activitat.runOnUiThread(() -> mostra(activitat, url));
            } catch (Exception e) {
                // Un telèfon ha de funcionar sense xarxa: l'app continua.
            }
        }).start();
    }

    private static void mostra(Activity activitat, String url) {
        if (activitat.isFinishing() || activitat.isDestroyed()) return;
        AlertDialog d = new AlertDialog.Builder(activitat)
                .setTitle("Cal actualitzar l'app")
                .setMessage("Aquesta versió ja no es pot fer servir. Actualitza-la per continuar.")
                .setCancelable(false)
                .setPositiveButton("Actualitza", null)
                .show();
        // El botó no tanca el diàleg: fins que no s'actualitza, l'app no es pot fer servir.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                activitat.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignorat) {}
        });
    }
}
