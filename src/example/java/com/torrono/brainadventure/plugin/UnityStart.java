package com.torrono.brainadventure.plugin;

import android.os.Looper;

import com.torrono.sdk.bridge.UnityBridge;
import com.torrono.sdk.web.IAndroidUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, run under Robolectric (`mvn -q -Pstart test`): launches MainActivity, then does
 * Unity's part: hands in its IAndroidUnity, makes a few UnityBridge.SafeCall calls and prints every
 * message Unity receives. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    @Test
    public void run() {
        Robolectric.buildActivity(MainActivity.class).setup();
        UnityBridge bridge = new UnityBridge();
        bridge.SetAndroidUnity(new IAndroidUnity() {
            @Override
            public String execUnityMethod(String method, String params) {
                System.out.println("Unity <- page: " + method + " " + params);
                return "";
            }
        });
        String[][] calls = {
                {"GetDeviceInfo", ""},
                {"GetChannel", ""},
                {"SetUUID", "{\"prefix\":\"demo\",\"uuid\":\"1234-abcd\"}"},
                {"GetUUID", "{\"prefix\":\"demo\"}"},
                {"GetEntry", ""},
                {"GetMisVolume", ""},
                {"NoSuchMethod", "{}"},
        };
        for (String[] call : calls) {
            System.out.println("Unity -> SafeCall(" + call[0] + ", " + call[1] + ")");
            bridge.SafeCall(call[0], call[1]);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
