/*
 * Tests HostServiceHelper against a real HostService reached through a Binder: bindHost makes any
 * bind to HOST return a Binder that forwards each transaction to the service's own binder, then
 * runs the app's init and drains the main looper. The tests check lifecycle relaying and
 * top-plugin tracking, that wrapper calls return the host's answers, and that a lost host is
 * rebound, an unbindable one yields defaults, and release unbinds.
 */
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

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostServiceHelperTest {
    /**
     * The component the helper's bind intent must match; it is also the name passed to
     * onServiceDisconnected and marked unbindable.
     */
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
                // Handing on the raw transaction keeps the data in Parcels, so arguments and
                // replies are marshalled as they would be across processes.
                return local.transact(code, data, reply, flags);
            }
        };
        // Any bindService whose intent matches gets HOST and the forwarding binder in
        // onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, HOST, remote);
        NLDMXApplication.Instance().init();
        // The connection callback is posted to the main looper, so it runs only after this drain.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activityLifecycleReachesTheRegisteredCallbackAndTheTopPlugin() {
        bindHost();
        // Before any plugin activity is shown, the app's own package is on top.
        assertEquals(app.getPackageName(), helper.getOnTopPlugin());
        List<String> seen = new ArrayList<>();
        // The proxy records each callback as its method name without onPlugin, then the first two
        // arguments joined by a slash, which are the package and the class.
        helper.registerPluginActivityLifeCallback((HostServiceHelper.IPluginActivityLifeCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HostServiceHelper.IPluginActivityLifeCallback.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return seen.add(method.getName().replace("onPlugin", "") + " " + args[0] + "/" + args[1]);
                    }
                }));
        // A game plugin's activity, as the host names it.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class,
                new Intent().setClassName(GAME, MainActivity.class.getName())).setup();
        // An activity whose intent names GAME makes GAME the top plugin once it is created.
        assertEquals(GAME, helper.getOnTopPlugin());
        game.pause().stop().restart().resume();
        // The home-key broadcast yields the UserLeaving step, which is why it sits between the
        // second resume and pause in expected.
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
        // Created with the default intent, this activity returns the top to the app's package
        // while seen gains nothing.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getPackageName(), helper.getOnTopPlugin());
        assertEquals(expected.size(), seen.size());
    }

    @Test
    public void wrapperCallsReachTheHostAndItsAnswersComeBack() {
        bindHost();
        // A running process of GAME with pid 4242, named with the :unity suffix, for the pid
        // lookup below.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(GAME + ":unity", 4242, new String[] {GAME});
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setProcesses(asList(game));
        assertTrue(helper.checkPluginExisted(app.getPackageName()));
        // The -2 for an apk path that does not exist is the host's answer carried back over the
        // binder.
        assertEquals(-2, helper.installPackage("/no/such.apk", 0));
        assertEquals(GAME + ":unity", helper.getProcessNameByPid(4242));
        helper.deletePackage(GAME, 0);
        // deletePackage returns nothing, so its arrival is checked in the host's log; get(1) reads
        // the second HostService entry.
        assertEquals("deletePackage " + GAME + " 0", ShadowLog.getLogsForTag("HostService").get(1).msg);
    }

    @Test
    public void aLostHostIsReboundAGoneHostGivesTheDefaultsAndReleaseUnbinds() {
        bindHost();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        ServiceConnection link = bound.get(bound.size() - 1);
        // While HOST can still be bound, a disconnect ends with the helper connected again once
        // the looper runs.
        link.onServiceDisconnected(HOST);
        idle();
        assertTrue(helper.isConnected());

        // From here on, binding HOST fails, so the next disconnect leaves the helper without a
        // host.
        shadowOf(app).declareComponentUnbindable(HOST);
        link.onServiceDisconnected(HOST);
        idle();
        assertFalse(helper.isConnected());
        // With no host, queries give false, null or -110 instead of reaching the service.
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
        // startPackage starts nothing, exitApk leaves the activity running, and deletePackage logs
        // nothing under HostService.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("HostService").isEmpty());

        helper.releaseHostService();
        // Release unbinds the same connection the helper had bound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(link));
    }
}
