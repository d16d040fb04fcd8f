/*
 * Calls activer then desactiver on the same activity and reads its insets controller after each,
 * so the second check proves the bars return after being hidden; getInsetsController means the API
 * 30 branch is the one exercised.
 */
package com.vallelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PleinEcranPluginTest {

    @Test
    public void activerCacheLesBarresEtDesactiverLesMontre() throws Exception {
        MainActivity a = Demarrage.demarrer();
        WindowInsetsController c = a.getWindow().getInsetsController();
        int barres = WindowInsets.Type.systemBars();

        assertTrue(Demarrage.appeler(a, "PleinEcran", "activer", null).getBoolean("success"));
        // Masking with systemBars gives zero only when every system bar type is requested hidden.
        assertEquals(0, c.getRequestedVisibleTypes() & barres);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, c.getSystemBarsBehavior());

        assertTrue(Demarrage.appeler(a, "PleinEcran", "desactiver", null).getBoolean("success"));
        assertEquals(barres, c.getRequestedVisibleTypes() & barres);
    }
}
