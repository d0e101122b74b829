package cat.xoriguer.trucades;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Locale;

// Consulta de l'agenda a través del ContentResolver, en local al dispositiu.
final class Agenda {

    static final class Info {
        String nom;
        String foto;
        String etiqueta;
        /**
         * -1 means no contact was found. foto() returns null for it without querying.
         */
        long contacte = -1;
    }

    private Agenda() {
    }

    static boolean pot(Context context, String permis) {
        return context.checkSelfPermission(permis) == PackageManager.PERMISSION_GRANTED;
    }

    static ContentResolver cr(Context context) {
        return context.getContentResolver();
    }

    // Busca el contacte pel número. En cas d'error o sense permís retorna buit.
    static Info busca(Context context, String numero) {
        Info info = new Info();
        // Always returns an Info, never null. With no number or no contacts permission every field
        // stays empty and contacte stays -1.
        if (TextUtils.isEmpty(numero) || !pot(context, Manifest.permission.READ_CONTACTS)) return info;
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero));
        String[] projeccio = new String[]{
                PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME,
                PhoneLookup.PHOTO_THUMBNAIL_URI,
                PhoneLookup.TYPE,
                PhoneLookup.LABEL
        };
        // The column indexes read below follow the order of projeccio, so reorder both together.
        try (Cursor c = cr(context).query(uri, projeccio, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                info.contacte = c.getLong(0);
                info.nom = c.getString(1);
                info.foto = c.getString(2);
                try {
                    CharSequence etiqueta = Phone.getTypeLabel(context.getResources(),
                            c.getInt(3), c.getString(4));
                    info.etiqueta = etiqueta == null ? null : etiqueta.toString();
                } catch (Exception ignorada) {
                    // L'etiqueta del tipus és opcional.
                }
            }
        } catch (Exception ignorada) {
            // Sense permís o fallada de consulta: es treballa amb el número.
        }
        return info;
    }

    // Foto del contacte (en alta resolució si es demana gran). Pot ser null.
    static Bitmap foto(Context context, long contacte, boolean gran) {
        if (contacte < 0 || !pot(context, Manifest.permission.READ_CONTACTS)) return null;
        try {
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contacte);
            // With gran the full-size display photo is preferred where one exists; otherwise the
            // thumbnail is returned.
            try (InputStream flux = Contacts.openContactPhotoInputStream(cr(context), uri, gran)) {
                if (flux == null) return null;
                return BitmapFactory.decodeStream(flux);
            }
        } catch (Exception ignorada) {
            return null;
        }
    }

    // Codi de país (ISO) del dispositiu, per formatar números.
    static String pais(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // The network country is tried first and the SIM country only if the network gives
                // none. Both are uppercased, since TelephonyManager reports them in lowercase.
                String iso = tm.getNetworkCountryIso();
                if (TextUtils.isEmpty(iso)) iso = tm.getSimCountryIso();
                if (!TextUtils.isEmpty(iso)) return iso.toUpperCase(Locale.ROOT);
            }
        } catch (Exception ignorada) {
            // Sense telefonia: es recorre a la regió del sistema.
        }
        String local = Locale.getDefault().getCountry();
        // Without telephony or a system region, "ES" is used.
        return TextUtils.isEmpty(local) ? "ES" : local;
    }

    // Formata un número a l'estil local. Si no el sap reconèixer, el retorna tal qual.
    static String formata(String numero, String pais) {
        if (!TextUtils.isEmpty(numero)) {
            try {
                String formatat = PhoneNumberUtils.formatNumber(numero, pais);
                // A null or empty result means the number couldn't be formatted, so the raw number
                // is returned.
                if (!TextUtils.isEmpty(formatat)) return formatat;
            } catch (Exception ignorada) {
                // El format és cosmètic; mai ha de trencar el flux.
            }
        }
        return numero;
    }

    // El sufix de 9 xifres serveix per comparar números ben escrits de maneres
    // diferents (amb o sense espais ni prefix de país).
    static String clau(String numero) {
        if (numero == null) return "";
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < numero.length(); i++) {
            char c = numero.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        // Keeps only the last nine digits: "+34 600 11 22 33" gives "34600112233" and then
        // "600112233", the same key as "600 112 233". Shorter numbers are kept whole, and null
        // gives an empty key.
        if (digits.length() > 9) digits.delete(0, digits.length() - 9);
        return digits.toString();
    }
}
