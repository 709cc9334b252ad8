/*
 * Runs the shared order-service tests on PhoneMobilePayInteractor, whose orders take a JSON pay
 * type and answer kind 102 with the new order id. It also tests the second order entry point and
 * the query for the current order.
 */
package com.torrono.ott.lib.pay.nldmx_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torrono.ott.lib.pay.OrderServiceCases;
import com.torrono.ott.lib.pay.interfaces.AbstractPayInteractor;
import com.torrono.test.Trade;

import org.junit.Test;

public class PhoneMobilePayInteractorTest extends OrderServiceCases {
    @Override
    protected AbstractPayInteractor interactor(Activity activity) {
        return PhoneMobilePayInteractor.getInstance(activity, "phone", "nldmx", Trade.CALLBACK);
    }

    @Override
    protected String order() throws Exception {
        pay.startLutongOrder(user, "{\"payType\":\"weixin.app\"}", 1);
        String result = Trade.result(count() + 1);
        assertTrue(result, result.matches("102 110029 T\\d+ 没有安装微信客户端！"));
        // The order id, a T followed by digits, is the third word of that callback.
        return result.split(" ")[2];
    }

    @Override
    protected String channelAfterInit() {
        return "ch2";
    }

    @Test
    public void alipayOrderIsCancelled() throws Exception {
        pay.startLutongOrder("{\"userId\":\"" + user + "\",\"payType\":\"alipay.app.v2\"}");
        // The empty order id leaves two spaces between code 6001 and the message.
        assertEquals("103 6001  用户取消支付", Trade.result(1));
    }

    @Test
    public void queryCurrentOrderIsUnpaid() throws Exception {
        String id = order();
        pay.startSimpleQueryOrderStatus();
        // Without an id, the query answers for the order just made; it is the second callback,
        // after order()'s own.
        assertEquals("106 110017 " + id + " 未支付", Trade.result(2));
    }
}
