/*
 * Robolectric tests drive CommonBridge, the object Unity calls, against a real MainActivity that
 * start() builds with a "url" extra. Each test checks the bridge's effects through the activity's
 * shadow (started intents, permission requests, dialogs) and through the messages UnityLog
 * records, which are asserted in the form "unity.<method> <payload>". Work that finishes later is
 * completed by hand before asserting: permission answers through answer(), broadcasts and posted
 * work by idling the main looper, and downloads by polling with waitFor(). Static bridge state,
 * the JsExecutor listener and sPicking, is reset before each test so one test cannot change what
 * the next one sees.
 */
package com.torrono.brainadventure.plugin.common;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.brainadventure.plugin.R;
import com.torrono.brainadventure.plugin.web.JsExecutor;
import com.torrono.sdk.web.WebViewActivity;
import com.torrono.sdk.wx.third.WXApiManager;
import com.torrono.test.UnityLog;
import com.torrono.test.WeChat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonBridgeTest {
    /**
     * The app's own package is installed under Robolectric, so OpenApp can launch it and can also
     * use it as an installed store package; it is also the prefix of the fileProvider authority
     * and of the album folder name.
     */
    static final String PKG = "com.torrono.brainadventure.plugin";
    /**
     * Both storage permissions are denied, granted and answered together, and the result arrays
     * passed to answer() follow this order.
     */
    static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    MainActivity activity;
    ShadowActivity shadow;
    /**
     * The bridge is never given an activity reference, yet its effects show on the activity built
     * in start().
     */
    CommonBridge bridge = new CommonBridge();

    @Before
    public void start() {
        // These are cleared before the activity is built, so a listener or an unfinished pick left
        // by another test does not carry over.
        JsExecutor.mListener = null;
        CommonBridge.sPicking = false;
        // The "url" extra becomes the entry that getEntry() returns in smallQueries, and setup()
        // brings the activity far enough that it can start activities and request permissions.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url", "entry://p")).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * Returns the latest message sent to Unity, or "" when none was sent, so a failing assertion
     * shows a plain mismatch instead of an index error.
     */
    String last() {
        List<String> all = UnityLog.messages();
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    void answer(int code, String[] permissions, int[] results) {
        // Calling onRequestPermissionsResult directly does not clear the activity's
        // pending-request flag, so it is cleared here first; a later permission request in the
        // same test then goes out instead of being turned away as overlapping.
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(code, permissions, results);
    }

    /**
     * Builds the Unity message expected for a save result. For example, saveRes(-1) gives a
     * payload ending in {"code":-1}}, which is the form that both a denial and a failed save take.
     */
    static String saveRes(int code) {
        return "unity.UnityInfoMonitor {\"type\":\"saveImageToAlbumRes\",\"data\":{\"code\":" + code + "}}";
    }

    @Test
    public void openAppStartsTheAppOrItsStorePage() {
        // The app's own package is installed, so its launch intent resolves to MainActivity.
        bridge.OpenApp("{\"packageName\":\"" + PKG + "\"}");
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // x.game is not installed, and the store list is passed over "no.store" to reach PKG,
        // which is set as the package on the market URI intent.
        bridge.OpenApp("{\"packageName\":\"x.game\",\"marketPkgs\":[\"no.store\",\"" + PKG + "\"]}");
        Intent store = shadow.getNextStartedActivity();
        assertEquals("market://details?id=x.game", store.getDataString());
        assertEquals(PKG, store.getPackage());
        // With an empty store list and a deepLink given, the deep link is opened instead of the
        // market URI.
        bridge.OpenApp("{\"packageName\":\"x.game\",\"marketPkgs\":[],\"deepLink\":\"store://x.game\"}");
        assertEquals("store://x.game", shadow.getNextStartedActivity().getDataString());
        // With neither a store list nor a deep link, only the plain market URI is checked; no
        // package is asserted.
        bridge.OpenApp("{\"packageName\":\"x.game\"}");
        assertEquals("market://details?id=x.game", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void saveImageAsksPermissionAndReportsThroughTheStart() throws Exception {
        // Storage starts out denied, so saving has to go through a permission request under
        // REQUEST_SAVE_IMAGE_PERMISSION_CODE.
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // saveImage writes the bitmap and returns its path, and saveImageToAlbum keeps that path
        // until the permission is answered.
        String path = bridge.saveImage("shot", bmp);
        CommonBridge.saveImageToAlbum(path);
        assertEquals(MainActivity.REQUEST_SAVE_IMAGE_PERMISSION_CODE, shadow.getLastRequestedPermission().requestCode);
        // The results use the platform's codes, -1 for denied and 0 for granted; a denial reports
        // code -1 to Unity and saves nothing.
        answer(MainActivity.REQUEST_SAVE_IMAGE_PERMISSION_CODE, STORAGE, new int[]{-1, -1});
        assertEquals(saveRes(-1), last());
        // A later grant under the same request code still saves the pending path, leaving one file
        // in the album folder.
        answer(MainActivity.REQUEST_SAVE_IMAGE_PERMISSION_CODE, STORAGE, new int[]{0, 0});
        assertEquals(saveRes(0), last());
        File album = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/" + PKG);
        assertEquals(1, album.list().length);
        // A path with no file behind it reports -1.
        CommonBridge.doSave(path + ".missing");
        assertEquals(saveRes(-1), last());

        // Screenshots use their own request code. Once storage is granted both in the shadow and
        // in the answer, a file appears in files/pic and a second one in the album.
        bridge.screenAndSaveToAlbum();
        assertEquals(MainActivity.REQUEST_SCREEN_SAVE_PERMISSION_CODE, shadow.getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        answer(MainActivity.REQUEST_SCREEN_SAVE_PERMISSION_CODE, STORAGE, new int[]{0, 0});
        assertEquals(saveRes(0), last());
        assertEquals(1, new File(activity.getFilesDir(), "pic").list().length);
        assertEquals(2, album.list().length);
    }

    @Test
    public void permissions() throws Exception {
        // Status values follow the grant codes, -1 for the denied camera and 0 for granted. The
        // two storage permissions are reported together under READANDWRITE, and NOTIFICATION reads
        // 0 here.
        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        JSONObject status = new JSONObject(bridge.getPermissionStatus());
        assertEquals(-1, status.getInt(CAMERA));
        assertEquals(0, status.getInt("android.permission.READANDWRITE"));
        assertEquals(0, status.getInt("android.permission.NOTIFICATION"));
        // requestPermissions asks only for what is missing, so the camera is requested and
        // storage, which is already granted, is not.
        bridge.requestPermissions();
        List<String> asked = java.util.Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(CAMERA) && !asked.contains(READ_EXTERNAL_STORAGE));
        // doPermissionChange with 0 requests the permission again; with -1 it opens this app's
        // details page in system settings instead.
        bridge.doPermissionChange(CAMERA, 0);
        assertEquals(CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        bridge.doPermissionChange(CAMERA, -1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void volume() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        bridge.setMisVolume(0.5f);
        // setMisVolume maps 0.5 onto the stream's integer range, and getMisVolume maps the level
        // back to 0..100 using integer division. For a max of 15, that gives 15 / 2 = 7 and then
        // 100 * 7 / 15 = 46.
        assertEquals(100 * (max / 2) / max, bridge.getMisVolume());
        bridge.addMisVolumeListener();
        Intent changed = new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);
        activity.sendBroadcast(changed);
        // Broadcast receivers run on the main looper, so it is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        // The level has not changed since setMisVolume, so this broadcast sends nothing to Unity.
        assertEquals(0, UnityLog.messages().size());
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        activity.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the stream is at its maximum, the callback reports 100.
        assertEquals("unity.VolumeChangeCallBack 100", last());
        bridge.removeMisVolumeListener();
        activity.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        // After the listener is removed, another broadcast adds no message, and the count stays at
        // one.
        assertEquals(1, UnityLog.messages().size());
    }

    @Test
    public void webActivityFormsAndOrientation() {
        // Without an orientation, openWeb still starts WebViewActivity.
        bridge.openWeb("http://h5.example/a");
        Intent plain = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), plain.getComponent().getClassName());
        bridge.openWeb("http://h5.example/a", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The started intent is turned into a real WebViewActivity so that the orientation and URL
        // it takes from its extras can be read.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadow.getNextStartedActivity()).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.getRequestedOrientation());
        assertEquals("http://h5.example/a", shadowOf((android.webkit.WebView) web.findViewById(com.torrono.sdk.R.id.layout_web_webView)).getLastLoadedUrl());
        // Landscape combined with true becomes sensor landscape.
        bridge.openWeb("http://h5.example/a", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, true);
        web = Robolectric.buildActivity(WebViewActivity.class, shadow.getNextStartedActivity()).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.getRequestedOrientation());
        // setWebViewOrientation and closeWebView act on the running WebViewActivity, not on
        // MainActivity.
        bridge.setWebViewOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.getRequestedOrientation());
        bridge.closeWebView();
        assertTrue(web.isFinishing());
    }

    @Test
    public void smallQueries() throws Exception {
        bridge.toast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // getEntry returns the "url" extra given in start().
        assertEquals("entry://p", bridge.getEntry());
        JSONObject info = new JSONObject(bridge.getDeviceInfo());
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        // Only the presence of macId is checked, not its value.
        assertTrue(info.has("macId"));
        // External storage is marked as mounted first, and getFileFromName then resolves names
        // under the external storage directory.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File f = CommonBridge.getFileFromName("a.txt");
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "a.txt").getPath(), f.getPath());
        // The APK file is never created here. InstallAPK builds an install intent that exposes the
        // path as a content URI under the fileProvider authority, with files/ as the path root.
        File apk = new File(activity.getFilesDir(), "new.apk");
        bridge.InstallAPK(apk.getPath());
        Intent install = shadow.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + PKG + ".fileProvider/files/new.apk", install.getDataString());
    }

    @Test
    public void wxThroughTheSdkManager() throws Exception {
        // The app id is set before initSDK, and noHost() makes binding the host service fail; no
        // WX client is installed under Robolectric, so IsWXInstalled is false.
        bridge.SetWXAppId("wx-test");
        com.torrono.brainadventure.plugin.web.OldWebViewTest.noHost();
        bridge.initSDK();
        assertFalse(bridge.IsWXInstalled());
        bridge.WXLogin();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        // Login responses are fed straight to WXApiManager. An errCode of 0 gives code 0 with the
        // auth code, and -2 gives code -1 with the error code written into msg.
        WXApiManager.getInstance().onLoginResp(resp);
        assertEquals("unity.UnityInfoMonitor {\"type\":\"WXLoginRes\",\"data\":{\"code\":0,\"authCode\":\"c0de\"}}", last());
        resp.errCode = -2;
        WXApiManager.getInstance().onLoginResp(resp);
        assertEquals("unity.UnityInfoMonitor {\"type\":\"WXLoginRes\",\"data\":{\"code\":-1,\"msg\":\"errorCode -2\"}}", last());

        // The list from WeChat.present() is read after the four calls, and its entries appear in
        // the order the calls were made: mini program launch, subscribe, image share, then webpage
        // share.
        List<BaseReq> sent = WeChat.present();
        bridge.openApplet("gh_1", 0, "pages/a");
        bridge.WXAccountLogin("t1");
        String image = bridge.saveImage("s", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        bridge.ShareToWX(1, "", "t", "d", image);
        bridge.ShareWebpageToWX(0, "", "http://h5.example", "t", "d", image);
        assertEquals("gh_1", ((WXLaunchMiniProgram.Req) sent.get(0)).userName);
        assertEquals("t1", ((SubscribeMessage.Req) sent.get(1)).templateID);
        assertTrue(((SendMessageToWX.Req) sent.get(2)).message.mediaObject instanceof WXImageObject);
        assertEquals("http://h5.example", ((WXWebpageObject) ((SendMessageToWX.Req) sent.get(3)).message.mediaObject).webpageUrl);
    }

    @Test
    public void selectImageAlbumAndCameraThenCrop() throws Exception {
        // Storage is denied, so the dialog is read only after the photo permission request has
        // been answered with a grant.
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("ext");
        bridge.createSelectImageDialog();
        shadow.getNextStartedActivityForResult(); // the system's permission screen
        assertEquals(MainActivity.REQUEST_PHOTO_PERMISSION_CODE, shadow.getLastRequestedPermission().requestCode);
        answer(MainActivity.REQUEST_PHOTO_PERMISSION_CODE, STORAGE, new int[]{0, 0});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // tv_take_pic starts an ACTION_PICK, and the URI it returns is passed on as the data of
        // the crop intent.
        dialog.findViewById(R.id.tv_take_pic).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("content://media/1", crop.intent.getDataString());
        // The crop result carries no data. The reply is read from the last Unity message, after
        // its first space, and its path ends in .jpg.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        JSONObject res = new JSONObject(last().substring(last().indexOf(' ') + 1));
        assertEquals("createSelectImageDialogRes", res.getString("type"));
        assertTrue(res.getJSONObject("data").getString("path").endsWith(".jpg"));

        // tv_take_photo starts the camera with an EXTRA_OUTPUT URI under the fileProvider
        // authority; when it returns OK, that same URI is sent to the crop step.
        dialog.findViewById(R.id.tv_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(PKG + ".fileProvider", out.getAuthority());
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(out, shadow.getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void unityPhotoClipAnswersWithTheCropPath() throws Exception {
        // photoClip starts the crop directly without the dialog, and the reply path equals
        // getUriCropPic().
        CommonBridge.photoClip(Uri.parse("content://media/7"));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("content://media/7", crop.intent.getDataString());
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        JSONObject res = new JSONObject(last().substring(last().indexOf(' ') + 1));
        assertEquals("createSelectImageDialogRes", res.getString("type"));
        assertEquals(CommonBridge.getUriCropPic().getPath(), res.getJSONObject("data").getString("path"));
    }

    @Test
    public void downLoadFileReportsProgressAndErrors() throws Exception {
        // A fixed body of 5000 bytes lets the downloaded file's size be checked exactly.
        byte[] body = new byte[5000];
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Paths ending in gone.zip get status 404, but a body is still sent.
                ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("gone.zip") ? 404 : 200, body.length);
                OutputStream os = ex.getResponseBody();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/level1.zip";
        File dir = activity.getCacheDir();
        try {
            // Each download finishes after DownLoadFile returns, so every step waits for its
            // result in the Unity messages: code 200 when done, an "HTTP 404" text for the error
            // status, and code 202 when the target folder does not exist.
            bridge.DownLoadFile(url, dir.getPath());
            waitFor("\"code\":200");
            bridge.DownLoadFile(url.replace("level1", "gone"), dir.getPath());
            waitFor("HTTP 404");
            bridge.DownLoadFile(url, dir.getPath() + "/none");
            waitFor("\"code\":202");
        } finally {
            server.stop(0);
        }
        assertEquals(5000, Files.size(new File(dir, "level1.zip").toPath()));
        // The 404 response leaves no file behind.
        assertFalse(new File(dir, "gone.zip").exists());
        String progress = UnityLog.messages().get(0);
        // The first message is a progress report with code 300. The URL in it has every slash
        // escaped as \/, as org.json writes it, and one message reports progress 100.
        assertTrue(progress, progress.startsWith("unity.DownLoadCallBack {\"code\":300,\"url\":\"" + url.replace("/", "\\/")));
        assertTrue(UnityLog.messages().contains("unity.DownLoadCallBack {\"code\":300,\"url\":\"" + url.replace("/", "\\/") + "\",\"progress\":100}"));
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connection fails and code 201 is expected.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        bridge.DownLoadFile("http://127.0.0.1:" + port + "/x.zip", dir.getPath());
        waitFor("\"code\":201");
    }

    /**
     * Polls the string form of all Unity messages every 50 ms, up to 200 times (about 10 seconds),
     * then asserts, printing every message if the text never appeared.
     */
    static void waitFor(String part) throws InterruptedException {
        for (int i = 0; i < 200 && !UnityLog.messages().toString().contains(part); i++) {
            Thread.sleep(50);
        }
        assertTrue(part + " in " + UnityLog.messages(), UnityLog.messages().toString().contains(part));
    }
}
