/*
 * Calls the TelechargerPdf plugin through the bridge with an asset path, chemin, and an optional
 * nom, and checks both outcomes. enregistrer inserts a Downloads row and writes the asset's bytes
 * to it; partager copies the asset into the cache's partage folder and starts a chooser around a
 * SEND intent. Failures are checked by their rejection message, and expected bytes are read from
 * public/pdf/guide.pdf in the assets.
 */
package com.vallelia.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.samand.ayurhermes.AyurHermes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelechargerPdfPluginTest {

    private final MainActivity a = Demarrage.demarrer();

    /**
     * Both options are always put; a null value makes org.json drop that key.
     */
    private JSONObject pdf(String methode, String chemin, String nom) throws Exception {
        return Demarrage.appeler(a, "TelechargerPdf", methode, new JSONObject().put("chemin", chemin).put("nom", nom));
    }

    /**
     * Asserts the call was rejected and returns its message for comparison.
     */
    private String erreur(JSONObject r) throws Exception {
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    private byte[] guide() throws Exception {
        try (InputStream in = a.getAssets().open("public/pdf/guide.pdf")) { return in.readAllBytes(); }
    }

    @Test
    public void enregistrerEcritLePdfDansTelechargements() throws Exception {
        ByteArrayOutputStream ecrit = new ByteArrayOutputStream();
        // The shadow resolver has no storage, so a stream for the first inserted row, id 1, is
        // registered beforehand to capture the written bytes.
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), ecrit);
        JSONObject r = pdf("enregistrer", "pdf/guide.pdf", null).getJSONObject("data");
        assertEquals("telechargements", r.getString("lieu"));
        assertEquals("guide.pdf", r.getString("nom"));
        ContentValues v = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("guide.pdf", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(guide(), ecrit.toByteArray());
    }

    @Test
    public void enregistrerRejetteUneInsertionSansEntree() throws Exception {
        // Inserts under the media authority now reach this provider, whose insert returns null, so
        // the plugin gets no row to write into.
        Robolectric.setupContentProvider(AyurHermes.class, MediaStore.AUTHORITY);   // n'y crée rien
        assertEquals("insertion impossible", erreur(pdf("enregistrer", "pdf/guide.pdf", null)));
    }

    @Test
    public void partagerCopieLePdfEtProposeSendAvecLeFileProvider() throws Exception {
        // The name is trimmed, the colon turned into a dash and .pdf appended: "  Menu: semaine "
        // becomes "Menu- semaine.pdf".
        JSONObject r = pdf("partager", "pdf/guide.pdf", "  Menu: semaine ").getJSONObject("data");
        assertEquals("Menu- semaine.pdf", r.getString("nom"));
        assertEquals("partage", r.getString("lieu"));
        assertArrayEquals(guide(), Files.readAllBytes(new File(a.getCacheDir(), "partage/Menu- semaine.pdf").toPath()));
        Intent choix = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent send = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file provider uri uses the partage path and percent-encodes the space.
        assertEquals("content://com.vallelia.tv.fileprovider/partage/Menu-%20semaine.pdf",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void cheminRefuse() throws Exception {
        // Each is refused: no path, a parent segment, a backslash, a path outside pdf/ and an
        // upper-case extension.
        for (String c : new String[] { null, "pdf/../guide.pdf", "pdf\\guide.pdf", "public/guide.pdf", "pdf/guide.PDF" }) {
            assertEquals(c, "chemin refuse", erreur(pdf("partager", c, null)));
        }
    }

    @Test
    public void unPdfAbsentEstRejeteAvecSonMessage() throws Exception {
        assertTrue(erreur(pdf("enregistrer", "pdf/absent.pdf", null)).contains("pdf/absent.pdf"));
        // When the asset cannot be opened, the Downloads row already inserted, id 1, is deleted
        // again.
        assertEquals(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), shadowOf(a.getContentResolver()).getDeletedUris().get(0));
    }
}
