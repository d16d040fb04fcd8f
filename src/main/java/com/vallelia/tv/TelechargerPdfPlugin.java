/*
 * Capacitor plugin that copies a PDF bundled in the app's public assets to a place the user can
 * reach. Both plugin methods first validate the asset path with cheminOk and derive a file name
 * with nomOk. On API 29 and above, enregistrer inserts a Downloads entry through MediaStore and
 * streams the asset into it. Below API 29 enregistrer, and partager in every case, call
 * partagerFichier, which copies the asset into a cache subfolder and offers it through a chooser
 * with a FileProvider URI. Success resolves with nom and lieu; any exception rejects with its
 * message.
 */
package com.vallelia.tv;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Salvataggio dei PDF inclusi in assets/public/pdf/: cartella Download tramite MediaStore
 * (API 29+), altrimenti condivisione tramite FileProvider + intento SEND.
 */
@CapacitorPlugin(name = "TelechargerPdf")
public class TelechargerPdfPlugin extends Plugin {

    /**
     * Accepts only paths under pdf/ that end in .pdf and contain no ".." or backslash.
     * pdf/guide.pdf passes, while pdf/../x.pdf and null fail. The match is case-sensitive, so
     * pdf/A.PDF is refused.
     */
    private static boolean cheminOk(String c) {
        return c != null && c.startsWith("pdf/") && c.endsWith(".pdf")
                && !c.contains("..") && !c.contains("\\");
    }

    private static String nomOk(String n, String c) {
        // Uses the trimmed caller name when it has text, and otherwise the last path segment. For
        // example, (null, pdf/docs/guide.pdf) gives guide.pdf.
        String s = (n != null && !n.trim().isEmpty()) ? n.trim() : c.substring(c.lastIndexOf('/') + 1);
        // Reserved file-name characters become hyphens. "Menu: week" becomes "Menu- week" and then
        // "Menu- week.pdf" below; the extension check ignores case.
        s = s.replaceAll("[\\\\/:*?\"<>|]", "-");
        if (!s.toLowerCase().endsWith(".pdf")) s += ".pdf";
        return s;
    }

    /**
     * Copies in 64 KiB chunks until read returns -1 at end of stream. The caller is responsible
     * for closing both streams.
     */
    private static void copier(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        out.flush();
    }

    /** Partage (ou "Sauvegarder dans") via Intent.createChooser + FileProvider. */
    private boolean partagerFichier(String chemin, String nom, JSObject res) throws Exception {
        Context ctx = getContext();
        // The file goes into the partage cache subfolder. FileProvider must map that folder under
        // the authority built below, otherwise getUriForFile throws.
        File dir = new File(ctx.getCacheDir(), "partage");
        if (!dir.exists()) dir.mkdirs();
        // An earlier file with the same name is overwritten, because FileOutputStream truncates
        // it.
        File f = new File(dir, nom);
        InputStream in = ctx.getAssets().open("public/" + chemin);
        OutputStream out = new FileOutputStream(f);
        try { copier(in, out); } finally { in.close(); out.close(); }
        Uri u = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/pdf");
        send.putExtra(Intent.EXTRA_STREAM, u);
        send.putExtra(Intent.EXTRA_TITLE, nom);
        // Read permission is granted on both the SEND intent and the chooser, so the chosen app
        // can open the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent ch = Intent.createChooser(send, "Enregistrer ou partager le PDF");
        ch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(ch);
        res.put("lieu", "partage");
        return true;
    }

    /** Salva il PDF nella cartella Download (Android 10+), altrimenti lo condivide. */
    @PluginMethod
    public void enregistrer(PluginCall call) {
        String chemin = call.getString("chemin");
        if (!cheminOk(chemin)) { call.reject("chemin refuse"); return; }
        String nom = nomOk(call.getString("nom"), chemin);
        try {
            JSObject res = new JSObject();
            // MediaStore.Downloads and RELATIVE_PATH are only available from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = getContext().getContentResolver();
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, nom);
                v.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                // A null URI means the resolver created no entry, so the call is rejected before
                // any copy.
                if (u == null) { call.reject("insertion impossible"); return; }
                // A missing asset or a failed copy deletes the entry, so no empty PDF is left in Downloads.
                try {
                    InputStream in = getContext().getAssets().open("public/" + chemin);
                    OutputStream out = cr.openOutputStream(u);
                    try { copier(in, out); } finally { in.close(); if (out != null) out.close(); }
                } catch (Exception e) { cr.delete(u, null, null); throw e; }
                res.put("lieu", "telechargements");
            } else {
                partagerFichier(chemin, nom, res);   // prima di Android 10: condivisione
            }
            // nom is added in both branches, alongside the lieu set by each path.
            res.put("nom", nom);
            call.resolve(res);
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }

    /** Condivide il PDF tramite FileProvider + intento SEND. */
    @PluginMethod
    public void partager(PluginCall call) {
        String chemin = call.getString("chemin");
        if (!cheminOk(chemin)) { call.reject("chemin refuse"); return; }
        String nom = nomOk(call.getString("nom"), chemin);
        try {
            JSObject res = new JSObject();
            partagerFichier(chemin, nom, res);
            res.put("nom", nom);
            call.resolve(res);
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }
}
