/*
 * Capacitor plugin that puts the activity's window into full screen and back. activer hides the
 * status and navigation bars in immersive mode, where a swipe shows them for a moment; desactiver
 * shows them again. Both work on the window on the UI thread and resolve once that is done.
 */
package com.vallelia.tv;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Schermo intero: nasconde le barre di stato e di navigazione, o le mostra di nuovo.
 */
@CapacitorPlugin(name = "PleinEcran")
public class PleinEcranPlugin extends Plugin {

    @PluginMethod
    public void activer(PluginCall call) { appliquer(call, true); }

    @PluginMethod
    public void desactiver(PluginCall call) { appliquer(call, false); }

    private void appliquer(PluginCall call, boolean plein) {
        // Plugin methods run on Capacitor's own thread; the window is only touched on the UI thread.
        getActivity().runOnUiThread(() -> {
            Window w = getActivity().getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController c = w.getInsetsController();
                if (plein) {
                    // Un glissement montre les barres un instant (immersif).
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    c.hide(WindowInsets.Type.systemBars());
                } else c.show(WindowInsets.Type.systemBars());
            } else {
                // Avant l'API 30 : drapeaux immersifs de la vue racine.
                w.getDecorView().setSystemUiVisibility(plein
                        ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        : View.SYSTEM_UI_FLAG_VISIBLE);
            }
            call.resolve();
        });
    }
}
