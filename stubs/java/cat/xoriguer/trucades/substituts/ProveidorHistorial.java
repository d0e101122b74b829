package cat.xoriguer.trucades.substituts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;

/**
 * Substitut del proveïdor del registre de trucades del dispositiu (CallLog, autoritat call_log),
 * que Robolectric no té: una taula SQLite amb les columnes que fa servir l'app (número, nom desat,
 * tipus, data, durada, nova, llegida, compte i presentació), consultes amb el paràmetre limit, i
 * l'avís de canvi als observadors.
 */
public class ProveidorHistorial extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + Calls.NUMBER + " TEXT, "
                + Calls.CACHED_NAME + " TEXT, " + Calls.TYPE + " INTEGER, " + Calls.DATE + " INTEGER, "
                + Calls.DURATION + " INTEGER DEFAULT 0, " + Calls.NEW + " INTEGER DEFAULT 1, "
                + Calls.IS_READ + " INTEGER, " + Calls.PHONE_ACCOUNT_ID + " TEXT, "
                + Calls.NUMBER_PRESENTATION + " INTEGER DEFAULT " + Calls.PRESENTATION_ALLOWED + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columnes, String seleccio, String[] args, String ordre) {
        return db.query("calls", columnes, seleccio, args, null, null, ordre, uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues valors) {
        Uri nova = ContentUris.withAppendedId(Calls.CONTENT_URI, db.insert("calls", null, valors));
        canvi();
        return nova;
    }

    @Override
    public int update(Uri uri, ContentValues valors, String seleccio, String[] args) {
        int n = db.update("calls", valors, seleccio, args);
        canvi();
        return n;
    }

    @Override
    public int delete(Uri uri, String seleccio, String[] args) {
        int n = db.delete("calls", seleccio == null ? "1" : seleccio, args);
        canvi();
        return n;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return Calls.CONTENT_TYPE;
    }

    private void canvi() {
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
    }
}
