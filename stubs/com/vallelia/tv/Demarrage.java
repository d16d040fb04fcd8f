/*
 * The start (README: mvn test -Dtest=Demarrage -Dappels=FILE [-Dmenu=FILE]). Robolectric plays the
 * device and this class the web layer: it starts the real MainActivity, posts each call of the
 * calls file (one JSON a line) to the bridge as the page does, prints each answer with the
 * activities the call started, and at the end the row that ProgrammeProvider serves. Given a menu
 * file, it first installs the Ayur-Hermès stand-in and makes that last read with its uid.
 * demarrer() and appeler() are the tests' helpers too.
 */
package com.vallelia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.samand.ayurhermes.AyurHermes;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    private static int appels;

    public static MainActivity demarrer() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one call to the bridge as the page does; returns what the page is given back. */
    public static JSONObject appeler(MainActivity a, String plugin, String methode, JSONObject options) throws Exception {
        String id = "appel" + ++appels;
        JSONObject m = new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", methode).put("options", options == null ? new JSONObject() : options);
        WebView wv = a.getBridge().getWebView();
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(m.toString());
        for (int i = 0; i < 500; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"" + id + "\"")) return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            Thread.sleep(10);
        }
        throw new AssertionError("pas de réponse : " + m);
    }

    private static String decrire(Intent i) {
        return i.getAction() + " " + i.getData() + " " + i.getType() + " " + i.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void jouer() throws Exception {
        String menu = System.getProperty("menu", "");
        if (!menu.isEmpty()) AyurHermes.installer(new String(Files.readAllBytes(Paths.get(menu)), "UTF-8").trim());
        MainActivity a = demarrer();
        for (String l : Files.readAllLines(Paths.get(System.getProperty("appels")))) {
            if (l.trim().isEmpty()) continue;
            JSONObject c = new JSONObject(l);
            System.out.println("> " + c.getString("pluginId") + "." + c.getString("methodName") + " " + c.optJSONObject("options"));
            JSONObject r = appeler(a, c.getString("pluginId"), c.getString("methodName"), c.optJSONObject("options"));
            System.out.println("< " + (r.getBoolean("success") ? r.optString("data", "{}") : "rejet " + r.opt("error")));
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                Intent dedans = i.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  activité : " + decrire(i) + (dedans == null ? "" : " autour de " + decrire(dedans)));
            }
        }
        if (!menu.isEmpty()) ShadowBinder.setCallingUid(AyurHermes.UID);    // lu comme Ayur-Hermès
        Cursor p = a.getContentResolver().query(Uri.parse("content://com.vallelia.tv.programme/programme"), null, null, null, null);
        System.out.println("ProgrammeProvider : " + (p.moveToFirst()
                ? "json=" + p.getString(0) + " maj=" + p.getLong(1) + " version=" + p.getString(2) : "aucune ligne"));
        p.close();
    }
}
