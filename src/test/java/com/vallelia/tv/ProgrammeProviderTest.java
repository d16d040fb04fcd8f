/*
 * Exercises ProgrammeProvider directly, built by Robolectric, to check who may read it and that it
 * refuses writes. The calling uid is changed with ShadowBinder, and in one test so are that uid's
 * packages and the calling identity, while each step reads the same uri. With nothing published,
 * an allowed reader gets an empty cursor and a refused one gets SecurityException.
 */
package com.vallelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import app.samand.ayurhermes.AyurHermes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeProviderTest {

    private final Uri uri = Uri.parse("content://com.vallelia.tv.programme/programme");
    private final ProgrammeProvider p = Robolectric.setupContentProvider(ProgrammeProvider.class);

    private Cursor lire() {
        return p.query(uri, null, null, null, null);
    }

    @Test
    public void sansPublicationLeProcessusDeLAppNaAucuneLigne() {
        // The test process is an allowed caller; with nothing published it gets zero rows.
        assertEquals(0, lire().getCount());
    }

    @Test
    public void unUidEtrangerEstRefuse() {
        ShadowBinder.setCallingUid(4242);
        assertThrows(SecurityException.class, this::lire);
    }

    @Test
    public void ayurHermesEntreParLesPaquetsDeSonUidOuParSonNomDAppelant() {
        AyurHermes.paquet();
        ShadowBinder.setCallingUid(AyurHermes.UID);
        assertEquals(0, lire().getCount());

        // Emptying the uid's package list closes the first way in, so the read is refused until
        // the calling identity names the package through an AttributionSource.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(AyurHermes.UID);
        assertThrows(SecurityException.class, this::lire);
        p.restoreCallingIdentity(p.new CallingIdentity(Binder.clearCallingIdentity(),
                new AttributionSource.Builder(AyurHermes.UID).setPackageName(AyurHermes.PAQUET).build()));
        assertEquals(0, lire().getCount());
    }

    @Test
    public void lectureSeule() {
        assertThrows(UnsupportedOperationException.class, () -> p.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> p.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> p.delete(uri, null, null));
    }
}
