/*
 * Builds the notification channels and keeps two call notifications, one for the ringing call and
 * one for the ongoing call, in step with the call list held by GestorTrucades. actualitza is the
 * entry point: it ensures the channels exist, then posts or cancels each notification from the
 * current call states. Tapping a notification opens TrucadaActivity, and the reject and hang-up
 * buttons broadcast to Receptor, which acts on the call and then calls actualitza again. Every
 * method that touches the system catches its exceptions, so a notification failure never
 * interrupts call handling.
 */
package cat.xoriguer.trucades;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.Call;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

// Avisos de les trucades: canals de notificació, la notificació de la trucada
// entrant en pantalla completa i la de la trucada en curs.
final class Avisos {

    /**
     * potAvisar looks up the incoming channel by this id, so it must stay equal to the id used in
     * canals.
     */
    static final String CANAL_ENTRANT = "entrants";
    static final String CANAL_CURS = "encurs";

    /**
     * Separate ids let both notifications show at once, and actualitza and netejaTot cancel each
     * one by its id.
     */
    static final int ID_ENTRANT = 10;
    static final int ID_CURS = 11;

    // Color d'accent de les notificacions.
    private static final int TARONJA = 0xFFF2650F;

    private Avisos() {
    }

    // Crea els canals (idempotent), tots dos sense so ni vibració.
    static void canals(Context context) {
        try {
            // ctx carries the language saved by Llengua and is used only for the channel names,
            // while the system service comes from the plain context.
            Context ctx = Llengua.context(context);
            NotificationManager nm = context.getSystemService(NotificationManager.class);

            NotificationChannel entrants = new NotificationChannel(CANAL_ENTRANT,
                    ctx.getString(R.string.canal_entrants),
                    NotificationManager.IMPORTANCE_HIGH);
            // Both channels are silent and never vibrate, so posting or updating a notification
            // makes no sound of its own.
            entrants.setSound(null, null);
            entrants.enableVibration(false);
            entrants.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            entrants.setShowBadge(false);

            NotificationChannel curs = new NotificationChannel(CANAL_CURS,
                    ctx.getString(R.string.canal_curs),
                    NotificationManager.IMPORTANCE_DEFAULT);
            curs.setSound(null, null);
            curs.enableVibration(false);
            curs.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            curs.setShowBadge(false);

            nm.createNotificationChannel(entrants);
            nm.createNotificationChannel(curs);
        } catch (Exception ignorada) {
            // Els canals són visuals; mai han de trencar el flux de trucada.
        }
    }

    // Si la notificació d'entrants es pot mostrar en pantalla completa.
    static boolean potAvisar(Context context) {
        try {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            NotificationChannel canal = nm.getNotificationChannel(CANAL_ENTRANT);
            // A missing channel passes this check; only a channel whose importance has been
            // lowered below HIGH blocks the full-screen display.
            if (canal != null && canal.getImportance() < NotificationManager.IMPORTANCE_HIGH) return false;
            // Before Android 14 full-screen intents need no separate grant, so only newer versions
            // ask the manager.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Intents that differ only in their extras count as the same PendingIntent, so each caller
     * passes its own request code. For example, code 2 opens the screen plainly and code 4 carries
     * accio "respon", and FLAG_UPDATE_CURRENT would otherwise overwrite one with the other.
     */
    private static PendingIntent pantalla(Context context, String accio, int codi) {
        Intent intent = new Intent(context, TrucadaActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (accio != null) intent.putExtra("accio", accio);
        return PendingIntent.getActivity(context, codi, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The action string is the value that Receptor compares against REBUTJA or PENJA.
     */
    private static PendingIntent difusio(Context context, String accio, int codi) {
        Intent intent = new Intent(context, Receptor.class).setAction(accio);
        return PendingIntent.getBroadcast(context, codi, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Posa, treu o actualitza les dues notificacions segons l'estat global.
    static void actualitza(Context context) {
        try {
            canals(context);
            Context ctx = Llengua.context(context);
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);

            // ambEstat returns the first visible ringing call, while principal returns the visible
            // call whose state has the best priority, with ringing ranked first.
            Call entrant = GestorTrucades.ambEstat(Call.STATE_RINGING);
            Call principal = GestorTrucades.principal();

            if (entrant != null) {
                Notification n = new NotificationCompat.Builder(context, CANAL_ENTRANT)
                        .setSmallIcon(R.drawable.ic_stat_trucada)
                        .setColor(TARONJA)
                        .setContentTitle(GestorTrucades.nom(ctx, entrant))
                        .setContentText(ctx.getString(R.string.trucada_entrant))
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(pantalla(context, null, 1))
                        .setFullScreenIntent(pantalla(context, null, 2), true)
                        .addAction(R.drawable.ic_penja, ctx.getString(R.string.rebutja),
                                difusio(context, Receptor.REBUTJA, 3))
                        .addAction(R.drawable.ic_truca, ctx.getString(R.string.respon),
                                pantalla(context, "respon", 4))
                        .build();
                notifica(nm, ID_ENTRANT, n);
            } else {
                nm.cancel(ID_ENTRANT);
            }

            // Notificació de la trucada en curs: la principal si no és entrant,
            // o si no, la primera trucada que no sigui entrant.
            Call activa = null;
            for (Call c : GestorTrucades.visibles()) {
                if (GestorTrucades.estat(c) == Call.STATE_RINGING) continue;
                // The first non-ringing call is kept unless the principal call appears later. For
                // example, with calls [A holding, C active] the principal is C, so activa becomes
                // A and then C. With [A holding, B ringing] the principal is B, which is skipped,
                // so A stays.
                if (activa == null || c == principal) activa = c;
            }
            if (activa != null) {
                int estatA = GestorTrucades.estat(activa);
                String titol = GestorTrucades.nom(ctx, activa);
                String sota;
                // Dialing, connecting and any other state that is not shown above fall through to
                // the "trucant" text.
                if (estatA == Call.STATE_SELECT_PHONE_ACCOUNT) {
                    sota = ctx.getString(R.string.tria_sim);
                } else if (estatA == Call.STATE_HOLDING) {
                    sota = ctx.getString(R.string.en_espera);
                } else if (estatA == Call.STATE_ACTIVE) {
                    sota = ctx.getString(R.string.en_curs);
                } else {
                    sota = ctx.getString(R.string.trucant);
                }
                NotificationCompat.Builder b = new NotificationCompat.Builder(context, CANAL_CURS)
                        .setSmallIcon(R.drawable.ic_stat_trucada)
                        .setColor(TARONJA)
                        .setContentTitle(titol)
                        .setContentText(sota)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setSilent(true)
                        .setContentIntent(pantalla(context, null, 5))
                        .addAction(R.drawable.ic_penja, ctx.getString(R.string.penja),
                                difusio(context, Receptor.PENJA, 6));
                long connexio = GestorTrucades.connexio(activa);
                // The chronometer counts from the connect time only for an active call. connexio
                // returns 0 when the time is unknown or the read fails, and in that case no time
                // is shown.
                if (estatA == Call.STATE_ACTIVE && connexio > 0) {
                    b.setWhen(connexio).setShowWhen(true).setUsesChronometer(true);
                } else {
                    b.setShowWhen(false);
                }
                notifica(nm, ID_CURS, b.build());
            } else {
                nm.cancel(ID_CURS);
            }
        } catch (Exception ignorada) {
            // Mai petar per una notificació.
        }
    }

    private static void notifica(NotificationManagerCompat nm, int id, Notification n) {
        try {
            // Without permission to post notifications, notify can throw SecurityException, and in
            // that case the notification is dropped.
            nm.notify(id, n);
        } catch (SecurityException ignorada) {
            // Sense permís de notificacions: simplement no es mostra.
        }
    }

    /**
     * Both notifications are removed whatever the call state is, unlike actualitza, which decides
     * per notification.
     */
    static void netejaTot(Context context) {
        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            nm.cancel(ID_ENTRANT);
            nm.cancel(ID_CURS);
        } catch (Exception ignorada) {
        }
    }
}
