package com.torrono.sdk.bridge;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.torrono.brainadventure.plugin.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    @Test
    public void deviceInfo() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        new UnityBridge().SafeCall("GetDeviceInfo", "");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println(item.msg);
        }
        assertEquals(1, ShadowLog.getLogsForTag("UnityPlayer").size());
    }
}
