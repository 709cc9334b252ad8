/*
 * Robolectric tests of the plugin helpers: HomeKeyUse finishing the activity on the home key only,
 * PluginBroadcastUtil's life broadcast, AccountHelper keeping the uuid and device code in
 * preferences, in a JSON file on external storage and through another app's content provider, and
 * SharePreferenceUtils with its defaults. lifeBroadcasts reads back what was sent, and pressKey
 * imitates a system key.
 */
package com.torrono.brainadventure.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.torrono.brainadventure.plugin.util.SharePreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every PLUGIN_ACTION broadcast sent so far, in send order, as its PLUGIN_LIFE_CIRCLE extra;
     * -99 stands for one sent without the extra.
     */
    private List<Integer> lifeBroadcasts() {
        List<Integer> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PluginBroadcastUtil.PLUGIN_ACTION.equals(intent.getAction())) {
                sent.add(intent.getIntExtra(PluginBroadcastUtil.PLUGIN_LIFE_CIRCLE, -99));
            }
        }
        return sent;
    }

    private void pressKey(String reason) {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        // Receivers run from the main looper, so it is drained before the caller checks the
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeKeyFinishesTheActivityAndSendsAppExit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeKeyUse.getIntance().registerReceiver(main);
        // Any reason but homekey is ignored: no finish and no broadcast.
        pressKey("recentapps");
        assertFalse(main.isFinishing());
        assertEquals(0, lifeBroadcasts().size());
        // The home key finishes the activity, sends exactly one APP_EXIT broadcast and kills the
        // app's own process, which ShadowProcess only records.
        pressKey("homekey");
        assertTrue(main.isFinishing());
        assertEquals(List.of(PluginBroadcastUtil.PLUGIN_APP_EXIT), lifeBroadcasts());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // After unregistering, a new activity survives the home key.
        HomeKeyUse.getIntance().unregisterReceiver(main);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressKey("homekey");
        assertFalse(next.isFinishing());
    }

    @Test
    public void pluginLifeBroadcastCarriesTheStateAndNeedsAContext() {
        // A null context sends nothing and does not throw, so only the second call shows up.
        PluginBroadcastUtil.sendPluginLifeBroadcast(null, PluginBroadcastUtil.PLUGIN_ACTIVITY_RESUME);
        PluginBroadcastUtil.sendPluginLifeBroadcast(app, PluginBroadcastUtil.PLUGIN_ACTIVITY_RESUME);
        assertEquals(List.of(PluginBroadcastUtil.PLUGIN_ACTIVITY_RESUME), lifeBroadcasts());
    }

    /** Another app of the account system, answering content://com.torrono.ott.health/deviceCode. */
    public static class HealthApp extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * One deviceCode row for any uri and arguments.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"deviceCode"});
            cursor.addRow(new Object[] {"DC-HEALTH"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void accountHelperKeepsUuidAndDeviceCodeOnTheSdcard() throws Exception {
        // Mounted storage lets AccountHelper write its file under external storage, in a folder
        // named after the package.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/" + AccountHelper.FILE_ACOUNT);
        AccountHelper account = AccountHelper.getInstance(app);
        // Nothing stored yet reads as empty strings.
        assertEquals("", account.getUUID());
        assertEquals("", account.getDeviceCode());
        account.setUUID("uuid-1");
        // setDeviceCode answers 1 when it stores a code and 0 when one is already there, which the
        // file's dc-1 confirms.
        assertEquals(1, account.setDeviceCode("dc-1"));
        assertEquals(0, account.setDeviceCode("dc-2"));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("uuid-1", saved.getString(AccountHelper.KEY_UUID));
        assertEquals("dc-1", saved.getString(AccountHelper.KEY_DEVICECODE));

        // The app's own data is wiped; the sdcard copy brings both back.
        app.getSharedPreferences(AccountHelper.KEY_ACCOUNT, 0).edit().clear().commit();
        assertEquals("uuid-1", account.getUUID());
        assertEquals("dc-1", account.getDeviceCodeFromLocal());

        // With no copy anywhere, another app of the account system gives the device code, kept from then on.
        app.getSharedPreferences(AccountHelper.KEY_ACCOUNT, 0).edit().clear().commit();
        assertTrue(file.delete());
        Robolectric.setupContentProvider(HealthApp.class, "com.torrono.ott.health");
        // The provider is found by its authority com.torrono.ott.health, and its answer then sits
        // in both the file and the preferences.
        assertEquals("DC-HEALTH", account.getDeviceCode());
        assertEquals("DC-HEALTH", new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getString(AccountHelper.KEY_DEVICECODE));
        assertEquals("DC-HEALTH", app.getSharedPreferences(AccountHelper.KEY_ACCOUNT, 0).getString(AccountHelper.KEY_DEVICECODE, ""));
    }

    @Test
    public void sharePreferenceUtilsStoreBooleansAndStrings() {
        // Values are grouped by a file name such as game; the same key under other stays unset.
        SharePreferenceUtils.writeBoolean(app, "game", "music", true);
        SharePreferenceUtils.writeString(app, "game", "level", "3");
        assertTrue(SharePreferenceUtils.readBoolean(app, "game", "music", false));
        assertEquals("3", SharePreferenceUtils.readString(app, "game", "level", "1"));
        assertFalse(SharePreferenceUtils.readBoolean(app, "game", "sound", false));
        assertEquals("1", SharePreferenceUtils.readString(app, "other", "level", "1"));
        // A missing name: nothing is written, booleans read false and strings the default.
        SharePreferenceUtils.writeString(app, "game", null, "9");
        SharePreferenceUtils.writeBoolean(null, "game", "music", false);
        // Still true: neither the null-name write nor the null-context write changed anything.
        assertTrue(SharePreferenceUtils.readBoolean(app, "game", "music", false));
        assertFalse(SharePreferenceUtils.readBoolean(app, null, "music", true));
        assertEquals("1", SharePreferenceUtils.readString(null, "game", "level", "1"));
    }
}
