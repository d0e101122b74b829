/*
 * Robolectric tests call the XoriguerActualitza plugin through the Pagina harness, whose crida
 * takes a plugin name, a method and JSON arguments and returns a JSON result holding data, error
 * or success. A local HttpServer on a free port serves whatever bytes the zip field holds, so a
 * test replaces zip before a download to change its contents. The tests cover version info,
 * downloads with checksum and path checks, cleanup of old versions, and applying, confirming and
 * resetting a version. rearrenca destroys the activity and opens a new one, simulating app
 * restarts so persistence and rollback across launches can be checked.
 */
package cat.xoriguer.trucades;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cat.xoriguer.trucades.substituts.Pagina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XoriguerActualitzaTest {

    private static final String P = "XoriguerActualitza";
    private HttpServer servidor;
    private byte[] zip;
    private Pagina p;

    @Before
    public void arrenca() throws Exception {
        zip = zip("app.js", "console.log(2)");
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/", h -> {
            String cami = h.getRequestURI().getPath();
            if (cami.equals("/redirigeix")) h.getResponseHeaders().set("Location", "/web.zip");
            // /web.zip serves the zip, /redirigeix answers 302 to /web.zip, and any other path
            // answers 404.
            int codi = cami.equals("/web.zip") ? 200 : cami.equals("/redirigeix") ? 302 : 404;
            byte[] cos = codi == 200 ? zip : new byte[0];
            // A length of -1 tells HttpServer there is no body for the non-200 answers.
            h.sendResponseHeaders(codi, codi == 200 ? cos.length : -1);
            try (OutputStream o = h.getResponseBody()) { o.write(cos); }
        });
        servidor.start();
        p = Pagina.obre(null);
    }

    @After
    public void atura() {
        servidor.stop(0);
    }

    private static byte[] zip(String nom, String text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(nom));
            z.write(text.getBytes());
        }
        return b.toByteArray();
    }

    private String url(String cami) {
        return "http://localhost:" + servidor.getAddress().getPort() + cami;
    }

    private JSONObject baixa(String versio, String cami, String sha) throws Exception {
        return p.crida(P, "baixa", new JSONObject().put("versio", versio).put("url", url(cami)).put("sha256", sha));
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving the 64-character form sent as
        // sha256.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    // La carpeta que serveix el pont; el canvi arriba al fil principal just després de la resposta.
    private String servida(String esperada) throws Exception {
        // Polls up to 400 times with 5 ms sleeps, about two seconds, calling p.rebuts each round,
        // then returns whatever is served.
        for (int i = 0; i < 400 && !esperada.equals(servida()); i++) {
            p.rebuts("-");
            Thread.sleep(5);
        }
        return servida();
    }

    private String servida() {
        return p.activitat.getBridge().getLocalServer().getBasePath();
    }

    private void rearrenca() {
        // The old activity is fully torn down before a new one opens, as on a real relaunch.
        p.controlador.pause().stop().destroy();
        p = Pagina.obre(null);
    }

    private JSONObject info() throws Exception {
        return p.crida(P, "info", new JSONObject()).getJSONObject("data");
    }

    // Jobs 21 i 22: la versió de l'APK, i una baixada (redirigida, amb sha256) posada damunt dels
    // fitxers de l'APK, amb esdeveniments de progrés si és gran.
    @Test
    public void infoIBaixa() throws Exception {
        JSONObject i = info();
        assertEquals(1, i.getInt("apkCodi"));
        assertEquals("1.0", i.getString("apkVersio"));
        assertFalse(i.getBoolean("baixada"));

        // Random bytes with a fixed seed give a reproducible, hard-to-compress entry large enough
        // that progress events are expected.
        byte[] gran = new byte[400_000];
        new Random(1).nextBytes(gran);
        zip = zip("gran.bin", new String(gran, "ISO-8859-1"));
        String progres = p.escolta(P, "progres");
        // The download goes through the redirect and must match the checksum of the exact bytes
        // served.
        JSONObject r = baixa("2.0", "/redirigeix", sha256(zip));
        File dir = new File(r.getJSONObject("data").getString("cami"));
        // Versions are unpacked under files/web named by version.
        assertEquals(new File(p.activitat.getFilesDir(), "web/2.0"), dir);
        // index.html is not in the zip, so its presence shows the download is laid over the APK's
        // own files.
        assertTrue(new File(dir, "index.html").exists());
        assertTrue(new File(dir, "gran.bin").exists());
        assertFalse(p.rebuts(progres).isEmpty());
    }

    @Test
    public void errorsDeBaixadaNoDeixenCarpeta() throws Exception {
        // Each error must leave no folder: a version that climbs out of the directory, a wrong
        // checksum, an HTTP error, and a zip entry path that climbs out.
        assertEquals("dades incorrectes", baixa("../x", "/web.zip", "").getJSONObject("error").getString("message"));
        assertEquals("sha256 no coincideix", baixa("3", "/web.zip", "00").getJSONObject("error").getString("message"));
        assertEquals("HTTP 404", baixa("3", "/no", "").getJSONObject("error").getString("message"));
        zip = zip("../fora.js", "x");
        assertEquals("camí no vàlid al zip", baixa("3", "/web.zip", "").getJSONObject("error").getString("message"));
        String[] queden = new File(p.activitat.getFilesDir(), "web").list();
        // list() returns null when web was never created, so both a missing and an empty directory
        // pass.
        assertEquals(0, queden == null ? 0 : queden.length);
    }

    @Test
    public void netejaLesVersionsMenysLaQueEsFaServir() throws Exception {
        // Version 1 is applied and so in use; after two more downloads only two folders remain and
        // version 1 is one of them.
        String v1 = baixa("1", "/web.zip", "").getJSONObject("data").getString("cami");
        p.crida(P, "aplica", new JSONObject().put("cami", v1).put("versio", "1"));
        baixa("2", "/web.zip", "");
        baixa("3", "/web.zip", "");
        assertEquals(2, new File(p.activitat.getFilesDir(), "web").list().length);
        assertTrue(new File(v1).exists());
    }

    // Job 23: aplica, confirma i restableix, ara i a la propera arrencada.
    @Test
    public void aplicaConfirmaIRestableix() throws Exception {
        rearrenca();   // la primera arrencada d'un APK nou no llegeix cap carpeta desada
        String cami = baixa("2", "/web.zip", "").getJSONObject("data").getString("cami");
        assertTrue(p.crida(P, "aplica", new JSONObject().put("cami", cami).put("versio", "2")).getBoolean("success"));
        // Applying changes the served folder asynchronously, hence the polling wait.
        assertEquals(cami, servida(cami));
        p.crida(P, "confirma", new JSONObject());
        // Once confirmed, the version survives three restarts, unlike the unconfirmed case.
        for (int i = 0; i < 3; i++) rearrenca();
        assertEquals(cami, servida());
        assertTrue(info().getBoolean("baixada"));

        p.crida(P, "restableix", new JSONObject());
        // Resetting serves "public", the APK's bundled files, at once and after a restart.
        assertEquals("public", servida("public"));
        rearrenca();
        assertEquals("public", servida());
    }

    // Job 24: sense confirma, la tercera arrencada torna als fitxers de l'APK.
    @Test
    public void tornaEnrereALaTerceraArrencada() throws Exception {
        rearrenca();
        String cami = baixa("2", "/web.zip", "").getJSONObject("data").getString("cami");
        p.crida(P, "aplica", new JSONObject().put("cami", cami).put("versio", "2"));
        // Without confirma, the first two restarts still serve the downloaded version.
        rearrenca();
        rearrenca();
        assertEquals(cami, servida());
        rearrenca();
        // The third restart falls back to the bundled files and info reports version "2" under
        // fallida.
        assertEquals("public", servida());
        assertEquals("2", info().getString("fallida"));
    }

    // Job 25.
    @Test
    public void obre() throws Exception {
        // obre must start an external ACTION_VIEW activity for the given address.
        p.crida(P, "obre", new JSONObject().put("url", "https://example.org/"));
        Intent i = shadowOf(p.activitat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/", i.getDataString());
    }
}
