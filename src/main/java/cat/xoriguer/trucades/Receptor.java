package cat.xoriguer.trucades;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Call;

// Rep les accions dels botons de les notificacions.
public class Receptor extends BroadcastReceiver {

    static final String REBUTJA = "cat.xoriguer.trucades.REBUTJA";
    static final String PENJA = "cat.xoriguer.trucades.PENJA";

    @Override
    public void onReceive(Context context, Intent intent) {
        String accio = intent == null ? null : intent.getAction();
        try {
            if (REBUTJA.equals(accio)) {
                Call entrant = GestorTrucades.ambEstat(Call.STATE_RINGING);
                // Rejects without sending a text message.
                if (entrant != null) entrant.reject(false, null);
            } else if (PENJA.equals(accio)) {
                // Si la principal és l'entrant, es penja la primera trucada que
                // no ho és; si no n'hi ha cap, es penja la principal.
                Call principal = GestorTrucades.principal();
                // Hanging up from the ongoing notification must not end the call that is ringing.
                if (principal != null && GestorTrucades.estat(principal) == Call.STATE_RINGING) {
                    for (Call c : GestorTrucades.visibles()) {
                        if (GestorTrucades.estat(c) != Call.STATE_RINGING) {
                            c.disconnect();
                            return;
                        }
                    }
                }
                if (principal != null) principal.disconnect();
            }
        } catch (Exception ignorada) {
            // Un error no ha de trencar el receptor.
        }
        // Runs after every action, even after an error or an unknown action, so the notifications
        // follow the new call state.
        Avisos.actualitza(context);
    }
}
