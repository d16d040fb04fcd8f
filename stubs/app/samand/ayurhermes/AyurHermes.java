/*
 * Stand-in for Ayur-Hermès (package app.samand.ayurhermes), the companion app, which can't be had
 * here. installer() puts it on Robolectric's device: the package, with a launcher activity and its
 * own uid, and this provider for app.samand.ayurhermes.menu, which serves one row (json, maj,
 * version) made from the menu it was given, or no row when it was given none.
 */
package app.samand.ayurhermes;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class AyurHermes extends ContentProvider {

    public static final String PAQUET = "app.samand.ayurhermes";
    public static final int UID = 10_123;
    static final String VERSION = "2.0";
    private static String menu;
    private static long maj;

    /** The package alone: launcher activity and uid, but no menu provider. */
    public static void paquet() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo p = new PackageInfo();
        p.packageName = PAQUET;
        p.versionName = VERSION;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = PAQUET;
        p.applicationInfo.uid = UID;
        pm.installPackage(p);
        pm.setPackagesForUid(UID, PAQUET);
        ComponentName accueil = new ComponentName(PAQUET, PAQUET + ".Accueil");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(accueil);
        pm.addIntentFilterForActivity(accueil, f);
    }

    /** The package and its menu provider; menuJson null serves no row. */
    public static void installer(String menuJson) {
        paquet();
        menu = menuJson;
        maj = System.currentTimeMillis();
        Robolectric.setupContentProvider(AyurHermes.class, PAQUET + ".menu");
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[] { "json", "maj", "version" });
        if (menu != null) c.addRow(new Object[] { menu, maj, VERSION });
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
