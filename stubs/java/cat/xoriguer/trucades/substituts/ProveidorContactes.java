package cat.xoriguer.trucades.substituts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Substitut del proveïdor de contactes del dispositiu (autoritat com.android.contacts), que
 * Robolectric no té. SQLite, amb només el que fa servir l'app: contactes (preferit, to, i el nom i
 * la foto de les seves dades), files de compte (compte, esborrada), dades (mimetype, data1 a data6,
 * la foto, is_super_primary), les vistes Data i Phone que les ajunten, la cerca per número
 * (PhoneLookup), la foto d'un contacte (miniatura o gran), applyBatch amb referències enrere,
 * esborrar contactes i files de compte, i ajuntar dues files en un contacte (AggregationExceptions).
 * Cada fila de compte nova fa un contacte nou. Les files d'un compte de només lectura (el seu
 * adaptador de sincronització de contactes no puja canvis) no s'esborren.
 */
public class ProveidorContactes extends ContentProvider {

    private static final int CONTACTES = 1, CONTACTE = 2, FOTO = 3, FOTO_GRAN = 4, FILES = 5, FILA = 6,
            DADES = 7, TELEFONS = 8, CERCA = 9, AJUNTA = 10;
    private static final UriMatcher RUTES = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        RUTES.addURI(a, "contacts", CONTACTES);
        RUTES.addURI(a, "contacts/#", CONTACTE);
        RUTES.addURI(a, "contacts/#/photo", FOTO);
        RUTES.addURI(a, "contacts/#/display_photo", FOTO_GRAN);
        RUTES.addURI(a, "raw_contacts", FILES);
        RUTES.addURI(a, "raw_contacts/#", FILA);
        RUTES.addURI(a, "data", DADES);
        RUTES.addURI(a, "data/phones", TELEFONS);
        RUTES.addURI(a, "phone_lookup/*", CERCA);
        RUTES.addURI(a, "aggregation_exceptions", AJUNTA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0, "
                + "custom_ringtone TEXT, times_contacted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE dades (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
                + "mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, "
                + "data15 BLOB, gran BLOB, is_primary INTEGER NOT NULL DEFAULT 0, "
                + "is_super_primary INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE VIEW data AS SELECT d.*, r.contact_id, r.account_name, r.account_type "
                + "FROM dades d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
        // The real provider also falls back to other data kinds, such as nickname, phone or email,
        // for the display name; here only the first structured name counts.
        db.execSQL("CREATE VIEW vcontacts AS SELECT c.*, (SELECT data1 FROM data WHERE contact_id = c._id AND "
                + "mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY _id LIMIT 1) AS display_name, "
                + "(SELECT '" + Contacts.CONTENT_URI + "/' || c._id || '/photo' FROM data WHERE contact_id = c._id "
                + "AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' LIMIT 1) AS photo_thumb_uri FROM contacts c "
                + "WHERE EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = c._id AND deleted = 0)");
        return true;
    }

    // Afegeix una condició amb el seu valor a una selecció.
    private static String junta(String condicio, String seleccio) {
        return seleccio == null ? condicio : condicio + " AND (" + seleccio + ")";
    }

    private static String[] primer(String valor, String[] args) {
        String[] r = new String[1 + (args == null ? 0 : args.length)];
        r[0] = valor;
        if (args != null) System.arraycopy(args, 0, r, 1, args.length);
        return r;
    }

    @Override
    public Cursor query(Uri uri, String[] columnes, String seleccio, String[] args, String ordre) {
        switch (RUTES.match(uri)) {
            case CONTACTE:
                return db.query("vcontacts", columnes, junta("_id = ?", seleccio),
                        primer(uri.getLastPathSegment(), args), null, null, ordre);
            case CONTACTES:
                return db.query("vcontacts", columnes, seleccio, args, null, null, ordre);
            case FILES:
                return db.query("raw_contacts", columnes, seleccio, args, null, null, ordre);
            case DADES:
                return db.query("data", columnes, seleccio, args, null, null, ordre);
            case TELEFONS:
                return db.query("data", columnes, junta("mimetype = ?", seleccio),
                        primer(Phone.CONTENT_ITEM_TYPE, args), null, null, ordre);
            case FOTO:
                return db.query("data", columnes, "contact_id = ? AND mimetype = ?", new String[]{
                        uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE}, null, null, "is_super_primary DESC", "1");
            case CERCA:
                return cerca(uri.getLastPathSegment(), columnes);
            default:
                throw new IllegalArgumentException("URI desconegut: " + uri);
        }
    }

    // Els contactes amb un telèfon que és el mateix número (PhoneLookup).
    private Cursor cerca(String numero, String[] columnes) {
        String[] cols = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.TYPE,
                ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.NUMBER};
        MatrixCursor r = new MatrixCursor(columnes == null ? cols : columnes);
        try (Cursor c = db.rawQuery("SELECT d.contact_id, v.display_name, v.photo_thumb_uri, d.data2, d.data3, d.data1 "
                + "FROM data d JOIN vcontacts v ON v._id = d.contact_id WHERE d.mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(numero, c.getString(5))) continue;
                MatrixCursor.RowBuilder fila = r.newRow();
                for (int i = 0; i < cols.length; i++) fila.add(cols[i], c.getString(i));
            }
        }
        return r;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valors) {
        Uri nova;
        switch (RUTES.match(uri)) {
            case FILES: {
                ContentValues v = new ContentValues(valors);
                // Every new raw contact gets its own contact; the real provider aggregates
                // matching raw contacts automatically.
                v.put("contact_id", db.insert("contacts", "custom_ringtone", new ContentValues()));
                nova = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, v));
                break;
            }
            case DADES:
                nova = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("dades", null, foto(valors)));
                break;
            default:
                throw new IllegalArgumentException("URI desconegut: " + uri);
        }
        canvi();
        return nova;
    }

    // Una foto es desa gran i, com a data15, en miniatura de 96 px.
    private static ContentValues foto(ContentValues valors) {
        byte[] gran = valors.getAsByteArray(Photo.PHOTO);
        if (gran == null) return valors;
        ContentValues v = new ContentValues(valors);
        v.put("gran", gran);
        Bitmap b = BitmapFactory.decodeByteArray(gran, 0, gran.length);
        if (b != null) {
            ByteArrayOutputStream mini = new ByteArrayOutputStream();
            Bitmap.createScaledBitmap(b, 96, 96, true).compress(Bitmap.CompressFormat.JPEG, 90, mini);
            v.put(Photo.PHOTO, mini.toByteArray());
        }
        return v;
    }

    @Override
    public int update(Uri uri, ContentValues valors, String seleccio, String[] args) {
        int n;
        switch (RUTES.match(uri)) {
            case CONTACTE:
                n = db.update("contacts", valors, junta("_id = ?", seleccio), primer(uri.getLastPathSegment(), args));
                break;
            case CONTACTES:
                n = db.update("contacts", valors, seleccio, args);
                break;
            case DADES:
                n = db.update("dades", foto(valors), seleccio, args);
                break;
            case AJUNTA:
                n = ajunta(valors);
                break;
            default:
                throw new IllegalArgumentException("URI desconegut: " + uri);
        }
        canvi();
        return n;
    }

    // TYPE_KEEP_TOGETHER: la segona fila passa al contacte de la primera.
    private int ajunta(ContentValues valors) {
        // TYPE_KEEP_SEPARATE and TYPE_AUTOMATIC are ignored here, unlike the real provider. The
        // emptied contact row is not deleted; vcontacts only hides it.
        if (valors.getAsInteger(AggregationExceptions.TYPE) != AggregationExceptions.TYPE_KEEP_TOGETHER) return 0;
        ContentValues v = new ContentValues();
        try (Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?",
                new String[]{valors.getAsString(AggregationExceptions.RAW_CONTACT_ID1)})) {
            if (!c.moveToFirst()) return 0;
            v.put("contact_id", c.getLong(0));
        }
        return db.update("raw_contacts", v, "_id = ?", new String[]{valors.getAsString(AggregationExceptions.RAW_CONTACT_ID2)});
    }

    @Override
    public int delete(Uri uri, String seleccio, String[] args) {
        int n;
        switch (RUTES.match(uri)) {
            case CONTACTE:
                // The selection and its arguments are ignored for CONTACTE and FILA.
                n = Math.min(1, esborraFiles("contact_id = ?", uri.getLastPathSegment()));
                break;
            case FILA:
                n = esborraFiles("_id = ?", uri.getLastPathSegment());
                break;
            case DADES:
                n = db.delete("dades", seleccio, args);
                break;
            default:
                throw new IllegalArgumentException("URI desconegut: " + uri);
        }
        canvi();
        return n;
    }

    // Marca com a esborrades les files de compte, menys les dels comptes de només lectura.
    private int esborraFiles(String condicio, String valor) {
        int n = 0;
        try (Cursor c = db.query("raw_contacts", new String[]{"_id", "account_type"},
                condicio + " AND deleted = 0", new String[]{valor}, null, null, null)) {
            while (c.moveToNext()) {
                if (nomesLectura(c.getString(1))) continue;
                ContentValues v = new ContentValues();
                v.put("deleted", 1);
                // Rows are always only marked deleted, even when the real provider would remove
                // them outright because the caller is a sync adapter.
                n += db.update("raw_contacts", v, "_id = ?", new String[]{c.getString(0)});
            }
        }
        return n;
    }

    // Sense tipus de sincronització registrats (Robolectric respon null) no hi ha cap compte de només lectura.
    private static boolean nomesLectura(String tipus) {
        SyncAdapterType[] tipusSync = ContentResolver.getSyncAdapterTypes();
        if (tipusSync == null) return false;
        for (SyncAdapterType s : tipusSync) {
            if (ContactsContract.AUTHORITY.equals(s.authority) && s.accountType.equals(tipus)
                    && !s.supportsUploading()) return true;
        }
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The thumbnail URI contacts/#/photo is served here only through query, not as a file,
        // unlike the real provider.
        if (RUTES.match(uri) != FOTO_GRAN) throw new FileNotFoundException(uri.toString());
        try (Cursor c = db.query("data", new String[]{"gran"}, "contact_id = ? AND mimetype = ?", new String[]{
                uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE}, null, null, "is_super_primary DESC", "1")) {
            if (!c.moveToFirst() || c.isNull(0)) throw new FileNotFoundException(uri.toString());
            File f = new File(getContext().getCacheDir(), "foto-" + uri.getPathSegments().get(1));
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write(c.getBlob(0));
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the real provider returns a MIME type for each URI it knows.
        return null;
    }

    private void canvi() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }
}
