package cat.xoriguer.trucades;

import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.text.TextUtils;

import java.util.List;

/**
 * Servei del sistema que rep les trucades: les desa a GestorTrucades,
 * actualitza els avisos i obre la pantalla de trucada quan cal.
 */
public class ServeiTrucades extends InCallService {

    /** Refresca avisos i oients quan una trucada canvia d'estat, de detalls
     *  o de vincles de conferència. */
    private final Call.Callback cb = new Call.Callback() {
        @Override public void onStateChanged(Call call, int estat) {
            if (estat == Call.STATE_DISCONNECTED) desaMotiu(call);
            refresca();
        }
        @Override public void onDetailsChanged(Call call, Call.Details details) { refresca(); }
        @Override public void onConferenceableCallsChanged(Call call, List<Call> llista) { refresca(); }
        @Override public void onChildrenChanged(Call call, List<Call> llista) { refresca(); }
        @Override public void onParentChanged(Call call, Call pare) { refresca(); }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        GestorTrucades.servei = this;
    }

    @Override
    public void onDestroy() {
        if (GestorTrucades.servei == this) GestorTrucades.servei = null;
        super.onDestroy();
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        try {
            if (!GestorTrucades.trucades.contains(call)) GestorTrucades.trucades.add(call);
            call.registerCallback(cb);
            GestorTrucades.darrerMotiu = null;
            int estat = GestorTrucades.estat(call);
            Avisos.actualitza(this);
            if (estat == Call.STATE_RINGING) {
                // Una trucada entrant només obre la pantalla si no es pot avisar.
                if (!Avisos.potAvisar(this)) obrePantalla(false);
            } else {
                obrePantalla(false);
            }
        } catch (Exception e) {
            obrePantalla(false);
        }
        GestorTrucades.avisa();
        TelefonPlugin.avisaCanvi();
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        try { call.unregisterCallback(cb); } catch (Exception ignorat) {}
        desaMotiu(call);
        GestorTrucades.trucades.remove(call);
        GestorTrucades.infos.remove(call);
        Avisos.actualitza(this);
        GestorTrucades.avisa();
        TelefonPlugin.avisaCanvi();
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audio) {
        GestorTrucades.audio = audio;
        GestorTrucades.avisa();
    }

    @Override
    public void onBringToForeground(boolean teclat) {
        obrePantalla(teclat);
    }

    private void refresca() {
        Avisos.actualitza(this);
        GestorTrucades.avisa();
        TelefonPlugin.avisaCanvi();
    }

    /** Quan es penja, guarda el motiu per mostrar-lo ("ocupat", "ningú respon", …). */
    private static void desaMotiu(Call call) {
        try {
            DisconnectCause dc = call.getDetails().getDisconnectCause();
            if (dc == null) return;
            CharSequence etiqueta = dc.getLabel();
            int codi = dc.getCode();
            // Codis que no volen dir res a l'usuari (penja normal)
            if (codi == DisconnectCause.LOCAL || codi == DisconnectCause.REMOTE
                    || codi == DisconnectCause.CANCELED || codi == DisconnectCause.MISSED
                    || codi == DisconnectCause.REJECTED) {
                GestorTrucades.darrerMotiu = null; // res per mostrar
                return;
            }
            if (!TextUtils.isEmpty(etiqueta)) GestorTrucades.darrerMotiu = etiqueta.toString();
        } catch (Exception ignorat) {}
    }

    /** Porta la pantalla de trucada a primer pla, opcionalment amb el teclat. */
    void obrePantalla(boolean teclat) {
        try {
            Intent i = new Intent(this, TrucadaActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            if (teclat) i.putExtra("teclat", true);
            startActivity(i);
        } catch (Exception ignorat) {}
    }
}
