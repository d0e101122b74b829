/*
 * Tests the call-log and blocking methods of the Telefon plugin under Robolectric. entrada inserts
 * entries directly into the call-log provider, and the phone accounts or the dialer role are set
 * on the shadows before the plugin is called through the page. The tests check the ordering, the
 * max limit, hidden numbers, the nou flag, SIM labels, batch deletion, and the role that blocking
 * needs.
 */
package cat.xoriguer.trucades;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContentUris;
import android.provider.CallLog.Calls;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cat.xoriguer.trucades.substituts.Pagina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

    private Application app;
    private Pagina p;

    @Before
    public void prepara() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("es");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE);
        p = Pagina.obre(null);
    }

    /**
     * Inserts one call-log row and returns its id; llegida may be null to leave IS_READ unset, and
     * compte is the PHONE_ACCOUNT_ID matched against the registered accounts.
     */
    private long entrada(String numero, int tipus, long data, int nova, Integer llegida, String compte, int presentacio) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, numero);
        v.put(Calls.TYPE, tipus);
        v.put(Calls.DATE, data);
        v.put(Calls.NEW, nova);
        v.put(Calls.IS_READ, llegida);
        v.put(Calls.PHONE_ACCOUNT_ID, compte);
        v.put(Calls.NUMBER_PRESENTATION, presentacio);
        return ContentUris.parseId(app.getContentResolver().insert(Calls.CONTENT_URI, v));
    }

    private JSONObject crida(String metode, JSONObject opcions) throws Exception {
        return p.crida("Telefon", metode, opcions);
    }

    private JSONArray historial(JSONObject opcions) throws Exception {
        return crida("historial", opcions).getJSONObject("data").getJSONArray("llista");
    }

    // Job 18: historial (més nou primer, com a molt max, ocults sense número, perdudes noves,
    // SIM amb més d'un compte) i vistes.
    @Test
    public void historialIVistes() throws Exception {
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        // Two enabled accounts, A and B, are registered, so entries are labelled with their SIM
        // name.
        for (String id : new String[]{"A", "B"}) {
            PhoneAccountHandle h = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telefonia"), id);
            tm.registerPhoneAccount(PhoneAccount.builder(h, "SIM " + id).build());
            shadowOf(tm).enablePhoneAccount(h, true);
        }
        // The dates 1000 to 4000 set the order: newest first gives the restricted entry, the
        // incoming one, the read missed one, then the unread missed one.
        entrada("600112233", Calls.MISSED_TYPE, 1000, 1, 0, "A", Calls.PRESENTATION_ALLOWED);
        entrada("600445566", Calls.INCOMING_TYPE, 3000, 1, null, "B", Calls.PRESENTATION_ALLOWED);
        entrada("600778899", Calls.MISSED_TYPE, 2000, 1, 1, null, Calls.PRESENTATION_ALLOWED);
        entrada("600000000", Calls.MISSED_TYPE, 4000, 0, 0, "A", Calls.PRESENTATION_RESTRICTED);

        // max 3 leaves out the oldest entry.
        JSONArray tres = historial(new JSONObject().put("max", 3));
        assertEquals(3, tres.length());
        JSONObject ocult = tres.getJSONObject(0);
        assertTrue(ocult.getBoolean("ocult"));
        // A restricted presentation empties the number, the formatted number and c.
        assertEquals("", ocult.getString("n") + ocult.getString("f") + ocult.getString("c"));
        JSONObject rebuda = tres.getJSONObject(1);
        assertEquals("600 44 55 66", rebuda.getString("f"));
        assertEquals("SIM B", rebuda.getString("sim"));
        // An incoming call is not new even with NEW set.
        assertFalse(rebuda.getBoolean("nou"));
        assertFalse(tres.getJSONObject(2).getBoolean("nou"));   // perduda ja llegida

        // The fourth entry is missed, NEW and unread, so it stays new until vistes marks it seen.
        JSONObject perduda = historial(new JSONObject()).getJSONObject(3);
        assertEquals("600112233", perduda.getString("n"));
        assertTrue(perduda.getBoolean("nou"));
        assertTrue(crida("vistes", new JSONObject()).getBoolean("success"));
        assertFalse(historial(new JSONObject()).getJSONObject(3).getBoolean("nou"));
    }

    // esborraHistorial: uns ids (com a molt 900 de cop) o tot.
    @Test
    public void esborraHistorial() throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < 902; i++) {
            ids.put(entrada("6001122" + i, Calls.OUTGOING_TYPE, i, 0, 1, null, Calls.PRESENTATION_ALLOWED));
        }
        // Of 902 ids, one call deletes 900 and leaves 2; tot then deletes the rest.
        assertEquals(900, crida("esborraHistorial", new JSONObject().put("ids", ids)).getJSONObject("data").getInt("esborrats"));
        assertEquals(2, historial(new JSONObject()).length());
        assertEquals(2, crida("esborraHistorial", new JSONObject().put("tot", true)).getJSONObject("data").getInt("esborrats"));
        assertEquals(0, historial(new JSONObject()).length());
    }

    @Test
    public void historialSensePermis() throws Exception {
        // Denying only READ_CALL_LOG is enough to get the permis error.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        assertEquals("permis", crida("historial", new JSONObject()).getJSONObject("error").getString("code"));
    }

    // Job 19: bloqueja, bloquejats i desbloqueja, només com a telèfon predeterminat.
    @Test
    public void bloquejats() throws Exception {
        // Without the dialer role, all three blocking calls fail with predeterminat.
        assertEquals("predeterminat", crida("bloqueja", new JSONObject().put("numero", "600112233"))
                .getJSONObject("error").getString("code"));
        assertEquals("predeterminat", crida("bloquejats", new JSONObject()).getJSONObject("error").getString("code"));
        assertEquals("predeterminat", crida("desbloqueja", new JSONObject().put("numero", "600112233"))
                .getJSONObject("error").getString("code"));

        // Holding ROLE_DIALER makes estat report potBloquejar true.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        assertTrue(crida("estat", new JSONObject()).getJSONObject("data").getBoolean("potBloquejar"));
        crida("bloqueja", new JSONObject().put("numero", "600112233"));
        // An empty number is still refused with predeterminat while the role is held.
        assertEquals("predeterminat", crida("bloqueja", new JSONObject().put("numero", ""))
                .getJSONObject("error").getString("code"));
        JSONArray llista = crida("bloquejats", new JSONObject()).getJSONObject("data").getJSONArray("llista");
        assertEquals(1, llista.length());
        // The blocked number comes back in its Spanish display form.
        assertEquals("600 11 22 33", llista.getJSONObject(0).getString("f"));
        crida("desbloqueja", new JSONObject().put("numero", "600112233"));
        assertEquals(0, crida("bloquejats", new JSONObject()).getJSONObject("data").getJSONArray("llista").length());
    }
}
