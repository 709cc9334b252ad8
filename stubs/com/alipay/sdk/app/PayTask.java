/*
 * Stand-in for Alipay's PayTask (billing is not rebuilt): payV2 never pays. It answers the
 * user-cancelled status 6001, or 4000 (order error) when there is no order info.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        boolean hasOrder = orderInfo != null && orderInfo.contains("out_trade_no=");
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", hasOrder ? "6001" : "4000");
        result.put("result", "");
        result.put("memo", hasOrder ? "user cancelled" : "order info error");
        return result;
    }
}
