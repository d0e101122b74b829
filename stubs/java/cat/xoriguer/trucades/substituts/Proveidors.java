package cat.xoriguer.trucades.substituts;

import android.content.ContentProvider;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Registra a Robolectric, amb les autoritats reals, els substituts dels proveïdors del dispositiu
 * que fa servir l'app (registre de trucades, números bloquejats, contactes), un sol cop per
 * dispositiu.
 */
public final class Proveidors {

    private static final List<ContentProvider> oberts = new ArrayList<>();

    private Proveidors() {
    }

    public static void registra() {
        if (ShadowContentResolver.getProvider(CallLog.Calls.CONTENT_URI) != null) return;
        // Els d'un dispositiu anterior (un test anterior) ja no hi són: es tanquen.
        for (ContentProvider p : oberts) p.shutdown();
        oberts.clear();
        oberts.add(Robolectric.setupContentProvider(ProveidorHistorial.class, CallLog.AUTHORITY));
        oberts.add(Robolectric.setupContentProvider(ProveidorBloquejats.class, BlockedNumberContract.AUTHORITY));
        oberts.add(Robolectric.setupContentProvider(ProveidorContactes.class, ContactsContract.AUTHORITY));
    }
}
