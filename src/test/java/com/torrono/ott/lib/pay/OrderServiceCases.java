/*
 * Shared order-service tests that run against the interactor each subclass builds through
 * PayInteractorCases' interactor() and order(). Each test calls one method and compares the nth
 * page callback, whose text reads kind, code, order id and message.
 */
package com.torrono.ott.lib.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrono.test.Trade;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The order service's answers the page asks for. DomyboxPayInteractor and DomyboxPay take each call their own
 * way; HuanPayInteractor and PhoneMobilePayInteractor share AbstractPayInteractor's and AbstractPay's, which
 * PhoneMobilePayInteractorTest runs once for both.
 */
public abstract class OrderServiceCases extends PayInteractorCases {
    @Test
    public void checkPermissionAnswersNotOrdered() throws Exception {
        // With no prior order, the permission check answers kind 101 with code 110016.
        pay.startLutongCheckPermisson(user);
        assertEquals("101 110016 null 未订购", Trade.result(1));
        assertFalse(pay.isLutongOrdered(user));
    }

    @Test
    public void orderIsUnpaid() throws Exception {
        String id = order();
        pay.startSimpleQueryOrderStatus(id);
        // count() + 1 skips any callbacks that order() already produced, so this reads the status
        // answer.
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
        pay.getOrderList(user, 1, 10);
        // The list's JSON follows the kind, code 0 and the order id; total counts the one order
        // this fresh user made.
        JSONObject list = json(Trade.result(count() + 1), "105 0 " + id + " ");
        assertEquals(1, list.getInt("total"));
        assertEquals(id, list.getJSONArray("list").getJSONObject(0).getString("orderId"));
    }

    @Test
    public void cancelRenewAndUnexpiredListReachThePage() throws Exception {
        pay.cancelOrder(user);
        assertEquals("103 0 null {\"code\":0}", Trade.result(1));
        pay.getOrderUnexpiredList(user);
        assertEquals("104 0 null {\"code\":0,\"list\":[]}", Trade.result(2));
    }
}
