/*
 * Exposes Android telephony to a Capacitor web layer: dialer role and permission status, placing
 * calls, reading and editing contacts, the call log and blocked numbers, each reached through a
 * @PluginMethod that resolves or rejects its PluginCall. Most provider queries and writes are
 * queued on the single-thread executor feina, so they run one at a time in the order the web asks
 * for them and resolve from that thread. The live instance is published in a static field so the
 * static entry points avisaCanvi and desaIntent can push events, and a launch intent is parked in
 * a static slot that the web drains with pendent. Content observers on the call log and contacts,
 * debounced on a main-thread Handler, turn provider changes into "historial" and "contactes"
 * events. The sims map caches phone-account handles under clauSim keys: llistaSims fills it and
 * truca and bustia read it.
 */
package cat.xoriguer.trucades;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pont JavaScript-Android per al telèfon.
 */
@CapacitorPlugin(
        name = "Telefon",
        permissions = {
                @Permission(alias = "telefon", strings = {
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.WRITE_CALL_LOG
                }),
                @Permission(alias = "contactes", strings = {
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                }),
                @Permission(alias = "avisos", strings = {
                        Manifest.permission.POST_NOTIFICATIONS
                })
        }
)
public class TelefonPlugin extends Plugin {

    /** Instància viva del plugin (per empènyer esdeveniments a la web). */
    private static volatile TelefonPlugin instancia;

    // A single worker thread: tasks submitted here run one after another in submission order, so
    // two contact edits from the web never interleave, and those calls are resolved from this
    // thread. handleOnDestroy shuts it down, after which execute throws
    // RejectedExecutionException.
    private final ExecutorService feina = Executors.newSingleThreadExecutor();
    // Bound to the main looper: the content observers deliver onChange here and the debounce
    // runnables are posted here, so removeCallbacks and postDelayed always act on the same queue.
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Intenció pendent d'entregar (p. ex. obertura {@code tel:} o botó de trucada). */
    private static JSObject pendent;

    /** Comptes de trucada per clau de SIM. */
    private final Map<String, PhoneAccountHandle> sims = new HashMap<>();

    /** Ja s'observen el registre de trucades i els contactes. */
    private boolean observant;
    /** Observadors registrats, que es treuen en destruir el plugin. */
    private ContentObserver obsHistorial, obsContactes;
    /** Avisos a la web de canvis a l'historial i als contactes. */
    private final Runnable avisaHistorial = () -> notifyListeners("historial", new JSObject());
    // Each debounce runnable is one fixed instance, which is what lets removeCallbacks in the
    // observers cancel an earlier post before queuing a new one.
    private final Runnable avisaContactes = () -> notifyListeners("contactes", new JSObject());

    // Publishes this instance for the static entry points first, then calls Avisos.canals, then
    // tries to start the observers; observa returns silently while permissions are missing and is
    // retried on resume and after permisos.
    @Override
    public void load() {
        instancia = this;
        Avisos.canals(getContext());
        observa();
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the static reference only if it still points to this instance, so a newer plugin
        // instance that loaded in the meantime keeps receiving events.
        if (instancia == this) {
            instancia = null;
        }
        // The null checks cover the case where permissions never allowed an observer to be
        // registered.
        ContentResolver cr = getContext().getContentResolver();
        if (obsHistorial != null) cr.unregisterContentObserver(obsHistorial);
        if (obsContactes != null) cr.unregisterContentObserver(obsContactes);
        // shutdown lets tasks already queued finish but refuses new ones.
        feina.shutdown();
        super.handleOnDestroy();
    }

    @Override
    protected void handleOnResume() {
        // Re-runs observa so permissions granted in system settings while the app was in the
        // background start the observers without a restart, then tells the web with a "represa"
        // event.
        super.handleOnResume();
        observa();
        notifyListeners("represa", new JSObject());
    }

    /** Vigila el registre de trucades i els contactes (una sola vegada i amb permís). */
    private void observa() {
        // observant becomes true only once the contacts observer is in place, so until both
        // permissions are held every call goes through the checks again.
        if (observant) return;
        try {
            ContentResolver cr = getContext().getContentResolver();
            // Without READ_CALL_LOG nothing is registered and observant stays false; the next
            // resume or permission callback retries.
            if (!Agenda.pot(getContext(), Manifest.permission.READ_CALL_LOG)) return;
            // The call log observer is registered once, even while contacts are still missing.
            if (obsHistorial == null) cr.registerContentObserver(CallLog.Calls.CONTENT_URI, true,
                    obsHistorial = new ContentObserver(handler) {
                @Override
                public void onChange(boolean canviat) {
                    // Debounce: cancelling the pending runnable before reposting delays the
                    // "historial" event to 700 ms after the last change. Three changes at 0, 200
                    // and 400 ms give one event at 1100 ms instead of three.
                    handler.removeCallbacks(avisaHistorial);
                    handler.postDelayed(avisaHistorial, 700);
                }
            });
            // Els canvis de contactes s'agrupen amb una espera més llarga.
            if (Agenda.pot(getContext(), Manifest.permission.READ_CONTACTS)) {
                // Registered without a null check; the observant flag set right after is what
                // keeps this observer from being registered a second time.
                cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                        obsContactes = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean canviat) {
                        handler.removeCallbacks(avisaContactes);
                        // Same debounce with 2500 ms: a sync that touches contacts every second
                        // keeps pushing the event back and emits one "contactes" event 2.5 s after
                        // it goes quiet.
                        handler.postDelayed(avisaContactes, 2500);
                    }
                });
                // Set only here; when the contacts permission is missing the call log observer is
                // already registered (obsHistorial non-null), so later calls only retry the
                // contacts part.
                observant = true;
            }
        } catch (Exception ignorat) {}
    }

    /** Les trucades en curs han canviat: avisa la web. */
    static void avisaCanvi() {
        // Reads the volatile field once into a local so a concurrent handleOnDestroy that nulls it
        // cannot cause a null dereference between the check and the use.
        TelefonPlugin p = instancia;
        if (p == null) return;
        try {
            JSObject dades = new JSObject();
            // The payload carries only the current GestorTrucades.hiHaTrucades() value; there is
            // no PluginCall here to reject, so failures are swallowed.
            dades.put("enCurs", GestorTrucades.hiHaTrucades());
            p.notifyListeners("trucades", dades);
        } catch (Exception ignorat) {}
    }

    /** Anota un `tel:` o un botó de trucada entrant com a intenció pendent. */
    static void desaIntent(Intent i) {
        if (i == null) return;
        String accio = i.getAction();
        JSObject dades = null;
        // The "afegeix" extra wins over the action; removing it makes a second pass over the same
        // Intent fall through to the action checks instead of reopening the empty dialpad.
        if (i.getBooleanExtra("afegeix", false)) {
            // Petició d'afegir: obre el teclat buit.
            dades = new JSObject();
            dades.put("teclat", true);
            dades.put("numero", "");
            i.removeExtra("afegeix");
        } else if (Intent.ACTION_DIAL.equals(accio) || Intent.ACTION_VIEW.equals(accio)
                || Intent.ACTION_CALL_BUTTON.equals(accio)) {
            // Marcar o veure un número: teclat amb el número; el botó de trucada obre els recents.
            dades = new JSObject();
            String num = "";
            Uri data = i.getData();
            // Only a tel: URI yields a number; getSchemeSpecificPart returns it decoded, so
            // tel:%2B34600111222 gives +34600111222. Any other data, or none, leaves the number
            // empty.
            if (data != null && "tel".equalsIgnoreCase(data.getScheme())) {
                num = data.getSchemeSpecificPart();
            }
            dades.put("numero", num == null ? "" : num);
            // The two flags are exclusive: ACTION_CALL_BUTTON gives teclat false and recents true,
            // while ACTION_DIAL and ACTION_VIEW give teclat true and recents false.
            dades.put("teclat", !Intent.ACTION_CALL_BUTTON.equals(accio));
            dades.put("recents", Intent.ACTION_CALL_BUTTON.equals(accio));
        }
        // Intents that match neither branch, such as a plain launcher start, leave any earlier
        // pending entry untouched and the intent unchanged.
        if (dades == null) return;
        // Neutralitza l'intent perquè no es repeteixi en recrear l'activitat.
        i.setAction(Intent.ACTION_MAIN);
        i.setData(null);
        // Timestamp read by pendent(), which drops entries older than 20 seconds.
        dades.put("t", System.currentTimeMillis());
        // The class lock pairs with the read-and-clear in pendent(), so an entry is handed out at
        // most once.
        synchronized (TelefonPlugin.class) {
            pendent = dades;
        }
        TelefonPlugin p = instancia;
        // When the plugin is loaded the web also gets a live "marca" event with the same data; the
        // stored copy covers a web layer that starts later and asks with pendent().
        if (p != null) p.notifyListeners("marca", dades);
    }

    // ---- Intencions pendents --------------------------------------------------------------

    @PluginMethod
    public void pendent(final PluginCall call) {
        // Take-and-clear under the class lock: a second call right after returns an empty object.
        JSObject p;
        synchronized (TelefonPlugin.class) {
            p = pendent;
            pendent = null;
        }
        // Stale entries are discarded: stored at t=1000 and read at 21500 gives 20500 ms, over the
        // 20000 ms limit, so the web receives an empty object. An entry without t counts as 0 and
        // is always stale.
        if (p != null && System.currentTimeMillis() - p.optLong("t", 0) > 20000) p = null;
        call.resolve(p == null ? new JSObject() : p);
    }

    // ---- Estat i configuració -------------------------------------------------------------

    private TelecomManager tm() {
        return (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
    }

    // From Android Q the dialer role held by this app decides; before Q the package name is
    // compared with TelecomManager's default dialer. Any failure, including a null service,
    // reports false.
    private boolean esPredeterminat() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = getContext().getSystemService(RoleManager.class);
                return rm != null && rm.isRoleHeld(RoleManager.ROLE_DIALER);
            }
            TelecomManager tm = tm();
            return tm != null && getContext().getPackageName().equals(tm.getDefaultDialerPackage());
        } catch (Exception e) {
            return false;
        }
    }

    /** Clau estable d'una SIM (id del component + id del compte). */
    private static String clauSim(PhoneAccountHandle ph) {
        // The account id alone is not the key; joining it to the flattened component name with "|"
        // keeps accounts of two different services distinct even when they share an id. The same
        // string is sent to the web as the SIM id and looked up again in truca.
        return ph.getComponentName().flattenToString() + "|" + ph.getId();
    }

    /** Llista de SIMs amb què es pot trucar; buida sense permís. */
    private JSArray llistaSims() {
        JSArray llista = new JSArray();
        // Cleared on every listing so the map only holds the handles of the last listing; without
        // READ_PHONE_STATE it stays empty.
        sims.clear();
        if (!Agenda.pot(getContext(), Manifest.permission.READ_PHONE_STATE)) return llista;
        try {
            TelecomManager tm = tm();
            // n numbers the accounts from 1 in the order TelecomManager returns them and names
            // unlabelled ones; with two accounts where the second has no label, the names are the
            // first label and "SIM 2".
            int n = 1;
            for (PhoneAccountHandle ph : tm.getCallCapablePhoneAccounts()) {
                PhoneAccount acc = tm.getPhoneAccount(ph);
                String etiqueta = (acc != null && !TextUtils.isEmpty(acc.getLabel()))
                        ? acc.getLabel().toString() : ("SIM " + n);
                String clau = clauSim(ph);
                sims.put(clau, ph);
                JSObject sim = new JSObject();
                sim.put("id", clau);
                sim.put("compte", ph.getId());
                sim.put("nom", etiqueta);
                sim.put("n", n);
                llista.put(sim);
                n++;
            }
        } catch (Exception ignorat) {}
        // After a failure partway through, both the returned list and sims keep the entries added
        // before it.
        return llista;
    }

    @PluginMethod
    public void estat(final PluginCall call) {
        // Builds one snapshot for the web: default-dialer state, permission groups, SIMs, blocking
        // support, whether a call is in progress and device data. permisosFets also resolves
        // through this method.
        Context ctx = getContext();
        JSObject estat = new JSObject();
        estat.put("predeterminat", esPredeterminat());
        // Before Q there is no RoleManager, so the role is reported available and predeterminat
        // uses the older change-default-dialer intent.
        boolean rolDisp = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager rm = ctx.getSystemService(RoleManager.class);
                rolDisp = rm != null && rm.isRoleAvailable(RoleManager.ROLE_DIALER);
            } catch (Exception e) {
                rolDisp = false;
            }
        }
        estat.put("rolDisponible", rolDisp);

        JSObject perm = new JSObject();
        // Each permission group is true only when every permission in it is held, matching the
        // aliases declared in @CapacitorPlugin.
        perm.put("telefon", Agenda.pot(ctx, Manifest.permission.CALL_PHONE)
                && Agenda.pot(ctx, Manifest.permission.READ_PHONE_STATE)
                && Agenda.pot(ctx, Manifest.permission.READ_CALL_LOG)
                && Agenda.pot(ctx, Manifest.permission.WRITE_CALL_LOG));
        perm.put("contactes", Agenda.pot(ctx, Manifest.permission.READ_CONTACTS)
                && Agenda.pot(ctx, Manifest.permission.WRITE_CONTACTS));
        // Stays false if the check throws.
        boolean notis = false;
        try {
            notis = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        } catch (Exception ignorat) {}
        perm.put("avisos", notis);
        // Before API 34 there is no per-app full-screen intent check, so it is reported as
        // allowed; from 34 a failing check also leaves it true.
        boolean pantalla = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                pantalla = nm.canUseFullScreenIntent();
            } catch (Exception ignorat) {}
        }
        perm.put("pantalla", pantalla);
        estat.put("permisos", perm);

        // SIMs i si es poden bloquejar números.
        estat.put("sims", llistaSims());
        // llistaSims just above also refreshes the sims map. The default account goes through
        // clauSim too, so simDefecte compares directly with the SIM ids; it stays empty without
        // permission or without a default.
        String defecte = "";
        try {
            if (Agenda.pot(ctx, Manifest.permission.READ_PHONE_STATE)) {
                PhoneAccountHandle ph = tm().getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL);
                if (ph != null) defecte = clauSim(ph);
            }
        } catch (Exception ignorat) {}
        estat.put("simDefecte", defecte);
        // Any exception leaves potBloquejar false.
        boolean bloq = false;
        try {
            bloq = BlockedNumberContract.canCurrentUserBlockNumbers(ctx);
        } catch (Exception ignorat) {}
        estat.put("potBloquejar", bloq);

        estat.put("enCurs", GestorTrucades.hiHaTrucades());
        estat.put("sdk", Build.VERSION.SDK_INT);
        estat.put("pais", Agenda.pais(ctx));
        estat.put("fabricant", Build.MANUFACTURER);
        call.resolve(estat);
    }

    @PluginMethod
    public void predeterminat(final PluginCall call) {
        // Already the default dialer: resolves at once without showing any system dialog.
        if (esPredeterminat()) {
            JSObject r = new JSObject();
            r.put("predeterminat", true);
            call.resolve(r);
            return;
        }
        try {
            Intent peticio;
            // From Q the role request intent; before Q the legacy change-default-dialer intent
            // naming this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = getContext().getSystemService(RoleManager.class);
                peticio = rm.createRequestRoleIntent(RoleManager.ROLE_DIALER);
            } else {
                peticio = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                        .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                                getContext().getPackageName());
            }
            // Capacitor keeps the call and routes the result to the method named here, which must
            // match the @ActivityCallback method name.
            startActivityForResult(call, peticio, "predeterminatFet");
        } catch (Exception e) {
            call.reject("No s'ha pogut demanar", "error", e);
        }
    }

    @ActivityCallback
    private void predeterminatFet(PluginCall call, ActivityResult resultat) {
        // The result code is ignored and the role is checked again, so a cancelled or denied
        // dialog resolves with predeterminat false.
        if (call == null) return;
        JSObject r = new JSObject();
        r.put("predeterminat", esPredeterminat());
        call.resolve(r);
    }

    @PluginMethod
    public void permisos(final PluginCall call) {
        List<String> alias = new ArrayList<>();
        alias.add("telefon");
        alias.add("contactes");
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the "avisos" alias is
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) alias.add("avisos");
        requestPermissionForAliases(alias.toArray(new String[0]), call, "permisosFets");
    }

    @PermissionCallback
    private void permisosFets(PluginCall call) {
        // Starts the observers for any read permission just granted, then answers the same call
        // with the full estat snapshot, so permisos resolves with the same shape as estat.
        observa();
        estat(call);
    }

    @PluginMethod
    public void obreAjustos(final PluginCall call) {
        // "quin" picks the settings screen; when missing it is "app", the app details page.
        String pantalla = call.getString("quin", "app");
        String pkg = getContext().getPackageName();
        try {
            Intent i;
            switch (pantalla) {
                case "predeterminades":
                    i = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                    break;
                case "trucades":
                    i = new Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS);
                    break;
                case "bloquejats":
                    // The blocked-numbers screen comes from TelecomManager; if tm() returns null
                    // this throws and the catch below opens app details.
                    i = tm().createManageBlockedNumbersIntent();
                    break;
                case "avisos":
                    i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                    break;
                case "pantalla":
                    // The full-screen intent setting exists only from API 34; older versions get
                    // the app details page.
                    i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            ? new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + pkg))
                            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + pkg));
                    break;
                case "so":
                    i = new Intent(Settings.ACTION_SOUND_SETTINGS);
                    break;
                // Any unknown value also opens app details.
                default:
                    i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + pkg));
                    break;
            }
            getActivity().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Whatever failed above, such as no activity for the action or a null service, app
            // details is tried as a fallback; only if that fails too is the call rejected.
            try {
                getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + pkg)));
                call.resolve();
            } catch (Exception e2) {
                call.reject("No s'ha pogut obrir", "error", e2);
            }
        }
    }

    @PluginMethod
    public void posaLlengua(final PluginCall call) {
        String codi = call.getString("codi", "");
        // A null code is stored as an empty string. apply updates the in-memory preferences at
        // once, so reads right after see the new code even though the disk write is asynchronous.
        Llengua.prefs(getContext()).edit().putString("llengua", codi == null ? "" : codi).apply();
        // Refà els canals d'avisos amb la llengua nova.
        Avisos.canals(getContext());
        call.resolve();
    }

    // ---- Trucar ---------------------------------------------------------------------------

    @PluginMethod
    public void truca(final PluginCall call) {
        // Missing, null or all-blank numbers reject with code "buit" before any permission check.
        String numero = call.getString("numero", "");
        if (numero == null || numero.trim().isEmpty()) {
            call.reject("Sense número", "buit");
            return;
        }
        // fromParts keeps the trimmed number as the opaque part of the URI, so characters such as
        // # are encoded instead of being read as a fragment.
        Uri uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, numero.trim(), null);
        Bundle extres = new Bundle();
        String sim = call.getString("sim", "");
        if (!TextUtils.isEmpty(sim)) {
            // An empty sims map, because llistaSims has not run in this instance, is filled first.
            // An unknown SIM id adds no account extra, and the system picks the account.
            if (sims.isEmpty()) llistaSims();
            PhoneAccountHandle ph = sims.get(sim);
            if (ph != null) extres.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, ph);
        }
        posaTrucada(call, uri, extres);
    }

    @PluginMethod
    public void bustia(final PluginCall call) {
        Bundle extres = new Bundle();
        String sim = call.getString("sim", "");
        // Unlike truca, the sims map is not refreshed here: if it is empty the SIM choice is
        // dropped.
        if (!TextUtils.isEmpty(sim) && sims.get(sim) != null) {
            extres.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, sims.get(sim));
        }
        // Voicemail URI with an empty number part.
        posaTrucada(call, Uri.fromParts("voicemail", "", null), extres);
    }

    private void posaTrucada(final PluginCall call, Uri uri, Bundle extres) {
        // Both paths need CALL_PHONE; without it the call is rejected with code "permis" before
        // trying.
        if (!Agenda.pot(getContext(), Manifest.permission.CALL_PHONE)) {
            call.reject("Falta el permís per trucar", "permis");
            return;
        }
        try {
            // placeCall is tried first; if it throws, ACTION_CALL is started instead, carrying the
            // same account handle when one was chosen.
            tm().placeCall(uri, extres);
            call.resolve();
        } catch (Exception e) {
            // Alternativa: la intenció clàssica de trucar.
            try {
                Intent i = new Intent(Intent.ACTION_CALL, uri);
                if (extres.containsKey(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)) {
                    i.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                            (PhoneAccountHandle) extres.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
                }
                getActivity().startActivity(i);
                call.resolve();
            } catch (Exception e2) {
                // A failure of the fallback too is reported with the permission code, whatever its
                // cause.
                call.reject("Falta el permís per trucar", "permis");
            }
        }
    }

    /** Torna a la pantalla de la trucada en curs (si n'hi ha). */
    @PluginMethod
    public void tornaTrucada(final PluginCall call) {
        try {
            // Opens TrucadaActivity in a new task; this method itself does not check whether a
            // call is in progress.
            Intent i = new Intent(getContext(), TrucadaActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("error", "error", e);
        }
    }

    // ---- Apps d'altres ---------------------------------------------------------------------

    @PluginMethod
    public void obre(final PluginCall call) {
        String uriText = call.getString("uri", "");
        try {
            Uri uri = Uri.parse(uriText);
            // The scheme is lowercased so SMSTO: or MAILTO: also go to ACTION_SENDTO; a URI
            // without a scheme gives "" and is opened with ACTION_VIEW.
            String esquema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            Intent i;
            if ("smsto".equals(esquema) || "sms".equals(esquema) || "mailto".equals(esquema)) {
                i = new Intent(Intent.ACTION_SENDTO, uri);
            } else {
                i = new Intent(Intent.ACTION_VIEW, uri);
            }
            // Any failure, such as no app for the intent, rejects with code "cap".
            getActivity().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("No hi ha cap app per obrir-ho", "cap");
        }
    }

    @PluginMethod
    public void comparteix(final PluginCall call) {
        try {
            // Plain-text share through the system chooser with no title; a missing text shares an
            // empty string.
            Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
            getActivity().startActivity(Intent.createChooser(i, null));
            call.resolve();
        } catch (Exception e) {
            call.reject("error", "error", e);
        }
    }

    // ---- Contactes -------------------------------------------------------------------------

    /** Recursos en la llengua triada a l'app (per als tipus: Mòbil/Feina/...). */
    private Resources resIdioma() {
        // Resources of the context that Llengua.context builds, used for the phone and email type
        // labels.
        return Llengua.context(getContext()).getResources();
    }

    /**
     * Tots els contactes amb els seus números. Els números repetits d'un contacte (mateixa
     * clau) es compten un sol cop; primer el marcat com a preferit.
     */
    @PluginMethod
    public void contactes(final PluginCall call) {
        // Checked before queuing; the two queries then run on feina.
        if (!Agenda.pot(getContext(), Manifest.permission.READ_CONTACTS)) {
            call.reject("Falta el permís", "permis");
            return;
        }
        feina.execute(() -> {
            try {
                ContentResolver cr = getContext().getContentResolver();
                String regio = Agenda.pais(getContext());
                Resources res = resIdioma();
                // porId keeps contacts in the order of the first query; telsPerId holds each
                // contact's numbers and clausPerId the clau values already taken, per contact.
                Map<Long, JSObject> porId = new LinkedHashMap<>();          // id -> contacte
                Map<Long, JSArray> telsPerId = new HashMap<>();
                Map<Long, Set<String>> clausPerId = new HashMap<>();

                String[] cols = {
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                        ContactsContract.Contacts.STARRED,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                        ContactsContract.Contacts.TIMES_CONTACTED
                };
                // No sort order is given, so contacts come in the provider's default order.
                try (Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, cols,
                        null, null, null)) {
                    while (c != null && c.moveToNext()) {
                        long id = c.getLong(0);
                        JSObject ct = new JSObject();
                        ct.put("id", id);
                        String nom = c.getString(1);
                        ct.put("nom", nom == null ? "" : nom);
                        ct.put("fav", c.getInt(2) == 1);
                        // foto only tells whether a thumbnail URI exists; the image itself is
                        // fetched later with foto().
                        ct.put("foto", !TextUtils.isEmpty(c.getString(3)));
                        porId.put(id, ct);
                    }
                }

                String[] colsTel = {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
                };
                // Super-primary numbers first, so a contact's default number is the one kept when
                // another of its numbers has the same key.
                String ordre = ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC";
                try (Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        colsTel, null, null, ordre)) {
                    while (c != null && c.moveToNext()) {
                        long id = c.getLong(0);
                        String num = c.getString(1);
                        // Numbers without text, and numbers of contacts the first query did not
                        // return (for example one added between the two queries), are skipped.
                        if (TextUtils.isEmpty(num) || !porId.containsKey(id)) continue;
                        String clau = Agenda.clau(num);
                        Set<String> vistos = clausPerId.get(id);
                        if (vistos == null) {
                            vistos = new HashSet<>();
                            clausPerId.put(id, vistos);
                        }
                        // Set.add is false for a key already seen, so a repeated key is dropped.
                        // An empty clau bypasses the check: every number whose clau is empty is
                        // kept.
                        if (clau.isEmpty() || vistos.add(clau)) {
                            JSObject tel = new JSObject();
                            tel.put("n", num);
                            tel.put("f", Agenda.formata(num, regio));
                            tel.put("c", clau);
                            tel.put("t", etiquetaTel(res, c.getInt(2), c.getString(3)));
                            JSArray arr = telsPerId.get(id);
                            if (arr == null) {
                                arr = new JSArray();
                                telsPerId.put(id, arr);
                            }
                            arr.put(tel);
                        }
                    }
                }

                JSArray llista = new JSArray();
                for (Map.Entry<Long, JSObject> e : porId.entrySet()) {
                    JSArray tels = telsPerId.get(e.getKey());
                    // Contacts without numbers still appear, with an empty tels array.
                    e.getValue().put("tels", tels == null ? new JSArray() : tels);
                    llista.put(e.getValue());
                }
                JSObject resultat = new JSObject();
                resultat.put("llista", llista);
                call.resolve(resultat);
            } catch (Exception e) {
                call.reject("No s'han pogut llegir els contactes", "error", e);
            }
        });
    }

    // Localized system label through res; a custom type uses personalitzada. A null label or any
    // exception gives "".
    private static String etiquetaTel(Resources res, int tipus, String personalitzada) {
        try {
            CharSequence s = ContactsContract.CommonDataKinds.Phone.getTypeLabel(res,
                    tipus, personalitzada);
            return s == null ? "" : s.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Same as etiquetaTel, for email types.
    private static String etiquetaCorreu(Resources res, int tipus, String personalitzada) {
        try {
            CharSequence s = ContactsContract.CommonDataKinds.Email.getTypeLabel(res,
                    tipus, personalitzada);
            return s == null ? "" : s.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Fitxa d'un contacte: nom, preferit, to, telèfons i correus (amb els ids de les files on
     * són desats), empresa, nota, accions d'altres apps i comptes on és desat.
     */
    @PluginMethod
    public void contacte(final PluginCall call) {
        if (!Agenda.pot(getContext(), Manifest.permission.READ_CONTACTS)) {
            call.reject("Falta el permís", "permis");
            return;
        }
        // idDe gives -1 for a missing or unreadable id; the query then finds no row and the call
        // is rejected with "noexisteix".
        final long id = idDe(call);
        feina.execute(() -> {
            try {
                ContentResolver cr = getContext().getContentResolver();
                Resources res = resIdioma();
                String regio = Agenda.pais(getContext());

                JSObject contacte = new JSObject();
                contacte.put("id", id);
                try (Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                                ContactsContract.Contacts.STARRED,
                                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                                ContactsContract.Contacts.CUSTOM_RINGTONE},
                        ContactsContract.Contacts._ID + "=?",
                        new String[]{String.valueOf(id)}, null)) {
                    // The return leaves the whole task after rejecting; try-with-resources still
                    // closes the cursor.
                    if (c == null || !c.moveToFirst()) {
                        call.reject("No existeix", "noexisteix");
                        return;
                    }
                    contacte.put("nom", c.getString(0) == null ? "" : c.getString(0));
                    contacte.put("fav", c.getInt(1) == 1);
                    contacte.put("foto", !TextUtils.isEmpty(c.getString(2)));
                    // to holds the ringtone title from nomTo: "" for none, "?" when it cannot be
                    // resolved.
                    contacte.put("to", nomTo(c.getString(3)));
                }

                // Keyed maps merge duplicates across the contact's raw contacts: each data row
                // with the same key adds its _ID to the single entry's ids, and desa uses those
                // ids to update or delete every copy.
                Map<String, JSObject> tels = new LinkedHashMap<>();
                Map<String, JSObject> correus = new LinkedHashMap<>();
                LinkedHashMap<String, JSObject> apps = new LinkedHashMap<>();
                String empresa = "";
                String nota = "";
                String[] colsDades = {
                        ContactsContract.Data._ID,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3,
                        ContactsContract.RawContacts.ACCOUNT_TYPE
                };
                // Data rows of every raw contact of the contact, super-primary first; ACCOUNT_TYPE
                // comes from the raw contact each row belongs to.
                try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, colsDades,
                        ContactsContract.Data.CONTACT_ID + "=?",
                        new String[]{String.valueOf(id)},
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC")) {
                    while (c != null && c.moveToNext()) {
                        long idDada = c.getLong(0);
                        String mime = c.getString(1);
                        String valor = c.getString(2);
                        // Rows with empty DATA1 are ignored for every MIME type.
                        if (TextUtils.isEmpty(valor)) continue;
                        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                            String clau = Agenda.clau(valor);
                            // A number whose clau is empty is keyed by its raw text instead, so it
                            // still merges with identical text.
                            if (clau.isEmpty()) clau = valor;
                            JSObject tel = tels.get(clau);
                            if (tel == null) {
                                tel = new JSObject();
                                tel.put("n", valor);            // el que hauria de marcar
                                tel.put("f", Agenda.formata(valor, regio));
                                // A null type defaults to TYPE_MOBILE, the same default desa uses
                                // when no tipus is sent, so a round trip leaves it unchanged.
                                int tipus = c.isNull(3) ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                                        : c.getInt(3);
                                tel.put("tipus", tipus);
                                tel.put("t", etiquetaTel(res, tipus, c.getString(4)));
                                tel.put("ids", new JSONArray());
                                tels.put(clau, tel);
                            }
                            // The first row sets n, f and the type; later rows with the same key
                            // only add their id.
                            tel.getJSONArray("ids").put(idDada);
                        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                            String clau = valor.trim().toLowerCase(Locale.ROOT);
                            JSObject em = correus.get(clau);
                            if (em == null) {
                                em = new JSObject();
                                em.put("e", valor);
                                int tipus = c.isNull(3) ? ContactsContract.CommonDataKinds.Email.TYPE_HOME
                                        : c.getInt(3);
                                em.put("tipus", tipus);
                                em.put("t", etiquetaCorreu(res, tipus, c.getString(4)));
                                em.put("ids", new JSONArray());
                                correus.put(clau, em);
                            }
                            em.getJSONArray("ids").put(idDada);
                        } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)
                                && empresa.isEmpty()) {
                            // Only the first non-empty organization and note are kept; desaUna
                            // edits that same first row.
                            empresa = valor;
                        } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mime)
                                && nota.isEmpty()) {
                            nota = valor;
                        } else {
                            try {
                                // Any other MIME type is offered to afegeixAccioApp with DATA2,
                                // DATA3 and the account type.
                                afegeixAccioApp(apps, idDada, mime, c.getString(3),
                                        c.getString(4), c.getString(5));
                            } catch (Exception cadaDada) {
                                // Una dada mal llegida no ha de tombar la resta.
                            }
                        }
                    }
                }
                // Entries keep the order of their first row.
                JSArray llistaTels = new JSArray();
                for (JSObject tel : tels.values()) llistaTels.put(tel);
                contacte.put("tels", llistaTels);
                JSArray llistaCorreus = new JSArray();
                for (JSObject em : correus.values()) llistaCorreus.put(em);
                contacte.put("correus", llistaCorreus);
                contacte.put("empresa", empresa);
                contacte.put("nota", nota);
                JSArray llistaApps = new JSArray();
                for (JSObject app : apps.values()) llistaApps.put(app);
                contacte.put("apps", llistaApps);

                // Comptes on és desat.
                JSArray comptes = new JSArray();
                // Accounts are listed once per name and type pair; a null part is joined as the
                // text "null" for the check and sent as "".
                Set<String> vistos = new HashSet<>();
                try (Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts.ACCOUNT_NAME,
                                ContactsContract.RawContacts.ACCOUNT_TYPE},
                        ContactsContract.RawContacts.CONTACT_ID + "=? AND "
                                + ContactsContract.RawContacts.DELETED + "=0",
                        new String[]{String.valueOf(id)}, null)) {
                    while (c != null && c.moveToNext()) {
                        String nom = c.getString(0);
                        String tipus = c.getString(1);
                        if (!vistos.add(nom + "|" + tipus)) continue;
                        JSObject acc = new JSObject();
                        acc.put("nom", nom == null ? "" : nom);
                        acc.put("tipus", tipus == null ? "" : tipus);
                        comptes.put(acc);
                    }
                }
                contacte.put("comptes", comptes);

                call.resolve(contacte);
            } catch (Exception e) {
                call.reject("No s'ha pogut llegir el contacte", "error", e);
            }
        });
    }

    /**
     * Foto d'un contacte com a data URL; amb {@code gran}, la versió gran si n'hi ha.
     * Sense foto, la resposta no porta URL.
     */
    @PluginMethod
    public void foto(final PluginCall call) {
        final long id = idDe(call);
        // gran defaults to false, which asks for the thumbnail.
        final boolean gran = Boolean.TRUE.equals(call.getBoolean("gran", false));
        feina.execute(() -> {
            JSObject r = new JSObject();
            try {
                // A negative id or no READ_CONTACTS resolves an object without url instead of
                // rejecting.
                if (id >= 0 && Agenda.pot(getContext(), Manifest.permission.READ_CONTACTS)) {
                    Uri uri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, id);
                    // With gran true the provider returns the high-resolution photo when one
                    // exists, else the thumbnail.
                    try (InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
                            getContext().getContentResolver(), uri, gran)) {
                        if (is != null) {
                            ByteArrayOutputStream sortida = new ByteArrayOutputStream();
                            byte[] buf = new byte[16384];
                            int n;
                            // Reads 16384 bytes at a time and stops once the buffer reaches
                            // 6,000,000 bytes. The size is checked before each write, so the
                            // result can pass that by up to one chunk: at 5,999,000 bytes one more
                            // read is still written, reaching at most 6,015,384.
                            while ((n = is.read(buf)) > 0 && sortida.size() < 6000000) {
                                sortida.write(buf, 0, n);
                            }
                            // Encoded without line breaks and always labelled image/jpeg.
                            r.put("url", "data:image/jpeg;base64,"
                                    + Base64.encodeToString(sortida.toByteArray(), Base64.NO_WRAP));
                        }
                    }
                }
            } catch (Exception ignorat) {
            }
            // Every failure is swallowed, so the call always resolves, possibly without url.
            call.resolve(r);
        });
    }

    /** Comptes on es pot desar un contacte nou: els escrivibles dels contactes existents. */
    @PluginMethod
    public void comptes(final PluginCall call) {
        // Runs without a READ_CONTACTS check; a failing query is swallowed and resolves with
        // whatever was collected, possibly an empty list.
        feina.execute(() -> {
            JSArray llista = new JSArray();
            Set<String> vistos = new HashSet<>();
            try (Cursor c = getContext().getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE},
                    ContactsContract.RawContacts.DELETED + "=0", null, null)) {
                while (c != null && c.moveToNext()) {
                    String nom = c.getString(0);
                    String tipus = c.getString(1);
                    // Rows without account name or type are skipped, so only named accounts are
                    // listed.
                    if (TextUtils.isEmpty(nom) || TextUtils.isEmpty(tipus)) continue;
                    if (!escrivible(tipus)) continue;
                    // Each name and type pair appears once.
                    if (!vistos.add(nom + "|" + tipus)) continue;
                    JSObject compte = new JSObject();
                    compte.put("nom", nom);
                    compte.put("tipus", tipus);
                    llista.put(compte);
                }
            } catch (Exception ignorat) {
            }
            JSObject r = new JSObject();
            r.put("llista", llista);
            call.resolve(r);
        });
    }

    /** Comptes on es pot escriure un contacte (descarta els de missatgeria i els de SIM). */
    private static boolean escrivible(String tipus) {
        // A null type, a raw contact with no account, counts as writable.
        if (tipus == null) return true;
        // Case-insensitive substring test: a type such as "org.example.simcard" is rejected
        // because it contains "sim", while "com.google" passes.
        String t = tipus.toLowerCase(Locale.ROOT);
        return !t.contains("whatsapp") && !t.contains("telegram") && !t.contains("viber")
                && !t.contains("signal") && !t.contains("skype") && !t.contains("duo")
                && !t.contains("meet") && !t.contains("facebook") && !t.contains("linkedin")
                && !t.contains("threema") && !t.contains("sim");
    }

    // ---- Editar, crear i esborrar contactes --------------------------------------------------

    static long idDe(PluginCall call) {
        try {
            // Accepts a JSON number (a fractional value is truncated, 3.9 gives 3) or a numeric
            // string, trimmed first (" 42 " gives 42). Anything else, including a missing id or
            // text that does not parse, gives -1.
            Object id = call.getData().opt("id");
            if (id instanceof Number) return ((Number) id).longValue();
            if (id instanceof String) return Long.parseLong(((String) id).trim());
        } catch (Exception ignorat) {
        }
        return -1;
    }

    private static int enter(JSONObject o, String clau, int defecte) {
        try {
            // getInt also accepts a numeric string such as "2"; a missing key or a value that
            // cannot be read as an int gives the default.
            return o.has(clau) ? o.getInt(clau) : defecte;
        } catch (Exception e) {
            return defecte;
        }
    }

    /** Els identificadors que porta un objecte (camp `ids`), per anar-los desant o esborrant. */
    private static List<Long> ids(JSONObject o) {
        List<Long> r = new ArrayList<>();
        JSONArray arr = o.optJSONArray("ids");
        if (arr != null) {
            // optLong turns an entry it cannot read as a number into 0; desaLlista then finds no
            // row with that id and skips it.
            for (int i = 0; i < arr.length(); i++) r.add(arr.optLong(i));
        }
        return r;
    }

    /**
     * Desa un contacte. Si porta {@code id}, l'edita: actualitza les files existents, esborra
     * les que ja no hi són i afegeix les noves al compte de destinació. Si no en porta, el crea
     * al compte triat. La foto només es toca si ve {@code foto}.
     */
    @PluginMethod
    public void desa(final PluginCall call) {
        // WRITE_CONTACTS is checked before queuing; the rest runs on feina.
        if (!Agenda.pot(getContext(), Manifest.permission.WRITE_CONTACTS)) {
            call.reject("Falta el permís", "permis");
            return;
        }
        feina.execute(() -> {
            try {
                ContentResolver cr = getContext().getContentResolver();
                final long id = idDe(call);
                String nom = call.getString("nom", "").trim();
                String empresa = call.getString("empresa", "").trim();
                String nota = call.getString("nota", "").trim();
                // foto has three states: null means the field was absent and the photo is left
                // alone, "" means remove it in an edit, and anything else is a new image.
                String fotoUrl = call.getString("foto", null);
                byte[] foto = null;
                if (fotoUrl != null && !fotoUrl.isEmpty()) {
                    // Everything up to the first comma is dropped, so both a data URL and bare
                    // base64 are accepted. Invalid base64 throws and rejects the call with code
                    // "error".
                    int coma = fotoUrl.indexOf(',');
                    String b64 = coma >= 0 ? fotoUrl.substring(coma + 1) : fotoUrl;
                    foto = Base64.decode(b64, Base64.DEFAULT);
                }

                JSArray tels = call.getArray("tels", new JSArray());
                JSArray correus = call.getArray("correus", new JSArray());
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                Uri data = ContactsContract.Data.CONTENT_URI;

                long rawId;
                if (id < 0) {
                    // Nou: la fila del compte triat i, darrere, les dades.
                    JSObject compte = call.getObject("compte", null);
                    String nomCompte = compte == null ? null : compte.getString("nom");
                    String tipusCompte = compte == null ? null : compte.getString("tipus");
                    // An incomplete account, with either part empty, becomes a null name and type,
                    // so the raw contact is created with no account.
                    if (TextUtils.isEmpty(nomCompte) || TextUtils.isEmpty(tipusCompte)) {
                        nomCompte = null;
                        tipusCompte = null;
                    }
                    // This insert must stay at index 0: each data insert below uses
                    // withValueBackReference(RAW_CONTACT_ID, 0) to take the new raw contact id
                    // from result 0 of the same batch.
                    ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, tipusCompte)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, nomCompte)
                            .build());
                    if (!nom.isEmpty()) {
                        ops.add(ContentProviderOperation.newInsert(data)
                                .withValueBackReference(
                                        ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nom)
                                .build());
                    }
                    // Entries with a blank number are skipped; the type defaults to TYPE_MOBILE.
                    for (int i = 0; i < tels.length(); i++) {
                        JSONObject t = tels.getJSONObject(i);
                        String numero = t.optString("n", "").trim();
                        if (numero.isEmpty()) continue;
                        ops.add(ContentProviderOperation.newInsert(data)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numero)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                        enter(t, "tipus", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
                                .build());
                    }
                    // Same for emails, with the blank check on "e" and TYPE_HOME as default.
                    for (int i = 0; i < correus.length(); i++) {
                        JSONObject em = correus.getJSONObject(i);
                        String adreca = em.optString("e", "").trim();
                        if (adreca.isEmpty()) continue;
                        ops.add(ContentProviderOperation.newInsert(data)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.DATA, adreca)
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                        enter(em, "tipus", ContactsContract.CommonDataKinds.Email.TYPE_HOME))
                                .build());
                    }
                    if (!empresa.isEmpty()) {
                        ops.add(ContentProviderOperation.newInsert(data)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, empresa)
                                .build());
                    }
                    if (!nota.isEmpty()) {
                        ops.add(ContentProviderOperation.newInsert(data)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, nota)
                                .build());
                    }
                    // A new photo is marked primary and super-primary.
                    if (foto != null) {
                        ops.add(ContentProviderOperation.newInsert(data)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.IS_PRIMARY, 1)
                                .withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, foto)
                                .build());
                    }
                    ContentProviderResult[] res = cr.applyBatch(ContactsContract.AUTHORITY, ops);
                    // Result 0 is the raw contact insert; its URI ends in the new raw contact id.
                    rawId = ContentUris.parseId(res[0].uri);
                    long contactId = -1;
                    // The aggregated contact id is looked up from the raw contact; if it is not
                    // found the web receives id -1.
                    try (Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                            new String[]{ContactsContract.RawContacts.CONTACT_ID},
                            ContactsContract.RawContacts._ID + "=?",
                            new String[]{String.valueOf(rawId)}, null)) {
                        if (c != null && c.moveToFirst()) contactId = c.getLong(0);
                    }
                    JSObject r = new JSObject();
                    r.put("id", contactId);
                    call.resolve(r);
                    // Returns here so the edit path below never runs for a new contact.
                    return;
                }

                // Edició: tria la fila de compte on s'afegeixen les dades noves.
                List<Long> vius = new ArrayList<>();
                rawId = -1;
                // primer is the first live raw contact, primerEscrivible the first that passes
                // escrivible, and rawId the first com.google one.
                long primer = -1, primerEscrivible = -1;
                try (Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts._ID,
                                ContactsContract.RawContacts.ACCOUNT_TYPE},
                        ContactsContract.RawContacts.CONTACT_ID + "=? AND "
                                + ContactsContract.RawContacts.DELETED + "=0",
                        new String[]{String.valueOf(id)}, null)) {
                    while (c != null && c.moveToNext()) {
                        long r = c.getLong(0);
                        String tipus = c.getString(1);
                        vius.add(r);
                        if (primer < 0) primer = r;
                        // A com.google row is never recorded as primerEscrivible, but it wins
                        // anyway. Example: rows A (type containing "sim"), B (a writable type) and
                        // C (com.google) give C; without C they give B; with only A they give A.
                        if (tipus != null && tipus.equals("com.google") && rawId < 0) {
                            rawId = r;
                        } else if (escrivible(tipus) && primerEscrivible < 0) {
                            primerEscrivible = r;
                        }
                    }
                }
                // Primer el compte de Google; si no n'hi ha, el primer escrivible; si no, el primer.
                if (rawId < 0) rawId = primerEscrivible >= 0 ? primerEscrivible : primer;
                // No live raw contact at all: the contact is gone or fully deleted.
                if (rawId < 0) {
                    call.reject("No existeix", "noexisteix");
                    return;
                }

                // Maps each data row id to {MIMETYPE, DATA1, DATA2, RAW_CONTACT_ID} and covers
                // rows of every raw contact of this contact. The name, list, single-value and
                // photo steps below all rely on this index order, which is the order contacte
                // reads them in.
                Map<Long, String[]> dades = new LinkedHashMap<>();
                try (Cursor c = cr.query(data,
                        new String[]{ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE,
                                ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
                                ContactsContract.Data.RAW_CONTACT_ID},
                        ContactsContract.Data.CONTACT_ID + "=?",
                        new String[]{String.valueOf(id)},
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC")) {
                    while (c != null && c.moveToNext()) {
                        // Values are read as strings, including DATA2 (the type), so desaLlista
                        // compares types as text and RAW_CONTACT_ID is parsed back with
                        // Long.parseLong.
                        dades.put(c.getLong(0), new String[]{
                                c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
                    }
                }
                // Raw contacts of this contact whose account type passes escrivible; only their
                // name and photo rows are changed below.
                Set<Long> potEscriure = new HashSet<>();
                try (Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts._ID,
                                ContactsContract.RawContacts.ACCOUNT_TYPE},
                        ContactsContract.RawContacts.CONTACT_ID + "=?",
                        new String[]{String.valueOf(id)}, null)) {
                    while (c != null && c.moveToNext()) {
                        if (escrivible(c.getString(1))) potEscriure.add(c.getLong(0));
                    }
                }

                // Nom: s'actualitza a les files escrivibles; si no n'hi ha cap, s'afegeix.
                boolean nomFet = false;
                // Every name row of a writable raw contact gets the new display name, and its
                // given, middle, family, prefix and suffix parts are set to null so they cannot
                // keep the old name.
                for (Map.Entry<Long, String[]> e : dades.entrySet()) {
                    if (!ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                            .equals(e.getValue()[0])) continue;
                    // Name rows of non-writable raw contacts are left as they are.
                    if (!potEscriure.contains(Long.parseLong(e.getValue()[3]))) continue;
                    ops.add(ContentProviderOperation.newUpdate(data)
                            .withSelection(ContactsContract.Data._ID + "=?",
                                    new String[]{String.valueOf(e.getKey())})
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nom)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, null)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, null)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, null)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, null)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, null)
                            .build());
                    nomFet = true;
                }
                // With no writable name row, a non-empty name is inserted into the destination raw
                // contact; an empty name then adds nothing.
                if (!nomFet && !nom.isEmpty()) {
                    ops.add(ContentProviderOperation.newInsert(data)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nom)
                            .build());
                }

                // Phones come from the web as entries with "n", "tipus" and the "ids" that
                // contacte returned.
                desaLlista(ops, dades, tels, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        "n", ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, rawId);
                desaLlista(ops, dades, correus, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        "e", ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_HOME, rawId);
                // Company and note each go through desaUna, which edits only the first non-empty
                // row that contacte showed.
                desaUna(ops, dades, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.COMPANY, empresa, rawId);
                desaUna(ops, dades, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Note.NOTE, nota, rawId);

                // Foto: null = no es toca; buida = s'esborra. S'esborren les de les files
                // escrivibles o de la fila de destinació, i s'hi posa la nova si n'hi ha.
                if (fotoUrl != null) {
                    for (Map.Entry<Long, String[]> e : dades.entrySet()) {
                        if (!ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                .equals(e.getValue()[0])) continue;
                        long raw = Long.parseLong(e.getValue()[3]);
                        // Photos of non-writable raw contacts are kept unless that raw contact is
                        // also the destination.
                        if (!potEscriure.contains(raw) && raw != rawId) continue;
                        ops.add(ContentProviderOperation.newDelete(data)
                                .withSelection(ContactsContract.Data._ID + "=?",
                                        new String[]{String.valueOf(e.getKey())})
                                .build());
                    }
                    // A new photo goes to the destination raw contact, marked primary and
                    // super-primary.
                    if (foto != null) {
                        ops.add(ContentProviderOperation.newInsert(data)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.IS_PRIMARY, 1)
                                .withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, foto)
                                .build());
                    }
                }

                // All edits go in one batch; with nothing to change no batch is sent. The original
                // contact id is returned either way.
                if (!ops.isEmpty()) cr.applyBatch(ContactsContract.AUTHORITY, ops);
                JSObject r = new JSObject();
                r.put("id", id);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("No s'ha pogut desar", "error", e);
            }
        });
    }

    /** Reescriu una llista de dades (telèfons, correus) sobre les files que ja té el contacte. */
    private static void desaLlista(ArrayList<ContentProviderOperation> ops,
            Map<Long, String[]> dades, JSONArray llista, String mime, String cJson,
            String columna, String colTipus, int defecte, long rawId) throws Exception {
        Uri data = ContactsContract.Data.CONTENT_URI;
        // Row ids matched by some entry; each row of this MIME type missing from this set is
        // deleted at the end.
        Set<Long> tocades = new HashSet<>();
        for (int i = 0; i < llista.length(); i++) {
            JSONObject e = llista.getJSONObject(i);
            String valor = e.optString(cJson, "").trim();
            List<Long> ids = ids(e);
            int tipus = enter(e, "tipus", defecte);
            // A blank value is skipped before its ids are recorded, so clearing a field in the web
            // deletes the rows behind it.
            if (valor.isEmpty()) continue;
            // An entry without ids is new and goes into the destination raw contact.
            if (ids.isEmpty()) {
                // Dada nova: a la fila de destinació.
                ops.add(ContentProviderOperation.newInsert(data)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        .withValue(ContactsContract.Data.MIMETYPE, mime)
                        .withValue(columna, valor)
                        .withValue(colTipus, tipus)
                        .build());
            } else {
                // Totes les files d'aquest valor; només s'escriuen les que canvien.
                for (Long idDada : ids) {
                    String[] antic = dades.get(idDada);
                    // Ids not in dades (stale, or 0 from ids()) or belonging to another MIME type
                    // are ignored, and nothing is inserted for them.
                    if (antic == null || !mime.equals(antic[0])) continue;
                    tocades.add(idDada);
                    String tipusAntic = antic[2] == null ? "" : antic[2];
                    // Unchanged rows add no operation. Example: a row {phone, "600111222", "2"}
                    // and an entry with n "600111222" and tipus 2 match and are skipped; tipus 3
                    // would update it. A stored null type compares as "", so such a row is always
                    // rewritten.
                    if (valor.equals(antic[1]) && tipusAntic.equals(String.valueOf(tipus))) continue;
                    ops.add(ContentProviderOperation.newUpdate(data)
                            .withSelection(ContactsContract.Data._ID + "=?",
                                    new String[]{String.valueOf(idDada)})
                            .withValue(columna, valor)
                            .withValue(colTipus, tipus)
                            .build());
                }
            }
        }
        // Esborra les files d'aquest tipus que ja no hi són.
        for (Map.Entry<Long, String[]> d : dades.entrySet()) {
            // This covers rows of every raw contact, writable or not, since dades holds them all.
            if (mime.equals(d.getValue()[0]) && !tocades.contains(d.getKey())) {
                ops.add(ContentProviderOperation.newDelete(data)
                        .withSelection(ContactsContract.Data._ID + "=?",
                                new String[]{String.valueOf(d.getKey())})
                        .build());
            }
        }
    }

    /** Deixa un sol valor únic (empresa, nota…): l'actualitza, l'afegeix o l'esborra. */
    private static void desaUna(ArrayList<ContentProviderOperation> ops,
            Map<Long, String[]> dades, String mime, String columna, String valor, long rawId) {
        Uri data = ContactsContract.Data.CONTENT_URI;
        // Only the first row of this MIME type with a non-empty value, the one contacte shows, is
        // updated. An empty value deletes every row of this MIME type, so none shows instead.
        Long idDada = null;
        for (Map.Entry<Long, String[]> e : dades.entrySet()) {
            if (mime.equals(e.getValue()[0]) && !TextUtils.isEmpty(e.getValue()[1])) {
                idDada = e.getKey();
                break;
            }
        }
        // Example with note rows 5 ("") and 7 ("hola"): idDada is 7, so "adeu" updates row 7, ""
        // deletes rows 5 and 7, and "hola" adds nothing.
        if (idDada != null) {
            // An unchanged value adds no operation. An empty value deletes the rows rather than
            // storing an empty string.
            if (!valor.equals(dades.get(idDada)[1])) {
                if (valor.isEmpty()) {
                    for (Map.Entry<Long, String[]> e : dades.entrySet()) {
                        if (!mime.equals(e.getValue()[0])) continue;
                        ops.add(ContentProviderOperation.newDelete(data)
                                .withSelection(ContactsContract.Data._ID + "=?",
                                        new String[]{String.valueOf(e.getKey())})
                                .build());
                    }
                } else {
                    // Only that first row is updated; other rows of the same type stay as they
                    // are.
                    ops.add(ContentProviderOperation.newUpdate(data)
                            .withSelection(ContactsContract.Data._ID + "=?",
                                    new String[]{String.valueOf(idDada)})
                            .withValue(columna, valor)
                            .build());
                }
            }
        } else if (!valor.isEmpty()) {
            // No non-empty row yet: a non-empty value is inserted into the destination raw
            // contact, and an empty one adds nothing.
            ops.add(ContentProviderOperation.newInsert(data)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                    .withValue(ContactsContract.Data.MIMETYPE, mime)
                    .withValue(columna, valor)
                    .build());
        }
    }

    // Filled together, once, by nomApp under the instance lock: account type to app label.
    private Map<String, String> nomsApps;
    // Account type to the package of its authenticator, read by iconaApp.
    private Map<String, String> paquetsApps;
    // Icon data URIs per account type; a failed lookup is stored as "" so it is not retried.
    private final Map<String, String> iconesApps = new HashMap<>();

    // Builds both maps on first use from the authenticator types AccountManager reports. A type
    // with no label, or one not reported, returns the type itself. If the authenticator lookup
    // throws, the maps stay empty and are never rebuilt.
    private synchronized String nomApp(String tipus) {
        if (nomsApps == null) {
            nomsApps = new HashMap<>();
            paquetsApps = new HashMap<>();
            try {
                PackageManager pm = getContext().getPackageManager();
                AuthenticatorDescription[] auths = AccountManager.get(getContext()).getAuthenticatorTypes();
                for (AuthenticatorDescription a : auths) {
                    paquetsApps.put(a.type, a.packageName);
                    try {
                        nomsApps.put(a.type, pm.getApplicationLabel(
                                pm.getApplicationInfo(a.packageName, 0)).toString());
                    } catch (Exception ignorat) {
                    }
                }
            } catch (Exception ignorat) {
            }
        }
        String nom = nomsApps.get(tipus);
        return TextUtils.isEmpty(nom) ? tipus : nom;
    }

    /**
     * Icona de l'app d'un tipus de compte com a data URI PNG, desada en memòria. Si no es pot
     * obtenir, cadena buida.
     */
    private synchronized String iconaApp(String tipus) {
        // containsKey rather than a null check, so a cached "" also counts as a hit.
        if (iconesApps.containsKey(tipus)) return iconesApps.get(tipus);
        String url = "";
        try {
            nomApp(tipus);                                        // omple paquetsApps
            String pkg = paquetsApps.get(tipus);
            // Without a known package the account type itself is tried as a package name.
            if (pkg == null) pkg = tipus;
            Drawable d = getContext().getPackageManager().getApplicationIcon(pkg);
            // The drawable is scaled into a 96 x 96 ARGB bitmap and saved as PNG; the quality
            // argument does not affect PNG output.
            int mida = 96;
            Bitmap b = Bitmap.createBitmap(mida, mida, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(b);
            d.setBounds(0, 0, mida, mida);
            d.draw(cv);
            ByteArrayOutputStream sortida = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, sortida);
            url = "data:image/png;base64,"
                    + Base64.encodeToString(sortida.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable ignorat) {
            // Sense icona: cadena buida.
        }
        // The result, empty or not, is cached.
        iconesApps.put(tipus, url);
        return url;
    }

    /** Afegeix una acció d'un camp `vnd.android.cursor.item/vnd.*` al grup de l'app del compte. */
    private void afegeixAccioApp(LinkedHashMap<String, JSObject> apps, long id,
            String mime, String data2, String data3, String compte) throws Exception {
        // Needs both a MIME type and an account type; only vendor item types under
        // vnd.android.cursor.item/vnd. become actions.
        if (mime == null || compte == null) return;
        if (!mime.startsWith("vnd.android.cursor.item/vnd.")) return;
        // Rows of com.google accounts are never listed as app actions.
        if ("com.google".equals(compte)) return;
        // DATA3 is preferred as the shown text, falling back to DATA2; rows with neither are
        // skipped.
        String text = !TextUtils.isEmpty(data3) ? data3 : data2;
        if (TextUtils.isEmpty(text)) return;

        // Actions are grouped per account type, with name and icon resolved once per group.
        JSObject app = apps.get(compte);
        if (app == null) {
            app = new JSObject();
            app.put("tipus", compte);
            app.put("nom", nomApp(compte));
            app.put("icona", iconaApp(compte));
            app.put("accions", new JSONArray());
            apps.put(compte, app);
        }
        JSONArray accions = app.getJSONArray("accions");
        // Within one app a text already present is not added again, so two MIME types with the
        // same text keep only the first.
        for (int i = 0; i < accions.length(); i++) {
            if (text.equals(accions.getJSONObject(i).optString("text"))) return;
        }
        String m = mime.toLowerCase(Locale.ROOT);
        // Classified from the lowercased MIME type, checking video first: ".../vnd.x.videocall"
        // gives "video", ".../vnd.x.call" gives "veu" and ".../vnd.x.profile" gives "missatge".
        String tipus = m.contains("video") ? "video"
                : (m.contains("call") || m.contains("voip") || m.contains("audio")) ? "veu"
                : "missatge";
        JSObject accio = new JSObject();
        accio.put("id", id);
        accio.put("mime", mime);
        accio.put("text", text);
        accio.put("tipus", tipus);
        accions.put(accio);
    }

    /** Obre una acció d'un contacte (MIME + id de dada) a la seva app. */
    @PluginMethod
    public void obreDada(final PluginCall call) {
        final long id = idDe(call);
        final String mime = call.getString("mime", "");
        try {
            // VIEW on the data row URI with the row's MIME type, so the app that declared that
            // type handles it; the id is the one afegeixAccioApp put in the action.
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ContentUris.withAppendedId(
                            ContactsContract.Data.CONTENT_URI, id), mime)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("No hi ha cap app per obrir-ho", "cap");
        }
    }

    /** Nom llegible d'un to a partir del seu URI. */
    private String nomTo(String uri) {
        // No URI gives ""; a URI that does not resolve or has no title gives "?".
        if (TextUtils.isEmpty(uri)) return "";
        try {
            android.media.Ringtone r = RingtoneManager.getRingtone(getContext(), Uri.parse(uri));
            String t = r == null ? null : r.getTitle(getContext());
            if (TextUtils.isEmpty(t)) return "?";
            return t;
        } catch (Exception e) {
            return "?";
        }
    }

    /** Tria de to de trucada per a un contacte: el selector del sistema, i desa el que calgui. */
    @PluginMethod
    public void triaTo(final PluginCall call) {
        final long id = idDe(call);
        // A missing or unreadable id rejects at once.
        if (id < 0) {
            call.reject("Sense id");
            return;
        }
        // A failing lookup leaves actual null, so the picker preselects the default ringtone.
        String actual = null;
        try (Cursor c = getContext().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE},
                ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            if (c != null && c.moveToFirst()) actual = c.getString(0);
        } catch (Exception ignorat) {
        }
        try {
            // Ringtone picker that offers a "default" entry but no "silent" entry.
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                            Settings.System.DEFAULT_RINGTONE_URI)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            TextUtils.isEmpty(actual) ? Settings.System.DEFAULT_RINGTONE_URI
                                    : Uri.parse(actual));
            // The result goes to toTriat, found by this name.
            startActivityForResult(call, i, "toTriat");
        } catch (Exception e) {
            call.reject("No s'ha pogut obrir", "error", e);
        }
    }

    @ActivityCallback
    private void toTriat(PluginCall call, ActivityResult r) {
        if (call == null) return;
        // Cancel or no data: resolves canviat false without writing anything.
        if (r == null || r.getResultCode() != Activity.RESULT_OK || r.getData() == null) {
            JSObject fi = new JSObject();
            fi.put("canviat", false);
            call.resolve(fi);
            return;
        }
        // idDe reads the same call data that triaTo saw.
        final long id = idDe(call);
        Uri seleccio = r.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // Choosing the default, or nothing, stores null, which clears the contact's custom
        // ringtone.
        final String valor = (seleccio == null || RingtoneManager.isDefault(seleccio))
                ? null : seleccio.toString();
        // The write runs on feina; the title comes from the new value, so clearing gives "".
        feina.execute(() -> {
            try {
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, valor);
                getContext().getContentResolver().update(ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, id), cv, null, null);
                JSObject fi = new JSObject();
                fi.put("canviat", true);
                fi.put("to", nomTo(valor));
                call.resolve(fi);
            } catch (Exception e) {
                call.reject("No s'ha pogut desar el to", "error", e);
            }
        });
    }

    /** Identificadors de TOTS els comptes vius (RawContacts) d'un contacte. */
    static List<Long> rawsVius(ContentResolver cr, long contactId) {
        // On a query failure, returns what was read so far, possibly an empty list.
        List<Long> ids = new ArrayList<>();
        try (Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=? AND "
                        + ContactsContract.RawContacts.DELETED + "=0",
                new String[]{String.valueOf(contactId)}, null)) {
            while (c != null && c.moveToNext()) ids.add(c.getLong(0));
        } catch (Exception ignorat) {
        }
        return ids;
    }

    /**
     * Esborra un contacte i cadascuna de les seves files de compte vives. Si encara en queda
     * en algun compte, retorna la llista d'aquests comptes.
     */
    @PluginMethod
    public void esborra(final PluginCall call) {
        // The id check runs on feina too, so a missing id rejects from the worker thread.
        final long id = idDe(call);
        feina.execute(() -> {
            if (id < 0) {
                call.reject("Sense id");
                return;
            }
            ContentResolver cr = getContext().getContentResolver();
            int esborrats = 0;
            Exception darrer = null;
            try {
                // The aggregate is deleted first; each raw contact still live afterwards is then
                // deleted one by one. The counts add up, and each failure only replaces darrer.
                esborrats += cr.delete(ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, id), null, null);
            } catch (Exception e) {
                darrer = e;
            }
            for (long raw : rawsVius(cr, id)) {
                try {
                    esborrats += cr.delete(ContentUris.withAppendedId(
                            ContactsContract.RawContacts.CONTENT_URI, raw), null, null);
                } catch (Exception e) {
                    darrer = e;
                }
            }
            // Comptes on el contacte encara queda.
            JSArray queden = new JSArray();
            // Re-reads the raw contacts still live and lists their accounts once per name and type
            // pair.
            try (Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE},
                    ContactsContract.RawContacts.CONTACT_ID + "=? AND "
                            + ContactsContract.RawContacts.DELETED + "=0",
                    new String[]{String.valueOf(id)}, null)) {
                Set<String> vistos = new HashSet<>();
                while (c != null && c.moveToNext()) {
                    String nom = c.getString(0);
                    String tipus = c.getString(1);
                    if (!vistos.add(nom + "|" + tipus)) continue;
                    JSObject acc = new JSObject();
                    acc.put("nom", nom == null ? "" : nom);
                    acc.put("tipus", tipus == null ? "" : tipus);
                    queden.put(acc);
                }
            } catch (Exception ignorat) {
            }
            // Nothing remains: success, even with 0 rows reported deleted.
            if (queden.length() == 0) {
                JSObject r = new JSObject();
                r.put("esborrats", esborrats);
                call.resolve(r);
                return;
            }
            // Something was deleted but some accounts keep a copy: success, with those accounts in
            // queden.
            if (esborrats > 0) {
                JSObject r = new JSObject();
                r.put("esborrats", esborrats);
                r.put("queden", queden);
                call.resolve(r);
                return;
            }
            // Nothing deleted and copies remain: rejected with the last exception, which may be
            // null.
            call.reject("No s'ha pogut esborrar", "error", darrer);
        });
    }

    /** Marca o desmarca un contacte com a preferit. */
    @PluginMethod
    public void favorit(final PluginCall call) {
        final long id = idDe(call);
        // si defaults to true, so a call without it marks the contact as a favourite.
        final boolean si = Boolean.TRUE.equals(call.getBoolean("si", true));
        feina.execute(() -> {
            try {
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.Contacts.STARRED, si ? 1 : 0);
                // A missing id (-1) matches no row; the call still resolves.
                getContext().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI,
                        cv, ContactsContract.Contacts._ID + "=?",
                        new String[]{String.valueOf(id)});
                call.resolve();
            } catch (Exception e) {
                call.reject("No s'ha pogut canviar", "error", e);
            }
        });
    }

    // ---- Historial -------------------------------------------------------------------------

    /**
     * Historial de trucades: número, nom, tipus, data, durada, si és una perduda nova, SIM
     * (amb més d'una) i marca d'ocult.
     */
    @PluginMethod
    public void historial(final PluginCall call) {
        if (!Agenda.pot(getContext(), Manifest.permission.READ_CALL_LOG)) {
            call.reject("Falta el permís", "permis");
            return;
        }
        // Defaults to 600 entries.
        final int max = call.getInt("max", 600);
        feina.execute(() -> {
            try {
                String regio = Agenda.pais(getContext());
                // Identificador de compte → etiqueta de SIM (només si en té més d'una).
                Map<String, String> etiquetes = new HashMap<>();
                try {
                    if (Agenda.pot(getContext(), Manifest.permission.READ_PHONE_STATE)) {
                        TelecomManager tm = tm();
                        List<PhoneAccountHandle> comptes = tm.getCallCapablePhoneAccounts();
                        // Labels are built only with more than one call-capable account, so on a
                        // single-SIM device every entry has sim "". Keys are account ids, the
                        // value the call log stores in PHONE_ACCOUNT_ID.
                        if (comptes.size() > 1) {
                            int n = 1;
                            for (PhoneAccountHandle ph : comptes) {
                                PhoneAccount acc = tm.getPhoneAccount(ph);
                                String e = (acc != null && !TextUtils.isEmpty(acc.getLabel()))
                                        ? acc.getLabel().toString() : ("SIM " + n);
                                etiquetes.put(ph.getId(), e);
                                n++;
                            }
                        }
                    }
                } catch (Exception ignorat) {
                }
                // The limit goes both in a "limit" query parameter and in the loop counter below,
                // so the loop caps the list at max rows on its own.
                Uri uri = CallLog.Calls.CONTENT_URI.buildUpon()
                        .appendQueryParameter("limit", String.valueOf(max)).build();
                String[] cols = {
                        CallLog.Calls._ID,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE,
                        CallLog.Calls.DURATION,
                        CallLog.Calls.NEW,
                        CallLog.Calls.IS_READ,
                        CallLog.Calls.PHONE_ACCOUNT_ID,
                        CallLog.Calls.NUMBER_PRESENTATION
                };
                JSArray llista = new JSArray();
                try (Cursor c = getContext().getContentResolver().query(uri, cols, null, null,
                        CallLog.Calls.DATE + " DESC")) {
                    int n = 0;
                    // moveToNext runs before the n++ < max test, so with max 600 rows are taken
                    // while n goes from 0 to 599 and the loop stops on the 601st; max 0 gives
                    // none.
                    while (c != null && c.moveToNext() && n++ < max) {
                        JSObject t = new JSObject();
                        String num = c.getString(1);
                        // Ocult: presentació no permesa o sense número.
                        int pres = c.isNull(9) ? CallLog.Calls.PRESENTATION_ALLOWED : c.getInt(9);
                        boolean ocult = (pres != CallLog.Calls.PRESENTATION_ALLOWED)
                                || TextUtils.isEmpty(num);
                        t.put("id", c.getLong(0));
                        t.put("n", ocult ? "" : num);
                        t.put("f", ocult ? "" : Agenda.formata(num, regio));
                        t.put("c", ocult ? "" : Agenda.clau(num));
                        t.put("nom", c.getString(2) == null ? "" : c.getString(2));
                        int tipus = c.getInt(3);
                        t.put("tipus", tipus);
                        t.put("data", c.getLong(4));
                        t.put("durada", c.getLong(5));
                        // New missed call: missed type, NEW = 1 and IS_READ null or 0. A missed
                        // call with NEW 1 but IS_READ 1 is not new.
                        boolean nouPerdut = tipus == CallLog.Calls.MISSED_TYPE
                                && c.getInt(6) == 1
                                && (c.isNull(7) || c.getInt(7) == 0);
                        t.put("nou", nouPerdut);
                        String sim = c.getString(8);
                        // SIM label only when the account id is in etiquetes; otherwise "".
                        t.put("sim", (sim != null && etiquetes.containsKey(sim))
                                ? etiquetes.get(sim) : "");
                        t.put("ocult", ocult);
                        llista.put(t);
                    }
                }
                JSObject r = new JSObject();
                r.put("llista", llista);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("No s'ha pogut llegir l'historial", "error", e);
            }
        });
    }

    /** Esborra del registre una entrada concreta, unes quantes, o totes. */
    @PluginMethod
    public void esborraHistorial(final PluginCall call) {
        // tot takes precedence over ids; with neither, nothing is deleted and esborrats is 0.
        final boolean tot = Boolean.TRUE.equals(call.getBoolean("tot", false));
        final JSArray ids = call.getArray("ids", new JSArray());
        feina.execute(() -> {
            try {
                ContentResolver cr = getContext().getContentResolver();
                int n = 0;
                if (tot) {
                    n = cr.delete(CallLog.Calls.CONTENT_URI, null, null);
                } else if (ids.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    // At most 900 ids go in one statement, staying under SQLite's default limit of
                    // 999 bound parameters; with 1200 ids only the first 900 are deleted and the
                    // rest stay.
                    String[] args = new String[Math.min(ids.length(), 900)];
                    for (int i = 0; i < args.length; i++) {
                        if (i > 0) sb.append(',');
                        sb.append('?');
                        // getLong throws for an id that is not a number, which rejects the call.
                        args[i] = String.valueOf(ids.getLong(i));
                    }
                    n = cr.delete(CallLog.Calls.CONTENT_URI,
                            CallLog.Calls._ID + " IN (" + sb + ")", args);
                }
                JSObject r = new JSObject();
                r.put("esborrats", n);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("No s'ha pogut esborrar", "error", e);
            }
        });
    }

    /**
     * Marca les perdudes pendents com a vistes i, si és el telèfon predeterminat, treu la
     * notificació de perdudes del sistema.
     */
    @PluginMethod
    public void vistes(final PluginCall call) {
        feina.execute(() -> {
            try {
                // Clears NEW and sets IS_READ on each missed call that still has NEW = 1 or
                // IS_READ = 0; failures are ignored.
                ContentValues cv = new ContentValues();
                cv.put(CallLog.Calls.NEW, 0);
                cv.put(CallLog.Calls.IS_READ, 1);
                getContext().getContentResolver().update(CallLog.Calls.CONTENT_URI, cv,
                        CallLog.Calls.TYPE + "=? AND (" + CallLog.Calls.NEW + "=1 OR "
                                + CallLog.Calls.IS_READ + "=0)",
                        new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE)});
            } catch (Exception ignorat) {
            }
            try {
                // The system missed-call notification is cancelled only when this app is the
                // default dialer.
                if (esPredeterminat()) tm().cancelMissedCallsNotification();
            } catch (Exception ignorat) {
            }
            // Always resolves, whatever failed above.
            call.resolve();
        });
    }

    // ---- Bloquejats ------------------------------------------------------------------------

    @PluginMethod
    public void bloquejats(final PluginCall call) {
        feina.execute(() -> {
            try {
                JSArray llista = new JSArray();
                String regio = Agenda.pais(getContext());
                // Any failure, including the provider refusing access, is reported with code
                // "predeterminat".
                try (Cursor c = getContext().getContentResolver().query(
                        BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                        new String[]{BlockedNumberContract.BlockedNumbers.COLUMN_ID,
                                BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER},
                        null, null, null)) {
                    while (c != null && c.moveToNext()) {
                        JSObject o = new JSObject();
                        o.put("id", c.getLong(0));
                        o.put("n", c.getString(1));
                        // Each blocked number is sent raw (n), formatted for the device region (f)
                        // and with its clau (c), like call log entries.
                        o.put("f", Agenda.formata(c.getString(1), regio));
                        o.put("c", Agenda.clau(c.getString(1)));
                        llista.put(o);
                    }
                }
                JSObject r = new JSObject();
                r.put("llista", llista);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("Només ho pot fer el telèfon predeterminat", "predeterminat");
            }
        });
    }

    @PluginMethod
    public void bloqueja(final PluginCall call) {
        final String numero = call.getString("numero", "");
        feina.execute(() -> {
            try {
                ContentValues cv = new ContentValues();
                // The number is inserted as given, without trimming.
                cv.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, numero);
                getContext().getContentResolver().insert(
                        BlockedNumberContract.BlockedNumbers.CONTENT_URI, cv);
                call.resolve();
            } catch (Exception e) {
                call.reject("Només ho pot fer el telèfon predeterminat", "predeterminat");
            }
        });
    }

    @PluginMethod
    public void desbloqueja(final PluginCall call) {
        final String numero = call.getString("numero", "");
        feina.execute(() -> {
            try {
                // unblock removes the entries matching the number; its returned count is not
                // passed to the web.
                BlockedNumberContract.unblock(getContext(), numero);
                call.resolve();
            } catch (Exception e) {
                call.reject("Només ho pot fer el telèfon predeterminat", "predeterminat");
            }
        });
    }
}
