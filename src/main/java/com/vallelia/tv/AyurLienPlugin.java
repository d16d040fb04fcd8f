/*
 * Capacitor plugin that links this app to the AYUR package. It stores a programme JSON in private
 * preferences, which ProgrammeProvider later reads back and serves. It reads a menu row from
 * AYUR's content provider, reports whether the device is in TV mode, and launches AYUR or its
 * store page. Only publierProgramme ever rejects; the other methods always resolve and report
 * their outcome through fields such as etat, ok and action. ProgrammeProvider uses the same
 * preference file name and keys, so renaming them breaks what it serves.
 */
package com.vallelia.tv;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Collegamento con Ayur-Hermès: pubblicazione del programma (letto da ProgrammeProvider),
 * lettura del menu condiviso da Ayur-Hermès, apertura dell'app o della sua pagina sullo store.
 */
@CapacitorPlugin(name = "AyurLien")
public class AyurLienPlugin extends Plugin {

    /**
     * Used for the installation check, the launch intent, both store links and the authority in
     * MENU.
     */
    static final String AYUR = "app.samand.ayurhermes";            // pacchetto di Ayur-Hermès
    static final String PREFS_PROG = "kt_partage_programme";
    static final String K_JSON = "json";                           // programma JSON
    static final String K_MAJ = "maj";                             // data dell'ultima pubblicazione
    /**
     * Compared with String.length(), which counts UTF-16 units, so a 300,000-unit JSON is accepted
     * and one of 300,001 is rejected.
     */
    static final int MAX = 300_000;                                // lunghezza massima del JSON
    /**
     * The authority is AYUR plus ".menu" and the path is "jour". lire queries it with no
     * projection, selection or sort order.
     */
    static final Uri MENU = Uri.parse("content://" + AYUR + ".menu/jour");

    // ---------------------------------------------------------------------
    // PUBBLICA — salva il programma JSON nelle preferenze lette da ProgrammeProvider
    // ---------------------------------------------------------------------
    @PluginMethod
    public void publierProgramme(PluginCall call) {
        String json = call.getString("json");
        // Null or over-long input is the only case that rejects.
        if (json == null || json.length() > MAX) { call.reject("programme absent ou trop long"); return; }
        SharedPreferences sp = getContext().getSharedPreferences(PREFS_PROG, Context.MODE_PRIVATE);
        // The JSON and its timestamp go in one edit, so a reader never sees a new programme paired
        // with an old date.
        sp.edit().putString(K_JSON, json).putLong(K_MAJ, System.currentTimeMillis()).apply();
        JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
    }

    // ---------------------------------------------------------------------
    // MODALITÀ TV — rilevazione tramite UiModeManager
    // ---------------------------------------------------------------------
    @PluginMethod
    public void modeTv(PluginCall call) {
        boolean tv;
        try {
            UiModeManager um = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
            // A null service or any exception yields tv=false, so this call always resolves.
            tv = um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) { tv = false; }
        JSObject r = new JSObject(); r.put("tv", tv); call.resolve(r);
    }

    // ---------------------------------------------------------------------
    // INSTALLATA ? — verifica tramite package manager
    // ---------------------------------------------------------------------
    private boolean installee() {
        // Only whether NameNotFoundException is thrown matters here; flag 0 asks for no extra
        // package details.
        try { getContext().getPackageManager().getPackageInfo(AYUR, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    // ---------------------------------------------------------------------
    // LETTURA — menu condiviso dal content provider di Ayur-Hermès (solo se installata)
    // ---------------------------------------------------------------------
    @PluginMethod
    public void lire(PluginCall call) {
        JSObject r = new JSObject();
        // When AYUR is absent, the result carries only installee=false and has no etat field.
        boolean ok = installee();
        r.put("installee", ok);
        // etat values: sans-partage for a null cursor, ok when a first row is read, vide when
        // there are no rows, refuse on SecurityException, and erreur for anything else. A missing
        // column also gives erreur, because getColumnIndexOrThrow throws.
        if (ok) {
            Cursor c = null;
            try {
                c = getContext().getContentResolver().query(MENU, null, null, null, null);
                if (c == null) r.put("etat", "sans-partage");          // provider assente
                else if (c.moveToFirst()) {
                    r.put("etat", "ok");
                    r.put("json", c.getString(c.getColumnIndexOrThrow("json")));
                    r.put("maj", c.getLong(c.getColumnIndexOrThrow("maj")));
                    r.put("version", c.getString(c.getColumnIndexOrThrow("version")));
                } else r.put("etat", "vide");                          // nessuna riga
            } catch (SecurityException e) {
                r.put("etat", "refuse");                               // accesso negato dal provider
            } catch (Exception e) {
                r.put("etat", "erreur");
            } finally { if (c != null) c.close(); }
        }
        // Resolves in every branch, because failures are reported through etat and never through
        // reject.
        call.resolve(r);
    }

    /**
     * OUVRIR — apre Ayur-Hermès se installata, altrimenti la sua pagina sullo store.
     */
    @PluginMethod
    public void ouvrir(PluginCall call) {
        JSObject r = new JSObject();
        try {
            // Returns null when the package is not installed or has no launcher activity, and a
            // null result sends control to the store branch.
            Intent i = getContext().getPackageManager().getLaunchIntentForPackage(AYUR);
            if (i != null) {
                // NEW_TASK lets startActivity succeed even when the context is not an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                r.put("action", "ouverte");                            // già installata
            } else {
                // market:// e, se nessuna app lo gestisce, la pagina web del Play Store.
                Intent m = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AYUR))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { getContext().startActivity(m); }
                catch (ActivityNotFoundException e) {
                    // If this web fallback also throws, the outer catch sets ok=false and no
                    // action field is written.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + AYUR))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                r.put("action", "store");                              // pas installé : ouverture du store
            }
            // ok=true only means that an activity was started; action tells which path ran.
            r.put("ok", true);
        } catch (Exception e) { r.put("ok", false); }
        call.resolve(r);
    }
}
