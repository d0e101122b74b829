/*
 * Robolectric tests drive the call screen, its notifications and the call manager through a fake
 * Telecom that records every command it receives as a string in t.ordres. Each test adds or
 * updates fake calls on it. It then checks the calls GestorTrucades exposes, the notifications
 * posted under the Avisos ids, the next activity started, or the recorded command list. The
 * @Before method empties the static collections and fields of GestorTrucades, because that state
 * outlives a single test and would otherwise leak between tests. Numbers are expected to appear as
 * FORMATAT with the network country set to "es".
 */
package cat.xoriguer.trucades;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cat.xoriguer.trucades.substituts.Arrencada;
import cat.xoriguer.trucades.substituts.ShadowPantallaCompleta;
import cat.xoriguer.trucades.substituts.Telecom;

import static android.telecom.Call.STATE_ACTIVE;
import static android.telecom.Call.STATE_DIALING;
import static android.telecom.Call.STATE_DISCONNECTED;
import static android.telecom.Call.STATE_HOLDING;
import static android.telecom.Call.STATE_RINGING;
import static android.telecom.Call.STATE_SELECT_PHONE_ACCOUNT;
import static cat.xoriguer.trucades.substituts.Telecom.trucada;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Un telèfon en català: la pantalla i els avisos segueixen la llengua del sistema.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ca")
public class TrucadesTest {

    /**
     * NUM is the raw number given to fake calls; FORMATAT is how the screen and notifications are
     * expected to show it.
     */
    private static final String NUM = "600112233", FORMATAT = "600 11 22 33";
    private Application app;
    private Telecom t;

    @Before
    public void prepara() throws Exception {
        // These statics are shared by every test in the same process, so they must be cleared
        // before each one.
        GestorTrucades.trucades.clear();
        GestorTrucades.infos.clear();
        GestorTrucades.escoltes.clear();
        GestorTrucades.audio = null;
        GestorTrucades.darrerMotiu = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("es");
        t = new Telecom();
    }

    /**
     * Returns the notification posted under this id, or null when there is none; the end-of-call
     * test relies on that null.
     */
    private Notification avis(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * String.valueOf turns a missing extra into the text "null", so an absent title fails the
     * comparison instead of throwing.
     */
    private static String text(Notification n, String clau) {
        return String.valueOf(n.extras.getCharSequence(clau));
    }

    /**
     * Fires the action's PendingIntent, then drains the main looper so the receiver has run before
     * the test asserts on t.ordres.
     */
    private static void envia(Notification n, int accio) throws Exception {
        n.actions[accio].actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pops the next started activity intent; null when nothing was started, which the
     * incoming-call test asserts.
     */
    private Intent oberta() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * setup() runs create, start and resume, so the screen is visible and populated when returned.
     */
    private ActivityController<TrucadaActivity> pantalla(Intent i) {
        return Robolectric.buildActivity(TrucadaActivity.class, i).setup();
    }

    private TrucadaActivity pantalla() {
        return pantalla(new Intent(app, TrucadaActivity.class)).get();
    }

    // La vista visible amb aquest text o aquesta descripció.
    private static View vista(View v, String text) {
        // A hidden view ends the search for its whole subtree, so buttons that are not currently
        // shown are never matched.
        if (!v.isShown()) return null;
        if ((v instanceof TextView && text.equals(((TextView) v).getText().toString()))
                || text.equals(String.valueOf(v.getContentDescription()))) return v;
        // Depth-first in child order; the first match wins, so of two visible views with the same
        // label the earlier one is returned.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = vista(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static void prem(TrucadaActivity p, String text) {
        // If no visible view has this label, vista returns null and the click throws, failing the
        // test.
        vista(p.getWindow().getDecorView(), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> textos(TrucadaActivity p) {
        return Arrencada.textos(p.getWindow().getDecorView());
    }

    // Job 26: la trucada entrant es llista i avisa a pantalla completa; Rebutja la rebutja.
    @Test
    public void entrantAvisaIRebutja() throws Exception {
        // A ringing call alone must be the only visible call and post the incoming notification,
        // not open the screen.
        Call c = t.afegeix(trucada("1", STATE_RINGING, NUM));
        assertEquals(Collections.singletonList(c), GestorTrucades.visibles());
        Notification n = avis(Avisos.ID_ENTRANT);
        assertEquals(FORMATAT, text(n, Notification.EXTRA_TITLE));
        assertEquals("Trucada entrant", text(n, Notification.EXTRA_TEXT));
        assertNotNull(n.fullScreenIntent);
        assertEquals("Rebutja", n.actions[0].title.toString());
        assertEquals("Respon", n.actions[1].title.toString());
        assertNull(oberta());
        envia(n, 0);
        // A recorded reject reads as id, whether a message is sent, and the message; here no
        // message.
        assertEquals(Collections.singletonList("rejectCall 1 false null"), t.ordres);
    }

    @Test
    public void responDesDeLAvisUnSolCop() throws Exception {
        t.afegeix(trucada("1", STATE_RINGING, NUM));
        envia(avis(Avisos.ID_ENTRANT), 1);
        Intent i = oberta();
        assertEquals(TrucadaActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<TrucadaActivity> p = pantalla(i);
        // Delivering the same intent a second time must not answer again; only one answerCall is
        // expected.
        p.newIntent(p.get().getIntent());
        assertEquals(Collections.singletonList("answerCall 1 0"), t.ordres);
    }

    @Test
    public void senseAvisAPantallaCompletaObreLaPantalla() throws Exception {
        // With full-screen notifications disallowed, an incoming call opens the call screen
        // directly instead.
        ShadowPantallaCompleta.permet(false);
        t.afegeix(trucada("1", STATE_RINGING, NUM));
        assertEquals(TrucadaActivity.class.getName(), oberta().getComponent().getClassName());
    }

    // Job 27: la sortint obre la pantalla; l'avís diu Trucant, després En curs amb cronòmetre.
    @Test
    public void sortintIEnCurs() throws Exception {
        t.afegeix(trucada("1", STATE_DIALING, NUM));
        assertEquals(TrucadaActivity.class.getName(), oberta().getComponent().getClassName());
        assertEquals("Trucant", text(avis(Avisos.ID_CURS), Notification.EXTRA_TEXT));
        // The call connected 65 seconds ago; the notification's when must be that instant so its
        // chronometer counts from it.
        long connexio = System.currentTimeMillis() - 65000;
        t.actualitza(trucada("1", STATE_ACTIVE, NUM).setConnectTimeMillis(connexio));
        Notification n = avis(Avisos.ID_CURS);
        assertEquals("En curs", text(n, Notification.EXTRA_TEXT));
        assertEquals(connexio, n.when);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        envia(n, 0);
        assertEquals(Collections.singletonList("disconnectCall 1"), t.ordres);
    }

    // Penja (Receptor) no penja la que sona sinó la que era en curs.
    @Test
    public void penjaRespectaLaQueSona() throws Exception {
        t.afegeix(trucada("1", STATE_ACTIVE, NUM));
        t.afegeix(trucada("2", STATE_RINGING, "600445566"));
        // Action 0 of the ongoing notification hangs up call 1, not the ringing call 2, and the
        // two notifications keep showing their own numbers.
        envia(avis(Avisos.ID_CURS), 0);
        assertEquals(Collections.singletonList("disconnectCall 1"), t.ordres);
        assertEquals(FORMATAT, text(avis(Avisos.ID_CURS), Notification.EXTRA_TITLE));
        assertEquals("600 44 55 66", text(avis(Avisos.ID_ENTRANT), Notification.EXTRA_TITLE));
    }

    // Job 28: el que mostra la pantalla.
    @Test
    public void pantallaMostraLaTrucada() throws Exception {
        t.afegeix(trucada("1", STATE_ACTIVE, NUM).setCallerDisplayName("anna puig")
                .setConnectTimeMillis(System.currentTimeMillis() - 65000));
        List<String> textos = textos(pantalla());
        // "AP" is the initials of "anna puig" and "1:05" is the 65 seconds since connection in
        // minutes and seconds.
        assertTrue(textos.toString(), textos.containsAll(Arrays.asList("En curs", "anna puig", FORMATAT, "AP", "1:05")));
    }

    @Test
    public void controlsDeLaTrucadaEnCurs() throws Exception {
        t.afegeix(trucada("1", STATE_ACTIVE, NUM));
        // Earpiece is the current route and only earpiece and speaker are available, so Altaveu
        // switches straight to ROUTE_SPEAKER, recorded as route 8.
        t.audio(new CallAudioState(false, CallAudioState.ROUTE_EARPIECE,
                CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        TrucadaActivity p = pantalla();
        prem(p, "Silencia");
        prem(p, "Altaveu");
        prem(p, "Espera");
        prem(p, "Teclat");
        View cinc = vista(p.getWindow().getDecorView(), "5");
        // The keypad key reacts to touch rather than click: press starts the tone for digit 5 and
        // release stops it.
        cinc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        cinc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        prem(p, "Amaga");
        // Only after the call is reported on hold does the Reprèn button appear.
        t.actualitza(trucada("1", STATE_HOLDING, NUM));
        prem(p, "Reprèn");
        prem(p, "Penja");
        // The order matters: each button press adds exactly one command, and the keypad toggle and
        // Amaga add none.
        assertEquals(Arrays.asList("mute true", "setAudioRoute 8 null", "holdCall 1",
                "playDtmfTone 1 5", "stopDtmfTone 1", "unholdCall 1", "disconnectCall 1"), t.ordres);
        // Afegeix is checked after the list, since it starts MainActivity with the "afegeix" extra
        // instead of sending a command.
        prem(p, "Afegeix");
        Intent afegeix = oberta();
        assertEquals(MainActivity.class.getName(), afegeix.getComponent().getClassName());
        assertTrue(afegeix.getBooleanExtra("afegeix", false));
    }

    @Test
    public void ambBluetoothEsTriaLaSortida() throws Exception {
        t.afegeix(trucada("1", STATE_ACTIVE, NUM));
        // With Bluetooth available the audio button opens a chooser instead of toggling the
        // speaker.
        t.audio(new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE
                | CallAudioState.ROUTE_SPEAKER | CallAudioState.ROUTE_BLUETOOTH));
        prem(pantalla(), "Àudio");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Bluetooth is listed first and the earpiece third; picking item 0 records route 2,
        // ROUTE_BLUETOOTH.
        assertEquals("Bluetooth", d.getListView().getAdapter().getItem(0));
        assertEquals("Auricular", d.getListView().getAdapter().getItem(2));
        shadowOf(d).clickOnItem(0);
        assertEquals(Collections.singletonList("setAudioRoute 2 null"), t.ordres);
    }

    @Test
    public void duesTrucadesCanviaCombinaIPenjaLAltra() throws Exception {
        // Call 1 is held and call 2 active, so the screen shows the held one as a secondary line
        // with "en espera".
        t.afegeix(trucada("1", STATE_HOLDING, "600445566"));
        t.afegeix(trucada("2", STATE_ACTIVE, NUM));
        TrucadaActivity p = pantalla();
        assertTrue(textos(p).contains("600 44 55 66 en espera"));
        // Canvia resumes the held call 1 and Penja then hangs up call 1.
        prem(p, "Canvia");
        prem(p, "Penja");
        // Marking call 1 as conferenceable with the active call 2 is what enables Combina, which
        // records conference 2 1.
        t.actualitza(trucada("2", STATE_ACTIVE, NUM).setConferenceableCallIds(Collections.singletonList("1")));
        prem(p, "Combina");
        assertEquals(Arrays.asList("unholdCall 1", "disconnectCall 1", "conference 2 1"), t.ordres);
    }

    @Test
    public void triaLaSim() throws Exception {
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        ComponentName cs = new ComponentName("com.android.phone", "Telefonia");
        ArrayList<PhoneAccountHandle> sims = new ArrayList<>();
        // Two accounts are registered with TelecomManager so the chooser can show their labels
        // "SIM A" and "SIM B".
        for (String s : new String[]{"A", "B"}) {
            PhoneAccountHandle h = new PhoneAccountHandle(cs, s);
            tm.registerPhoneAccount(PhoneAccount.builder(h, "SIM " + s).build());
            sims.add(h);
        }
        Bundle extres = new Bundle();
        // The candidate accounts reach the screen through this extras key of the call awaiting
        // account selection.
        extres.putParcelableArrayList("selectPhoneAccountAccounts", sims);
        t.afegeix(trucada("1", STATE_SELECT_PHONE_ACCOUNT, NUM).setExtras(extres));
        TrucadaActivity p = pantalla();
        assertTrue(textos(p).contains("Tria la SIM"));
        prem(p, "SIM B");
        // Pressing "SIM B" selects the second handle, with false as the recorded third argument.
        assertEquals(Collections.singletonList("phoneAccountSelected 1 " + sims.get(1) + " false"), t.ordres);
    }

    @Test
    public void entrantRespostaPerMissatgeRespostaISilenci() throws Exception {
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        // Putting the shadow TelecomManager in the ringing state lets the test observe that volume
        // down silences the ringer.
        tm.addNewIncomingCall(null, new Bundle());
        t.afegeix(trucada("1", STATE_RINGING, NUM));
        TrucadaActivity p = pantalla();
        // The key press must be consumed, returning true, as well as stopping the ring.
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(shadowOf(tm).isRinging());

        prem(p, "Missatge");
        // Item 0 is a preset reply, sent as the reject message shown first in the expected list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        prem(p, "Missatge");
        // Item 3 opens a second dialog with a text field for a custom reply.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog escrit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(escrit).getView()).getChildAt(0)).setText("  ");
        // A reply of only spaces is rejected without a message, the second expected entry.
        escrit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The fake call stays ringing, so Respon and Rebutja are still present and add the last
        // two entries.
        prem(p, "Respon");
        prem(p, "Rebutja");
        assertEquals(Arrays.asList("rejectCall 1 true Ara no puc parlar. Et truco després.",
                "rejectCall 1 false null", "answerCall 1 0", "rejectCall 1 false null"), t.ordres);
    }

    // Job 29: el motiu de la desconnexió es mostra, la pantalla es tanca i els avisos se'n van.
    @Test
    public void finalDeLaTrucada() throws Exception {
        t.afegeix(trucada("1", STATE_ACTIVE, NUM));
        TrucadaActivity p = pantalla();
        // The disconnect cause's label "Ocupat" is what the screen must show.
        t.actualitza(trucada("1", STATE_DISCONNECTED, NUM)
                .setDisconnectCause(new DisconnectCause(DisconnectCause.BUSY, "Ocupat", null, null)));
        assertTrue(textos(p).contains("Ocupat"));
        assertFalse(p.isFinishing());
        // The screen stays open while showing the cause and finishes only after 1500 ms of looper
        // time, removing both notifications.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(p.isFinishing());
        assertNull(avis(Avisos.ID_CURS));
        assertNull(avis(Avisos.ID_ENTRANT));

        t.afegeix(trucada("2", STATE_ACTIVE, NUM));
        TrucadaActivity q = pantalla();
        // A cause with no label falls back to the generic "Trucada finalitzada" text.
        t.actualitza(trucada("2", STATE_DISCONNECTED, NUM).setDisconnectCause(new DisconnectCause(DisconnectCause.LOCAL)));
        assertTrue(textos(q).contains("Trucada finalitzada"));
    }

    // Les regles: quina trucada mana, com es diu i quina va a l'avís de la trucada en curs.
    @Test
    public void principalPerPrecedencia() throws Exception {
        // Each added call outranks the previous ones: ringing over account selection over dialing
        // over active over held.
        t.afegeix(trucada("1", STATE_HOLDING, "600445566"));
        Call activa = t.afegeix(trucada("2", STATE_ACTIVE, NUM));
        assertEquals(activa, GestorTrucades.principal());
        assertEquals(FORMATAT, text(avis(Avisos.ID_CURS), Notification.EXTRA_TITLE));
        Call sortint = t.afegeix(trucada("3", STATE_DIALING, NUM));
        assertEquals(sortint, GestorTrucades.principal());
        Call sim = t.afegeix(trucada("4", STATE_SELECT_PHONE_ACCOUNT, NUM));
        assertEquals(sim, GestorTrucades.principal());
        // While account selection rules, the ongoing notification asks to choose the SIM.
        assertEquals("Tria la SIM", text(avis(Avisos.ID_CURS), Notification.EXTRA_TEXT));
        Call entrant = t.afegeix(trucada("5", STATE_RINGING, NUM));
        assertEquals(entrant, GestorTrucades.principal());
        // Si mana la que sona, l'avís en curs és el de la primera que no sona.
        assertEquals("En espera", text(avis(Avisos.ID_CURS), Notification.EXTRA_TEXT));
    }

    @Test
    public void nomPerOrdre() throws Exception {
        // Name precedence checked in turn: conference label over display name, contact name over
        // display name, display name over number, "Número ocult" for an empty number, else the
        // formatted number.
        Call conferencia = t.afegeix(trucada("1", STATE_ACTIVE, NUM)
                .setProperties(Call.Details.PROPERTY_CONFERENCE).setCallerDisplayName("Xarxa"));
        assertEquals("Conferència", GestorTrucades.nom(app, conferencia));
        Call xarxa = t.afegeix(trucada("2", STATE_ACTIVE, NUM).setCallerDisplayName("Xarxa"));
        assertEquals("Xarxa", GestorTrucades.nom(app, xarxa));
        Call contacte = t.afegeix(trucada("3", STATE_ACTIVE, NUM).setCallerDisplayName("Xarxa"));
        Agenda.Info info = new Agenda.Info();
        info.nom = "Anna";
        GestorTrucades.infos.put(contacte, info);
        assertEquals("Anna", GestorTrucades.nom(app, contacte));
        assertEquals("Número ocult", GestorTrucades.nom(app, t.afegeix(trucada("4", STATE_ACTIVE, ""))));
        assertEquals(FORMATAT, GestorTrucades.nom(app, t.afegeix(trucada("5", STATE_ACTIVE, NUM))));
    }

    @Test
    public void inicials() {
        // Initials come from the first and last words, skipping words that do not start with a
        // letter; no letter gives "#", and null gives an empty string.
        assertEquals("AP", TrucadaActivity.inicials(" anna maria puig "));
        assertEquals("A", TrucadaActivity.inicials("anna 2"));
        assertEquals("ÉZ", TrucadaActivity.inicials("émile zola"));
        assertEquals("#", TrucadaActivity.inicials("600 11 22 33"));
        assertEquals("", TrucadaActivity.inicials(null));
    }
}
