/*
 * Tests the phone-side methods of the Telefon plugin under Robolectric. Shadows for roles,
 * permissions, phone accounts and the package manager are set first, and then methods are called
 * through the page. Calls that answer later, such as role and permission requests, are sent with
 * envia and awaited while the loop in espera pumps the page, so work from the plugin's own thread
 * reaches the main thread. Activity starts are read one at a time with oberta. The static call
 * list is cleared before each test, because it outlives a test.
 */
package cat.xoriguer.trucades;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Supplier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import cat.xoriguer.trucades.substituts.Pagina;
import cat.xoriguer.trucades.substituts.Telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TelefonPluginTest {

    /**
     * The seven permissions that the permisos call asks for; the test checks that the request has
     * exactly this many, and several tests grant them all.
     */
    private static final String[] TOTS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS};
    private Application app;
    private TelecomManager tm;
    private Pagina p;

    @Before
    public void prepara() {
        // Cleared so that a call left over from another test cannot show as in progress.
        GestorTrucades.trucades.clear();
        app = RuntimeEnvironment.getApplication();
        tm = app.getSystemService(TelecomManager.class);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("es");
    }

    private JSONObject crida(String metode, JSONObject opcions) throws Exception {
        // The page opens on first use, so tests that set shadows beforehand get a page that sees
        // them; tests that need it earlier open it themselves.
        if (p == null) p = Pagina.obre(null);
        return p.crida("Telefon", metode, opcions);
    }

    /**
     * Error code of a failed call; throws if the answer has no error.
     */
    private static String codi(JSONObject r) throws Exception {
        return r.getJSONObject("error").getString("code");
    }

    // El que fa el plugin en el seu fil arriba al principal una mica després.
    private <T> T espera(Supplier<T> que) throws Exception {
        // Up to 500 tries, 10 ms apart, pumping the page with rebuts each time; returns null if
        // nothing arrives, which then fails the caller.
        for (int i = 0; i < 500; i++) {
            T r = que.get();
            if (r != null) return r;
            p.rebuts("-");
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Next activity the page started, or null once all have been taken; each read consumes one.
     */
    private Intent oberta() {
        return shadowOf(p.activitat).getNextStartedActivity();
    }

    /**
     * Registers and enables an account under the com.android.phone component; the plugin names it
     * by the component and the account id joined by a bar, as estat checks.
     */
    private PhoneAccountHandle sim(String id) {
        PhoneAccountHandle h = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telefonia"), id);
        tm.registerPhoneAccount(PhoneAccount.builder(h, "SIM " + id).build());
        shadowOf(tm).enablePhoneAccount(h, true);
        return h;
    }

    // Job 4: el botó enrere el decideix primer la web.
    @Test
    public void enrere() throws Exception {
        p = Pagina.obre(null);
        WebView web = p.activitat.getBridge().getWebView();
        // The back press is first handed to the page script, whose answer decides what happens.
        p.activitat.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("(window.enrere && window.enrere()) ? 'si' : 'no'", shadowOf(web).getLastEvaluatedJavascript());
        ValueCallback<String> resposta = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // The callback receives a JSON-encoded string, hence the quotes; si keeps the task in
        // front.
        resposta.onReceiveValue("\"si\"");
        assertFalse(shadowOf(p.activitat).isTaskMovedToBack());
        // no sends the task to the back.
        resposta.onReceiveValue("\"no\"");
        assertTrue(shadowOf(p.activitat).isTaskMovedToBack());
    }

    // Job 5.
    @Test
    public void estat() throws Exception {
        RoleManager rm = app.getSystemService(RoleManager.class);
        shadowOf(rm).addAvailableRole(RoleManager.ROLE_DIALER);
        shadowOf(rm).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(app).grantPermissions(TOTS);
        sim("A");
        PhoneAccountHandle b = sim("B");
        // B is the default outgoing account, so simDefecte must match the second SIM.
        shadowOf(tm).setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, b);
        JSONObject e = crida("estat", new JSONObject()).getJSONObject("data");
        assertTrue(e.getBoolean("predeterminat") && e.getBoolean("rolDisponible"));
        JSONObject permisos = e.getJSONObject("permisos");
        assertTrue(permisos.getBoolean("telefon") && permisos.getBoolean("contactes") && permisos.getBoolean("avisos"));
        JSONArray sims = e.getJSONArray("sims");
        assertEquals(2, sims.length());
        assertEquals("SIM B", sims.getJSONObject(1).getString("nom"));
        assertEquals(sims.getJSONObject(1).getString("id"), e.getString("simDefecte"));
        assertEquals("com.android.phone/Telefonia|B", e.getString("simDefecte"));
        assertFalse(e.getBoolean("enCurs"));
        // The SDK level comes from the Robolectric runtime and the country from the network ISO
        // set in prepara.
        assertEquals(35, e.getInt("sdk"));
        assertEquals("ES", e.getString("pais"));
    }

    // Job 6: sense el rol, la petició s'obre i la resposta diu el rol que queda.
    @Test
    public void predeterminat() throws Exception {
        RoleManager rm = app.getSystemService(RoleManager.class);
        shadowOf(rm).addAvailableRole(RoleManager.ROLE_DIALER);
        p = Pagina.obre(null);
        // Sent without waiting, since the answer only comes after the role request returns.
        String id = p.envia("Telefon", "predeterminat", new JSONObject());
        Intent peticio = espera(this::oberta);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, peticio.getAction());
        // The role is granted before the result arrives, so the answer reports it as held.
        shadowOf(rm).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(p.activitat).receiveResult(peticio, Activity.RESULT_OK, null);
        assertTrue(p.espera(id).getJSONObject("data").getBoolean("predeterminat"));
        // Called again with the role held, it answers at once and starts nothing.
        assertTrue(crida("predeterminat", new JSONObject()).getJSONObject("data").getBoolean("predeterminat"));
        assertNull(oberta());
    }

    // Job 7: es demanen els tres àlies; la resposta és l'estat.
    @Test
    public void permisos() throws Exception {
        p = Pagina.obre(null);
        String id = p.envia("Telefon", "permisos", new JSONObject());
        // Waits for the permission request that the plugin makes from the activity.
        ShadowActivity.PermissionsRequest demanats = espera(shadowOf(p.activitat)::getLastRequestedPermission);
        assertEquals(TOTS.length, demanats.requestedPermissions.length);
        shadowOf(app).grantPermissions(TOTS);
        // All zeros, which is PERMISSION_GRANTED for every entry; the shadow grant above is what
        // the state check reads.
        int[] fets = new int[TOTS.length];
        p.activitat.onRequestPermissionsResult(demanats.requestCode, demanats.requestedPermissions, fets);
        JSONObject permisos = p.espera(id).getJSONObject("data").getJSONObject("permisos");
        assertTrue(permisos.getBoolean("telefon") && permisos.getBoolean("contactes"));
    }

    // Job 8: cada pantalla d'ajustos; una de desconeguda, o sense activitat, obre la de l'app.
    @Test
    public void obreAjustos() throws Exception {
        // predeterminades opens the default-apps screen, and the unknown name res opens the app's
        // own details page.
        crida("obreAjustos", new JSONObject().put("quin", "predeterminades"));
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, oberta().getAction());
        crida("obreAjustos", new JSONObject().put("quin", "res"));
        Intent app1 = oberta();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app1.getAction());
        assertEquals("package:cat.xoriguer.trucades", app1.getDataString());

        // From here on, unresolvable intents are not started; only the app-details intent
        // resolves, so the value so falls back to it.
        shadowOf(app).checkActivities(true);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Ajustos";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(app1, ri);
        crida("obreAjustos", new JSONObject().put("quin", "so"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, oberta().getAction());
    }

    // Job 10: truca (amb SIM o sense) i bústia; errors buit i permis; sense placeCall, ACTION_CALL.
    @Test
    public void trucaIBustia() throws Exception {
        // Before the permissions are granted, truca answers permis; a blank number answers buit.
        assertEquals("permis", codi(crida("truca", new JSONObject().put("numero", "600112233"))));
        shadowOf(app).grantPermissions(TOTS);
        assertEquals("buit", codi(crida("truca", new JSONObject().put("numero", " "))));
        PhoneAccountHandle a = sim("A");
        // The number is passed through untouched, spaces and # included, and the sim string
        // selects account A.
        crida("truca", new JSONObject().put("numero", "600 11#").put("sim", "com.android.phone/Telefonia|A"));
        ShadowTelecomManager.OutgoingCallRecord r = shadowOf(tm).getLastOutgoingCall();
        assertEquals(Uri.fromParts("tel", "600 11#", null), r.address);
        assertEquals(a, r.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        crida("bustia", new JSONObject());
        assertEquals("voicemail", shadowOf(tm).getLastOutgoingCall().address.getScheme());

        // With the shadow refusing placeCall, truca still succeeds by starting an ACTION_CALL
        // intent.
        shadowOf(tm).setCallPhonePermission(false);
        assertTrue(crida("truca", new JSONObject().put("numero", "112")).getBoolean("success"));
        Intent i = oberta();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        assertEquals("tel:112", i.getDataString());
    }

    // Jobs 11 i 12.
    @Test
    public void tornaTrucadaObreIComparteix() throws Exception {
        crida("tornaTrucada", new JSONObject());
        // tornaTrucada brings up the call screen.
        assertEquals(TrucadaActivity.class.getName(), oberta().getComponent().getClassName());
        // An uppercase SMS scheme still opens with ACTION_SENDTO, and https opens with
        // ACTION_VIEW.
        crida("obre", new JSONObject().put("uri", "SMS:600112233"));
        assertEquals(Intent.ACTION_SENDTO, oberta().getAction());
        crida("obre", new JSONObject().put("uri", "https://example.org"));
        assertEquals(Intent.ACTION_VIEW, oberta().getAction());
        crida("comparteix", new JSONObject().put("text", "Hola"));
        Intent tria = oberta();
        assertEquals(Intent.ACTION_CHOOSER, tria.getAction());
        assertEquals("Hola", ((Intent) tria.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // With activity checks on, a URI that no app handles answers cap.
        shadowOf(app).checkActivities(true);
        assertEquals("cap", codi(crida("obre", new JSONObject().put("uri", "geo:0,0"))));
    }

    // Job 20: els esdeveniments que arriben a la pàgina.
    @Test
    public void esdeveniments() throws Exception {
        shadowOf(app).grantPermissions(TOTS);
        p = Pagina.obre(null);
        // All listeners are registered before any event, so none is missed.
        String trucades = p.escolta("Telefon", "trucades"), represa = p.escolta("Telefon", "represa"),
                marca = p.escolta("Telefon", "marca"), historial = p.escolta("Telefon", "historial"),
                contactes = p.escolta("Telefon", "contactes");
        // An active call produces a trucades event with enCurs true.
        new Telecom().afegeix(Telecom.trucada("1", Call.STATE_ACTIVE, "600112233"));
        assertTrue(p.espera(trucades).getJSONObject("data").getBoolean("enCurs"));
        // Pausing and resuming sends represa; a new DIAL intent sends marca with its number.
        p.controlador.pause().resume();
        assertTrue(p.espera(represa).getBoolean("success"));
        p.controlador.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:600445566")));
        assertEquals("600445566", p.espera(marca).getJSONObject("data").getString("numero"));

        ContentValues trucada = new ContentValues();
        trucada.put(CallLog.Calls.NUMBER, "600112233");
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, trucada);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, trucada);
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        // After 700 ms, the two call-log inserts have produced a single historial event and the
        // contacts insert nothing yet; after 1800 ms more, the contacts event arrives once.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(1, p.rebuts(historial).size());
        assertTrue(p.rebuts(contactes).isEmpty());
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        assertEquals(1, p.rebuts(contactes).size());

        // Quan l'activitat es destrueix, el plugin deixa d'observar i para el seu fil.
        Plugin plugin = p.activitat.getBridge().getPlugin("Telefon").getInstance();
        // Destroying the activity must remove both observers and shut down the executor in the
        // feina field.
        p.controlador.pause().stop().destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
        assertTrue(((ExecutorService) ReflectionHelpers.getField(plugin, "feina")).isShutdown());
    }

    // Regles: quins intents es desen i el límit de 20 s de pendent.
    @Test
    public void desaIntentIPendent() throws Exception {
        // A VIEW intent with a tel URI opens the keypad; CALL_BUTTON opens recents instead.
        TelefonPlugin.desaIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:600112233")));
        JSONObject r = crida("pendent", new JSONObject()).getJSONObject("data");
        assertTrue(r.getBoolean("teclat") && !r.getBoolean("recents"));
        TelefonPlugin.desaIntent(new Intent(Intent.ACTION_CALL_BUTTON));
        r = crida("pendent", new JSONObject()).getJSONObject("data");
        assertTrue(!r.getBoolean("teclat") && r.getBoolean("recents"));
        // The afegeix extra leaves the number empty.
        TelefonPlugin.desaIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1")).putExtra("afegeix", true));
        r = crida("pendent", new JSONObject()).getJSONObject("data");
        assertEquals("", r.getString("numero"));
        // SEND is not stored, so pendent answers empty.
        TelefonPlugin.desaIntent(new Intent(Intent.ACTION_SEND, Uri.parse("tel:1")));
        assertEquals(0, crida("pendent", new JSONObject()).getJSONObject("data").length());
        TelefonPlugin.desaIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("mailto:a@b.c")));
        // The stored entry's t is moved 20001 ms back, past the 20 s limit, so pendent returns
        // nothing.
        JSObject desat = ReflectionHelpers.getStaticField(TelefonPlugin.class, "pendent");
        desat.put("t", System.currentTimeMillis() - 20001);
        assertEquals(0, crida("pendent", new JSONObject()).getJSONObject("data").length());
    }
}
