/*
 * Installs web bundles for the app in stages: baixa downloads a zip on a background thread, checks
 * its optional SHA-256, lays it over a copy of the APK's "public" assets in files/web and returns
 * the folder path. aplica stores that path in Capacitor's web-view preferences and marks the
 * version as on trial. confirma ends the trial, and load counts app starts while a trial is open.
 * On the third unconfirmed start, load clears the path and records the version as failed.
 * restableix goes back to the bundled assets at any time.
 */
package cat.xoriguer.trucades;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Actualitza la web de l'app: baixa una versió, la comprova i l'aplica en
 * prova. Si no es confirma abans de INTENTS_MAX arrencades, es torna a la
 * versió inclosa a l'APK.
 */
@CapacitorPlugin(name = "XoriguerActualitza")
public class XoriguerActualitza extends Plugin {

    /**
     * Preference file and key shared with Capacitor's web-view settings; the stored value is the
     * folder the bridge serves from, and an empty string means the APK assets.
     */
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String CAP_PATH  = "serverBasePath";
    /**
     * Start count at which an unconfirmed version is dropped; with 3, the starts counted after
     * aplica are 1 and 2, and the third triggers the rollback.
     */
    private static final int    INTENTS_MAX = 3;

    private SharedPreferences prefs() { return getContext().getSharedPreferences("xoriguer_actualitza", Context.MODE_PRIVATE); }
    private SharedPreferences cap()   { return getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE); }
    /**
     * Each downloaded version lives in its own subfolder of files/web, named after its version
     * string.
     */
    private File arrel()              { return new File(getContext().getFilesDir(), "web"); }

    @Override
    public void load() {
        // Runs once per plugin load, so each app start with an open trial adds one to "intents"
        // until confirma resets it.
        SharedPreferences p = prefs();
        String provant = p.getString("provant", "");
        if (provant.isEmpty()) return; // no hi ha cap versió en prova

        int n = p.getInt("intents", 0) + 1;
        // Example: aplica sets intents to 0, the next starts store 1 and 2, and on the third n is
        // 3, so the path is cleared and the version name is kept in "fallida" for info to report.
        if (n >= INTENTS_MAX) {
            // Massa arrencades sense confirmar: torna a la versió original.
            cap().edit().putString(CAP_PATH, "").commit();
            p.edit().putString("provant", "").putInt("intents", 0)
                .putString("fallida", provant).commit();
        } else {
            p.edit().putInt("intents", n).commit();
        }
    }

    private long codiVersio() {
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices fall back to the int
            // versionCode, and any lookup failure yields 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject o = new JSObject();
        o.put("apkCodi", codiVersio());
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            o.put("apkVersio", pi.versionName);
        } catch (Exception e) { o.put("apkVersio", ""); }

        String oficial = cap().getString(CAP_PATH, "");
        // True only when a path is stored and that folder still exists on disk.
        o.put("baixada", oficial != null && !oficial.isEmpty() && new File(oficial).exists());
        o.put("fallida", prefs().getString("fallida", ""));
        call.resolve(o);
    }

    @PluginMethod
    public void confirma(PluginCall call) {
        // Clears the trial and the counter so later starts leave the applied path alone.
        prefs().edit().putString("provant", "").putInt("intents", 0).apply();
        call.resolve();
    }

    @PluginMethod
    public void baixa(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256", "");
        String versio = call.getString("versio", "");

        // The version becomes a folder name, so only letters, digits, dot, underscore and hyphen
        // are accepted, which keeps separators out of the path.
        if (url == null || versio.isEmpty() || !versio.matches("[0-9A-Za-z._-]+")) {
            call.reject("dades incorrectes");
            return;
        }

        // Baixa i prepara la versió en un fil a part.
        new Thread(() -> {
            File zip = new File(getContext().getCacheDir(), "web-" + versio + ".zip");
            File dest = new File(arrel(), versio);
            File tmp  = new File(arrel(), versio + ".tmp");
            try {
                descarrega(url, zip);

                // When no hash is supplied this check is skipped; otherwise the lowercase hex
                // digest is compared without regard to case.
                if (!sha256.isEmpty() && !sha256.equalsIgnoreCase(sha256(zip)))
                    throw new Exception("sha256 no coincideix");

                esborra(tmp); tmp.mkdirs();
                // Bundled assets are copied first, so entries in the zip overwrite them and any
                // file the zip omits keeps its APK copy.
                copiaAssets(getContext().getAssets(), "public", tmp); // primer els fitxers de l'APK
                descomprimeix(zip, tmp);

                // A bundle without index.html is refused before it replaces any existing folder.
                if (!new File(tmp, "index.html").exists()) throw new Exception("sense index.html");

                esborra(dest);
                // Building in the .tmp folder and renaming at the end means dest only ever holds a
                // complete bundle.
                if (!tmp.renameTo(dest)) throw new Exception("no es pot moure");

                // Neteja, però MAI la que estem utilitzant.
                String oficial = cap().getString(CAP_PATH, "");
                // Removes every other version folder and leftover except the new one and the path
                // currently stored for Capacitor.
                File[] versions = arrel().listFiles();
                if (versions != null) for (File v : versions) {
                    if (v.equals(dest)) continue;
                    if (v.getAbsolutePath().equals(oficial)) continue;
                    esborra(v);
                }

                JSObject r = new JSObject();
                r.put("cami", dest.getAbsolutePath());
                call.resolve(r);
            } catch (Exception e) {
                // On any failure the half-built folder is removed; the downloaded zip is removed
                // in every case by the finally block.
                esborra(tmp);
                call.reject(String.valueOf(e.getMessage()));
            } finally {
                zip.delete();
            }
        }).start();
    }

    @PluginMethod
    public void aplica(PluginCall call) {
        String cami = call.getString("cami", "");
        String versio = call.getString("versio", "");
        if (cami.isEmpty() || !new File(cami, "index.html").exists()) {
            call.reject("no hi ha la versió baixada");
            return;
        }

        // Desa la ruta i marca la versió com a en prova fins que es confirmi.
        cap().edit().putString(CAP_PATH, cami).commit();
        // Saving the version as "provant" with zero starts opens the trial that load counts down,
        // and clearing "fallida" drops any earlier failure.
        prefs().edit().putString("provant", versio).putInt("intents", 0).putString("fallida", "").commit();

        call.resolve();
        // Bridge changes touch the WebView, which must be driven from the UI thread, so the switch
        // is posted there after the call is resolved.
        getActivity().runOnUiThread(() -> getBridge().setServerBasePath(cami));
    }

    @PluginMethod
    public void restableix(PluginCall call) {
        cap().edit().putString(CAP_PATH, "").commit();
        prefs().edit().putString("provant", "").putInt("intents", 0).commit();
        call.resolve();
        // Switches the live bridge back to the APK's "public" assets, matching the empty path just
        // stored.
        getActivity().runOnUiThread(() -> getBridge().setServerAssetPath("public"));
    }

    @PluginMethod
    public void obre(PluginCall call) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(call.getString("url")));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }

    private void descarrega(String url, File desti) throws Exception {
        URL u = new URL(url);
        int hops = 0;
        // Redirects are followed by hand for up to 5 hops, resolving relative Location headers
        // against the current URL; a sixth redirect ends in "massa redireccions".
        while (hops < 5) {
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            c.setUseCaches(false); c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                u = new URL(u, c.getHeaderField("Location")); c.disconnect(); hops++; continue;
            }
            // Only 200 is accepted; other statuses and redirects without a Location header fail
            // with the HTTP code.
            if (code != 200) { c.disconnect(); throw new Exception("HTTP " + code); }
            // total is -1 when the server sends no length, and it is passed to listeners as is.
            long total = c.getContentLengthLong(), fet = 0, ultim = 0;
            try (InputStream in = new BufferedInputStream(c.getInputStream());
                 OutputStream out = new FileOutputStream(desti)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n); fet += n;
                    // A "progres" event fires each time more than 200,000 bytes have arrived since
                    // the last one, not on every buffer.
                    if (fet - ultim > 200_000) {
                        ultim = fet;
                        JSObject p = new JSObject(); p.put("bytes", fet); p.put("total", total);
                        notifyListeners("progres", p);
                    }
                }
            }
            return;
        }
        throw new Exception("massa redireccions");
    }

    private static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
        }
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
        for (byte b : d.digest()) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static void descomprimeix(File zip, File desti) throws Exception {
        // The trailing separator makes the prefix test reject sibling folders whose names merely
        // start with the same text.
        String base = desti.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry e; byte[] buf = new byte[65536]; int n;
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(desti, e.getName());
                // Canonical paths resolve ".." segments and links, so an entry that would land
                // outside desti aborts the whole extraction.
                if (!out.getCanonicalPath().startsWith(base))
                    throw new Exception("camí no vàlid al zip"); // entrada que surt de la carpeta (..)
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File p = out.getParentFile(); if (p != null) p.mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    while ((n = zin.read(buf)) > 0) o.write(buf, 0, n);
                }
            }
        }
    }

    private static void copiaAssets(AssetManager am, String ruta, File desti) throws Exception {
        String[] fills = am.list(ruta);
        // AssetManager lists no children for a plain file, so an empty listing is tried as a file;
        // if it cannot be opened, it is treated as an empty folder.
        if (fills == null || fills.length == 0) {
            InputStream in;
            try { in = am.open(ruta); } catch (FileNotFoundException e) { desti.mkdirs(); return; }
            try (InputStream ii = in; OutputStream out = new FileOutputStream(desti)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = ii.read(buf)) > 0) out.write(buf, 0, n);
            }
            return;
        }
        desti.mkdirs();
        // Asset paths always use "/", independent of the file-system separator.
        for (String f : fills) copiaAssets(am, ruta + "/" + f, new File(desti, f));
    }

    private static void esborra(File f) {
        if (f == null || !f.exists()) return;
        File[] fills = f.listFiles();
        // Children are removed first because File.delete only deletes empty folders.
        if (fills != null) for (File c : fills) esborra(c);
        f.delete();
    }
}
