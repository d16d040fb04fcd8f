/*
 * Read-only content provider that serves the programme saved by AyurLienPlugin as a single-row
 * cursor built from the shared preferences. query first calls autorise. A caller that is neither
 * this app's own process nor a listed package gets a SecurityException. Insert, delete and update
 * always throw.
 */
package com.vallelia.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

/**
 * Espone in sola lettura ad Ayur-Hermès il programma pubblicato da AyurLienPlugin.
 */
public class ProgrammeProvider extends ContentProvider {

    /**
     * Each name is matched against both the reported calling package and every package that shares
     * the calling UID.
     */
    static final String[] AUTORISES = { "app.samand.ayurhermes" }; // app Ayur-Hermès
    static final String[] COLONNES = { "json", "maj", "version" };

    @Override public boolean onCreate() { return true; }

    private boolean autorise() {
        // For a call made inside this process the UID equals myUid, so that call is accepted at
        // once.
        int uid = Binder.getCallingUid();
        if (uid == android.os.Process.myUid()) return true;           // il nostro proprio processo
        Context c = getContext(); if (c == null) return false;
        String appelant = null;
        // getCallingPackage may throw SecurityException. The exception is swallowed so the
        // UID-based package list can still grant access.
        try { appelant = getCallingPackage(); } catch (SecurityException ignored) { }
        // This is null when the UID maps to no package, in which case only the calling-package
        // check applies.
        String[] paquets = c.getPackageManager().getPackagesForUid(uid);
        for (String ok : AUTORISES) {
            if (ok.equals(appelant)) return true;
            if (paquets != null) for (String p : paquets) if (ok.equals(p)) return true;
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!autorise()) throw new SecurityException("KabTraining : lecture réservée à Ayur-Hermès");
        // Columns are always json, maj and version, in that order. The uri, projection, selection
        // and sort order are ignored.
        MatrixCursor mc = new MatrixCursor(COLONNES, 1);
        SharedPreferences sp = getContext().getSharedPreferences(AyurLienPlugin.PREFS_PROG, Context.MODE_PRIVATE);
        String json = sp.getString(AyurLienPlugin.K_JSON, null);
        if (json != null) {
            String version = "";
            // Reports this app's own versionName; if the lookup fails, version keeps its initial
            // value.
            try { version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName; }
            catch (Exception ignored) { }
            // maj falls back to 0 if absent, though publierProgramme always writes it together
            // with json.
            mc.addRow(new Object[] { json, sp.getLong(AyurLienPlugin.K_MAJ, 0), version });
        }
        return mc;   // vuoto se nessun programma è stato pubblicato
    }

    @Override public String getType(Uri uri) { return "vnd.android.cursor.item/vnd.com.vallelia.tv.programme"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("lecture seule"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("lecture seule"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("lecture seule"); }
}
