package com.torrono.brainadventure.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.torrono.ott.base.common.service.HostService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class HostServiceHelperTest {
    private static final ComponentName HOST =
            new ComponentName("com.torrono.brainadventure", "com.torrono.ott.base.common.service.HostService");
    private static final String GAME = "com.torrono.game.plugin";
    private final Application app = RuntimeEnvironment.getApplication();
    private final HostServiceHelper helper = HostServiceHelper.getInstance();

    /** Installs the host's service under the name HostServiceHelper binds, then starts the app's link. */
    private void bindHost() {
        HostService host = Robolectric.setupService(HostService.class);
        Intent intent = new Intent().setComponent(HOST);
        IBinder local = host.onBind(intent);
        // The host runs in another process on a device, so the plugin gets no local interface and
        // speaks through IHostService's Proxy.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, HOST, remote);
        NLDMXApplication.Instance().init();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A second plugin's process next to this app's own, as the ActivityManager reports them. */
    private ActivityManager withGameProcess() {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(GAME + ":unity", 4242, new String[] {GAME});
        ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(asList(game));
        return am;
    }

    @Test
    public void activityLifecycleReachesTheRegisteredCallbackAndTheTopPlugin() {
        bindHost();
        assertEquals(app.getPackageName(), helper.getOnTopPlugin());
        List<String> seen = new ArrayList<>();
        helper.registerPluginActivityLifeCallback((HostServiceHelper.IPluginActivityLifeCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HostServiceHelper.IPluginActivityLifeCallback.class},
                (proxy, method, args) -> seen.add(method.getName().replace("onPlugin", "") + " " + args[0] + "/" + args[1])));
        // A game plugin's activity, as the host names it.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class,
                new Intent().setClassName(GAME, MainActivity.class.getName())).setup();
        assertEquals(GAME, helper.getOnTopPlugin());
        game.pause().stop().restart().resume();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        game.pause().stop().destroy();
        List<String> expected = new ArrayList<>();
        for (String step : asList("ActivityCreated", "ActivityStart", "ActivityResume", "ActivityPause", "ActivityStop",
                "ActivityRestart", "ActivityStart", "ActivityResume", "UserLeaving", "ActivityPause", "ActivityStop",
                "ActivityDestroy")) {
            expected.add(step + " " + GAME + "/" + MainActivity.class.getName());
        }
        assertEquals(expected, seen);

        // Without a listener the messages still move the top plugin.
        helper.registerPluginActivityLifeCallback(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getPackageName(), helper.getOnTopPlugin());
        assertEquals(expected.size(), seen.size());
    }

    @Test
    public void packageAndProcessQuestionsAreAnsweredByTheHost() {
        bindHost();
        withGameProcess();
        assertTrue(helper.isConnected());
        assertTrue(helper.isPluginPackage(GAME));
        assertFalse(helper.isPluginPackage(HOST.getPackageName()));
        assertTrue(helper.checkPluginExisted(app.getPackageName()));
        assertFalse(helper.checkPluginExisted(GAME));
        assertEquals(asList(GAME), helper.getPackageNameByPid(4242));
        assertEquals(GAME + ":unity", helper.getProcessNameByPid(4242));
        assertNull(helper.getPackageNameByPid(7));
        assertNull(helper.getProcessNameByPid(7));
    }

    @Test
    public void killsReachTheSystem() {
        bindHost();
        ActivityManager am = withGameProcess();
        helper.killBackgroundProcesses(GAME);
        assertEquals(GAME, shadowOf(am).getBackgroundPackage());
        helper.forceStopPackage(GAME);
        assertTrue(shadowOf(am).isPackageForceStopped(GAME));
        assertTrue(helper.killApplicationProcess(GAME));
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(helper.killApplicationProcess("com.torrono.absent.plugin"));
    }

    @Test
    public void installDeleteAndDownloadAreRecordedByTheHost() throws Exception {
        bindHost();
        Properties config = new Properties();
        config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        String apk = config.getProperty("android_resource_apk");
        assertEquals(1, helper.installPackage(apk, 2));
        assertEquals(-2, helper.installPackage(apk + ".missing", 0));
        helper.deletePackage(GAME, 0);
        helper.downloadAndInstallPackage("{\"packageName\":\"" + GAME + "\"}");
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HostService")) {
            log.add(item.msg);
        }
        assertEquals(asList("installPackage " + app.getPackageName() + " " + apk + " 2",
                "installPackage refused " + apk + ".missing", "deletePackage " + GAME + " 0",
                "downloadAndInstallPackage {\"packageName\":\"" + GAME + "\"}"), log);
    }

    @Test
    public void startsReachTheSystemAndExitFinishesTheApp() {
        bindHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        helper.startActivity(GAME, GAME + ".Level", "com.torrono.PLAY", "{\"level\":3}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(GAME, GAME + ".Level"), started.getComponent());
        assertEquals("com.torrono.PLAY", started.getAction());
        assertEquals("3", started.getStringExtra("level"));
        helper.startPackageWithExtras(GAME + "/.Level", "{\"from\":\"menu\"}");
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(GAME, GAME + ".Level"), started.getComponent());
        assertEquals("menu", started.getStringExtra("from"));
        helper.startPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        helper.startPackage(GAME);
        assertNull(shadowOf(app).getNextStartedActivity());
        helper.exitApk();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLostHostIsReboundAGoneHostGivesTheDefaultsAndReleaseUnbinds() {
        bindHost();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        ServiceConnection link = bound.get(bound.size() - 1);
        link.onServiceDisconnected(HOST);
        idle();
        assertTrue(helper.isConnected());

        shadowOf(app).declareComponentUnbindable(HOST);
        link.onServiceDisconnected(HOST);
        idle();
        assertFalse(helper.isConnected());
        assertFalse(helper.isPluginPackage(GAME));
        assertFalse(helper.checkPluginExisted(app.getPackageName()));
        assertFalse(helper.killApplicationProcess(app.getPackageName()));
        assertEquals(-110, helper.installPackage("/sdcard/game.apk", 0));
        assertNull(helper.getPackageNameByPid(android.os.Process.myPid()));
        assertNull(helper.getProcessNameByPid(android.os.Process.myPid()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        helper.startPackage(app.getPackageName());
        helper.exitApk();
        helper.deletePackage(GAME, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("HostService").isEmpty());

        helper.releaseHostService();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(link));
    }
}
