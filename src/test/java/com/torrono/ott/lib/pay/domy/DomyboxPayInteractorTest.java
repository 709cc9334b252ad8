/*
 * Runs the shared order-service and interactor tests on DomyboxPayInteractor, whose orders open
 * DomyboxPayActivity with the price, product name and partner in the intent. It also follows that
 * activity's cashier request back to the page callback.
 */
package com.torrono.ott.lib.pay.domy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torrono.ott.lib.pay.OrderServiceCases;
import com.torrono.ott.lib.pay.interfaces.AbstractPayInteractor;
import com.torrono.test.Trade;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class DomyboxPayInteractorTest extends OrderServiceCases {
    @Override
    protected AbstractPayInteractor interactor(Activity activity) {
        return DomyboxPayInteractor.getInstance(activity, "domy", "com.torrono.brainadventure", Trade.CALLBACK);
    }

    @Override
    protected String order() throws Exception {
        pay.startLutongOrder(user, "month", 1);
        // The order id comes from the started activity's extras; a month costs 18.0.
        return cashier(Trade.started(shadow), "18.0").getStringExtra("orderId");
    }

    @Override
    protected String channelAfterInit() {
        return "ch2";
    }

    private static Intent cashier(Intent intent, String cashAmt) {
        assertEquals(DomyboxPayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(cashAmt, intent.getStringExtra("cashAmt"));
        assertTrue(intent.getStringExtra("productName").startsWith("Brain VIP"));
        assertEquals("your_partner_id_1", intent.getStringExtra("partnerId"));
        return intent;
    }

    @Test
    public void orderByParamsOpensCashier() throws Exception {
        pay.startLutongOrder("{\"userId\":\"" + user + "\",\"orderType\":\"quarter\"}");
        // A quarter is charged as 24 * 90 = 2160 hours at 54.0, three times the month's 18.0.
        assertEquals(24 * 90, cashier(Trade.started(shadow), "54.0").getIntExtra("chargingDuration", 0));
    }

    @Test
    public void cashierAnswerReachesPage() throws Exception {
        pay.startLutongOrder(user, "month", 1);
        Intent order = Trade.started(shadow);
        DomyboxPayActivity activity = Robolectric.buildActivity(DomyboxPayActivity.class, order).setup().get();
        ShadowActivity.IntentForResult cash = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.hiveview.pay.cashpay", cash.intent.getAction());
        // The payment activity forwards the order's token in a call for result with request code
        // 12015.
        assertEquals(12015, cash.requestCode);
        assertEquals(order.getStringExtra("token"), cash.intent.getStringExtra("token"));
        // A result carrying code E000014 reaches the page as kind 102, code 110017, with the order
        // id and the message from payCashResult, and the activity finishes.
        shadowOf(activity).receiveResult(cash.intent, Activity.RESULT_OK,
                new Intent().putExtra("payCashResult", "{\"code\":\"E000014\",\"message\":\"用户取消\"}"));
        assertEquals("102 110017 " + order.getStringExtra("orderId") + " 用户取消", Trade.result(1));
        assertTrue(activity.isFinishing());
    }
}
