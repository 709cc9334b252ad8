package com.torrono.ott.lib.pay.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.ott.lib.pay.interfaces.entity.QueryConfigRequest;
import com.torrono.ott.lib.pay.interfaces.entity.QueryConfigResponse;
import com.torrono.ott.lib.pay.interfaces.http.HttpController;
import com.torrono.ott.lib.pay.interfaces.http.HttpMessage;
import com.torrono.ott.lib.pay.interfaces.http.HttpProtocol;
import com.torrono.ott.lib.pay.interfaces.http.HttpResponseParser;
import com.torrono.ott.lib.pay.interfaces.util.HttpMessageUtil;
import com.torrono.ott.lib.pay.interfaces.util.homekey.HomeKeyUtil;
import com.torrono.ott.lib.pay.nldmx_mobile.PhoneMobilePayInteractor;
import com.torrono.test.Trade;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayLibraryTest {
    private MainActivity act;

    @Before
    public void start() throws Exception {
        Trade.setUp();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void queryConfigByGetAndPost() throws Exception {
        List<HttpMessage> answers = new ArrayList<>();
        QueryConfigRequest request = new QueryConfigRequest("ch", "nldmx");
        HttpController.getInstance().QueryConfig(true, request, null, (command, message) -> answers.add(message));
        Trade.await(() -> answers.size() == 1);
        HttpController.getInstance().QueryConfig(false, request, null, (command, message) -> answers.add(message));
        Trade.await(() -> answers.size() == 2);
        for (HttpMessage answer : answers) {
            JSONObject config = new JSONObject(HttpMessageUtil.getString(answer));
            assertEquals("ch", config.getString("channelId"));
            assertEquals(3, config.getJSONArray("products").length());
            assertEquals(0, HttpResponseParser.parse(new QueryConfigResponse(), HttpProtocol.COMMAND_GET_CONFIG, answer.mResponseContent));
        }
    }

    @Test
    public void unreachableTradeServerIsIoError() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            Trade.proxy(closed.getLocalPort());
        }
        PhoneMobilePayInteractor.getInstance(act, "phone", "nldmx", Trade.CALLBACK).startLutongCheckPermisson("u");
        String result = Trade.result(1);
        assertTrue(result, result.startsWith("101 110014 null java.io.IOException: java.net.ConnectException"));
    }

    @Test
    public void homeKeyFinishesPayScreen() throws Exception {
        HomeKeyUtil.getIntance().registerReceiver(act);
        act.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
    }
}
