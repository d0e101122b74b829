/*
 * Checks the forced-update prompt shown at startup. Each test writes a JSON file giving the
 * minimum required code and the APK link for "trucades", serves it through ServidorXoriguer, and
 * opens MainActivity through Pagina. A minimum of 2 must bring a non-cancelable dialog whose
 * button opens the APK link. A minimum of 1, or no server at all, must bring no dialog and leave
 * the bridge answering.
 */
package cat.xoriguer.trucades;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import cat.xoriguer.trucades.substituts.Pagina;
import cat.xoriguer.trucades.substituts.ServidorXoriguer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XoriguerObligaTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private static final String APK = "http://localhost/apk/trucades.apk";

    // El servidor (el substitut) respon que l'app "trucades" necessita com a mínim aquest codi.
    private ServidorXoriguer servidor(int minim) throws Exception {
        // Each call gets a fresh file from the rule's temporary folder, so tests never share data.
        Path dades = carpeta.newFile().toPath();
        Files.write(dades, new JSONObject().put("trucades", new JSONObject()
                .put("minim", minim).put("url", APK)).toString().getBytes());
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The port comes from the app's own xoriguer_servidor string, looked up by name, so the
        // substitute listens exactly where the app connects.
        URI adreca = URI.create(app.getString(app.getResources()
                .getIdentifier("xoriguer_servidor", "string", app.getPackageName())));
        return new ServidorXoriguer(adreca.getPort(), dades);
    }

    /**
     * Polls in 10 ms steps for up to ms/10 rounds (1500 gives 150), idling the main looper each
     * time so a response posted from another thread can build the dialog. Returns null if none
     * appeared.
     */
    private static AlertDialog avis(int ms) throws Exception {
        for (int i = 0; i < ms / 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) break;
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void perSotaDelMinimObligaAActualitzar() throws Exception {
        try (ServidorXoriguer s = servidor(2)) {
            Pagina p = Pagina.obre(null);
            AlertDialog d = avis(5000);
            assertNotNull(d);
            assertFalse(shadowOf(d).isCancelable());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent obert = shadowOf(p.activitat).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, obert.getAction());
            assertEquals(APK, obert.getDataString());
            // The dialog must stay open after the button is pressed, so the user cannot get past
            // the update.
            assertTrue(d.isShowing());
        }
    }

    @Test
    public void alMinimNoEsMostraRes() throws Exception {
        try (ServidorXoriguer s = servidor(1)) {
            Pagina.obre(null);
            assertNull(avis(1500));
        }
    }

    @Test
    public void senseServidorLAppSegueix() throws Exception {
        // No server is started, so the check fails to connect; the bridge must still answer
        // Telefon.pendent.
        Pagina p = Pagina.obre(null);
        assertNull(avis(1500));
        assertTrue(p.crida("Telefon", "pendent", new JSONObject()).getBoolean("success"));
    }
}
