/*
 * Drives UnityBridge.SafeCall under Robolectric the way Unity does, with one bridge name or
 * feature per test, against a MainActivity launched fresh before each test. Each answer is read
 * back from the UnityLog test log. The call helper runs the bridge, drains the main looper, then
 * takes the last reply logged under that method name. A reply holds a code (0 on success, -1 on
 * failure), a message and a data object. Answers that arrive later, such as dialog buttons,
 * permission results, picked or captured images, volume broadcasts and resumes, are driven by hand
 * through Robolectric shadows and then read straight from UnityLog.
 */
package com.torrono.sdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.brainadventure.plugin.R;
import com.torrono.sdk.input.AndroidInput;
import com.torrono.sdk.save.ISaveCallback;
import com.torrono.sdk.save.Save;
import com.torrono.test.UnityLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Part A: each UnityBridge.SafeCall name as Unity calls it on the running start. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * JUnit makes a new test object for each test, so every test gets its own bridge and the same
     * one serves every call inside that test.
     */
    private final UnityBridge bridge = new UnityBridge();
    private Application app;
    private MainActivity activity;
    /**
     * Kept so a test can drive the lifecycle of the most recently launched activity, for example
     * pause().resume() to run onResume again; each launch replaces it.
     */
    private ActivityController<MainActivity> controller;
    private File sdcard;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // External storage is redirected to this shadow directory, so album saves land in a known
        // place; saveImageToAlbum checks for paths under sdcard/DCIM/<package name>.
        sdcard = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        // setup() takes the activity through create, start and resume, so the bridge has a running
        // activity before the first call.
        activity = launch(new Intent());
    }

    /**
     * Returns the new activity but does not update the activity field; tests that need the field
     * to follow the new launch assign the result, as the permission test does.
     */
    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private JSONObject call(String method, String args) throws Exception {
        bridge.SafeCall(method, args);
        // Runs any work that SafeCall queued on the main thread, so its reply is logged before
        // lastResult reads it; lastResult gives null when nothing has been logged yet under that
        // name.
        shadowOf(Looper.getMainLooper()).idle();
        return UnityLog.lastResult(method);
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app op for this uid and package; MODE_IGNORED is how a
     * refused all-files access is modelled here.
     */
    private void allFilesAccess(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Writes a 4x4 PNG into the app's files directory and returns the file, whose path the tests
     * paste into the JSON args.
     */
    private File image(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    @Test
    public void unknownNameFailsUnderThatName() throws Exception {
        JSONObject reply = call("NoSuchMethod", "{}");
        assertEquals(-1, reply.getInt("code"));
        assertTrue(reply.getString("message").startsWith("NoSuchMethod"));
    }

    @Test
    public void deviceInfoChannelAndNotch() throws Exception {
        // Empty args are accepted. The macId must be six lowercase hex pairs joined by colons.
        JSONObject info = call("GetDeviceInfo", "").getJSONObject("data");
        assertEquals(35, info.getInt("versionCode"));
        assertTrue(info.getString("macId").matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        assertEquals("nldmx", call("GetChannel", "").getJSONObject("data").getString("channel"));
        assertFalse(call("IsNotchScreen", "").getJSONObject("data").getBoolean("notch"));
    }

    @Test
    public void entryComesFromQueryThenExtras() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("nldmx://open?pageid=home"));
        intent.putExtra("key_web_url", "fromExtra");
        launch(intent);
        // The activity field still holds the first activity here, so the bridge answers from the
        // intent of the activity launched last.
        assertEquals("home", call("GetEntry", "").getJSONObject("data").getString("entry"));
        launch(new Intent().putExtra("key_web_url", "page/a").putExtra("pageid", "b"));
        assertEquals("page/a", call("GetEntry", "").getJSONObject("data").getString("entry"));
        launch(new Intent().putExtra("pageid", "b"));
        assertEquals("b", call("GetEntry", "").getJSONObject("data").getString("entry"));
        launch(new Intent());
        assertFalse(call("GetEntry", "").getJSONObject("data").has("entry"));
    }

    @Test
    public void uuidAndDeviceCodeAreKeptPerPrefix() throws Exception {
        call("SetUUID", "{\"prefix\":\"p\",\"uuid\":\"u-1\"}");
        call("SetDC", "{\"prefix\":\"p\",\"dc\":\"dc-1\"}");
        assertEquals("u-1", call("GetUUID", "{\"prefix\":\"p\"}").getJSONObject("data").getString("uuid"));
        assertEquals("", call("GetUUID", "{\"prefix\":\"q\"}").getJSONObject("data").getString("uuid"));
        assertEquals("dc-1", call("GetDC", "{\"prefix\":\"p\"}").getJSONObject("data").getString("dc"));
        // bad JSON still gets a reply, with nothing in it
        assertEquals("", call("GetUUID", "not json").getJSONObject("data").getString("uuid"));
        assertEquals("", call("GetDC", "not json").getJSONObject("data").getString("dc"));
        call("ClearUUID", "{\"prefix\":\"p\"}");
        call("ClearDC", "{\"prefix\":\"p\"}");
        assertEquals("", call("GetUUID", "{\"prefix\":\"p\"}").getJSONObject("data").getString("uuid"));
        assertEquals("", call("GetDC", "{\"prefix\":\"p\"}").getJSONObject("data").getString("dc"));
    }

    @Test
    public void orientationAndExit() throws Exception {
        call("ChangeOrientation", "{\"type\":\"portrait\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The capitalised "Landscape" does not switch the orientation, so the requested
        // orientation stays portrait.
        call("ChangeOrientation", "{\"type\":\"Landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        call("ExitApk", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveImageToAlbum() throws Exception {
        allFilesAccess(true);
        // With access granted, the copy is made straight away under DCIM/<package name> on the
        // shadow sdcard and is not empty.
        JSONObject reply = call("SaveImageToAlbum", "{\"path\":\"" + image("a.png") + "\"}");
        String saved = reply.getJSONObject("data").getString("path");
        assertTrue(saved.startsWith(new File(sdcard, "DCIM/" + app.getPackageName()).getPath()));
        assertTrue(new File(saved).length() > 0);

        reply = call("SaveImageToAlbum", "{\"path\":\"/no/such.png\"}");
        assertEquals(-1, reply.getInt("code"));
        // A missing source file gives code -1 and a fixed message with the requested path set
        // inside it.
        assertEquals("文件/no/such.png不存在", reply.getString("message"));
    }

    @Test
    public void saveImageWaitsForAllFilesAccess() throws Exception {
        allFilesAccess(false);
        String args = "{\"path\":\"" + image("b.png") + "\"}";
        // refused: the dialog's cancel button
        assertNull(call("SaveImageToAlbum", args));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's work is queued on the main thread, so the looper must be drained before the
        // -1 reply can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, UnityLog.lastResult("SaveImageToAlbum").getInt("code"));

        // granted in the settings screen; the answer comes on the start's onResume
        call("SaveImageToAlbum", args);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system's all-files-access settings screen rather than
        // answering.
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
        allFilesAccess(true);
        // The pending save is checked again in onResume. Access is switched on before this, so the
        // reply is code 0; with access still off it would not succeed.
        controller.pause().resume();
        assertEquals(0, UnityLog.lastResult("SaveImageToAlbum").getInt("code"));

        // the dialog left with the back key: refused too
        allFilesAccess(false);
        call("SaveImageToAlbum", args);
        // cancel() takes the same path as leaving the dialog with the back key, through its cancel
        // handling rather than a button, and is also answered with -1.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, UnityLog.lastResult("SaveImageToAlbum").getInt("code"));
    }

    @Test
    public void screenIsSavedToAlbum() {
        allFilesAccess(true);
        // A two-slot array lets the anonymous callback write results out of its scope. Slot 0
        // receives the saved path and slot 1 any error.
        final String[] result = new String[2];
        Save.ScreenAndSaveToAlbum(activity, new ISaveCallback() {
            @Override
            public void OnSuccess(String path) {
                result[0] = path;
            }

            @Override
            public void OnFail(String error) {
                result[1] = error;
            }
        });
        // The results are checked without draining the looper, so the callback has already run by
        // the time ScreenAndSaveToAlbum returns.
        assertNull(result[1]);
        assertTrue(new File(result[0]).isFile());
    }

    @Test
    public void selectImageFromAlbumThenCrop() throws Exception {
        // CAMERA is granted first, so the dialog opens at once instead of asking for the
        // permission, as it does in the next test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        call("SelectImageDialog", "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // tv_take_pic leads to the album picker: the next started activity is an ACTION_PICK
        // intent.
        dialog.findViewById(R.id.tv_take_pic).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult delivers the pick result to the activity as if the picker had returned.
        // The picked image then goes to the crop intent, and a successful crop answers with a path
        // ending in /small.jpg.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("c.png"))));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(UnityLog.lastResult("SelectImageDialog").getJSONObject("data").getString("path").endsWith("/small.jpg"));
    }

    @Test
    public void selectImageFromCameraAndRefusedCamera() throws Exception {
        // Without the CAMERA permission, SelectImageDialog first requests it.
        call("SelectImageDialog", "");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A result of -1 (PERMISSION_DENIED) for the request is answered with an empty path rather
        // than an error code.
        activity.onRequestPermissionsResult(10086, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("", UnityLog.lastResult("SelectImageDialog").getJSONObject("data").getString("path"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // no folder for the photo can be made: no path either
        File card = new File(app.getFilesDir(), "card");
        assertTrue(card.createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        int before = UnityLog.messages().size();
        call("SelectImageDialog", "");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        // From the call to the click, exactly one message is logged: the reply with an empty path.
        assertEquals(before + 1, UnityLog.messages().size());
        assertEquals("", UnityLog.lastResult("SelectImageDialog").getJSONObject("data").getString("path"));
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());

        call("SelectImageDialog", "");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".fileProvider", output.getAuthority());
        // The data intent is null because the camera writes to EXTRA_OUTPUT. The crop that follows
        // is given that same FileProvider Uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(output, crop.getData());
    }

    @Test
    public void mediaVolumeAsPercent() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        call("SetMisVolume", "{\"volume\":40}");
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(max * 0.4f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(100 * audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max,
                call("GetMisVolume", "").getJSONObject("data").getInt("volume"));

        call("AddMisVolumeListener", "");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // The broadcast names the music stream as its stream type; after the volume is set to the
        // maximum, the listener reports 100.
        Intent changed = new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, UnityLog.lastResult("AddMisVolumeListener").getJSONObject("data").getInt("volume"));

        // Once the listener is removed, the same broadcast logs nothing more, so the message count
        // stays unchanged.
        call("RemoveMisVolumeListener", "");
        int before = UnityLog.messages().size();
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, UnityLog.messages().size());
    }

    @Test
    public void installApkThroughFileProvider() throws Exception {
        File apk = new File(app.getFilesDir(), "game.apk");
        assertTrue(apk.createNewFile());
        call("InstallAPK", "{\"path\":\"" + apk + "\"}");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getPackageName() + ".fileProvider", install.getData().getAuthority());
    }

    @Test
    public void permissionStatusRequestAndSettings() throws Exception {
        JSONObject status = call("GetPermissionStatus", "{\"type\":\"Camera\"}").getJSONObject("data");
        assertEquals(0, status.getInt("status"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, call("GetPermissionStatus", "{\"type\":\"Recording\"}").getJSONObject("data").getInt("status"));

        call("RequestPermission", "{\"type\":\"Camera\"}");
        // The result arrives through onRequestPermissionsResult with request code 10086, and 0
        // means granted. The answer names the type and whether it succeeded.
        activity.onRequestPermissionsResult(10086, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        JSONObject answer = UnityLog.lastResult("RequestPermission").getJSONObject("data");
        assertEquals("Camera", answer.getString("type"));
        assertTrue(answer.getBoolean("success"));

        // With status 1, ChangePermission asks for the permission again, and its answer is logged
        // under RequestPermission rather than ChangePermission.
        call("ChangePermission", "{\"type\":\"Camera\",\"status\":1}");
        activity.onRequestPermissionsResult(10086, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertFalse(UnityLog.lastResult("RequestPermission").getJSONObject("data").getBoolean("success"));

        // With status 0, ChangePermission opens this app's details screen in system settings, the
        // same screen OpenSetting opens.
        call("ChangePermission", "{\"type\":\"Camera\",\"status\":0}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
        call("OpenSetting", "");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // an interrupted prompt answers with no results: refused
        activity = launch(new Intent());
        int before = UnityLog.messages().size();
        call("RequestPermission", "{\"type\":\"Camera\"}");
        // Empty permission and result arrays still produce exactly one reply, with success false.
        activity.onRequestPermissionsResult(10086, new String[0], new int[0]);
        assertEquals(before + 1, UnityLog.messages().size());
        assertFalse(UnityLog.lastResult("RequestPermission").getJSONObject("data").getBoolean("success"));
    }

    @Test
    public void mouseEventsAreKept() {
        // A mouse hover move at (12, 34). AndroidInput keeps the last generic motion's action and
        // raw coordinates in static fields, which this test reads.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 12f, 34f, 0);
        move.setSource(InputDevice.SOURCE_MOUSE);
        activity.onGenericMotionEvent(move);
        assertEquals(MotionEvent.ACTION_HOVER_MOVE, AndroidInput.GenericMotion_ACTION);
        assertEquals(12f, AndroidInput.GenericMotion_RawX, 0f);
        assertEquals(34f, AndroidInput.GenericMotion_RawY, 0f);
    }
}
