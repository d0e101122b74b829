/*
 * Exercises the contact methods of the Telefon plugin under Robolectric. Each test builds raw
 * contacts and data rows directly through the ContentResolver with the fila, dada, foto and ajunta
 * helpers. It then calls plugin methods through the page opened in prepara and checks the JSON
 * they return or the rows left in the provider. Numbers are matched by Agenda.clau, so rows whose
 * numbers share a key collapse into one phone entry carrying several ids. The network country is
 * set to Spain before every test, and the static call lists in GestorTrucades are emptied before a
 * test drives the call screen.
 */
package cat.xoriguer.trucades;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telecom.Call;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import cat.xoriguer.trucades.substituts.Arrencada;
import cat.xoriguer.trucades.substituts.Pagina;
import cat.xoriguer.trucades.substituts.Telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactesTest {

    /**
     * Photo bytes used for every photo row and compared back byte for byte by the large-photo
     * call; built once for the class.
     */
    private static final byte[] FOTO = imatge();
    private Application app;
    private ContentResolver cr;

    /**
     * Encodes a blank 200×200 RGB image as PNG with ImageIO; any IO failure is rethrown unchecked,
     * so the static initialiser fails the whole class.
     */
    private static byte[] imatge() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", b);
            return b.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Page opened fresh before each test; every plugin call in this class goes through it.
     */
    private Pagina p;

    @Before
    public void prepara() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // The plugin's keys and display formats follow this country, so +34 is treated as the
        // local prefix; the expected strings below depend on it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("es");
        // Both contact permissions are granted here; the errors test revokes them to get the
        // permis code.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Opened after the permissions are set, with no starting intent.
        p = Pagina.obre(null);
    }

    // Una fila de compte nova (un contacte nou) amb un nom; en torna l'id.
    private long fila(String compte, String tipus, String nom) {
        ContentValues v = new ContentValues();
        // A null account name and type give a row with no account, which the edit-target test
        // finds to be a writable target.
        v.put(RawContacts.ACCOUNT_NAME, compte);
        v.put(RawContacts.ACCOUNT_TYPE, tipus);
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
        // The name goes in as a StructuredName row with no type and no super-primary flag; a null
        // name skips it, leaving a row that only serves to join another contact.
        if (nom != null) dada(raw, StructuredName.CONTENT_ITEM_TYPE, nom, null, 0);
        return raw;
    }

    /**
     * Inserts one data row for a raw contact and returns its data id: DATA1 holds the value, DATA2
     * the type (null for kinds without one), and IS_SUPER_PRIMARY the flag the contacts list uses
     * to pick which of two equal numbers to show.
     */
    private long dada(long raw, String mime, String valor, Integer tipus, int superPrimari) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mime);
        v.put(Data.DATA1, valor);
        v.put(Data.DATA2, tipus);
        v.put(Data.IS_SUPER_PRIMARY, superPrimari);
        return ContentUris.parseId(cr.insert(Data.CONTENT_URI, v));
    }

    /**
     * Attaches FOTO as the raw contact's photo row; the plugin then reports foto true and the call
     * screen shows the picture.
     */
    private void foto(long raw) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        v.put(Photo.PHOTO, FOTO);
        cr.insert(Data.CONTENT_URI, v);
    }

    /**
     * Maps a raw contact id to the aggregated contact id that the plugin methods take; the row is
     * assumed to exist, since the result of moveToFirst is not checked.
     */
    private long contacteDe(long raw) {
        try (Cursor c = cr.query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID},
                RawContacts._ID + "=?", new String[]{String.valueOf(raw)}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Writes an aggregation exception of TYPE_KEEP_TOGETHER so that both raw rows fall under one
     * contact; tests use it to build a contact spread over several accounts.
     */
    private void ajunta(long raw1, long raw2) {
        ContentValues v = new ContentValues();
        v.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        v.put(AggregationExceptions.RAW_CONTACT_ID1, raw1);
        v.put(AggregationExceptions.RAW_CONTACT_ID2, raw2);
        cr.update(AggregationExceptions.CONTENT_URI, v, null, null);
    }

    private JSONObject crida(String metode, JSONObject opcions) throws Exception {
        return p.crida("Telefon", metode, opcions);
    }

    /**
     * Unwraps the data object; a failed call has no data key, so getJSONObject throws and the test
     * fails instead of reading an error as data.
     */
    private JSONObject dades(String metode, JSONObject opcions) throws Exception {
        return crida(metode, opcions).getJSONObject("data");
    }

    private JSONObject fitxa(long id) throws Exception {
        return dades("contacte", new JSONObject().put("id", id));
    }

    /**
     * Collects one string field from each object, in order, so whole lists can be compared with
     * List.of.
     */
    private static List<String> valors(JSONArray llista, String clau) throws Exception {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < llista.length(); i++) r.add(llista.getJSONObject(i).getString(clau));
        return r;
    }

    // Job 13: tots els contactes, cada número un cop (per Agenda.clau), primer el super-primari.
    @Test
    public void contactes() throws Exception {
        long anna = fila(null, null, "Anna Puig");
        // The first and third numbers share the key 600112233, so they become one entry; the third
        // is super-primary and supplies both n and f.
        dada(anna, Phone.CONTENT_ITEM_TYPE, "600 11 22 33", Phone.TYPE_MOBILE, 0);
        dada(anna, Phone.CONTENT_ITEM_TYPE, "931234567", Phone.TYPE_HOME, 0);
        dada(anna, Phone.CONTENT_ITEM_TYPE, "+34600112233", Phone.TYPE_MOBILE, 1);
        fila(null, null, "Bernat");
        JSONArray llista = dades("contactes", new JSONObject()).getJSONArray("llista");
        assertEquals(List.of("Anna Puig", "Bernat"), valors(llista, "nom"));
        JSONArray tels = llista.getJSONObject(0).getJSONArray("tels");
        // Two entries remain out of three rows: the super-primary +34600112233 wins over 600 11 22
        // 33, and the home number follows.
        assertEquals(List.of("+34600112233", "931234567"), valors(tels, "n"));
        // f is the display form: +34 600 11 22 33 for the international number and 931 23 45 67
        // for the national one.
        assertEquals(List.of("+34 600 11 22 33", "931 23 45 67"), valors(tels, "f"));
        // A contact with no phone rows still appears, with an empty tels array.
        assertEquals(0, llista.getJSONObject(1).getJSONArray("tels").length());
    }

    // Job 14: la fitxa, la foto (la gran si es demana) i obrir una dada amb una altra app.
    @Test
    public void contacteFotoIObreDada() throws Exception {
        long raw = fila("anna@gmail.com", "com.google", "Anna");
        dada(raw, Phone.CONTENT_ITEM_TYPE, "600112233", Phone.TYPE_WORK, 0);
        dada(raw, Email.CONTENT_ITEM_TYPE, "anna@exemple.cat", Email.TYPE_WORK, 0);
        dada(raw, Organization.CONTENT_ITEM_TYPE, "Xoriguer", null, 0);
        dada(raw, Note.CONTENT_ITEM_TYPE, "Amiga", null, 0);
        // A second raw row under another account type and with no name; it carries the
        // app-specific row below.
        long xat = fila("600112233", "com.xat", null);
        ajunta(raw, xat);
        // A row with a custom mimetype from that app; its id is what obreDada opens later.
        long veu = dada(xat, "vnd.android.cursor.item/vnd.com.xat.voip.call", "600112233", null, 0);
        ContentValues v = new ContentValues();
        // DATA3 supplies the label that the fitxa shows as the action text.
        v.put(Data.DATA3, "Truca 600112233");
        cr.update(Data.CONTENT_URI, v, Data._ID + "=?", new String[]{String.valueOf(veu)});
        foto(raw);
        // The contact id is read after the join, so it covers both raw rows.
        long id = contacteDe(raw);

        JSONObject c = fitxa(id);
        assertEquals("Anna", c.getString("nom"));
        assertTrue(c.getBoolean("foto"));
        // TYPE_WORK is reported with the label Work under the default locale.
        assertEquals("Work", c.getJSONArray("tels").getJSONObject(0).getString("t"));
        assertEquals("anna@exemple.cat", c.getJSONArray("correus").getJSONObject(0).getString("e"));
        assertEquals("Xoriguer", c.getString("empresa"));
        assertEquals("Amiga", c.getString("nota"));
        // The first action of the first app comes from the custom row, with tipus veu.
        JSONObject accio = c.getJSONArray("apps").getJSONObject(0).getJSONArray("accions").getJSONObject(0);
        assertEquals("Truca 600112233", accio.getString("text"));
        assertEquals("veu", accio.getString("tipus"));
        // The account type of each of the two raw rows appears in comptes.
        assertEquals(List.of("com.google", "com.xat"), valors(c.getJSONArray("comptes"), "tipus"));

        // With gran true the stored bytes come back unchanged inside a JPEG data URL, so they must
        // equal FOTO in base64 exactly.
        String gran = dades("foto", new JSONObject().put("id", id).put("gran", true)).getString("url");
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(FOTO, Base64.NO_WRAP), gran);
        // Without gran, a different image comes back, still as a JPEG data URL, so the small
        // version is not the stored bytes.
        String petita = dades("foto", new JSONObject().put("id", id)).getString("url");
        assertTrue(petita.startsWith("data:image/jpeg;base64,") && !petita.equals(gran));

        // Opens the custom row with the mime the fitxa returned; the started intent carries that
        // data row's URI and the same mime.
        crida("obreDada", new JSONObject().put("id", veu).put("mime", accio.getString("mime")));
        Intent i = shadowOf(p.activitat).getNextStartedActivity();
        assertEquals(ContentUris.withAppendedId(Data.CONTENT_URI, veu), i.getData());
        assertEquals(accio.getString("mime"), i.getType());
    }

    // Job 9: la llengua triada la segueixen els tipus de telèfon de la fitxa i la pantalla de trucada;
    // buida, torna a seguir el sistema (aquí, el català).
    @Test
    @Config(qualifiers = "ca")
    public void posaLlengua() throws Exception {
        long raw = fila(null, null, "Anna");
        dada(raw, Phone.CONTENT_ITEM_TYPE, "600112233", Phone.TYPE_MOBILE, 0);
        // Setting es is stored, so Llengua.codi reads it back, and the phone type label switches
        // to the Spanish Móvil.
        crida("posaLlengua", new JSONObject().put("codi", "es"));
        assertEquals("es", Llengua.codi(app));
        assertEquals("Móvil", fitxa(contacteDe(raw)).getJSONArray("tels").getJSONObject(0).getString("t"));
        // The call lists are static and outlive a test, so they are emptied before adding the
        // ringing call that the screen shows.
        GestorTrucades.trucades.clear();
        GestorTrucades.infos.clear();
        // A ringing call gives the incoming screen with its reject and answer buttons.
        new Telecom().afegeix(Telecom.trucada("1", Call.STATE_RINGING, "600445566"));
        List<String> textos = pantalla();
        assertTrue(textos.toString(), textos.containsAll(List.of("Llamada entrante", "Rechazar", "Responder")));
        // An empty code drops the choice, so the next screen built follows the system locale set
        // by the Config qualifier.
        crida("posaLlengua", new JSONObject().put("codi", ""));
        textos = pantalla();
        assertTrue(textos.toString(), textos.containsAll(List.of("Trucada entrant", "Rebutja", "Respon")));
    }

    /**
     * Builds and sets up a fresh TrucadaActivity and gathers the texts in its view tree; a new
     * activity each time lets a language change show.
     */
    private static List<String> pantalla() {
        return Arrencada.textos(Robolectric.buildActivity(TrucadaActivity.class).setup().get().getWindow().getDecorView());
    }

    // Job 15: comptes escrivibles; un contacte nou en un compte, i una edició de tot.
    @Test
    public void comptesIDesa() throws Exception {
        fila("anna@gmail.com", "com.google", "X");
        fila("600112233", "com.whatsapp", "Y");
        fila("SIM1", "com.android.sim", "Z");
        JSONArray comptes = dades("comptes", new JSONObject()).getJSONArray("llista");
        // Only the com.google account is offered; the SIM and the messaging-app accounts are left
        // out.
        assertEquals(List.of("com.google"), valors(comptes, "tipus"));

        // A new contact with two numbers (one without a type, one home), one email, a company and
        // a photo as a data URL; the account object is passed back as the listing returned it.
        JSONObject nou = new JSONObject().put("nom", "Carme").put("compte", comptes.getJSONObject(0))
                .put("tels", new JSONArray().put(new JSONObject().put("n", "600112233"))
                        .put(new JSONObject().put("n", "931234567").put("tipus", Phone.TYPE_HOME)))
                .put("correus", new JSONArray().put(new JSONObject().put("e", "carme@exemple.cat")))
                .put("empresa", "Xoriguer").put("foto", "data:image/jpeg;base64," + Base64.encodeToString(FOTO, Base64.NO_WRAP));
        // desa without an id creates the contact and returns its new id.
        long id = dades("desa", nou).getLong("id");
        JSONObject c = fitxa(id);
        assertEquals("Carme", c.getString("nom"));
        // The new contact lives only in the chosen account.
        assertEquals(List.of("anna@gmail.com"), valors(c.getJSONArray("comptes"), "nom"));
        assertTrue(c.getBoolean("foto"));
        JSONArray tels = c.getJSONArray("tels");

        // The first phone object comes from the fitxa with its ids and gets a new number, while
        // the second entry has no ids. The email keeps its ids but changes type, and the empty
        // empresa and foto strings clear those fields.
        JSONObject edicio = new JSONObject().put("id", id).put("nom", "Carme Vidal").put("empresa", "")
                .put("nota", "Veïna").put("foto", "")
                .put("tels", new JSONArray().put(tels.getJSONObject(0).put("n", "600445566"))
                        .put(new JSONObject().put("n", "699000111")))
                .put("correus", new JSONArray().put(c.getJSONArray("correus").getJSONObject(0).put("tipus", Email.TYPE_WORK)));
        dades("desa", edicio);
        c = fitxa(id);
        assertEquals("Carme Vidal", c.getString("nom"));
        // The home number, left out of the edit, is gone; only the two numbers sent remain.
        assertEquals(List.of("600445566", "699000111"), valors(c.getJSONArray("tels"), "n"));
        assertEquals(Email.TYPE_WORK, c.getJSONArray("correus").getJSONObject(0).getInt("tipus"));
        assertEquals("", c.getString("empresa"));
        assertEquals("Veïna", c.getString("nota"));
        // The empty foto string removed the photo.
        assertFalse(c.getBoolean("foto"));
    }

    // Job 16: esborrar diu quins comptes encara el tenen; preferit.
    @Test
    public void esborraIFavorit() throws Exception {
        long raw = fila(null, null, "Anna");
        long id = contacteDe(raw);
        // Without si the call stars the contact; si false unstars it.
        crida("favorit", new JSONObject().put("id", id));
        assertTrue(fitxa(id).getBoolean("fav"));
        crida("favorit", new JSONObject().put("id", id).put("si", false));
        assertFalse(fitxa(id).getBoolean("fav"));

        // A com.xat raw row joined to the first, so the contact spans two accounts.
        ajunta(raw, fila("600112233", "com.xat", null));
        // With no sync adapter registered for com.xat, nothing is reported as remaining and the
        // contact no longer exists.
        JSONObject r = dades("esborra", new JSONObject().put("id", id));     // cap tipus de sincronització
        assertFalse(r.has("queden"));
        assertEquals("noexisteix", crida("contacte", new JSONObject().put("id", id)).getJSONObject("error").getString("code"));

        raw = fila(null, null, "Bernat");
        ajunta(raw, fila("600445566", "com.xat", null));
        // Once a contacts sync adapter for com.xat is registered, deleting reports that account
        // type under queden.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[]{
                new SyncAdapterType(ContactsContract.AUTHORITY, "com.xat", false, false)});
        r = dades("esborra", new JSONObject().put("id", contacteDe(raw)));
        assertEquals(List.of("com.xat"), valors(r.getJSONArray("queden"), "tipus"));
    }

    // Job 17: el selector de tons del sistema, i el to triat es desa.
    @Test
    public void triaTo() throws Exception {
        long id = contacteDe(fila(null, null, "Anna"));
        // envia returns the call id without waiting, because the answer only comes once the picker
        // returns a result.
        String crid = p.envia("Telefon", "triaTo", new JSONObject().put("id", id));
        Intent selector = null;
        // Polls up to 500 times, 10 ms apart, for the picker intent, letting the page drain with
        // rebuts on each turn; on timeout selector stays null and the next line fails.
        for (int i = 0; i < 500 && selector == null; i++) {
            p.rebuts("-");
            selector = shadowOf(p.activitat).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, selector.getAction());
        Uri to = Uri.parse("content://media/internal/audio/media/7");
        // Feeds back a picked URI as the system picker would.
        shadowOf(p.activitat).receiveResult(selector, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, to));
        // espera blocks for the pending answer; canviat reports the change, and the fitxa returns
        // the same to.
        JSONObject r = p.espera(crid).getJSONObject("data");
        assertTrue(r.getBoolean("canviat"));
        assertEquals(r.getString("to"), fitxa(id).getString("to"));
        // The picked URI is also written to the contact's CUSTOM_RINGTONE column.
        try (Cursor c = cr.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            c.moveToFirst();
            assertEquals(to.toString(), c.getString(0));
        }
    }

    /**
     * An unknown id answers noexisteix, a missing id answers with the message Sense id, and denied
     * contact permissions answer permis.
     */
    @Test
    public void errors() throws Exception {
        assertEquals("noexisteix", crida("contacte", new JSONObject().put("id", 99)).getJSONObject("error").getString("code"));
        assertEquals("noexisteix", crida("desa", new JSONObject().put("id", 99)).getJSONObject("error").getString("code"));
        assertEquals("Sense id", crida("triaTo", new JSONObject()).getJSONObject("error").getString("message"));
        assertEquals("Sense id", crida("esborra", new JSONObject()).getJSONObject("error").getString("message"));
        // Revokes what prepara granted; an id is passed so the missing-id error is not the one
        // reached.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        for (String m : new String[]{"contactes", "contacte", "desa"}) {
            assertEquals("permis", crida(m, new JSONObject().put("id", 1)).getJSONObject("error").getString("code"));
        }
    }

    // Regles: la clau dels números, i a quina fila de compte va una dada nova en editar.
    @Test
    public void clau() {
        // The +34 prefix and the spaces are stripped, leaving the nine digits.
        assertEquals("600112233", Agenda.clau("+34 600 11 22 33"));
        // Dashes vanish and the 0034 prefix drops like +34, so both forms share one key.
        assertEquals(Agenda.clau("600-112-233"), Agenda.clau("0034600112233"));
        // Short numbers stay as they are.
        assertEquals("112", Agenda.clau("112"));
        // null gives an empty key instead of throwing.
        assertEquals("", Agenda.clau(null));
    }

    /**
     * Returns the raw contact id that holds a data row, or -1 when the row is gone.
     */
    private long filaDe(long dada) {
        try (Cursor c = cr.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID}, Data._ID + "=?",
                new String[]{String.valueOf(dada)}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * Saves a list with only this number, so the previous number is removed; the first id of the
     * first entry is then the new row, whose raw contact is returned.
     */
    private long filaDelNumeroNou(long id, String numero) throws Exception {
        dades("desa", new JSONObject().put("id", id).put("tels", new JSONArray().put(new JSONObject().put("n", numero))));
        return filaDe(fitxa(id).getJSONArray("tels").getJSONObject(0).getJSONArray("ids").getLong(0));
    }

    @Test
    public void filaDeLEdicio() throws Exception {
        // The SIM and messaging-app rows are not writable targets; the SIM row is the first raw
        // row of the contact.
        long sim = fila("SIM1", "com.android.sim", "Anna");
        long xat = fila("600112233", "com.whatsapp", null);
        long id = contacteDe(sim);
        ajunta(sim, xat);
        assertEquals(sim, filaDelNumeroNou(id, "1"));             // cap d'escrivible: la primera
        long local = fila(null, null, null);
        ajunta(sim, local);
        assertEquals(local, filaDelNumeroNou(id, "2"));           // la primera escrivible
        long google = fila("anna@gmail.com", "com.google", null);
        ajunta(sim, google);
        assertEquals(google, filaDelNumeroNou(id, "3"));          // la de Google
    }

    // desaLlista: es reescriuen totes les files d'un valor, només si canvia, i la resta s'esborren;
    // desaUna: la primera fila amb valor.
    @Test
    public void desaLlistaIDesaUna() throws Exception {
        long a = fila(null, null, "Anna");
        long b = fila(null, null, null);
        ajunta(a, b);
        long id = contacteDe(a);
        // t1 and t2 sit in different raw rows but share the key 600112233, so the fitxa shows them
        // as one entry with two ids.
        long t1 = dada(a, Phone.CONTENT_ITEM_TYPE, "600112233", Phone.TYPE_MOBILE, 0);
        long t2 = dada(b, Phone.CONTENT_ITEM_TYPE, "+34600112233", Phone.TYPE_MOBILE, 0);
        // A home number that the edit below leaves out, so it should be deleted.
        dada(a, Phone.CONTENT_ITEM_TYPE, "931234567", Phone.TYPE_HOME, 0);
        // One note in each raw row; only the first row with a value is edited.
        long n1 = dada(a, Note.CONTENT_ITEM_TYPE, "u", null, 0);
        long n2 = dada(b, Note.CONTENT_ITEM_TYPE, "dos", null, 0);
        JSONObject tel = fitxa(id).getJSONArray("tels").getJSONObject(0);
        assertEquals(2, tel.getJSONArray("ids").length());
        // Sends the merged phone entry with its type changed to TYPE_WORK, plus a new note.
        dades("desa", new JSONObject().put("id", id).put("nom", "Anna").put("nota", "tres")
                .put("tels", new JSONArray().put(tel.put("tipus", Phone.TYPE_WORK))));
        // Reads the phone and note rows that are left, ordered by data id.
        try (Cursor c = cr.query(Data.CONTENT_URI, new String[]{Data._ID, Data.DATA1, Data.DATA2},
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?, ?)", new String[]{String.valueOf(id),
                        Phone.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE}, Data._ID)) {
            List<String> files = new ArrayList<>();
            while (c.moveToNext()) files.add(c.getLong(0) + " " + c.getString(1) + " " + c.getString(2));
            // Both rows of the merged entry are rewritten to the sent number 600112233 with type 3
            // (TYPE_WORK), so t2 loses its +34 form. The home row is deleted, note n1 becomes
            // tres, and n2 keeps dos.
            assertEquals(List.of(t1 + " 600112233 3", t2 + " 600112233 3", n1 + " tres null", n2 + " dos null"), files);
        }
        // Empresa a les dues files, amb altres contactes entremig: s'edita la que es mostra, i
        // buidar-la no en deixa cap.
        dada(a, Organization.CONTENT_ITEM_TYPE, "Xoriguer", null, 0);
        // Eight unrelated contacts are inserted between the two organization rows; the fitxa still
        // shows the first raw row's value.
        for (int i = 0; i < 8; i++) fila(null, null, "Altre");
        dada(b, Organization.CONTENT_ITEM_TYPE, "Falcó", null, 0);
        assertEquals("Xoriguer", fitxa(id).getString("empresa"));
        // The edit changes the value that is shown.
        dades("desa", new JSONObject().put("id", id).put("nom", "Anna").put("empresa", "Xoriguer SL"));
        assertEquals("Xoriguer SL", fitxa(id).getString("empresa"));
        // Emptying the company removes every organization row, so the fitxa shows an empty string
        // instead of the other row's value.
        dades("desa", new JSONObject().put("id", id).put("nom", "Anna").put("empresa", ""));
        assertEquals("", fitxa(id).getString("empresa"));
    }

    // Pantalla de trucada: nom, tipus del número i foto del contacte (Agenda.busca i Agenda.foto).
    @Test
    public void pantallaAmbElContacte() throws Exception {
        long raw = fila(null, null, "Anna Puig");
        // Stored with spaces, while the call arrives with +34; the two match through their shared
        // key.
        dada(raw, Phone.CONTENT_ITEM_TYPE, "600 11 22 33", Phone.TYPE_MOBILE, 0);
        foto(raw);
        // The static call lists are emptied so only this call is on screen.
        GestorTrucades.trucades.clear();
        GestorTrucades.infos.clear();
        new Telecom().afegeix(Telecom.trucada("1", Call.STATE_ACTIVE, "+34600112233"));
        List<String> textos = pantalla();
        // The screen shows the name, and the type label with the formatted number joined by a
        // middle dot.
        assertTrue(textos.toString(), textos.contains("Anna Puig") && textos.contains("Mobile · +34 600 11 22 33"));
        // With a photo present, the test expects no AP text on screen.
        assertFalse(textos.contains("AP"));
    }
}
