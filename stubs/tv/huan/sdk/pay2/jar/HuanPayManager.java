/*
 * Stand-in for the Huan pay SDK (billing is not rebuilt): nothing is ever paid. pay answers state 2
 * (not paid) for an order, state 0 when the parameters name no order; payOrderState answers state 1
 * with the query code after the last "=": 0002 (unpaid), or 0001 (no such order) for an empty id.
 */
package tv.huan.sdk.pay2.jar;

import android.content.Context;

public class HuanPayManager {
    public HuanPayManager(Context context) {
    }

    public void pay(String params, HuanCallback callback) {
        String order = null;
        for (String pair : params.split("&")) {
            if (pair.startsWith("appSerialNo=") && pair.length() > "appSerialNo=".length()) {
                order = pair.substring("appSerialNo=".length());
            }
        }
        if (order == null) {
            callback.callback(0, "no appSerialNo");
        } else {
            callback.callback(2, "order " + order + " not paid");
        }
    }

    public void payOrderState(String orderId, String appPayKey, HuanCallback callback) {
        boolean known = orderId != null && !orderId.isEmpty();
        callback.callback(1, "orderId=" + orderId + "&appPayKey=" + appPayKey + "&state=" + (known ? "0002" : "0001"));
    }
}
