package cat.xoriguer.trucades.substituts;

import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Substitut (Robolectric): el permís del dispositiu per mostrar avisos a pantalla completa
 * (USE_FULL_SCREEN_INTENT), que el ShadowNotificationManager de Robolectric no respon. Com en un
 * telèfon on l'app de trucades el té, hi és; un test el pot treure amb {@link #permet}.
 */
@Implements(NotificationManager.class)
public class ShadowPantallaCompleta extends ShadowNotificationManager {

    private static boolean permes = true;

    public static void permet(boolean si) {
        permes = si;
    }

    @Implementation(minSdk = 34)
    protected boolean canUseFullScreenIntent() {
        return permes;
    }

    @Resetter
    public static void reset() {
        permes = true;
        ShadowNotificationManager.reset();
    }
}
