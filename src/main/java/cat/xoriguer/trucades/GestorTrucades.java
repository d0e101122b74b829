package cat.xoriguer.trucades;

import android.content.Context;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// Estat global de les trucades vives.
final class GestorTrucades {

    interface Escolta {
        void canvi();
    }

    // Trucades conegudes.
    static final List<Call> trucades = new CopyOnWriteArrayList<>();

    // Escoltes que s'avisen quan canvia qualsevol trucada.
    static final List<Escolta> escoltes = new CopyOnWriteArrayList<>();

    // Informació de contacte desada per trucada, per no tornar-la a buscar.
    static final Map<Call, Agenda.Info> infos = new HashMap<>();

    // Estat d'àudio global (micròfon i altaveu).
    static volatile CallAudioState audio;

    // El servei actiu, o null si no n'hi ha.
    static volatile ServeiTrucades servei;

    // Últim motiu de desconnexió.
    static volatile String darrerMotiu;

    private GestorTrucades() {
    }

    // Notifica a totes les escoltes que l'estat ha canviat.
    static void avisa() {
        for (Escolta e : escoltes) {
            try {
                e.canvi();
            } catch (Exception ignorada) {
                // Una escolta defectuosa no ha de trencar les altres.
            }
        }
    }

    static int estat(Call call) {
        try {
            return call.getState();
        } catch (Exception e) {
            // A call that throws counts as disconnected, so viva() and visibles() drop it.
            return Call.STATE_DISCONNECTED;
        }
    }

    static boolean viva(Call call) {
        return estat(call) != Call.STATE_DISCONNECTED;
    }

    // Trucades de primer nivell (les que no pengen d'una conferència) i vives.
    static List<Call> visibles() {
        List<Call> llista = new ArrayList<>();
        for (Call c : trucades) {
            try {
                // Calls inside a conference (with a parent) are left out; the conference itself is
                // listed.
                if (c.getParent() == null && viva(c)) llista.add(c);
            } catch (Exception ignorada) {
                // Una trucada que ja no respon: s'ignora.
            }
        }
        return llista;
    }

    // La trucada "en primer pla": la que s'ha d'atendre.
    static Call principal() {
        Call millor = null;
        // 99 is above every priority (at most 5), so any visible call gets chosen. On ties the
        // earliest in the list is kept.
        int millorPrioritat = 99;
        for (Call c : visibles()) {
            int p = prioritat(estat(c));
            if (p < millorPrioritat) {
                millorPrioritat = p;
                millor = c;
            }
        }
        return millor;
    }

    static Call ambEstat(int estat) {
        for (Call c : visibles()) {
            if (estat(c) == estat) return c;
        }
        return null;
    }

    // Una trucada visible diferent de la donada.
    static Call altra(Call principal) {
        for (Call c : visibles()) {
            // With a null argument this is simply the first visible call.
            if (c != principal) return c;
        }
        return null;
    }

    static boolean hiHaTrucades() {
        return !visibles().isEmpty();
    }

    // Àudio actual: el capturat dels callbacks, i si encara no n'hi ha cap,
    // el que reporta el servei.
    static CallAudioState audioActual() {
        // Each volatile field is read once, so the null check and the use see the same value.
        CallAudioState a = audio;
        ServeiTrucades s = servei;
        if (a == null && s != null) {
            try {
                a = s.getCallAudioState();
            } catch (Exception ignorada) {
                // El servei pot haver mort just ara: es continua amb el que hi hagi.
            }
        }
        return a;
    }

    // Número de la trucada, o buit si no n'hi ha.
    static String numero(Call call) {
        try {
            Uri h = call.getDetails().getHandle();
            if (h == null) return "";
            // For a handle such as "tel:+34600112233" this is the part after the scheme.
            String specific = h.getSchemeSpecificPart();
            return specific == null ? "" : specific;
        } catch (Exception e) {
            return "";
        }
    }

    static boolean amagat(Call call) {
        try {
            int presentacio = call.getDetails().getHandlePresentation();
            return presentacio == TelecomManager.PRESENTATION_RESTRICTED
                    || presentacio == TelecomManager.PRESENTATION_UNKNOWN
                    || presentacio == TelecomManager.PRESENTATION_PAYPHONE
                    || TextUtils.isEmpty(numero(call));
        } catch (Exception e) {
            // If the presentation can't be read, only an empty number counts as hidden.
            return TextUtils.isEmpty(numero(call));
        }
    }

    // Si la trucada és una conferència.
    static boolean esConferencia(Call call) {
        try {
            return call.getDetails().hasProperty(Call.Details.PROPERTY_CONFERENCE);
        } catch (Exception e) {
            return false;
        }
    }

    static Agenda.Info info(Context context, Call call) {
        // The result is cached per Call even when empty, so the agenda lookup and the caller-name
        // fallback run once per call.
        Agenda.Info info = infos.get(call);
        if (info == null) {
            info = Agenda.busca(context, numero(call));
            if (TextUtils.isEmpty(info.nom)) {
                // Sense contacte: es fa servir el nom que arriba amb la trucada, si n'hi ha.
                try {
                    String nom = call.getDetails().getCallerDisplayName();
                    if (!TextUtils.isEmpty(nom)) info.nom = nom;
                } catch (Exception ignorada) {
                    // Alguns proveïdors poden fallar; cau al número.
                }
            }
            infos.put(call, info);
        }
        return info;
    }

    static String nom(Context context, Call call) {
        // Name order: conference label, then contact or network-supplied caller name, then the
        // hidden-number label, then the number formatted for the device country.
        if (esConferencia(call)) {
            return context.getString(R.string.conferencia);
        }
        Agenda.Info info = info(context, call);
        if (!TextUtils.isEmpty(info.nom)) return info.nom;
        if (amagat(call)) return context.getString(R.string.numero_ocult);
        return Agenda.formata(numero(call), Agenda.pais(context));
    }

    static long connexio(Call call) {
        try {
            return call.getDetails().getConnectTimeMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean pot(Call call, int capability) {
        try {
            return call.getDetails().can(capability);
        } catch (Exception e) {
            return false;
        }
    }

    // Prioritat de la trucada "principal": com més baixa, més mana.
    private static int prioritat(int estat) {
        // Precedence: ringing, then choosing a SIM, then outgoing or connecting, then active, on
        // hold, and anything else last.
        switch (estat) {
            case Call.STATE_RINGING:
                return 0;
            case Call.STATE_NEW:
            case Call.STATE_DIALING:
            case Call.STATE_CONNECTING:
            case Call.STATE_PULLING_CALL:
                return 2;
            case Call.STATE_SELECT_PHONE_ACCOUNT:
                return 1;
            case Call.STATE_ACTIVE:
                return 3;
            case Call.STATE_HOLDING:
                return 4;
            default:
                return 5;
        }
    }
}
