package cat.xoriguer.trucades;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cat.xoriguer.trucades.substituts.Pagina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Jobs 1 i 3: l'app arrenca amb el pont i tots dos plugins, i un tel: marcat des d'una altra
    // app arriba a la pàgina un sol cop.
    @Test
    public void arrencaIEntregaElNumeroMarcatUnSolCop() throws Exception {
        Pagina p = Pagina.obre(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:600112233")));
        assertNotNull(p.activitat.getBridge().getPlugin("Telefon"));
        assertNotNull(p.activitat.getBridge().getPlugin("XoriguerActualitza"));
        assertTrue(p.carregada().startsWith("https://localhost"));

        JSONObject primer = p.crida("Telefon", "pendent", new JSONObject()).getJSONObject("data");
        assertEquals("600112233", primer.getString("numero"));
        assertTrue(primer.getBoolean("teclat"));
        JSONObject segon = p.crida("Telefon", "pendent", new JSONObject()).getJSONObject("data");
        assertEquals(0, segon.length());
    }
}
