package cat.xoriguer.trucades.substituts;

import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Registra a Robolectric, amb les autoritats reals, els substituts dels proveïdors del dispositiu
 * que fa servir l'app (registre de trucades, números bloquejats, contactes), un sol cop per
 * dispositiu.
 */
public final class Proveidors {

    private Proveidors() {
    }

    public static void registra() {
        if (ShadowContentResolver.getProvider(CallLog.Calls.CONTENT_URI) != null) return;
        Robolectric.setupContentProvider(ProveidorHistorial.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ProveidorBloquejats.class, BlockedNumberContract.AUTHORITY);
        Robolectric.setupContentProvider(ProveidorContactes.class, ContactsContract.AUTHORITY);
    }
}
