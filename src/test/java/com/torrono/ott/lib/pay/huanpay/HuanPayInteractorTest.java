/*
 * Runs the shared interactor tests on HuanPayInteractor, whose orders open HuanPayActivity with
 * the price, pay key, validation type and account in the intent. It also covers the product check,
 * the PayActivity result path and HuanPay's direct order and status query.
 */
package com.torrono.ott.lib.pay.huanpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torrono.ott.lib.pay.PayInteractorCases;
import com.torrono.ott.lib.pay.interfaces.AbstractPayInteractor;
import com.torrono.test.Trade;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class HuanPayInteractorTest extends PayInteractorCases {
    @Override
    protected AbstractPayInteractor interactor(Activity activity) {
        return HuanPayInteractor.getInstance(activity, "huan", "nldmx", Trade.CALLBACK);
    }

    @Override
    protected String order() throws Exception {
        pay.startLutongOrder(user, "month", 1);
        // The order id is the activity's appSerialNo extra; a month is priced 1800.
        return huanPay(Trade.started(shadow), "1800").getStringExtra("appSerialNo");
    }

    @Override
    protected String channelAfterInit() {
        // The check relies on order() having started HuanPayActivity, so the payment and its
        // channel survive the re-init.
        return "huan"; // this init matches package names only and keeps the payment it had
    }

    private Intent huanPay(Intent intent, String price) {
        assertEquals(HuanPayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(price, intent.getStringExtra("productPrice"));
        assertEquals("BRAIN_APP_PAY_KEY", intent.getStringExtra("appPayKey"));
        assertEquals("HUAN341", intent.getStringExtra("validateType"));
        assertEquals(user, intent.getStringExtra("accountID"));
        return intent;
    }

    @Test
    public void unlistedProductGetsNoPayment() throws Exception {
        // Setting Trade up again clears earlier callbacks before the second interactor, built for
        // product other, is made.
        Trade.setUp();
        pay = HuanPayInteractor.getInstance(act, "huan", "other", Trade.CALLBACK);
        pay.initLutongOrderUtils("ch2", "other");
        pay.startLutongOrder(user, "month", 1);
        // A product that is not listed starts no payment activity.
        assertNull(shadow.peekNextStartedActivity());
    }

    @Test
    public void orderByParamsOpensHuanPay() throws Exception {
        pay.startLutongOrder("{\"userId\":\"" + user + "\",\"orderType\":\"year\"}");
        // A year is priced 21600, which is twelve months at 1800.
        huanPay(Trade.started(shadow), "21600");
    }

    @Test
    public void cashierStateZeroIsFailure() throws Exception {
        pay.startLutongOrder(user, "month", 1);
        HuanPayActivity activity = Robolectric.buildActivity(HuanPayActivity.class, Trade.started(shadow)).setup().get();
        ShadowActivity.IntentForResult cashier = shadowOf(activity).getNextStartedActivityForResult();
        // HuanPayActivity hands payment to PayActivity for a result. The test builds that activity
        // from the same intent and feeds its result code and intent back.
        assertEquals(PayActivity.class.getName(), cashier.intent.getComponent().getClassName());
        PayActivity payActivity = Robolectric.buildActivity(PayActivity.class, cashier.intent).setup().get();
        shadowOf(activity).receiveResult(cashier.intent, shadowOf(payActivity).getResultCode(), shadowOf(payActivity).getResultIntent());
        // The returned state reaches the page as kind 102, code 110018, with the serial number and
        // the word failed.
        assertEquals("102 110018 " + cashier.intent.getStringExtra("appSerialNo") + " failed", Trade.result(1));
    }

    @Test
    public void huanPayOrdersForChannelAndPaysThroughManager() throws Exception {
        HuanPay huan = HuanPay.getInstance(act, "nldmx", "huan", "999", "", Trade.CALLBACK);
        huan.orderProduct(act, user, "month", 1);
        String paid = Trade.result(1);
        // The order id is the third space-separated word of the order callback, which carries kind
        // 102 and code 2.
        String id = paid.split(" ")[2];
        assertEquals("102 2 " + id + " order " + id + " not paid", paid);
        huan.queryOrderStatus(id);
        // Querying that id answers kind 106 with code 110017.
        assertEquals("106 110017 " + id + " 未支付", Trade.result(2));
    }
}
