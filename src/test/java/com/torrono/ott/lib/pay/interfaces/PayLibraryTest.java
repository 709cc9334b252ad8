/*
 * Tests the pay library's shared pieces: HttpController's config query by GET and by POST, and the
 * error callback when the trade server cannot be reached. It also checks that HomeKeyUtil's
 * receiver finishes the activity on a home-key broadcast.
 */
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
import com.torrono.ott.lib.pay.interfaces.http.IOnResponseListener;
import com.torrono.ott.lib.pay.interfaces.util.HttpMessageUtil;
import com.torrono.ott.lib.pay.interfaces.util.homekey.HomeKeyUtil;
import com.torrono.ott.lib.pay.nldmx_mobile.PhoneMobilePayInteractor;
import com.torrono.test.Trade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        // The listener collects replies, and answered turns true once this round's single reply
        // has arrived.
        List<HttpMessage> answers = new ArrayList<>();
        IOnResponseListener listener = new IOnResponseListener() {
            @Override
            public void onHttpResponse(int command, HttpMessage message) {
                answers.add(message);
            }
        };
        BooleanSupplier answered = new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return answers.size() == 1;
            }
        };
        // Both request methods are checked in turn; answers is cleared first so answered counts
        // only this round.
        for (boolean get : new boolean[]{true, false}) {
            answers.clear();
            HttpController.getInstance().QueryConfig(get, new QueryConfigRequest("ch", "nldmx"), null, listener);
            Trade.await(answered);
            assertEquals("{\"code\":0}", HttpMessageUtil.getString(answers.get(0)));
            // A body with code 0 parses to 0 for the get-config command.
            assertEquals(0, HttpResponseParser.parse(new QueryConfigResponse(), HttpProtocol.COMMAND_GET_CONFIG, answers.get(0).mResponseContent));
        }
    }

    @Test
    public void unreachableTradeServerIsIoError() throws Exception {
        // Binding port 0 and then closing the socket gives a port that is free at that moment;
        // Trade.proxy receives it, so the permission check cannot connect.
        ServerSocket closed = new ServerSocket(0);
        try {
            Trade.proxy(closed.getLocalPort());
        } finally {
            closed.close();
        }
        PhoneMobilePayInteractor.getInstance(act, "phone", "nldmx", Trade.CALLBACK).startLutongCheckPermisson("u");
        String result = Trade.result(1);
        // The failure reaches the page as kind 101, code 110014, with the ConnectException wrapped
        // in an IOException as its message.
        assertTrue(result, result.startsWith("101 110014 null java.io.IOException: java.net.ConnectException"));
    }

    @Test
    public void homeKeyFinishesPayScreen() throws Exception {
        HomeKeyUtil.getIntance().registerReceiver(act);
        // A close-system-dialogs broadcast with reason homekey is what the registered receiver
        // acts on; idling the main looper delivers it.
        act.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
    }
}
