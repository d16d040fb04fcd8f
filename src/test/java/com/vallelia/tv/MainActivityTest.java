/*
 * Starts MainActivity and checks that its bridge has the three plugins registered and the WebView
 * on the local origin, and that every generated R id resolves to the resource type and name of its
 * field.
 */
package com.vallelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarreLePontAvecLesTroisPlugins() {
        Bridge b = Demarrage.demarrer().getBridge();
        for (String p : new String[] { "AyurLien", "PleinEcran", "TelechargerPdf" }) assertNotNull(p, b.getPlugin(p));
        assertEquals("http://localhost", b.getWebView().getUrl());
    }

    @Test
    public void lesIdsDeRNommentLesBonnesRessources() throws Exception {
        Resources r = Demarrage.demarrer().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getFields()) {
                int id = f.getInt(null);
                assertEquals(type.getSimpleName(), r.getResourceTypeName(id));
                // R field names use underscores where resource names have dots, so the entry name
                // is mapped back before comparing.
                assertEquals(f.getName(), r.getResourceEntryName(id).replace('.', '_'));
            }
        }
        assertEquals("AppTheme.NoActionBar", r.getResourceEntryName(R.style.AppTheme_NoActionBar));
    }
}
