/*
 * Builds a full-screen in-call screen entirely in code and redraws it whenever GestorTrucades
 * calls canvi(). Each redraw picks the main call, reads its state and shows one group of views:
 * the incoming-call buttons, the SIM chooser, the control grid or DTMF keypad, or the hang-up row.
 * Call actions change the call and leave the redraw to the next canvi(); only the keypad show and
 * hide buttons redraw directly. A main-looper Handler drives a one-second elapsed-time clock and a
 * delayed close once no call is left. A proximity wake lock turns the screen off at the ear while
 * audio is on the earpiece and the keypad is closed.
 */
package cat.xoriguer.trucades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * La pantalla de trucada: la vista de l'estat de la trucada principal.
 * <p>
 * Una sola Activity amb un grup de vistes mostrat/amagat segons l'estat.
 */
public class TrucadaActivity extends Activity implements GestorTrucades.Escolta {

    // --- Paleta ---
    static final int FONS_A = 0xFF24344A, FONS_B = 0xFF1A2533;
    /**
     * Colours are packed ARGB ints with full alpha. They are package-visible rather than private,
     * so other classes in the package can reuse the same palette.
     */
    static final int TARGETA = 0xFF27354A, VERMELL = 0xFFE5484D;
    static final int TARONJA = 0xFFFFA82E, TARONJA_FOSC = 0xFFF2650F;
    static final int VERD = 0xFF2FB36F, TEXT_FOSC = 0xFF2A1400;
    static final int CREMA = 0xFFF6EFE2, SUAU = 0xFFB9B2A5, LINIA = 0xFF41506A;
    static final int FONS3 = 0xFF31405A;

    /**
     * Bound to the main looper, so rellotge and tanca run on the UI thread and may touch views;
     * onDestroy drops every pending post with removeCallbacksAndMessages(null).
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Stays null when the device lacks the proximity wake-lock level or creation threw; every use
     * goes through proximitat(boolean), which returns early on null.
     */
    private PowerManager.WakeLock proximitat;

    /**
     * The heading font for the name and initials; onCreate falls back to the system bold face when
     * the font resource cannot be loaded.
     */
    private Typeface titol;
    /**
     * True between onStart and onStop; it gates the proximity lock and chooses between a visible
     * 1400 ms close delay and an immediate close.
     */
    private boolean visible;
    /**
     * Set by acaba() once no call is left and tanca is scheduled; canvi() clears it and cancels
     * tanca if a call shows up again before the close runs, and pintaTemps leaves the timer alone
     * while it is set.
     */
    private boolean acabant;
    /**
     * The user's choice between the control grid and the keypad; it survives state changes and is
     * reset only by acaba(), so a new call screen starts on the grid.
     */
    private boolean teclatObert;

    // --- Vistes ---
    private TextView tvEstat, tvNom, tvNumero, tvTemps, tvDigits, tvInicials;
    private ImageView ivFoto;
    /**
     * Contact id whose photo is currently drawn, so pintaFoto reloads the bitmap only when the
     * contact changes; the initial -2 makes the first redraw load unless the contact id is itself
     * -2.
     */
    private long fotoDe = -2;
    private LinearLayout banner, panellSim, llistaSim;
    private TextView tvAltra, btBanner1, btBanner2;
    private View btPenja;                  // botó PENJAR de la fila de trucada en curs
    private LinearLayout graella, teclat, filaEntrant, filaCurs;
    private Control cSilencia, cTeclat, cAltaveu, cEspera, cAfegeix, cExtra;
    private View btRespon, btRebutja, btMissatge, btPenjaRespon;

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup in this activity, including each getString below, goes through the
        // context returned by Llengua.context.
        super.attachBaseContext(Llengua.context(base));
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Per sobre de la pantalla de bloqueig.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // The window draws edge to edge behind transparent bars; the insets listener in construeix
        // pads the column so content clears the bars and any cutout.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // getFont can throw when the font is unavailable, hence the fallback to the default bold
        // face.
        try {
            titol = ResourcesCompat.getFont(this, R.font.montserrat);
        } catch (Exception e) { titol = Typeface.DEFAULT_BOLD; }

        // The views must exist before tractaIntent and canvi run, since canvi writes to them.
        construeix();

        // Non-reference-counted, so a single release undoes any number of acquires; proximitat()
        // also checks isHeld before each call.
        try {   // apropar-se a l'orella apaga la pantalla
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximitat = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "trucades:proximitat");
                proximitat.setReferenceCounted(false);
            }
        } catch (Exception ignored) { }

        // Registered before the first canvi so no change is missed; onDestroy removes it.
        GestorTrucades.escoltes.add(this);
        // Order matters: an answer request is acted on first, then the keypad extra, then canvi
        // draws the resulting state.
        tractaIntent(getIntent());
        if (getIntent() != null && getIntent().getBooleanExtra("teclat", false)) teclatObert = true;
        canvi();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent; tractaIntent strips its "accio"
        // extra so the same intent never answers twice.
        setIntent(intent);
        tractaIntent(intent);
        if (intent != null && intent.getBooleanExtra("teclat", false)) teclatObert = true;
        canvi();
    }

    /**
     * Acts only when the "accio" extra equals "respon"; it answers the ringing call without
     * hanging up others, and does nothing if nothing is ringing.
     */
    private void tractaIntent(Intent intent) {
        if (intent == null || !"respon".equals(intent.getStringExtra("accio"))) return;
        intent.removeExtra("accio");   // només un cop
        Call c = GestorTrucades.ambEstat(Call.STATE_RINGING);
        if (c != null) respon(c, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marked visible before the clock starts and before canvi, so actualitzaProximitat can
        // reacquire the lock that onStop released.
        visible = true;
        h.post(rellotge);
        canvi();
    }

    @Override
    protected void onStop() {
        visible = false;
        // The clock stops while hidden; pintaTemps recomputes from the connection time, so the
        // display catches up on the next start.
        h.removeCallbacks(rellotge);
        proximitat(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        GestorTrucades.escoltes.remove(this);
        // Clearing all callbacks also drops a pending tanca, so finishAndRemoveTask never runs
        // after destruction.
        h.removeCallbacksAndMessages(null);
        proximitat(false);
        super.onDestroy();
    }

    /**
     * Volume keys are consumed only while some call is ringing, and then they silence the ringer;
     * otherwise normal volume handling goes on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enmudir el ring amb els botons de volum (només amb una trucada entrant).
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && GestorTrucades.ambEstat(Call.STATE_RINGING) != null) {
            try {
                TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
                if (tm != null) tm.silenceRinger();
            } catch (Exception ignored) { }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ---------------------------------------------------------------- looks

    private int dp(float v) {
        // Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(18) is 49.5
        // and rounds to 50.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    /**
     * Every text view here is centred and sized in sp, so it follows the user's font scale.
     */
    private TextView text(float sp, int color, boolean negreta) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (negreta) t.setTypeface(Typeface.DEFAULT_BOLD);   // negreta del sistema, segura
        return t;
    }

    /**
     * A rounded rectangle; the radius is in pixels, so callers pass dp(...) values.
     */
    private static GradientDrawable forma(int color, float radi) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radi);
        return g;
    }

    /**
     * An oval that renders as a circle because every view using it here is square.
     */
    private static GradientDrawable rodona(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /**
     * Shorthand for LinearLayout parameters; sizes are pixels or MATCH_PARENT or WRAP_CONTENT.
     */
    private LinearLayout.LayoutParams lp(int amplada, int alcada) {
        return new LinearLayout.LayoutParams(amplada, alcada);
    }

    // -------------------------------------------------------- construcció

    /** Un botó rodó de 72dp amb la seva etiqueta. */
    private View botoGros(int icona, int colorFons, int etiqueta, View.OnClickListener accio) {
        // Only the circle gets the click listener, not the label below it; the label text also
        // serves as the circle's content description.
        LinearLayout caixa = new LinearLayout(this);
        caixa.setOrientation(LinearLayout.VERTICAL);
        caixa.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView rodo = new ImageView(this);
        rodo.setImageResource(icona);
        rodo.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        rodo.setBackground(rodona(colorFons));
        // 18dp of padding on each side of a 72dp circle leaves a 36dp icon.
        int pad = dp(18);
        rodo.setPadding(pad, pad, pad, pad);
        rodo.setContentDescription(getString(etiqueta));
        caixa.addView(rodo, lp(dp(72), dp(72)));

        TextView lab = text(13, SUAU, false);
        lab.setText(etiqueta);
        LinearLayout.LayoutParams lpLab = lp(WRAP_CONTENT, WRAP_CONTENT);
        lpLab.topMargin = dp(6);
        caixa.addView(lab, lpLab);
        rodo.setOnClickListener(accio);
        return caixa;
    }

    /** Un botó de text (pastilla), taronja si és l'acció principal o fosc si és secundari. */
    private TextView botoText(int etiqueta, boolean principal, View.OnClickListener accio) {
        // The main style pairs a dark text colour with an orange gradient, and the secondary style
        // pairs cream text with a dark outlined fill; the 44dp minimum height keeps small labels
        // tappable.
        TextView t = text(15, principal ? TEXT_FOSC : CREMA, true);
        t.setText(etiqueta);
        int ph = dp(16), pv = dp(10);
        t.setPadding(ph, pv, ph, pv);
        t.setMinHeight(dp(44));
        if (principal) {
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{TARONJA, TARONJA_FOSC});
            g.setCornerRadius(dp(12));
            t.setBackground(g);
        } else {
            GradientDrawable g = forma(FONS3, dp(12));
            g.setStroke(dp(1), LINIA);
            t.setBackground(g);
        }
        t.setOnClickListener(accio);
        return t;
    }

    /**
     * Builds the whole tree once. Every section is added to one vertical column in a fixed order
     * and stays there; canvi() and acaba() only switch visibilities.
     */
    private void construeix() {
        FrameLayout arrel = new FrameLayout(this);
        arrel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{FONS_A, FONS_B}));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        arrel.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Adds the system-bar and cutout insets to fixed margins, then returns CONSUMED so the
        // children do not pad for the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(arrel, (v, ins) -> {
            Insets b = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            col.setPadding(b.left + dp(20), b.top + dp(18), b.right + dp(20), b.bottom + dp(22));
            return WindowInsetsCompat.CONSUMED;
        });

        // L'estat ("EN CURS", "TRUCANT"...).
        tvEstat = text(15, TARONJA, true);
        tvEstat.setLetterSpacing(0.06f);
        col.addView(tvEstat, lp(MATCH_PARENT, WRAP_CONTENT));

        // La foto: cercle amb les inicials i, si n'hi ha, la foto del contacte.
        FrameLayout foto = new FrameLayout(this);
        // The initials sit under the photo in the same frame; pintaFoto shows one or the other.
        GradientDrawable cercleFoto = rodona(FONS3);
        cercleFoto.setStroke(dp(2), TARONJA);
        foto.setBackground(cercleFoto);
        tvInicials = text(40, CREMA, false);
        tvInicials.setTypeface(titol);
        foto.addView(tvInicials, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ivFoto = new ImageView(this);
        ivFoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ivFoto.setVisibility(View.GONE);
        foto.addView(ivFoto, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout.LayoutParams lpFoto = lp(dp(108), dp(108));
        lpFoto.topMargin = dp(14);
        col.addView(foto, lpFoto);

        tvNom = text(28, CREMA, false);
        tvNom.setTypeface(titol);
        tvNom.setMaxLines(2);
        tvNom.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lpNom = lp(MATCH_PARENT, WRAP_CONTENT);
        lpNom.topMargin = dp(14);
        col.addView(tvNom, lpNom);

        tvNumero = text(16, SUAU, false);
        col.addView(tvNumero, lp(MATCH_PARENT, WRAP_CONTENT));

        tvTemps = text(18, CREMA, false);
        // Tabular figures keep every digit the same width, so the timer does not shift as it ticks
        // each second.
        tvTemps.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams lpTemps = lp(MATCH_PARENT, WRAP_CONTENT);
        lpTemps.topMargin = dp(4);
        col.addView(tvTemps, lpTemps);

        // El banner de l'altra trucada (en espera o en curs).
        banner = new LinearLayout(this);
        banner.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable fonsBanner = forma(TARGETA, dp(16));
        fonsBanner.setStroke(dp(1), LINIA);
        banner.setBackground(fonsBanner);
        banner.setPadding(dp(14), dp(10), dp(14), dp(12));
        tvAltra = text(15, CREMA, false);
        banner.addView(tvAltra, lp(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER);
        btBanner1 = botoText(R.string.canvia, true, v -> {});     // l'acció s'assigna a canvi()
        btBanner2 = botoText(R.string.penja, false, v -> {});
        LinearLayout.LayoutParams l1 = lp(0, WRAP_CONTENT);
        l1.weight = 1;
        l1.setMargins(0, dp(8), dp(4), 0);
        LinearLayout.LayoutParams l2 = lp(0, WRAP_CONTENT);
        l2.weight = 1;
        l2.setMargins(dp(4), dp(8), 0, 0);
        fila.addView(btBanner1, l1);
        fila.addView(btBanner2, l2);
        banner.addView(fila);
        LinearLayout.LayoutParams lpBanner = lp(MATCH_PARENT, WRAP_CONTENT);
        lpBanner.topMargin = dp(12);
        col.addView(banner, lpBanner);

        // El triador de SIM.
        panellSim = new LinearLayout(this);
        panellSim.setOrientation(LinearLayout.VERTICAL);
        // The SIM panel gets its own mutated copy of the banner background, so the two views do
        // not share drawable state; a fresh drawable is the fallback when there is no constant
        // state.
        panellSim.setBackground(fonsBanner.getConstantState() != null
                ? fonsBanner.getConstantState().newDrawable().mutate()
                : forma(TARGETA, dp(16)));
        panellSim.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView tit = text(16, CREMA, true);
        tit.setText(R.string.tria_sim);
        panellSim.addView(tit);
        llistaSim = new LinearLayout(this);
        llistaSim.setOrientation(LinearLayout.VERTICAL);
        panellSim.addView(llistaSim);
        // lpBanner is the same object the banner uses, so changing its margin moves both panels.
        col.addView(panellSim, lpBanner);

        // Espai flexible.
        View espai = new View(this);
        // Weight 1 with zero height takes all spare height, pushing the controls and buttons to
        // the bottom.
        LinearLayout.LayoutParams lpEspai = lp(1, 0);
        lpEspai.weight = 1;
        col.addView(espai, lpEspai);

        // --- Graella de controls (trucada en curs) ---
        graella = new LinearLayout(this);
        graella.setOrientation(LinearLayout.VERTICAL);
        cSilencia = new Control(R.drawable.ic_mic_off, R.string.silencia, v -> silencia());
        cTeclat = new Control(R.drawable.ic_teclat, R.string.teclat, v -> {
            teclatObert = true;
            canvi();
        });
        cAltaveu = new Control(R.drawable.ic_volum, R.string.altaveu, v -> altaveu());
        cEspera = new Control(R.drawable.ic_pausa, R.string.espera, v -> espera());
        cAfegeix = new Control(R.drawable.ic_afegeix, R.string.afegeix, v -> afegeix());
        cExtra = new Control(R.drawable.ic_combina, R.string.combina, v -> extra());

        // Two rows of three; cExtra is last, so hiding it as INVISIBLE keeps the other five in
        // place.
        graella.addView(fila(cSilencia, cTeclat, cAltaveu));
        graella.addView(fila(cEspera, cAfegeix, cExtra));
        col.addView(graella, lp(MATCH_PARENT, WRAP_CONTENT));

        // --- Teclat numèric (DTMF) ---
        teclat = new LinearLayout(this);
        teclat.setOrientation(LinearLayout.VERTICAL);
        tvDigits = text(28, CREMA, false);
        tvDigits.setSingleLine(true);
        // Start ellipsis keeps the newest digits visible once the typed string outgrows the line.
        tvDigits.setEllipsize(TextUtils.TruncateAt.START);
        teclat.addView(tvDigits, lp(MATCH_PARENT, dp(44)));
        // The usual 4x3 phone layout; each label's first char is the DTMF digit sent.
        String[][] files = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"*", "0", "#"}};
        for (String[] f : files) {
            LinearLayout fil = new LinearLayout(this);
            for (String k : f) fil.addView(tecla(k.charAt(0)), pes());
            teclat.addView(fil);
        }
        TextView amaga = botoText(R.string.amaga, false, v -> {
            teclatObert = false;
            canvi();
        });
        LinearLayout.LayoutParams lpAmaga = lp(WRAP_CONTENT, WRAP_CONTENT);
        lpAmaga.gravity = Gravity.CENTER_HORIZONTAL;
        lpAmaga.topMargin = dp(6);
        teclat.addView(amaga, lpAmaga);
        col.addView(teclat, lp(MATCH_PARENT, WRAP_CONTENT));

        // --- Botons de trucada entrant ---
        filaEntrant = new LinearLayout(this);
        filaEntrant.setGravity(Gravity.CENTER);
        filaEntrant.setOrientation(LinearLayout.VERTICAL);
        LinearLayout fEnt = new LinearLayout(this);
        fEnt.setGravity(Gravity.CENTER);
        // Rejects without a text message; nothing happens if no call is ringing by the time of the
        // tap.
        btRebutja = botoGros(R.drawable.ic_penja, VERMELL, R.string.rebutja, v -> {
            Call c = GestorTrucades.ambEstat(Call.STATE_RINGING);
            if (c != null) try { c.reject(false, null); } catch (Exception ignored) { }
        });
        btMissatge = botoGros(R.drawable.ic_missatge, FONS3, R.string.missatge, v -> missatge());
        btRespon = botoGros(R.drawable.ic_truca, VERD, R.string.respon, v -> {
            Call c = GestorTrucades.ambEstat(Call.STATE_RINGING);
            if (c != null) respon(c, false);
        });
        fEnt.addView(btRebutja, pes());
        fEnt.addView(btMissatge, pes());
        fEnt.addView(btRespon, pes());
        filaEntrant.addView(fEnt, lp(MATCH_PARENT, WRAP_CONTENT));
        // Hangs up every other visible call before answering; canvi() shows it only while an
        // active call exists.
        btPenjaRespon = botoText(R.string.penja_i_respon, false, v -> {
            Call c = GestorTrucades.ambEstat(Call.STATE_RINGING);
            if (c != null) respon(c, true);
        });
        LinearLayout.LayoutParams lpPR = lp(WRAP_CONTENT, WRAP_CONTENT);
        lpPR.topMargin = dp(12);
        filaEntrant.addView(btPenjaRespon, lpPR);
        col.addView(filaEntrant, lp(MATCH_PARENT, WRAP_CONTENT));

        // --- Botó penjar (trucada en curs) ---
        filaCurs = new LinearLayout(this);
        filaCurs.setGravity(Gravity.CENTER);
        btPenja = botoGros(R.drawable.ic_penja, VERMELL, R.string.penja, v -> penja());
        filaCurs.addView(btPenja);
        LinearLayout.LayoutParams lpFC = lp(MATCH_PARENT, WRAP_CONTENT);
        lpFC.topMargin = dp(14);
        col.addView(filaCurs, lpFC);

        setContentView(arrel);
    }

    /**
     * Zero width with weight 1 splits a row equally among its children.
     */
    private LinearLayout.LayoutParams pes() {
        LinearLayout.LayoutParams l = lp(0, WRAP_CONTENT);
        l.weight = 1;
        return l;
    }

    /**
     * Three controls share one row equally.
     */
    private LinearLayout fila(Control a, Control b, Control c) {
        LinearLayout l = new LinearLayout(this);
        l.addView(a.arrel, pes());
        l.addView(b.arrel, pes());
        l.addView(c.arrel, pes());
        return l;
    }

    /**
     * Uses a touch listener so the tone lasts as long as the finger: it starts on ACTION_DOWN and
     * stops on ACTION_UP or ACTION_CANCEL. The digit is appended even with no call, and returning
     * true is what delivers the later up event; performClick keeps accessibility services
     * informed.
     */
    private View tecla(final char digit) {
        TextView k = text(28, CREMA, false);
        k.setText(String.valueOf(digit));
        k.setMinHeight(dp(58));
        k.setBackground(forma(Color.TRANSPARENT, dp(29)));
        k.setOnTouchListener((v, ev) -> {
            Call c = GestorTrucades.principal();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackground(forma(FONS3, dp(29)));
                tvDigits.append(String.valueOf(digit));
                if (c != null) try { c.playDtmfTone(digit); } catch (Exception ignored) { }
                v.performClick();
            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackground(forma(Color.TRANSPARENT, dp(29)));
                if (c != null) try { c.stopDtmfTone(); } catch (Exception ignored) { }
            }
            return true;
        });
        return k;
    }

    // ------------------------------------------------------------ estat

    @Override
    public void canvi() {
        // Called by GestorTrucades on each change and by this activity; nothing is drawn once the
        // activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        Call c = GestorTrucades.principal();
        // With no main call the screen switches to the ending state rather than drawing.
        if (c == null) {
            acaba();
            return;
        }
        // A call came back while the close was pending, for example a new call right after hanging
        // up, so the scheduled close is cancelled.
        if (acabant) {          // la trucada segueix
            acabant = false;
            h.removeCallbacks(tanca);
        }
        final int estat = GestorTrucades.estat(c);
        final boolean entrant = estat == Call.STATE_RINGING;
        final boolean seleccio = estat == Call.STATE_SELECT_PHONE_ACCOUNT;

        // Pantalla encesa només mentre sona el ring.
        if (entrant) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // L'estat i qui truca.
        tvEstat.setText(textEstat(c, estat));
        // The name comes from GestorTrucades.nom; the initials below are derived from this
        // displayed text.
        tvNom.setText(GestorTrucades.nom(this, c));
        // A conference skips the contact lookup and uses an empty Info, so it gets no number line.
        Agenda.Info info = GestorTrucades.esConferencia(c) ? new Agenda.Info() : GestorTrucades.info(this, c);
        String num = GestorTrucades.numero(c);
        // The number line appears only when a contact name was found and the call is neither
        // hidden nor a conference; with label "Mobile" it reads "Mobile · " followed by the number
        // formatted for the local country.
        if (!TextUtils.isEmpty(info.nom) && !GestorTrucades.amagat(c) && !GestorTrucades.esConferencia(c)) {
            String n = Agenda.formata(num, Agenda.pais(this));
            tvNumero.setText(TextUtils.isEmpty(info.etiqueta) ? n : info.etiqueta + " · " + n);
            tvNumero.setVisibility(View.VISIBLE);
        } else {
            tvNumero.setVisibility(View.GONE);
        }
        pintaFoto(info, tvNom.getText().toString());
        pintaTemps();

        // El banner de l'altra trucada.
        Call altra = GestorTrucades.altra(c);
        // The banner is hidden while choosing a SIM, since the SIM panel takes that place.
        if (altra != null && !seleccio) {
            banner.setVisibility(View.VISIBLE);
            int estatAltra = GestorTrucades.estat(altra);
            String nomAltra = GestorTrucades.nom(this, altra);
            if (entrant) {
                // Sota el ring només s'informa de l'altra; no s'hi pot gestionar res.
                tvAltra.setText(getString(estatAltra == Call.STATE_HOLDING
                        ? R.string.altra_en_espera : R.string.altra_en_curs, nomAltra));
                btBanner1.setVisibility(View.GONE);
                btBanner2.setVisibility(View.GONE);
            } else if (estatAltra == Call.STATE_HOLDING) {
                tvAltra.setText(getString(R.string.altra_en_espera, nomAltra));
                btBanner1.setVisibility(View.VISIBLE);
                btBanner1.setText(R.string.canvia);
                btBanner1.setOnClickListener(v -> canviaA(altra));
                btBanner2.setVisibility(View.VISIBLE);
                btBanner2.setText(R.string.penja);
                btBanner2.setOnClickListener(v -> {
                    try { altra.disconnect(); } catch (Exception ignored) { }
                });
            } else {
                tvAltra.setText(getString(R.string.altra_en_curs, nomAltra));
                btBanner1.setVisibility(View.GONE);
                btBanner2.setVisibility(View.GONE);
            }
        } else {
            banner.setVisibility(View.GONE);
        }

        // El triador de SIM: substitueix els controls de la trucada.
        panellSim.setVisibility(seleccio ? View.VISIBLE : View.GONE);
        // The SIM list is rebuilt from scratch on every redraw during selection.
        if (seleccio) pintaSims(c);

        filaEntrant.setVisibility(entrant ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the three slots, so reject and answer stay at the
        // edges.
        btMissatge.setVisibility(GestorTrucades.pot(c, Call.Details.CAPABILITY_RESPOND_VIA_TEXT)
                && !GestorTrucades.amagat(c) ? View.VISIBLE : View.INVISIBLE);
        btPenjaRespon.setVisibility(entrant && GestorTrucades.ambEstat(Call.STATE_ACTIVE) != null
                ? View.VISIBLE : View.GONE);
        filaCurs.setVisibility(entrant ? View.GONE : View.VISIBLE);

        // curs covers every state except ringing and SIM selection, including dialing, holding and
        // disconnecting.
        boolean curs = !entrant && !seleccio;
        teclat.setVisibility(curs && teclatObert ? View.VISIBLE : View.GONE);
        graella.setVisibility(curs && !teclatObert ? View.VISIBLE : View.GONE);
        if (curs) pintaControls(c, estat);

        // Runs last, after teclatObert has been applied, because an open keypad keeps the screen
        // on.
        actualitzaProximitat(estat);
    }

    /**
     * Maps a call state to the heading; for example, ACTIVE on a dual-SIM phone with account label
     * "Work" gives the en_curs text followed by " · Work". States not listed give an empty string.
     */
    private String textEstat(Call c, int estat) {
        switch (estat) {
            case Call.STATE_RINGING: return getString(R.string.trucada_entrant);
            case Call.STATE_SELECT_PHONE_ACCOUNT: return getString(R.string.tria_sim);
            case Call.STATE_HOLDING: return getString(R.string.en_espera);
            case Call.STATE_ACTIVE: {
                String sim = etiquetaSim(c);
                return sim == null ? getString(R.string.en_curs)
                        : getString(R.string.en_curs) + " · " + sim;
            }
            case Call.STATE_DISCONNECTING: return getString(R.string.penjant);
            case Call.STATE_NEW:
            case Call.STATE_DIALING:
            case Call.STATE_CONNECTING:
            case Call.STATE_PULLING_CALL: return getString(R.string.trucant);
            default: return "";
        }
    }

    /** Amb doble SIM, l'etiqueta de la SIM de la trucada; si no, null. */
    private String etiquetaSim(Call c) {
        // Returns null with fewer than two call-capable accounts, with no account handle, account
        // or label, or when any call throws.
        try {
            TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
            if (tm == null || tm.getCallCapablePhoneAccounts().size() < 2) return null;
            PhoneAccountHandle ph = c.getDetails().getAccountHandle();
            if (ph == null) return null;
            PhoneAccount acc = tm.getPhoneAccount(ph);
            return acc == null || acc.getLabel() == null ? null : acc.getLabel().toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The connection time is compared with System.currentTimeMillis, so it is taken as epoch
     * milliseconds; the timer shows only for active or held calls with a positive time. It uses
     * INVISIBLE, not GONE, so the layout keeps its height.
     */
    private void pintaTemps() {
        Call c = GestorTrucades.principal();
        if (c == null || acabant) return;
        long connexio = GestorTrucades.connexio(c);
        int estat = GestorTrucades.estat(c);
        if ((estat != Call.STATE_ACTIVE && estat != Call.STATE_HOLDING) || connexio <= 0) {
            tvTemps.setVisibility(View.INVISIBLE);
            return;
        }
        // Clamped at zero in case the clock reads earlier than the connection time.
        long s = Math.max(0, (System.currentTimeMillis() - connexio) / 1000);
        // An hour or more gives h:mm:ss, otherwise m:ss: 3725 s gives "1:02:05" and 75 s gives
        // "1:15".
        String temps = s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
        tvTemps.setText(temps);
        tvTemps.setVisibility(View.VISIBLE);
    }

    /**
     * The initials refresh on every call because the name can change, but the bitmap loads only
     * when the contact id differs from fotoDe.
     */
    private void pintaFoto(Agenda.Info info, String nom) {
        tvInicials.setText(inicials(nom));
        if (info.contacte == fotoDe) return;
        fotoDe = info.contacte;
        Bitmap bmp = Agenda.foto(this, info.contacte, true);
        if (bmp != null) {
            RoundedBitmapDrawable rodo = RoundedBitmapDrawableFactory.create(getResources(), bmp);
            rodo.setCircular(true);
            ivFoto.setImageDrawable(rodo);
            ivFoto.setVisibility(View.VISIBLE);
            tvInicials.setVisibility(View.GONE);
        } else {
            ivFoto.setVisibility(View.GONE);
            tvInicials.setVisibility(View.VISIBLE);
        }
    }

    /** Les inicials de tot el que tingui lletres, no només Aà-Zz. */
    static String inicials(String nom) {
        // Anything that isn't a letter at the start gives "#", so "+34 600" gives "#". Otherwise
        // it takes the first letter of the first and last whitespace-separated words: "  maria del
        // mar " gives "MM", "Anna" gives "A", and "Joan 3" gives "J" because the last word starts
        // with a digit.
        if (nom == null) return "";
        nom = nom.trim();
        if (nom.isEmpty()) return "";
        int c = nom.codePointAt(0);
        if (!Character.isLetter(c)) return "#";
        String[] parts = nom.split("\\s+");
        StringBuilder sb = new StringBuilder();
        sb.appendCodePoint(parts[0].codePointAt(0));
        if (parts.length > 1 && !parts[parts.length - 1].isEmpty()
                && Character.isLetter(parts[parts.length - 1].codePointAt(0))) {
            sb.appendCodePoint(parts[parts.length - 1].codePointAt(0));
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * Each control gets a highlight flag (posaActiu) and an enabled flag (posaPot); obra lists the
     * states where the call carries or is about to carry audio.
     */
    private void pintaControls(Call c, int estat) {
        final CallAudioState audio = GestorTrucades.audioActual();
        final ServeiTrucades s = GestorTrucades.servei;
        final boolean obra = estat == Call.STATE_ACTIVE || estat == Call.STATE_HOLDING
                || estat == Call.STATE_DIALING || estat == Call.STATE_CONNECTING;

        cSilencia.posaActiu(audio != null && audio.isMuted());
        cSilencia.posaPot(s != null && obra);

        cTeclat.posaPot(estat == Call.STATE_ACTIVE || estat == Call.STATE_DIALING);

        // With no audio state yet, the route is treated as earpiece and Bluetooth as absent.
        int ruta = audio == null ? CallAudioState.ROUTE_EARPIECE : audio.getRoute();
        boolean bt = audio != null && (audio.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0;
        // The label reads bluetooth while routed there; otherwise it reads audio when Bluetooth
        // exists, because the tap then opens a chooser, and altaveu when it does not.
        if (ruta == CallAudioState.ROUTE_BLUETOOTH) cAltaveu.posa(R.drawable.ic_bluetooth, R.string.bluetooth);
        else cAltaveu.posa(R.drawable.ic_volum, bt ? R.string.audio : R.string.altaveu);
        cAltaveu.posaActiu(ruta == CallAudioState.ROUTE_SPEAKER || ruta == CallAudioState.ROUTE_BLUETOOTH);
        cAltaveu.posaPot(s != null && audio != null);

        boolean enEspera = estat == Call.STATE_HOLDING;
        cEspera.posa(R.drawable.ic_pausa, enEspera ? R.string.repren : R.string.espera);
        cEspera.posaActiu(enEspera);
        // Enabled by either hold capability, or whenever the call is already held, so it can
        // always be resumed.
        cEspera.posaPot(GestorTrucades.pot(c, Call.Details.CAPABILITY_HOLD)
                || GestorTrucades.pot(c, Call.Details.CAPABILITY_SUPPORT_HOLD) || enEspera);

        cAfegeix.posaPot(estat == Call.STATE_ACTIVE || estat == Call.STATE_HOLDING);

        // Merge takes precedence over swap, in the same order extra() uses when tapped.
        boolean conferencia;
        try {
            conferencia = !c.getConferenceableCalls().isEmpty()
                    || GestorTrucades.pot(c, Call.Details.CAPABILITY_MERGE_CONFERENCE);
        } catch (Exception e) {
            conferencia = false;
        }
        // Also true when one held and one active call exist without swap capability; extra() then
        // unholds the held one.
        boolean doble = GestorTrucades.pot(c, Call.Details.CAPABILITY_SWAP_CONFERENCE)
                || (GestorTrucades.ambEstat(Call.STATE_HOLDING) != null
                && GestorTrucades.ambEstat(Call.STATE_ACTIVE) != null);

        if (conferencia) {
            cExtra.posa(R.drawable.ic_combina, R.string.combina);
            cExtra.arrel.setVisibility(View.VISIBLE);
            cExtra.posaPot(true);
        } else if (doble) {
            cExtra.posa(R.drawable.ic_canvia, R.string.canvia);
            cExtra.arrel.setVisibility(View.VISIBLE);
            cExtra.posaPot(true);
        } else {
            // With neither option the slot stays reserved but cannot be seen or tapped.
            cExtra.arrel.setVisibility(View.INVISIBLE);   // manté el buit a la graella
        }
    }

    /**
     * Handles are read from the call's extras under "selectPhoneAccountAccounts", then from its
     * intent extras; the loop stops at the first bundle that yields any. If none turn up, every
     * call-capable account is offered.
     */
    private void pintaSims(Call c) {
        llistaSim.removeAllViews();
        List<PhoneAccountHandle> comptes = new ArrayList<>();
        try {
            Bundle ex = c.getDetails().getIntentExtras();
            Bundle d = c.getDetails().getExtras();
            for (Bundle b : new Bundle[]{d, ex}) {
                if (b == null) continue;
                ArrayList<Parcelable> ll = b.getParcelableArrayList("selectPhoneAccountAccounts");
                if (ll != null) {
                    for (Parcelable p : ll) {
                        if (p instanceof PhoneAccountHandle) comptes.add((PhoneAccountHandle) p);
                    }
                }
                if (!comptes.isEmpty()) break;
            }
        } catch (Exception ignored) { }

        TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
        if (comptes.isEmpty() && tm != null) {
            try {
                comptes.addAll(tm.getCallCapablePhoneAccounts());
            } catch (Exception ignored) { }
        }

        int i = 1;
        for (final PhoneAccountHandle ph : comptes) {
            // The fallback label numbers the accounts by position from 1, for example "SIM 2" for
            // the second when it has no label of its own.
            String etiqueta = "SIM " + i;
            try {
                PhoneAccount acc = tm == null ? null : tm.getPhoneAccount(ph);
                if (acc != null && !TextUtils.isEmpty(acc.getLabel())) etiqueta = acc.getLabel().toString();
            } catch (Exception ignored) { }
            i++;
            // The app_name label is only a placeholder; setText below replaces it with the account
            // label.
            TextView btn = botoText(R.string.app_name, true, v -> {
                try {
                    // false means the chosen account is not saved as the default.
                    c.phoneAccountSelected(ph, false);
                } catch (Exception ignored) { }
            });
            btn.setText(etiqueta);
            LinearLayout.LayoutParams lp = lp(MATCH_PARENT, WRAP_CONTENT);
            lp.topMargin = dp(8);
            llistaSim.addView(btn, lp);
        }
    }

    // ----------------------------------------------------------- accions

    /** Respon; {@code aparcar} penja primer les altres trucades (penjar i respondre). */
    private void respon(Call c, boolean aparcar) {
        // With aparcar, every other visible call is disconnected before the answer; answering is
        // audio only. Any exception ends the whole method, including the answer.
        try {
            if (aparcar) {
                for (Call altra : GestorTrucades.visibles()) {
                    if (altra != c) altra.disconnect();
                }
            }
            c.answer(VideoProfile.STATE_AUDIO_ONLY);
        } catch (Exception ignored) { }
    }

    /**
     * With no main call, the button closes the screen directly; a ringing call is rejected,
     * anything else is disconnected.
     */
    private void penja() {
        Call c = GestorTrucades.principal();
        if (c == null) {
            finishAndRemoveTask();
            return;
        }
        try {
            if (GestorTrucades.estat(c) == Call.STATE_RINGING) c.reject(false, null);
            else c.disconnect();
        } catch (Exception ignored) { }
    }

    /**
     * Toggles mute; an unknown audio state is treated as unmuted, so the tap mutes.
     */
    private void silencia() {
        ServeiTrucades s = GestorTrucades.servei;
        CallAudioState a = GestorTrucades.audioActual();
        if (s != null) try { s.setMuted(a == null || !a.isMuted()); } catch (Exception ignored) { }
    }

    /**
     * Does nothing while the service reference is null.
     */
    private void ruta(int r) {
        ServeiTrucades s = GestorTrucades.servei;
        if (s != null) try { s.setAudioRoute(r); } catch (Exception ignored) { }
    }

    /**
     * Without Bluetooth one tap toggles between speaker and ROUTE_WIRED_OR_EARPIECE, leaving the
     * system to pick wired headset or earpiece. With Bluetooth a dialog lists Bluetooth, speaker,
     * and then a wired headset in place of the earpiece when one is present.
     */
    private void altaveu() {
        CallAudioState a = GestorTrucades.audioActual();
        if (a == null) return;
        int suport = a.getSupportedRouteMask();
        if ((suport & CallAudioState.ROUTE_BLUETOOTH) == 0) {
            // Sense Bluetooth: alterna entre l'auricular i l'altaveu.
            ruta(a.getRoute() == CallAudioState.ROUTE_SPEAKER
                    ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER);
            return;
        }
        // Amb Bluetooth, es tria la sortida.
        List<String> etiquetes = new ArrayList<>();
        List<Integer> valors = new ArrayList<>();
        if ((suport & CallAudioState.ROUTE_BLUETOOTH) != 0) {
            etiquetes.add(getString(R.string.bluetooth));
            valors.add(CallAudioState.ROUTE_BLUETOOTH);
        }
        if ((suport & CallAudioState.ROUTE_SPEAKER) != 0) {
            etiquetes.add(getString(R.string.altaveu));
            valors.add(CallAudioState.ROUTE_SPEAKER);
        }
        if ((suport & CallAudioState.ROUTE_WIRED_HEADSET) != 0) {
            etiquetes.add(getString(R.string.auriculars_cable));
            valors.add(CallAudioState.ROUTE_WIRED_HEADSET);
        } else if ((suport & CallAudioState.ROUTE_EARPIECE) != 0) {
            etiquetes.add(getString(R.string.auricular));
            valors.add(CallAudioState.ROUTE_EARPIECE);
        }
        try {
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(R.string.sortida_audio)
                    .setItems(etiquetes.toArray(new String[0]),
                            (d, i) -> ruta(valors.get(i)))
                    .show();
        } catch (Exception ignored) { }
    }

    /**
     * Toggles hold on the main call according to its current state.
     */
    private void espera() {
        Call c = GestorTrucades.principal();
        if (c == null) return;
        try {
            if (GestorTrucades.estat(c) == Call.STATE_HOLDING) c.unhold();
            else c.hold();
        } catch (Exception ignored) { }
    }

    /** Obre l'app per afegir una altra trucada. */
    private void afegeix() {
        // Opens MainActivity in a new task with the "afegeix" extra; when the device is locked it
        // also asks to dismiss the keyguard, so the app can be used over the ongoing call.
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("afegeix", true);
            startActivity(i);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) km.requestDismissKeyguard(this, null);
        } catch (Exception ignored) { }
    }

    /** Passa a l'altra trucada: intercanvia la conferència si es pot, o la reprèn. */
    private void canviaA(Call altra) {
        // Uses swapConference when the main call supports it; otherwise it unholds the other call
        // directly.
        try {
            Call c = GestorTrucades.principal();
            if (c != null && GestorTrucades.pot(c, Call.Details.CAPABILITY_SWAP_CONFERENCE)) {
                c.swapConference();
            } else {
                altra.unhold();
            }
        } catch (Exception ignored) { }
    }

    /** Combina les trucades o canvia d'una a l'altra. */
    private void extra() {
        // Tries, in order: conference with the first conferenceable call, merge, swap, then
        // unholding a held call.
        Call c = GestorTrucades.principal();
        if (c == null) return;
        try {
            List<Call> combinables = c.getConferenceableCalls();
            if (!combinables.isEmpty()) {
                c.conference(combinables.get(0));
            } else if (GestorTrucades.pot(c, Call.Details.CAPABILITY_MERGE_CONFERENCE)) {
                c.mergeConference();
            } else if (GestorTrucades.pot(c, Call.Details.CAPABILITY_SWAP_CONFERENCE)) {
                c.swapConference();
            } else {
                Call altra = GestorTrucades.ambEstat(Call.STATE_HOLDING);
                if (altra != null) altra.unhold();
            }
        } catch (Exception ignored) { }
    }

    /** Missatge al que truca, un dels tres de sempre o un de propi. */
    private void missatge() {
        // Items 0 to 2 reject with that canned text; item 3 opens escriuMissatge. Nothing is shown
        // if no call is ringing.
        final Call c = GestorTrucades.ambEstat(Call.STATE_RINGING);
        if (c == null) return;
        final String[] missatges = {getString(R.string.msg1), getString(R.string.msg2),
                getString(R.string.msg3), getString(R.string.escriu_missatge)};
        try {
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(R.string.missatge)
                    .setItems(missatges, (d, i) -> {
                        if (i < 3) {
                            try { c.reject(true, missatges[i]); } catch (Exception ignored) { }
                        } else {
                            escriuMissatge(c);
                        }
                    })
                    .show();
        } catch (Exception ignored) { }
    }

    /**
     * An empty or whitespace-only text rejects without any message; otherwise the trimmed text is
     * sent. Cancel leaves the call ringing.
     */
    private void escriuMissatge(final Call c) {
        final EditText caixa = new EditText(this);
        caixa.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        caixa.setTextColor(CREMA);
        FrameLayout marc = new FrameLayout(this);
        marc.setPadding(dp(20), dp(8), dp(20), 0);
        marc.addView(caixa);
        try {
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(R.string.missatge)
                    .setView(marc)
                    .setPositiveButton(R.string.envia, (d, i) -> {
                        String m = caixa.getText().toString().trim();
                        try { c.reject(!m.isEmpty(), m.isEmpty() ? null : m); } catch (Exception ignored) { }
                    })
                    .setNegativeButton(R.string.cancela, null)
                    .show();
        } catch (Exception ignored) { }
    }

    // ------------------------------------------------------- tancament

    /** La trucada s'ha acabat: es mostra el motiu un moment abans de tancar. */
    private void acaba() {
        // The proximity lock and keep-screen-on are released on every call, but the rest runs only
        // once per ending because of acabant.
        proximitat(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (acabant) return;
        acabant = true;
        // The last disconnect reason is shown when there is one, otherwise a generic finished
        // message.
        String motiu = GestorTrucades.darrerMotiu;
        tvEstat.setText(TextUtils.isEmpty(motiu) ? getString(R.string.trucada_finalitzada) : motiu);
        tvTemps.setVisibility(View.INVISIBLE);
        banner.setVisibility(View.GONE);
        panellSim.setVisibility(View.GONE);
        graella.setVisibility(View.GONE);
        teclat.setVisibility(View.GONE);
        filaEntrant.setVisibility(View.GONE);
        filaCurs.setVisibility(View.GONE);
        teclatObert = false;
        // The reason stays on screen for 1400 ms when visible; when not visible the task closes at
        // once.
        h.postDelayed(tanca, visible ? 1400 : 0);
    }

    /**
     * A single instance, so canvi() can cancel exactly this pending close.
     */
    private final Runnable tanca = () -> finishAndRemoveTask();

    /**
     * Holds the lock only when visible, on the earpiece route (assumed with no audio state) and
     * active, dialing or connecting, with the keypad closed; a held call therefore releases it.
     */
    private void actualitzaProximitat(int estat) {
        CallAudioState a = GestorTrucades.audioActual();
        int ruta = a == null ? CallAudioState.ROUTE_EARPIECE : a.getRoute();
        boolean auricular = ruta == CallAudioState.ROUTE_EARPIECE || ruta == CallAudioState.ROUTE_WIRED_OR_EARPIECE;
        boolean obra = estat == Call.STATE_ACTIVE || estat == Call.STATE_DIALING
                || estat == Call.STATE_CONNECTING;
        proximitat(visible && auricular && obra && !teclatObert);
    }

    /**
     * The 4-hour timeout (14,400,000 ms) lets the lock lapse by itself; releasing waits until
     * nothing is near the sensor, so the screen does not light against the ear.
     */
    private void proximitat(boolean activa) {
        try {
            if (proximitat == null) return;
            if (activa && !proximitat.isHeld()) proximitat.acquire(4 * 60 * 60 * 1000L);
            else if (!activa && proximitat.isHeld()) proximitat.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        } catch (Exception ignored) { }
    }

    /**
     * Reposts itself every second from onStart until onStop; each tick recomputes elapsed time
     * from the clock, so delays in posting do not add up.
     */
    private final Runnable rellotge = new Runnable() {
        @Override
        public void run() {
            pintaTemps();
            h.postDelayed(this, 1000);
        }
    };

    /** Un control de la graella: la rodona, la icona i l'etiqueta, amb dos estats. */
    private final class Control {
        /**
         * A grid control with two independent states: highlighted via posaActiu and enabled via
         * posaPot.
         */
        final LinearLayout arrel;
        final ImageView icona;
        final TextView etiqueta;
        boolean actiu;

        Control(int ic, int text, View.OnClickListener accio) {
            arrel = new LinearLayout(TrucadaActivity.this);
            arrel.setOrientation(LinearLayout.VERTICAL);
            arrel.setGravity(Gravity.CENTER_HORIZONTAL);
            arrel.setPadding(0, dp(6), 0, dp(6));

            icona = new ImageView(TrucadaActivity.this);
            icona.setImageResource(ic);
            int p = dp(16);
            icona.setPadding(p, p, p, p);
            arrel.addView(icona, lp(dp(62), dp(62)));

            etiqueta = text(13, CREMA, false);
            etiqueta.setText(text);
            etiqueta.setMaxLines(1);
            etiqueta.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = lp(WRAP_CONTENT, WRAP_CONTENT);
            lp.topMargin = dp(6);
            arrel.addView(etiqueta, lp);

            arrel.setOnClickListener(accio);
            arrel.setContentDescription(getString(text));
            // Every control starts with the plain, non-highlighted look.
            posaActiu(false);
        }

        /**
         * Highlighted controls show an orange gradient circle with a dark icon; plain ones show an
         * outlined dark circle with a cream icon.
         */
        void posaActiu(boolean a) {
            actiu = a;
            if (a) {
                GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{TARONJA, TARONJA_FOSC});
                g.setShape(GradientDrawable.OVAL);
                icona.setBackground(g);
                icona.setImageTintList(ColorStateList.valueOf(TEXT_FOSC));
            } else {
                GradientDrawable g = rodona(FONS3);
                g.setStroke(dp(1), LINIA);
                icona.setBackground(g);
                icona.setImageTintList(ColorStateList.valueOf(CREMA));
            }
            // The selected state mirrors the highlight, so accessibility services see it too.
            arrel.setSelected(a);
        }

        void posaPot(boolean b) {
            arrel.setEnabled(b);
            // A disabled control stays visible but is dimmed to 35% alpha and ignores taps.
            arrel.setAlpha(b ? 1f : 0.35f);
        }

        /**
         * Swaps the icon and label and keeps the content description in step with the new label.
         */
        void posa(int ic, int text) {
            icona.setImageResource(ic);
            etiqueta.setText(text);
            arrel.setContentDescription(getString(text));
        }
    }
}
