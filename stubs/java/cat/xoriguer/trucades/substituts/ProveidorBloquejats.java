package cat.xoriguer.trucades.substituts;

import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.BlockedNumberContract.BlockedNumbers;

/**
 * Substitut del proveïdor de números bloquejats del dispositiu (autoritat
 * com.android.blockednumber), que Robolectric no té: una taula SQLite amb el número original, i
 * les crides de BlockedNumberContract.unblock i canCurrentUserBlockNumbers. Com el del sistema,
 * només hi pot accedir l'app de telèfon predeterminada; a les altres, SecurityException.
 */
public class ProveidorBloquejats extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The real provider also keeps an E.164 form of each number; this stub stores only the
        // original.
        db.execSQL("CREATE TABLE blocked (" + BlockedNumbers.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BlockedNumbers.COLUMN_ORIGINAL_NUMBER + " TEXT NOT NULL)");
        return true;
    }

    private void comprova() {
        RoleManager rm = getContext().getSystemService(RoleManager.class);
        // Unlike the system provider, which also admits the default SMS app, this stub accepts
        // only the dialer role.
        if (!rm.isRoleHeld(RoleManager.ROLE_DIALER)) throw new SecurityException("no és el telèfon predeterminat");
    }

    @Override
    public Cursor query(Uri uri, String[] columnes, String seleccio, String[] args, String ordre) {
        comprova();
        return db.query("blocked", columnes, seleccio, args, null, null, ordre);
    }

    @Override
    public Uri insert(Uri uri, ContentValues valors) {
        comprova();
        String numero = valors.getAsString(BlockedNumbers.COLUMN_ORIGINAL_NUMBER);
        if (numero == null || numero.isEmpty()) throw new IllegalArgumentException("Cal " + BlockedNumbers.COLUMN_ORIGINAL_NUMBER);
        return ContentUris.withAppendedId(BlockedNumbers.CONTENT_URI, db.insertOrThrow("blocked", null, valors));
    }

    @Override
    public int delete(Uri uri, String seleccio, String[] args) {
        comprova();
        return db.delete("blocked", seleccio, args);
    }

    @Override
    public int update(Uri uri, ContentValues valors, String seleccio, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return BlockedNumbers.CONTENT_TYPE;
    }

    @Override
    public Bundle call(String metode, String arg, Bundle extres) {
        Bundle r = new Bundle();
        if (BlockedNumberContract.METHOD_CAN_CURRENT_USER_BLOCK_NUMBERS.equals(metode)) {
            // Fixed true here; the system answer depends on the current user.
            r.putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, true);
        } else if (BlockedNumberContract.METHOD_UNBLOCK.equals(metode)) {
            // Matches only the exact original number; the system also matches the E.164 form.
            r.putInt(BlockedNumberContract.RES_NUM_ROWS_DELETED, delete(BlockedNumbers.CONTENT_URI,
                    BlockedNumbers.COLUMN_ORIGINAL_NUMBER + "=?", new String[]{arg}));
        } else {
            throw new IllegalArgumentException("mètode desconegut: " + metode);
        }
        return r;
    }
}
