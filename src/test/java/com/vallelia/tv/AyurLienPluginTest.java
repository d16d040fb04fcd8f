/*
 * Drives the AyurLien plugin through the real bridge with Demarrage.appeler and checks its answers
 * against Robolectric's shadowed services. Each test starts its own MainActivity, and the helpers
 * below wrap one call and return the whole answer, its data object or its success flag. Within a
 * test, the shadows (UI mode, package manager, resolver cursors, activity checking) are changed
 * step by step, and each later call sees what the earlier lines installed, so the order of steps
 * inside a test matters.
 */
package com.vallelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;

import app.samand.ayurhermes.AyurHermes;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class AyurLienPluginTest {

    /**
     * A field initialiser, so JUnit's new instance per test gives every test a freshly started
     * activity.
     */
    private final MainActivity a = Demarrage.demarrer();

    /**
     * Returns the answer the page would receive: success plus either data or error.
     */
    private JSONObject appel(String methode, JSONObject options) throws Exception {
        return Demarrage.appeler(a, "AyurLien", methode, options);
    }

    /**
     * Sends empty options and keeps only data; getJSONObject throws if the call was rejected and
     * carries no data.
     */
    private JSONObject donnees(String methode) throws Exception {
        return appel(methode, null).getJSONObject("data");
    }

    /**
     * Reads success rather than data, so a rejected call shows up as false instead of a
     * JSONException.
     */
    private boolean publier(String json) throws Exception {
        return appel("publierProgramme", new JSONObject().put("json", json)).getBoolean("success");
    }

    @Test
    public void publierProgrammeEstServiParLeProvider() throws Exception {
        // What is published must come back unchanged from the com.vallelia.tv.programme provider,
        // with a positive maj and version 1.0.
        assertTrue(appel("publierProgramme", new JSONObject().put("json", "{\"s\":1}")).getJSONObject("data").getBoolean("ok"));
        Cursor c = a.getContentResolver().query(Uri.parse("content://com.vallelia.tv.programme/programme"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("{\"s\":1}", c.getString(c.getColumnIndexOrThrow("json")));
        assertTrue(c.getLong(c.getColumnIndexOrThrow("maj")) > 0);
        assertEquals("1.0", c.getString(c.getColumnIndexOrThrow("version")));
    }

    @Test
    public void publierProgrammeRefuseUnJsonAbsentOuTropLong() throws Exception {
        // The limit is inclusive: 300 000 characters pass and 300 001 fail; a null value makes put
        // drop the json key, which is also refused.
        assertFalse(publier(null));
        assertFalse(publier("x".repeat(300_001)));
        assertTrue(publier("x".repeat(300_000)));
    }

    @Test
    public void modeTvSuitLeModeDInterface() throws Exception {
        assertFalse(donnees("modeTv").getBoolean("tv"));
        // Setting the shadowed UiModeManager to television is enough to flip the next answer to
        // true.
        shadowOf(a.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(donnees("modeTv").getBoolean("tv"));
    }

    @Test
    public void lireDonneChaqueEtat() throws Exception {
        // Without the package, lire answers installee false and no etat key at all.
        JSONObject r = donnees("lire");
        assertFalse(r.getBoolean("installee"));
        assertFalse(r.has("etat"));

        // Package installed but no menu provider registered: expected state sans-partage.
        AyurHermes.paquet();
        assertEquals("sans-partage", donnees("lire").getString("etat"));
        // A cursor with only a json column, lacking maj and version, must be reported as erreur
        // rather than escape as an exception.
        RoboCursor sansMaj = new RoboCursor();
        sansMaj.setColumnNames(Collections.singletonList("json"));
        sansMaj.setResults(new Object[][] { { "{}" } });
        shadowOf(a.getContentResolver()).setCursor(AyurLienPlugin.MENU, sansMaj);
        assertEquals("erreur", donnees("lire").getString("etat"));
        // A SecurityException thrown while reading the menu cursor must come back as the state
        // refuse.
        shadowOf(a.getContentResolver()).setCursor(AyurLienPlugin.MENU, new RoboCursor() {
            @Override public boolean moveToFirst() { throw new SecurityException("refusé"); }
        });
        assertEquals("refuse", donnees("lire").getString("etat"));

        // installer registers the menu provider; given null it serves an empty cursor, which lire
        // reports as vide.
        AyurHermes.installer(null);
        assertEquals("vide", donnees("lire").getString("etat"));
        // With a menu, the row is passed through: json unchanged, maj from installer's clock,
        // version 2.0.
        AyurHermes.installer("{\"jour\":1}");
        r = donnees("lire");
        assertTrue(r.getBoolean("installee"));
        assertEquals("ok", r.getString("etat"));
        assertEquals("{\"jour\":1}", r.getString("json"));
        assertTrue(r.getLong("maj") > 0);
        assertEquals("2.0", r.getString("version"));
    }

    @Test
    public void ouvrirLanceAyurHermesDansUneNouvelleTache() throws Exception {
        // paquet registers a launcher activity for the package, which ouvrir needs in order to
        // start it.
        AyurHermes.paquet();
        JSONObject r = donnees("ouvrir");
        assertEquals("ouverte", r.getString("action"));
        assertTrue(r.getBoolean("ok"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AyurHermes.PAQUET, i.getComponent().getPackageName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void ouvrirSansAyurHermesVaAuStorePuisAuWeb() throws Exception {
        // Robolectric does not check started activities by default, so with the package absent the
        // store intent is accepted on the first try.
        JSONObject r = donnees("ouvrir");
        assertEquals("store", r.getString("action"));
        assertTrue(r.getBoolean("ok"));
        assertEquals("market://details?id=app.samand.ayurhermes", shadowOf(a).getNextStartedActivity().getDataString());

        // From here unresolvable intents fail, so with neither a store handler nor a browser
        // ouvrir answers ok false and no action.
        shadowOf(a.getApplication()).checkActivities(true);
        r = donnees("ouvrir");
        assertFalse(r.getBoolean("ok"));
        assertFalse(r.has("action"));

        // An activity handling https VIEW intents makes the web fallback resolvable, and the store
        // page then opens over https.
        ComponentName navigateur = new ComponentName("navigateur", "navigateur.Web");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(navigateur);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(navigateur, web);
        r = donnees("ouvrir");
        assertEquals("store", r.getString("action"));
        assertTrue(r.getBoolean("ok"));
        assertEquals("https://play.google.com/store/apps/details?id=app.samand.ayurhermes",
                shadowOf(a).getNextStartedActivity().getDataString());
    }
}
