package com.torrono.ott.lib.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
 * The JS calls that reach each pay interactor's own code (its init, its payment's release and order answers),
 * called as the page calls them on an interactor built the way the page's host builds it, against the trade
 * stand-in. OrderServiceCases holds the calls that only DomyboxPayInteractor overrides.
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

    @Test
    public void refusedOrderLaunchesNoPayment() throws Exception {
        order();
        pay.startLutongOrder(user, "week", 1);
        String refused = Trade.result(count() + 1);
        assertTrue(refused, refused.matches("102 1100\\d\\d null .+"));
        assertNull(shadow.peekNextStartedActivity());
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
