package cat.xoriguer.trucades.substituts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.TelecomManager;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cat.xoriguer.trucades.ServeiTrucades;

import static org.robolectric.Shadows.shadowOf;

/**
 * Substitut de Telecom, la part del sistema que lliga l'InCallService de l'app i li dona les
 * trucades: crea ServeiTrucades com ho fa Telecom i li parla per la seva interfície
 * (IInCallService): li dona l'adaptador de trucades, hi afegeix i actualitza trucades i li passa
 * l'estat d'àudio. Les ordres que l'app envia a les trucades per aquest adaptador (respondre,
 * rebutjar, penjar, espera, DTMF, conferència, compte triat...) només s'apunten a {@link #ordres},
 * com "rejectCall 1 true Ja arribo."; cap no canvia cap trucada.
 */
public final class Telecom {

    public final List<String> ordres = new CopyOnWriteArrayList<>();
    public final ServiceController<ServeiTrucades> controlador;
    private final IInCallService servei;

    public Telecom() throws Exception {
        Proveidors.registra();
        controlador = Robolectric.buildService(ServeiTrucades.class).create();
        servei = (IInCallService) controlador.get().onBind(new Intent(InCallService.SERVICE_INTERFACE));
        servei.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (o, metode, args) -> {
                    if (metode.getDeclaringClass() == Object.class) return metode.invoke(this, args);
                    if (metode.getName().equals("asBinder")) return null;
                    StringBuilder ordre = new StringBuilder(metode.getName());
                    if (args != null) for (Object a : args) ordre.append(' ').append(a);
                    ordres.add(ordre.toString());
                    return null;
                }));
        fet();
    }

    /** Una trucada com la dona Telecom, amb el número (buit: ocult) com a adreça tel:. */
    public static ParcelableCall.ParcelableCallBuilder trucada(String id, int estat, String numero) {
        boolean ocult = numero.isEmpty();
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(estat)
                .setHandle(ocult ? null : Uri.fromParts("tel", numero, null))
                .setHandlePresentation(ocult ? TelecomManager.PRESENTATION_RESTRICTED
                        : TelecomManager.PRESENTATION_ALLOWED)
                .setCapabilities(Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_SUPPORT_HOLD
                        | Call.Details.CAPABILITY_MUTE | Call.Details.CAPABILITY_RESPOND_VIA_TEXT)
                .setConnectTimeMillis(estat == Call.STATE_ACTIVE ? System.currentTimeMillis() : 0)
                .setCreationTimeMillis(System.currentTimeMillis())
                .setCallDirection(estat == Call.STATE_RINGING ? Call.Details.DIRECTION_INCOMING
                        : Call.Details.DIRECTION_OUTGOING)
                .setDisconnectCause(new DisconnectCause(DisconnectCause.UNKNOWN))
                .setConferenceableCallIds(new ArrayList<>()).setChildCallIds(new ArrayList<>())
                .setExtras(new Bundle()).setIntentExtras(new Bundle());
    }

    /** Afegeix una trucada al servei i la torna. */
    public Call afegeix(ParcelableCall.ParcelableCallBuilder trucada) throws Exception {
        servei.addCall(trucada.createParcelableCall());
        fet();
        List<Call> totes = controlador.get().getCalls();
        return totes.get(totes.size() - 1);
    }

    /** Canvia una trucada (estat, detalls, desconnexió); desconnectada, Telecom la treu. */
    public void actualitza(ParcelableCall.ParcelableCallBuilder trucada) throws Exception {
        servei.updateCall(trucada.createParcelableCall());
        fet();
    }

    public void audio(CallAudioState audio) throws Exception {
        servei.onCallAudioStateChanged(audio);
        fet();
    }

    public void primerPla(boolean teclat) throws Exception {
        servei.bringToForeground(teclat);
        fet();
    }

    private static void fet() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
