package com.elberio.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** ky_initWithAppKey and the encoding rules of the map-based ky_ calls, read back from the kystb log. */
@RunWith(RobolectricTestRunner.class)
public class SDKUtilTest {

    /** The SDK's log directory: external storage plus the process name (the package here). */
    static File logDir() {
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /** ky_initWithAppKey as an app calls it, on a device whose ANDROID_ID is "a1b2c3". */
    static SDKUtil init() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals(0, SDKUtil.getInstance().ky_initWithAppKey(app, "appKey-1", "channel-1"));
        return SDKUtil.getInstance();
    }

    /** The log line kystb wrote for the native call name, waited for (map calls run on a thread). */
    static String line(String name) throws Exception {
        File log = new File(logDir(), "kystb.log");
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<String> lines = log.exists() ? Files.readAllLines(log.toPath()) : List.of();
            for (String l : lines) {
                if (l.equals(name) || l.startsWith(name + "\t")) {
                    return l;
                }
            }
        }
        throw new AssertionError("no " + name + " line in " + log);
    }

    static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The tracked map's line: flag (key count), keys, values. */
    private static String track(HashMap<String, String> m) throws Exception {
        init().ky_trackCustom(m);
        return line("KYtrackCustom").substring("KYtrackCustom\t".length());
    }

    @Test
    public void initWithAppKeyOpensTheLogInItsDirectory() throws Exception {
        init();
        assertTrue(logDir().isDirectory());
        // sdkMode 2, then the device id padded with x to 16, "<signature sha1>;<process name>"
        // (no signature under Robolectric), the log directory, model, release and "123".
        assertEquals("KYinit\t2\tappKey-1\ta1b2c3xxxxxxxxxx\t;" + RuntimeEnvironment.getApplication().getPackageName()
                + "\tchannel-1\t" + logDir().getPath() + "\t" + Build.MODEL + "\t" + Build.VERSION.RELEASE + "\t123",
                line("KYinit"));
    }

    @Test
    public void keysGoOutSorted() throws Exception {
        assertEquals("3\t$$$B$$$a$$$c\t$$$2$$$1$$$3", track(map("c", "3", "a", "1", "B", "2")));
    }

    @Test
    public void delimitersAreEscapedInKeysAndValues() throws Exception {
        assertEquals("1\t$$$k*#!#@##*1\t$$$a*^!^@^#^$*b*$!$@$#*c*%!%@%#*d*#!K@Y##$*e",
                track(map("k###1", "a^^^b$$$c%%%d#KY#e")));
    }

    @Test
    public void trailingDollarIsEscaped() throws Exception {
        assertEquals("1\t$$$k***$***\t$$$v***$***", track(map("k$", "v$")));
    }

    @Test
    public void callsAtOnceSendTheirOwnKeys() throws Exception {
        SDKUtil sdk = init();
        final CountDownLatch keyWritten = new CountDownLatch(1);
        final CountDownLatch held = new CountDownLatch(1);
        // The first call's one entry waits, once its key is written, until the test holds the key buffer.
        HashMap<String, String> first = new HashMap<String, String>() {
            @Override
            public Set<Map.Entry<String, String>> entrySet() {
                return Collections.<Map.Entry<String, String>>singleton(new AbstractMap.SimpleEntry<String, String>("a", "1") {
                    @Override
                    public String getValue() {
                        keyWritten.countDown();
                        try {
                            held.await();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                        return super.getValue();
                    }
                });
            }
        };
        sdk.ky_trackSearch(first);
        assertTrue(keyWritten.await(5, TimeUnit.SECONDS));
        File log = new File(logDir(), "kystb.log");
        synchronized (sdk.keyBuffer) {
            held.countDown();
            // The second call comes while the first is sending; the first waits for its keys.
            sdk.ky_trackTopic(map("b", "2", "c", "3"));
            for (int i = 0; i < 50 && !new String(Files.readAllBytes(log.toPath())).contains("KYtrackTopic"); i++) {
                Thread.sleep(20);
            }
        }
        assertEquals("KYtrackSearch\t1\t$$$a\t$$$1", line("KYtrackSearch"));
        assertEquals("KYtrackTopic\t2\t$$$b$$$c\t$$$2$$$3", line("KYtrackTopic"));
    }

    @Test
    public void emptyKeyIsDroppedWithItsValue() throws Exception {
        assertEquals("1\t$$$a\t$$$1", track(map("", "lost", "a", "1")));
    }
}
