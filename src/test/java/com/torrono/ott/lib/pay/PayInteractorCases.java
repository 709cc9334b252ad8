package com.torrono.ott.lib.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.torrono.brainadventure.plugin.MainActivity;
import com.torrono.ott.lib.pay.interfaces.AbstractPayInteractor;
import com.torrono.test.Trade;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The JS methods every pay interactor shares, each called as the page calls it on an interactor built
 * the way the page's host builds it, against the trade stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PayInteractorCases {
    protected MainActivity act;
    protected ShadowActivity shadow;
    protected AbstractPayInteractor pay;
    protected final String user = Trade.newUser();

    /** getInstance(activity, channel, product, Trade.CALLBACK). */
    protected abstract AbstractPayInteractor interactor(Activity activity);

    /** Orders one month for user through startLutongOrder(user, params, 1); returns the order id. */
    protected abstract String order() throws Exception;

    /** The channel of orders made after initLutongOrderUtils("ch2", product). */
    protected abstract String channelAfterInit();

    @Before
    public void start() throws Exception {
        Trade.setUp();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(act);
        pay = interactor(act);
    }

    @Test
    public void checkPermissionAnswersNotOrdered() throws Exception {
        pay.startLutongCheckPermisson(user);
        assertEquals("101 110016 null 未订购", Trade.result(1));
        assertFalse(pay.isLutongOrdered(user));
    }

    @Test
    public void orderIsUnpaid() throws Exception {
        String id = order();
        pay.startSimpleQueryOrderStatus(id);
        assertEquals("106 110017 " + id + " 未支付", Trade.result(count() + 1));
    }

    @Test
    public void unknownOrderIsNotFound() throws Exception {
        pay.queryOrderStatus("T0");
        assertEquals("106 110008 null order not found", Trade.result(1));
    }

    @Test
    public void historyListsTheUsersOrders() throws Exception {
        String id = order();
        pay.getOrderHistoryList(user, 1, 10);
        JSONObject list = json(Trade.result(count() + 1), "105 0 " + id + " ");
        assertEquals(1, list.getInt("total"));
        assertEquals(id, list.getJSONArray("list").getJSONObject(0).getString("orderId"));
    }

    @Test
    public void orderListPagesTheHistory() throws Exception {
        order();
        pay.getOrderList(user, 2, 10);
        JSONObject list = json(Trade.result(count() + 1), "105 0 ");
        assertEquals(1, list.getInt("total"));
        assertEquals(0, list.getJSONArray("list").length());
    }

    @Test
    public void unexpiredListIsEmpty() throws Exception {
        pay.getOrderUnexpiredList(user);
        assertEquals(0, json(Trade.result(1), "104 0 null ").getJSONArray("list").length());
    }

    @Test
    public void cancelRenewCancelsNothing() throws Exception {
        pay.cancelOrder(user);
        assertEquals(0, json(Trade.result(1), "103 0 null ").getInt("cancelled"));
    }

    @Test
    public void releaseThenInitPaysAgain() throws Exception {
        pay.releaseLutongOrder();
        pay.initLutongOrderUtils();
        pay.startLutongCheckPermisson(user);
        assertEquals("101 110016 null 未订购", Trade.result(1));
    }

    @Test
    public void initForChannelOrdersOnIt() throws Exception {
        pay.releaseLutongOrder();
        pay.initLutongOrderUtils("ch2", "nldmx");
        order();
        pay.getOrderHistoryList(user, 1, 10);
        JSONObject list = json(Trade.result(count() + 1), "105 0 ");
        assertEquals(channelAfterInit(), list.getJSONArray("list").getJSONObject(0).getString("channelId"));
    }

    /** How many callbacks came so far. */
    protected static int count() {
        return Trade.RESULTS.size();
    }

    /** The JSON content of a callback that starts with prefix. */
    protected static JSONObject json(String result, String prefix) throws Exception {
        assertTrue(result, result.startsWith(prefix));
        return new JSONObject(result.substring(result.indexOf('{')));
    }
}
