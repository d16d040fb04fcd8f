/*
 * Registers the three native plugin classes with the Capacitor bridge before it is created, making
 * their methods callable from the web layer.
 */
package com.vallelia.tv;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // I plugin vanno registrati prima di super.onCreate().
        registerPlugin(AyurLienPlugin.class);
        registerPlugin(PleinEcranPlugin.class);
        registerPlugin(TelechargerPdfPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
